/*
 * Shows one button per given model, titled with the model's title and in list order. Pressing a
 * button closes the popup and then asks the shell to open that model.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.Application;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * Lists a symbol's breakdown models; choosing one opens it.
 */
public class BreakdownsPopup extends UIPopup {

	public BreakdownsPopup(Shell shell, List<MTModelHeader> models) {
		super(Application.getMainFrame(), false, true);
		JPanel list = new JPanel(new VerticalLayout());
		for (MTModelHeader model : models) {
			list.add(new JButton(new AbstractAction(model.getTitle()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The popup is closed before the shell is asked to open the model.
					close(true);
					shell.open(model);
				}
			}));
		}
		add(list);
	}
}
