/*
 * Builds the repository menu and a card panel that switches between the repository manager and a
 * modeling screen made of a model list, the selected model's view and a status bar. openRepository
 * fills the list from the workspace, adds the language status icon and switches cards;
 * closeRepository undoes those steps, and opening while a repository is open closes it first. The
 * store and the language icon are shared state set on open and used on close. Shell actions
 * registered as OSGi services are bound to window-wide key strokes, and edit opens a dialog
 * describing one symbol.
 */
package se.pelrabex.mt.osgi;

import galvovan.gui.StatusLanguageIcon;
import galvovan.language.Babel;
import galvovan.repository.manager.RepositoryManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;

/**
 * The main window's content: the repository manager, or the open repository's
 * models with the status bar.
 */
public class ShellImpl implements Shell {
	/**
	 * Attribute data type shown as HTML in the description tab; every other non-empty attribute
	 * goes into the attributes table.
	 */
	private static final String RICH_TEXT = "se.pelrabex.rich.text";

	private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
	private final JFrame frame;
	/**
	 * Cards are keyed by ShellState names, so setState can show a card from the state alone.
	 */
	private final JPanel cards = new JPanel(new CardLayout());
	private final DefaultListModel<MTCompleteModel> models = new DefaultListModel<>();
	private final JList<MTCompleteModel> modelList = new JList<>(models);
	private final JPanel modelPanel = new JPanel(new BorderLayout());
	private final JPanel statusBar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	/**
	 * Enabled only between openRepository and closeRepository.
	 */
	private final JMenuItem closeItem;
	private ShellState state = ShellState.REPOSITORY_MANAGER;
	/**
	 * Set by openRepository; closeRepository uses it and the language icon, both set by then
	 * because Close is enabled only after an open.
	 */
	private MTStore store;
	private StatusLanguageIcon languageIcon;

	public ShellImpl(JFrame frame) {
		this.frame = frame;
		JMenu menu = new JMenu(langBundle.getString("ShellImpl.repositoryMenu"));
		frame.getJMenuBar().add(menu);
		RepositoryManager repositoryManager = new RepositoryManager(this, menu);
		menu.addSeparator();
		closeItem = menu.add(new AbstractAction(langBundle.getString("ShellImpl.close")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				closeRepository();
			}
		});
		closeItem.setEnabled(false);

