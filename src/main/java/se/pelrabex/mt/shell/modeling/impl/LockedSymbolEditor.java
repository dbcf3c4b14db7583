/*
 * Builds a one-column panel: the models an MTRevisionOperation will unlock, a comment area and an
 * unlock button. Pressing the button runs the operation with the comment text and then the onDone
 * callback.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionOperation;

/**
 * Takes a comment and unlocks a revision-locked symbol together with the
 * revision-locked models that the operation lists.
 */
public class LockedSymbolEditor extends JPanel {
	private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
	private final JButton defaultButton;

	public LockedSymbolEditor(MTCompleteSymbol symbol, MTRevisionOperation op, Runnable onDone) {
		// One column that grows and fills; wrap 1 puts each added component on its own row.
		super(new MigLayout("wrap 1", "[grow, fill]"));
		JTextArea comment = new JTextArea(3, 30);
		defaultButton = new JButton(new AbstractAction(langBundle.getString("LockedSymbolEditor.unlock")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The text is passed as typed, so an empty comment is still recorded.
				op.performOperation(comment.getText());
				onDone.run();
			}
		});
		add(new JLabel(String.format(langBundle.getString("LockedSymbolEditor.models"), symbol.getTitle())));
		// Shows an array copy of the operation's models taken now, so later changes to that list
		// do not appear.
		add(new JScrollPane(new JList<>(op.getModels().toArray(new MTModelHeader[0]))));
		add(new JLabel(langBundle.getString("LockedSymbolEditor.comment")));
		add(new JScrollPane(comment));
		// Keeps the button at its own width, aligned right, instead of filling the column.
		add(defaultButton, "align right, growx 0");
	}

	public JButton getDefaultButton() {
		return defaultButton;
	}
}
