/*
 * Drives the users-and-repositories editor of a running admin program through its Swing tree and
 * detail panels, and checks each edit by reading the server's stored users and repositories back.
 * start seeds users bob and eve and a repository Sales whose Viewers role holds bob, starts the
 * program against that server, logs in as admin, and keeps the showing tree of the third tab in a
 * static field. Helpers resolve label paths while nodes load, select tree paths and find the panel
 * that opens, and drag rows with a real mouse. Tests share one server and tree, so users, groups
 * and roles made by one test remain for the tests that run after it.
 */
package galvovan.repository.users;

import static galvovan.TestSupport.await;
import static galvovan.TestSupport.awaitTrue;
import static galvovan.TestSupport.click;
import static galvovan.TestSupport.find;
import static galvovan.TestSupport.findAll;
import static galvovan.TestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.Application;
import galvovan.TestSupport;
import galvovan.gui.PermissionSettingsDialog;
import galvovan.repository.users.ServerUsersModel.Node;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRole;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;
import se.pelrabex.mt.ui.buttons.UIMultiValueCheckBox;
import standin.RepositoryServerStandIn;

class ServerUsersEditorTest {

	/**
	 * Shared by every test: some tests save to it directly, and assertions read back its stored
	 * objects.
	 */
	static RepositoryServerStandIn server;
	/**
	 * The admin's editor tree, found once in start; select and drag act on it, while path takes
	 * its tree as an argument so the last test can walk another one.
	 */
	static JTree tree;

	@BeforeAll
	static void start() throws Exception {
		int port = TestSupport.freePort();
		server = TestSupport.standIn(port, "5.3.0");
		// Both users get password pw, which the later server.login calls use, and their
		// upper-cased user name as full name.
		for (String name : List.of("bob", "eve")) {
			MTUser user = new MTUser();
			user.setUserName(name);
			user.setFullName(name.toUpperCase());
			user.setPassword("pw");
			server.saveUser(user);
		}
		MTRepository repository = new MTRepository();
		repository.setID("r1");
		repository.setTitle("Sales");
		// bob and eve both belong to Sales, but only bob is in Viewers, so only bob gets
		// EXPORT_DATA through a role, which the repository-users test relies on.
		repository.getUserNames().addAll(List.of("bob", "eve"));
		MTRole viewers = new MTRole();
		viewers.setTitle("Viewers");
		viewers.getUserNames().add("bob");
		viewers.addPrivilege(RepositoryPrivilege.EXPORT_DATA);
		repository.getRoles().add(viewers);
		server.saveRepository(repository);
		TestSupport.startProgram("admin", port, "bob", port);
		TestSupport.login("admin", "admin", "secret", false);
		// The tabbed pane is picked by having three tabs; index 2 is the tab that holds the users
		// tree, and the tree is taken only once it is showing.
		JTabbedPane tabs = find(Application.getMainFrame(), JTabbedPane.class, t -> t.getTabCount() == 3);
		onEdt(() -> tabs.setSelectedIndex(2));
		tree = find(tabs, JTree.class, t -> t.isShowing());
	}

	/**
	 * Gives the text that path and children match on: a user name for users, a title for
	 * repositories, groups and roles, and toString for any other content, which is how category
	 * labels such as SERVER_USERS are matched.
	 */
	static String label(Node<?> node) {
		Object c = node.getContent();
		return c instanceof MTUser ? ((MTUser) c).getUserName() : c instanceof MTRepository ? ((MTRepository) c).getTitle()
				: c instanceof MTGroup ? ((MTGroup) c).getTitle() : c instanceof MTRole ? ((MTRole) c).getTitle() : c.toString();
	}

	/** The tree path through the nodes with these labels, expanding and waiting while they load. */
	static TreePath path(JTree tree, String... labels) throws Exception {
		// Starts at the root and adds one child per label; for "SERVER_USERS", "bob" it expands
		// the root, waits for a child labelled SERVER_USERS, then expands that child and waits for
		// bob.
		TreePath path = new TreePath(tree.getModel().getRoot());
		for (String label : labels) {
			// A new local is needed because the lambdas below may only capture effectively final
			// variables, and path is reassigned each round.
			TreePath parent = path;
			onEdt(() -> tree.expandPath(parent));
			// Children arrive after expansion, so the label is polled for rather than read once.
			awaitTrue(() -> {
				for (int i = 0; i < tree.getModel().getChildCount(parent.getLastPathComponent()); i++) {
					if (label(((Node<?>) tree.getModel().getChild(parent.getLastPathComponent(), i))).equals(label)) {
						return true;
					}
				}
				return false;
			});
			path = onEdt(() -> {
				// No upper bound: the wait above has already seen the label, so the loop is
				// expected to stop on it.
				for (int i = 0; ; i++) {
					Object child = tree.getModel().getChild(parent.getLastPathComponent(), i);
					if (label((Node<?>) child).equals(label)) {
						return parent.pathByAddingChild(child);
					}
				}
			});
		}
		return path;
	}

