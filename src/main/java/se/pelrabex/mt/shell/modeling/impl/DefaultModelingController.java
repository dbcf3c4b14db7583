/*
 * Ties a shell and a model to one DefaultModelingView and a selection model. The constructor
 * builds the view around this controller and then adds an ActionDecorator and an InfoDecorator to
 * it, in that order.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.shell.modeling.impl.decorators.ActionDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.InfoDecorator;

/**
 * Shows one model in a DefaultModelingView with its decorators.
 */
public class DefaultModelingController {

	/**
	 * A mutable list of vertices that callers fill or read in place.
	 */
	public static class Selection {
		private final List<MTCompleteVertex> vertices = new ArrayList<>();

		public List<MTCompleteVertex> getVertices() {
			return vertices;
		}
	}

	public static class SelectionModel {
		/**
		 * Starts as an empty selection rather than null; only code in this package can replace it.
		 */
		private Selection currentSelection = new Selection();

		public Selection getCurrentSelection() {
			return currentSelection;
		}

		void setCurrentSelection(Selection selection) {
			currentSelection = selection;
		}
	}

	private final Shell shell;
	private final MTCompleteModel model;
	private final SelectionModel selectionModel = new SelectionModel();
	private final DefaultModelingView view;

	public DefaultModelingController(Shell shell, MTCompleteModel model) {
		this.shell = shell;
		this.model = model;
		// The view is assigned before the decorators are made, and ActionDecorator is also handed
		// it directly.
		view = new DefaultModelingView(this);
		view.addDecorator(new ActionDecorator(this, view));
		view.addDecorator(new InfoDecorator(this));
	}

	public Shell getShell() {
		return shell;
	}

	public MTCompleteModel getModel() {
		return model;
	}

	public SelectionModel getSelectionModel() {
		return selectionModel;
	}

	public DefaultModelingView getView() {
		return view;
	}
}
