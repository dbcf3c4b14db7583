/*
 * Builds a read-only summary for a set of users in one repository. A bold title names the users
 * and the repository, a privileges panel shows whether all, some or none of the users hold each
 * privilege, and a button for the given remove action sits below.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.ui.buttons.UIMultiValueCheckBox;

/**
 * Repository users: their privileges in the repository, from their roles,
 * shown read-only, and the button that removes them from it.
 */
public class RepoUsersPanel extends JPanel {

	public RepoUsersPanel(ServerUsersEditor editor, MTRepository repository, List<MTUser> users, Action removeAction) {
		super(new BorderLayout(10, 10));
		// The bundle's format gets the user names joined with ", " first and the repository title
		// second, e.g. users a and b give "a, b".
		JLabel label = new JLabel(String.format(Babel.getInstance().getLanguageBundle().getString("RepoUsersPanel.title"),
				users.stream().map(MTUser::getUserName).collect(Collectors.joining(", ")), repository.getTitle()));
		label.setFont(label.getFont().deriveFont(Font.BOLD, 14f));
		add(label, BorderLayout.NORTH);
		add(new PrivilegesPanel() {
			@Override
			boolean isPrivilegeEditable(MTUserHeader.RepositoryPrivilege priv) {
				return false;
			}

			// With three users of whom two hold the privilege, neither check passes, so the result
			// is INDEFINITE. An empty user list makes allMatch true, so it shows SELECTED.
			@Override
			UIMultiValueCheckBox.State getInitialState(MTUserHeader.RepositoryPrivilege priv) {
				if (users.stream().allMatch(u -> u.hasPrivileges(repository, priv))) {
					return UIMultiValueCheckBox.State.SELECTED;
				} else if (users.stream().noneMatch(u -> u.hasPrivileges(repository, priv))) {
					return UIMultiValueCheckBox.State.UNSELECTED;
				}
				return UIMultiValueCheckBox.State.INDEFINITE;
			}

			// Both change hooks do nothing, since isPrivilegeEditable returns false for every
			// privilege.
			@Override
			void addPrivilege(MTUserHeader.RepositoryPrivilege priv) {
			}

			@Override
			void removePrivilege(MTUserHeader.RepositoryPrivilege priv) {
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(new JButton(removeAction));
		add(buttons, BorderLayout.SOUTH);
	}
}