	static <T extends Component> T select(Class<T> panel, TreePath... paths) throws Exception {
		// Selecting several paths at once makes the editor show one panel for all of them, which
		// is how the multi-value checkboxes are reached.
		onEdt(() -> tree.setSelectionPaths(paths));
		// The search starts four containers above the tree, past its viewport and scroll pane, so
		// it reaches the detail panel shown beside the tree; any change to that nesting breaks
		// every select call.
		return find(tree.getParent().getParent().getParent().getParent(), panel, p -> true);
	}

	static AbstractButton button(Component in, String text) throws Exception {
		return find(in, AbstractButton.class, b -> text.equals(b.getText()));
	}

	static MTRepository sales() {
		// Sales is the only repository saved in start, so it is the first one listed; the list is
		// fetched again on each call, so assertions see the latest save.
		return server.getRepositories().get(0);
	}

	static void drag(TreePath from, TreePath to) throws Exception {
		TestSupport.loginPanel("admin");
		// A loading row can still shift the tree's layout, so the drag waits until no visible row
		// is loading before it measures any row.
		awaitTrue(() -> {
			for (int row = 0; row < tree.getRowCount(); row++) {
				if (((Node<?>) tree.getPathForRow(row).getLastPathComponent()).isLoading()) {
					return false;
				}
			}
			return true;
		});
		// Robot needs a real display; its constructor throws in a headless environment.
		Robot robot = new Robot();
		Point[] points = onEdt(() -> {
			// Bounds are read on the event thread after the target is scrolled into view, then
			// converted to screen coordinates because Robot works in screen space; each point lies
			// 20 pixels into its row and halfway down it.
			tree.scrollPathToVisible(to);
			Rectangle a = tree.getPathBounds(from);
			Rectangle b = tree.getPathBounds(to);
			Point p = new Point(a.x + 20, a.y + a.height / 2);
			Point q = new Point(b.x + 20, b.y + b.height / 2);
			SwingUtilities.convertPointToScreen(p, tree);
			SwingUtilities.convertPointToScreen(q, tree);
			return new Point[] {p, q};
		});
		robot.mouseMove(points[0].x, points[0].y);
		robot.delay(300);
		// The pointer rests before the press, then travels in 20 steps of 30 ms, so Swing sees a
		// press followed by motion and starts a drag instead of a click.
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 20; i++) {
			// Integer steps: going from y 50 to y 150, step 5 is at 50 + 100 * 5 / 20 = 75, and
			// step 20 lands exactly on the target.
			robot.mouseMove(points[0].x + (points[1].x - points[0].x) * i / 20, points[0].y + (points[1].y - points[0].y) * i / 20);
			robot.delay(30);
		}
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// This only waits for the input events to be handled; callers still poll the server for
		// the effect of the drop.
		robot.waitForIdle();
	}

	@Test
	void serverUsersAreCreatedEditedAndDisabled() throws Exception {
		// The SERVER_USERS category node opens an actions panel whose Create user button brings up
		// a blank user form.
		ActionsPanel create = select(ActionsPanel.class, path(tree, "SERVER_USERS"));
		click(button(create, "Create user"));
		UsersPanel panel = find(tree.getRootPane(), UsersPanel.class, p -> true);
		// The form's text fields are taken in component order: user name, full name, password.
		List<JTextField> fields = onEdt(() -> findAll(panel, JTextField.class, f -> true));
		onEdt(() -> {
			fields.get(0).setText("carl");
			fields.get(1).setText("Carl Berg");
			fields.get(2).setText("pw");
		});
		// Save and new stores carl on the server, so the login just after finds carl with password
		// pw and enabled by default.
		click(button(panel, "Save and new"));
		MTUser carl = server.login("carl", "pw");
		assertEquals("Carl Berg", carl.getFullName());
		assertTrue(carl.isEnabled());

		// With bob and carl both selected, Administrator shows UNSELECTED because neither user is
		// an admin; Enabled is on for both, so one click turns it off for both, and Save all
		// writes both users.
		UsersPanel two = select(UsersPanel.class, path(tree, "SERVER_USERS", "bob"), path(tree, "SERVER_USERS", "carl"));
		UIMultiValueCheckBox admin = find(two, UIMultiValueCheckBox.class, c -> c.getText().equals("Administrator"));
		assertEquals(UIMultiValueCheckBox.State.UNSELECTED, admin.getState());
		UIMultiValueCheckBox enabled = find(two, UIMultiValueCheckBox.class, c -> c.getText().equals("Enabled"));
		click(enabled);
		click(button(two, "Save all"));
		assertFalse(server.login("carl", "pw").isEnabled());
		assertFalse(server.login("bob", "pw").isEnabled());

		// Disabled users drop out of the tree, so carl is absent from SERVER_USERS until Show
		// disabled users is ticked; bob, also disabled by now, is then selected and enabled again.
		JCheckBox showDisabled = find(tree.getRootPane(), JCheckBox.class, c -> c.getText().equals("Show disabled users"));
		assertTrue(onEdt(showDisabled::isVisible));
		TreePath users = path(tree, "SERVER_USERS");
		awaitTrue(() -> !children(users).contains("carl"));
		click(showDisabled);
		awaitTrue(() -> children(users).contains("carl"));
		UsersPanel bob = select(UsersPanel.class, path(tree, "SERVER_USERS", "bob"));
		click(find(bob, UIMultiValueCheckBox.class, c -> c.getText().equals("Enabled")));
		click(button(bob, "Save"));
		assertTrue(server.login("bob", "pw").isEnabled());
	}

	@Test
	void repositoryUsersAreAddedByPopupAndDragAndRemoved() throws Exception {
		// dan is saved straight to the server, and path waits until the tree lists him.
		MTUser dan = new MTUser();
		dan.setUserName("dan");
		dan.setPassword("pw");
		server.saveUser(dan);
		TreePath danPath = path(tree, "SERVER_USERS", "dan");
		// The pressed event's last argument sets popupTrigger, which brings up the tree's context
		// menu at dan's row without a real right click; the selection is put on the parent node
		// first.
		onEdt(() -> {
			tree.setSelectionPath(danPath.getParentPath());
			Rectangle r = tree.getPathBounds(danPath);
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 5, r.y + 5, 1, true));
		});
		// Add to repository offers the repositories as checkboxes; ticking Sales and pressing Add
		// puts dan into Sales's user list.
		click(await(JMenuItem.class, i -> i.getText().equals("Add to repository")));
		click(await(JCheckBox.class, c -> c.getText().equals("Sales")));
		click(await(AbstractButton.class, b -> b.getText().equals("Add")));
		assertTrue(sales().getUserNames().contains("dan"));

		TreePath adminPath = path(tree, "SERVER_USERS", "admin");
		// admin is dragged from the server users onto the Sales node, a second way to reach the
		// same membership.
		drag(adminPath, path(tree, "SERVER_REPOSITORIES", "Sales"));
		awaitTrue(() -> sales().getUserNames().contains("admin"));

		// bob holds Export data only through Viewers, and the test expects that box to show ticked
		// but not editable on his repository-user panel.
		RepoUsersPanel panel = select(RepoUsersPanel.class, path(tree, "SERVER_REPOSITORIES", "Sales", "REPOSITORY_USERS", "bob"));
		UIMultiValueCheckBox export = find(panel, UIMultiValueCheckBox.class, c -> c.getText().equals("Export data"));
		assertEquals(UIMultiValueCheckBox.State.SELECTED, export.getState());
		assertFalse(export.isEnabled());
		// Removing bob from Sales must also take him out of Viewers, the only role stored in
		// start.
		click(button(panel, "Remove from repository"));
		assertFalse(sales().getUserNames().contains("bob"));
		assertFalse(sales().getRoles().get(0).getUserNames().contains("bob"));
	}

	@Test
	void groupsAndRolesAreCreatedEditedFilledAndRemoved() throws Exception {
		// Runs the same create flow for groups and for roles; kind names both the category node,
		// such as REPOSITORY_GROUPS, and the panel type.
		for (String kind : List.of("GROUPS", "ROLES")) {
			ActionsPanel create = select(ActionsPanel.class, path(tree, "SERVER_REPOSITORIES", "Sales", "REPOSITORY_" + kind));
			// The actions panel's first button is the create button.
			click(find(create, AbstractButton.class, b -> true));
			Class<? extends Component> type = kind.equals("GROUPS") ? GroupsPanel.class : RolesPanel.class;
			Component panel = find(tree.getRootPane(), type, p -> true);
			AbstractButton saveAndNew = button(panel, "Save and new");
			// Save and new is expected to stay disabled while the title is still empty.
			assertFalse(onEdt(saveAndNew::isEnabled));
			for (String title : List.of("A", "B")) {
				JTextField field = find(panel, JTextField.class, f -> true);
				onEdt(() -> field.setText(title));
				// Role A gets Publish and role B gets Manage users; once the loop ends the roles
				// are Viewers, A, B, which is why index 1 below is A and index 2 is B.
				if (kind.equals("ROLES")) {
					click(button(panel, title.equals("A") ? "Publish" : "Manage users"));
				}
				click(saveAndNew);
			}
		}
		assertEquals(List.of("A", "B"), titles(sales().getGroups()));
		assertTrue(sales().getRoles().get(1).hasPrivileges(RepositoryPrivilege.PUBLISH));
		assertFalse(sales().getRoles().get(1).hasPrivileges(RepositoryPrivilege.MANAGE_USERS));

		// With A and B selected, Publish shows INDEFINITE because only A has it; ticking Lock
		// snapshots and pressing Save all must give B SNAPSHOT_LOCK while leaving each role's
		// Publish as it was.
		RolesPanel roles = select(RolesPanel.class, path(tree, "SERVER_REPOSITORIES", "Sales", "REPOSITORY_ROLES", "A"),
				path(tree, "SERVER_REPOSITORIES", "Sales", "REPOSITORY_ROLES", "B"));
		UIMultiValueCheckBox publish = find(roles, UIMultiValueCheckBox.class, c -> c.getText().equals("Publish"));
		assertEquals(UIMultiValueCheckBox.State.INDEFINITE, publish.getState());
		click(find(roles, UIMultiValueCheckBox.class, c -> c.getText().equals("Lock snapshots")));
		click(button(roles, "Save all"));
		assertTrue(sales().getRoles().get(1).hasPrivileges(RepositoryPrivilege.PUBLISH));
		assertFalse(sales().getRoles().get(2).hasPrivileges(RepositoryPrivilege.PUBLISH));
		assertTrue(sales().getRoles().get(2).hasPrivileges(RepositoryPrivilege.SNAPSHOT_LOCK));

		GroupsPanel group = select(GroupsPanel.class, path(tree, "SERVER_REPOSITORIES", "Sales", "REPOSITORY_GROUPS", "A"));
		JTextField field = find(group, JTextField.class, f -> true);
		onEdt(() -> field.setText("Auditors"));
		assertFalse(onEdt(() -> {
			field.invalidate();
			return field.isValid();
		}));
		click(button(group, "Save"));
		assertEquals("Auditors", sales().getGroups().get(0).getTitle());

		// Collapsing the server users shortens the tree, moving the repository rows up before the
		// drags measure their screen points.
		TreePath serverUsers = path(tree, "SERVER_USERS");
		onEdt(() -> tree.collapsePath(serverUsers));
		// eve is dragged from the repository users onto role B, index 2, and then onto the renamed
		// group Auditors, index 0.
		drag(path(tree, "SERVER_REPOSITORIES", "Sales", "REPOSITORY_USERS", "eve"),
				path(tree, "SERVER_REPOSITORIES", "Sales", "REPOSITORY_ROLES", "B"));
		awaitTrue(() -> sales().getRoles().get(2).getUserNames().contains("eve"));
		drag(path(tree, "SERVER_REPOSITORIES", "Sales", "REPOSITORY_USERS", "eve"),
				path(tree, "SERVER_REPOSITORIES", "Sales", "REPOSITORY_GROUPS", "Auditors"));
		awaitTrue(() -> sales().getGroups().get(0).getUserNames().contains("eve"));
		// Under a group, a member's node opens an actions panel whose first button removes that
		// member, here eve from Auditors.
		ActionsPanel remove = select(ActionsPanel.class, path(tree, "SERVER_REPOSITORIES", "Sales", "REPOSITORY_GROUPS", "Auditors", "eve"));
		click(find(remove, AbstractButton.class, b -> true));
		assertTrue(sales().getGroups().get(0).getUserNames().isEmpty());

		// Both remaining groups are removed in one step; removing role B afterwards leaves Viewers
		// and A in their stored order.
		GroupsPanel groups = select(GroupsPanel.class, path(tree, "SERVER_REPOSITORIES", "Sales", "REPOSITORY_GROUPS", "Auditors"),
				path(tree, "SERVER_REPOSITORIES", "Sales", "REPOSITORY_GROUPS", "B"));
		click(button(groups, "Remove groups"));
		assertTrue(sales().getGroups().isEmpty());
		RolesPanel role = select(RolesPanel.class, path(tree, "SERVER_REPOSITORIES", "Sales", "REPOSITORY_ROLES", "B"));
		click(button(role, "Remove roles"));
		assertEquals(List.of("Viewers", "A"), titles(sales().getRoles()));
	}

	@Test
	void defaultPermissionsAreSavedForTheUser() throws Exception {
		// Expands SERVER_USERS and waits for eve there; her server-user node is selected again at
		// the end of the test.
		path(tree, "SERVER_USERS", "eve");
		TreePath eve = path(tree, "SERVER_REPOSITORIES", "Sales", "REPOSITORY_USERS", "eve");
		onEdt(() -> {
			tree.setSelectionPath(eve);
			Rectangle r = tree.getPathBounds(eve);
			// As in the popup test, popupTrigger on this synthetic press opens the context menu at
			// eve's repository-user row.
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 5, r.y + 5, 1, true));
		});
		// Queued with invokeLater, so the test thread moves on while the menu action runs and can
		// then look for the dialog that the action opens.
		SwingUtilities.invokeLater(await(JMenuItem.class, i -> i.getText().equals("Set user permissions"))::doClick);
		PermissionSettingsDialog dialog = await(PermissionSettingsDialog.class, d -> true);
		click(find(dialog, JRadioButton.class, b -> b.getText().equals("Read")));
		click(button(dialog, "Save"));
		// Read is stored as eve's default permission for r1, the ID given to Sales in start;
		// saving eve again from the server-users form must keep that value.
		assertEquals(MTUser.Permission.READ, server.login("eve", "pw").getDefaultPermissions("r1"));
		click(button(select(UsersPanel.class, path(tree, "SERVER_USERS", "eve")), "Save"));
		assertEquals(MTUser.Permission.READ, server.login("eve", "pw").getDefaultPermissions("r1"));
	}

	@Test
	void aUserWithoutManageUsersSeesRolesReadOnly() throws Exception {
		// Logs the program session named bob in as eve; only showing tab panes and trees are
		// searched, so the admin's tree is not picked.
		TestSupport.login("bob", "eve", "pw", false);
		JTabbedPane tabs = onEdt(() -> findAll(Application.getMainFrame(), JTabbedPane.class, t -> t.getTabCount() == 3)
				.stream().filter(JTabbedPane::isShowing).findFirst().get());
		onEdt(() -> tabs.setSelectedIndex(2));
		JTree other = find(tabs, JTree.class, JTree::isShowing);
		TreePath viewers = path(other, "SERVER_REPOSITORIES", "Sales", "REPOSITORY_ROLES", "Viewers");
		onEdt(() -> other.setSelectionPath(viewers));
		RolesPanel panel = find(tabs, RolesPanel.class, p -> true);
		assertFalse(find(panel, JTextField.class, f -> true).isEnabled());
		assertFalse(find(panel, UIMultiValueCheckBox.class, c -> true).isEnabled());
		assertFalse(onEdt(button(panel, "Remove roles")::isVisible));
		// find is expected to give null here, because the Show disabled users box must not be
		// showing for this user.
		assertEquals(null, find(tabs, JCheckBox.class, c -> c.isShowing() && c.getText().equals("Show disabled users")));
	}

	/**
	 * Reads the current children through the model, including ones that have only just loaded,
	 * using label's matching rules.
	 */
	static List<String> children(TreePath path) {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < tree.getModel().getChildCount(path.getLastPathComponent()); i++) {
			labels.add(label((Node<?>) tree.getModel().getChild(path.getLastPathComponent(), i)));
		}
		return labels;
	}

	/**
	 * Lists stored groups or roles by title, keeping their order so that whole lists can be
	 * compared; anything that is not an MTGroup is cast to MTRole.
	 */
	static List<String> titles(List<?> groupsOrRoles) {
		List<String> titles = new ArrayList<>();
		for (Object o : groupsOrRoles) {
			titles.add(o instanceof MTGroup ? ((MTGroup) o).getTitle() : ((MTRole) o).getTitle());
		}
		return titles;
	}
}
