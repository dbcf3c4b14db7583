/*
 * Wraps one Swing Action in a button whose 16-point text sits below its icon. The button is
 * centred in a GridBagLayout panel, so it keeps its preferred size.
 */
package galvovan.repository.users;

import java.awt.GridBagLayout;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A large button for one action.
 */
public class ActionsPanel extends JPanel {

	public ActionsPanel(Action action) {
		super(new GridBagLayout());
		JButton button = new JButton(action);
		button.setFont(button.getFont().deriveFont(16f));
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		add(button);
	}
}
