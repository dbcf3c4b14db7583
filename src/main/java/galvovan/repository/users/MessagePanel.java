/*
 * Shows an icon with a message under it as one centred label in 14-point plain text. The
 * BorderLayout gives that label the whole panel.
 */
package galvovan.repository.users;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class MessagePanel extends JPanel {

	public MessagePanel(Icon icon, String message) {
		super(new BorderLayout());
		JLabel label = new JLabel(message, icon, SwingConstants.CENTER);
		label.setFont(label.getFont().deriveFont(Font.PLAIN, 14f));
		label.setVerticalTextPosition(SwingConstants.BOTTOM);
		label.setHorizontalTextPosition(SwingConstants.CENTER);
		add(label);
	}
}