		// Every selection change rebuilds the model panel; the selection of index 0 in
		// openRepository comes through here to show the first model.
		modelList.addListSelectionListener(e -> showModel(modelList.getSelectedValue()));
		JPanel modeling = new JPanel(new BorderLayout());
		modeling.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(modelList), modelPanel));
		modeling.add(statusBar, BorderLayout.SOUTH);

		cards.add(repositoryManager, ShellState.REPOSITORY_MANAGER.name());
		cards.add(modeling, ShellState.MODELING.name());
		frame.getContentPane().add(cards);

		BundleContext context = ExtensionFramework.getBundleContext();
		// Reacts to every service event: for shell actions REGISTERED binds the key stroke and any
		// other type except MODIFIED unbinds it. The service is released again right after each
		// event.
		context.addServiceListener(e -> {
			Object service = context.getService(e.getServiceReference());
			if (service instanceof ShellAction && e.getType() != ServiceEvent.MODIFIED) {
				bindShellAction((ShellAction) service, e.getType() == ServiceEvent.REGISTERED);
			}
			context.ungetService(e.getServiceReference());
		});
	}

	/**
	 * Maps the key stroke to the action's ID in the root pane's focused-window input map and the
	 * ID to a wrapper, so the key works from any component in the frame. The wrapper checks
	 * isRunnable on each press; unbinding removes both entries by the same key stroke and ID.
	 */
	private void bindShellAction(ShellAction action, boolean registered) {
		JComponent root = frame.getRootPane();
		if (registered) {
			root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(action.getKeyStroke(), action.getID());
			root.getActionMap().put(action.getID(), new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (action.isRunnable()) {
						action.run();
					}
				}
			});
		} else {
			root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(action.getKeyStroke());
			root.getActionMap().remove(action.getID());
		}
	}

	public MTStore getStore() {
		return store;
	}

	/**
	 * Order: close any open repository, open in the store, fill the list, add the status icon,
	 * enable Close, show the modeling card, then select the first model so the selection listener
	 * builds its view.
	 */
	public void openRepository(MTStore store, MTRepository repository, MTWorkspaceHeader workspace) {
		if (state == ShellState.MODELING) {
			closeRepository();
		}
		this.store = store;
		store.openRepository(repository, workspace);
		for (MTCompleteModel model : workspace.getModels()) {
			models.addElement(model);
		}
		languageIcon = new StatusLanguageIcon(store, this);
		addStatusIcon(languageIcon);
		closeItem.setEnabled(true);
		setState(ShellState.MODELING);
		modelList.setSelectedIndex(0);
	}

	/**
	 * Reverses openRepository: closes the store, disposes the language icon, removes the status
	 * labels, empties the model list, disables Close and shows the manager card.
	 */
	private void closeRepository() {
		store.closeRepository();
		languageIcon.dispose();
		statusBar.removeAll();
		models.clear();
		closeItem.setEnabled(false);
		setState(ShellState.REPOSITORY_MANAGER);
	}

	private void setState(ShellState state) {
		this.state = state;
		((CardLayout) cards.getLayout()).show(cards, state.name());
	}

	/**
	 * Wraps a status icon in a label: the icon places its popups against the label at its top-left
	 * corner, clicks are forwarded only while the icon is clickable, and property changes refresh
	 * the image and switch between hand and default cursor.
	 */
	private void addStatusIcon(StatusIcon icon) {
		JLabel label = new JLabel(icon.getIcon());
		icon.setPopupUtil(new PopupUtil() {
			@Override
			public Component getComponent() {
				return label;
			}

			@Override
			public Point getLocation() {
				return new Point(0, 0);
			}
		});
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (icon.isClickable()) {
					icon.clicked();
				}
			}
		});
		icon.addPropertyChangeListener(e -> {
			label.setIcon(icon.getIcon());
			label.setCursor(Cursor.getPredefinedCursor(icon.isClickable() ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
		});
		label.setCursor(Cursor.getPredefinedCursor(icon.isClickable() ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
		label.setVisible(icon.isVisible());
		statusBar.add(label);
		// Revalidation lays out the label just added to a bar that may already be showing.
		statusBar.revalidate();
	}

	/**
	 * Drops the previous view and builds a new controller for each selection; a null model, as
	 * when nothing is selected, leaves the panel empty. Revalidate and repaint are needed because
	 * the children changed after layout.
	 */
	private void showModel(MTCompleteModel model) {
		modelPanel.removeAll();
		if (model != null) {
			modelPanel.add(new DefaultModelingController(this, model).getView());
		}
		modelPanel.revalidate();
		modelPanel.repaint();
	}

	@Override
	public ShellState getState() {
		return state;
	}

	@Override
	public void setBusy(boolean busy) {
		frame.getRootPane().setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	@Override
	public void open(MTModelHeader model) {
		// Selects each entry whose UUID matches, so with duplicates the last match stays selected;
		// no match leaves the selection unchanged.
		for (int i = 0; i < models.size(); i++) {
			if (models.get(i).getUUID().equals(model.getUUID())) {
				modelList.setSelectedIndex(i);
			}
		}
	}

	@Override
	public void edit(MTCompleteSymbol symbol, String tab) {
		StringBuilder html = new StringBuilder("<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"css:description.css\"></head><body>");
		for (MTAttribute attribute : symbol.getAttributes(a -> !a.isEmpty() && a.getType().getDataType().equals(RICH_TEXT))) {
			html.append(attribute.getValue());
		}
		JEditorPane description = new JEditorPane("text/html", html.append("</body></html>").toString());
		description.setEditable(false);

		DefaultTableModel attributes = new DefaultTableModel(new Object[] {
				langBundle.getString("ShellImpl.attributeName"), langBundle.getString("ShellImpl.attributeValue")}, 0);
		for (MTAttribute attribute : symbol.getAttributes(a -> !a.isEmpty() && !a.getType().getDataType().equals(RICH_TEXT))) {
			attributes.addRow(new Object[] {attribute.getType().getName(), attribute.getValue()});
		}

		DefaultListModel<String> documents = new DefaultListModel<>();
		// Connected document IDs come first, then each extension document as "provider: document".
		documents.addAll(symbol.getConnectedDocumentIDs());
		for (String provider : symbol.getExtensionDocumentProviders()) {
			for (String document : symbol.getExtensionDocuments(provider)) {
				documents.addElement(provider + ": " + document);
			}
		}

		JTabbedPane tabs = new JTabbedPane();
		addTab(tabs, "description", new JScrollPane(description));
		addTab(tabs, "attributes", new JScrollPane(new JTable(attributes)));
		addTab(tabs, "documents", new JScrollPane(new JList<>(documents)));
		for (Component c : tabs.getComponents()) {
			if (c.getName().equals(tab)) {
				tabs.setSelectedComponent(c);
			}
		}
		JDialog dialog = new JDialog(frame, symbol.getTitle());
		dialog.add(tabs);
		// Fixed 500 by 400 size, centered over the main frame.
		dialog.setSize(500, 400);
		dialog.setLocationRelativeTo(frame);
		dialog.setVisible(true);
	}

	/**
	 * The name serves twice: as the bundle key suffix, so "description" looks up
	 * "ShellImpl.description", and as the component name edit compares with its tab argument.
	 */
	private void addTab(JTabbedPane tabs, String name, JComponent content) {
		content.setName(name);
		tabs.addTab(langBundle.getString("ShellImpl." + name), content);
	}
}
