package galvovan.repository.manager;

import static galvovan.TestSupport.answer;
import static galvovan.TestSupport.await;
import static galvovan.TestSupport.click;
import static galvovan.TestSupport.find;
import static galvovan.TestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.Application;
import galvovan.TestSupport;
import galvovan.repository.manager.RepositoryActions.ActionID;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.ui.Shell;
import standin.RepositoryServerStandIn;

class RepositoryManagerTest {

	static RepositoryServerStandIn server;
	/**
	 * The one RepositoryManager found in the main frame after login.
	 */
	static RepositoryManager manager;
	/**
	 * The repository tree in the manager, the first JTree found in it.
	 */
	static JTree tree;

	@BeforeAll
	static void start() throws Exception {
		server = TestSupport.startLoggedIn();
		manager = TestSupport.manager();
		tree = find(manager, JTree.class, t -> true);
	}

	static void act(ActionID id) {
		// Runs later on the event dispatch thread without waiting, because the action may open a
		// modal dialog that this thread must answer.
		SwingUtilities.invokeLater(() -> manager.getAction(id).actionPerformed(null));
	}

	static void actNow(ActionID id) throws Exception {
		// Runs on the event dispatch thread and waits, for actions that open no dialog.
		onEdt(() -> manager.getAction(id).actionPerformed(null));
	}

	static boolean enabled(ActionID id) throws Exception {
		return onEdt(manager.getAction(id)::isEnabled);
	}

	static MTRepository repository(String title) {
		return server.getRepositories().stream().filter(r -> r.getTitle().equals(title)).findFirst().orElse(null);
	}

	/** Selects the tree nodes whose repository title or folder path is among keys. */
	static void select(String... keys) throws Exception {
		onEdt(() -> {
			List<TreePath> paths = new ArrayList<>();
			// Only visible rows are scanned, so a node inside a collapsed folder cannot be
			// selected.
			for (int row = 0; row < tree.getRowCount(); row++) {
				Object o = ((DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent()).getUserObject();
				// A node holds either a repository, matched by title, or a folder path string such
				// as "A/B".
				String key = o instanceof MTRepository ? ((MTRepository) o).getTitle() : (String) o;
				if (List.of(keys).contains(key)) {
					paths.add(tree.getPathForRow(row));
				}
			}
			// Calling select() with no keys clears the selection.
			tree.setSelectionPaths(paths.toArray(new TreePath[0]));
		});
	}

	@Test
	void repositoriesAreCreatedRenamedAndRemoved() throws Exception {
		act(ActionID.NEW_FOLDER);
		answer("New folder", JOptionPane.OK_OPTION, "Sales");
		select("Sales");
		act(ActionID.NEW_REPOSITORY);
		// A repository is created in the selected folder, here "Sales".
		answer("New repository", JOptionPane.OK_OPTION, "Leads");
		MTRepository leads = repository("Leads");
		assertEquals("Sales", leads.getFolder());
		// A new repository starts with one workspace and one language.
		assertEquals(1, leads.getWorkspaces().size());
		assertEquals(1, leads.getLanguages().size());

		select("Leads");
		act(ActionID.RENAME_REPOSITORY);
		answer("Rename repository", JOptionPane.OK_OPTION, "Prospects");
		// Renaming keeps the repository's ID.
		assertEquals(leads.getID(), repository("Prospects").getID());

		select();
		act(ActionID.NEW_REPOSITORY);
		answer("New repository", JOptionPane.OK_OPTION, "Scratch");
		// With nothing selected the repository goes to the root, whose folder is "".
		assertEquals("", repository("Scratch").getFolder());
		select("Prospects", "Scratch");
		act(ActionID.REMOVE_REPOSITORIES);
		// Removing several repositories asks for one confirmation.
		answer("Remove repositories", JOptionPane.YES_OPTION, null);
		assertEquals(null, repository("Prospects"));
		assertEquals(null, repository("Scratch"));
	}

	@Test
	void templatesConvertAndActionsEnableByTheSelection() throws Exception {
		act(ActionID.NEW_REPOSITORY);
		answer("New repository", JOptionPane.OK_OPTION, "Base");
		select("Base");
		// A single plain repository can be opened and turned into a template; folder actions stay
		// off.
		assertTrue(enabled(ActionID.CONVERT_TO_TEMPLATE));
		assertFalse(enabled(ActionID.CONVERT_TO_REPOSITORY));
		assertTrue(enabled(ActionID.OPEN_REPOSITORY));
		assertFalse(enabled(ActionID.RENAME_FOLDER));
		actNow(ActionID.CONVERT_TO_TEMPLATE);
		assertTrue(repository("Base").isTemplate());

		act(ActionID.NEW_REPOSITORY);
		answer("New repository", JOptionPane.OK_OPTION, "Other");
		select("Base", "Other");
		// With a template and a repository selected together, neither conversion nor rename is on,
		// but removal is.
		assertFalse(enabled(ActionID.CONVERT_TO_TEMPLATE));
		assertFalse(enabled(ActionID.CONVERT_TO_REPOSITORY));
		assertFalse(enabled(ActionID.RENAME_REPOSITORY));
		assertTrue(enabled(ActionID.REMOVE_REPOSITORIES));
		select("Base");
		actNow(ActionID.CONVERT_TO_REPOSITORY);
		assertFalse(repository("Base").isTemplate());
	}

	@Test
	void foldersAreCreatedRenamedRemovedAndToggled() throws Exception {
		act(ActionID.NEW_FOLDER);
		answer("New folder", JOptionPane.OK_OPTION, "A");
		select("A");
		act(ActionID.NEW_FOLDER);
		answer("New folder", JOptionPane.OK_OPTION, "B");
		// The subfolder's path joins its parent with a slash.
		select("A/B");
		act(ActionID.NEW_REPOSITORY);
		answer("New repository", JOptionPane.OK_OPTION, "Deep");

		select("A");
		assertTrue(enabled(ActionID.RENAME_FOLDER));
		act(ActionID.RENAME_FOLDER);
		answer("Rename folder", JOptionPane.OK_OPTION, "C");
		// Renaming A to C renames its subfolders too and updates the folder of each repository
		// inside.
		assertTrue(server.getFolders().containsAll(List.of("C", "C/B")));
		assertEquals("C/B", repository("Deep").getFolder());

		actNow(ActionID.TOGGLE_FOLDERS);
		// With folders off, the root's children are the repositories in a flat list, so their
		// count matches the server's; folders are turned back on for later selection by path.
		assertEquals(0, onEdt(() -> tree.getModel().getChildCount(tree.getModel().getRoot())
				- server.getRepositories().size()));
		actNow(ActionID.TOGGLE_FOLDERS);

		select("C");
		act(ActionID.REMOVE_FOLDER);
		answer("Remove folder", JOptionPane.YES_OPTION, null);
		assertFalse(server.getFolders().contains("C/B"));
		// Removing a folder removes its subfolders and moves their repositories to the root.
		assertEquals("", repository("Deep").getFolder());

		// Only whole path segments move: "A/B/D" under "A" becomes "X/B/D", while "AB" does not
		// start with the segment "A" and stays unchanged.
		assertEquals("X/B/D", ServerRepositorySourceView.movePath("A/B/D", "A", "X"));
		assertEquals("AB", ServerRepositorySourceView.movePath("AB", "A", "X"));
	}

	@Test
	void refreshShowsWhatTheServerHoldsNow() throws Exception {
		MTRepository added = new MTRepository();
		added.setID("from-elsewhere");
		added.setTitle("From elsewhere");
		server.saveRepository(added);
		// The tab pane with three tabs; index 0 shows the dashboard and index 1 the tree.
		JTabbedPane tabs = find(manager, JTabbedPane.class, t -> t.getTabCount() == 3);
		onEdt(() -> tabs.setSelectedIndex(0));
		actNow(ActionID.REFRESH);
		String dashboard = find(manager, JLabel.class, l -> l.getText().contains("Signed in")).getText();
		// The dashboard counts only repositories that are not templates.
		assertTrue(dashboard.contains("Repositories: " + server.getRepositories().stream().filter(r -> !r.isTemplate()).count()));
		onEdt(() -> tabs.setSelectedIndex(1));
		actNow(ActionID.REFRESH);
		// After the refresh on the tree tab, the new repository can be found and selected.
		select("From elsewhere");
		assertEquals(1, onEdt(tree::getSelectionCount));
	}

	@Test
	void backupRestoreDemoOpenAndSnapshots() throws Exception {
		actNow(ActionID.RESTORE_DEMO_REPOSITORY);
		select("Demo repository");
		File backup = Files.createTempFile("backup", ".json").toFile();
		act(ActionID.BACKUP_REPOSITORIES);
		choose(backup);
		// The backup file holds a JSON list of the selected repositories, and it must serialize
		// the same as the server's copy.
		List<MTRepository> written = ServerRepositorySourceModel.MAPPER.readValue(backup,
				ServerRepositorySourceModel.MAPPER.getTypeFactory().constructCollectionType(List.class, MTRepository.class));
		assertEquals(ServerRepositorySourceModel.MAPPER.writeValueAsString(List.of(repository("Demo repository"))),
				ServerRepositorySourceModel.MAPPER.writeValueAsString(written));
		int before = server.getRepositories().size();
		act(ActionID.RESTORE_REPOSITORIES);
		choose(backup);
		// Restoring adds a second copy instead of replacing the first.
		assertEquals(2, server.getRepositories().stream().filter(r -> r.getTitle().equals("Demo repository")).count());
		act(ActionID.RESTORE_REPOSITORIES);
		choose(new File(System.getProperty("user.dir"), "pom.xml"));
		// A file that is not a backup raises an error and adds nothing, leaving the count at
		// before plus one.
		answer("Error", JOptionPane.OK_OPTION, null);
		assertEquals(before + 1, server.getRepositories().size());

		select("Demo repository");
		// The title matches both copies, so the selection is narrowed to the first selected row.
		onEdt(() -> tree.setSelectionRow(tree.getRowForPath(tree.getSelectionPaths()[0])));
		act(ActionID.WORKSPACES);
		JDialog dialog = await(JDialog.class, d -> d.getTitle().startsWith("Snapshots of"));
		SwingUtilities.invokeLater(find(dialog, AbstractButton.class, b -> b.getText().equals("New snapshot"))::doClick);
		// The snapshot name is asked for in a dialog titled "Input".
		answer("Input", JOptionPane.OK_OPTION, "Before audit");
		JList<?> list = find(dialog, JList.class, l -> true);
		// Index 1 is the new snapshot, the workspace after the first one.
		onEdt(() -> list.setSelectedIndex(1));
		click(find(dialog, AbstractButton.class, b -> b.getText().equals("Lock/Unlock")));
		String id = onEdt(() -> ((MTRepositoryHeader) ((DefaultMutableTreeNode) tree.getSelectionPath()
				.getLastPathComponent()).getUserObject()).getID());
		MTWorkspaceHeader snapshot = server.getRepositories().stream().filter(r -> r.getID().equals(id)).findFirst()
				.get().getWorkspaces().get(1);
		assertEquals("Before audit", snapshot.getTitle());
		assertTrue(snapshot.isLocked());
		// The snapshot has three models.
		assertEquals(3, snapshot.getModels().size());

		List<String> events = new ArrayList<>();
		onEdt(list::clearSelection);
		// Lock/Unlock and Open are clicked with nothing selected before the snapshot is selected
		// and opened.
		click(find(dialog, AbstractButton.class, b -> b.getText().equals("Lock/Unlock")));
		click(find(dialog, AbstractButton.class, b -> b.getText().equals("Open")));
		onEdt(() -> list.setSelectedIndex(1));
		click(find(dialog, AbstractButton.class, b -> b.getText().equals("Open")));
		assertEquals(Shell.ShellState.MODELING, Application.getShell().getState());
		assertEquals(List.of("Overview", "Order process details", "Approved flow"), listTitles());
		// Registered only after the snapshot is open, so it records only the events of what
		// follows.
		Application.getShell().getStore().addRepositoryStateListener(new MTRepositoryStateListener() {
			@Override
			public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
				events.add("opened " + workspace.getTitle());
			}

			@Override
			public void workspaceOpened(MTWorkspaceHeader workspace) {
				events.add("workspace " + workspace.getTitle());
			}

			@Override
			public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
				events.add("closing " + workspace.getTitle());
			}
		});
		// The Repository menu item at this index switches the shell back to the repository
		// manager.
		click(Application.getMainFrame().getJMenuBar().getMenu(0).getItem(ActionID.values().length + 1));
		assertEquals(Shell.ShellState.REPOSITORY_MANAGER, Application.getShell().getState());
		actNow(ActionID.OPEN_REPOSITORY);
		// Opening the repository closes the snapshot first and then opens its Main workspace.
		assertEquals(List.of("closing Before audit", "opened Main", "workspace Main"), events);
		actNow(ActionID.OPEN_REPOSITORY);
		assertEquals(List.of("Overview", "Order process details", "Approved flow"), listTitles());
	}

	static List<String> listTitles() throws Exception {
		// The model list is the first showing JList in the main frame; titles come from each
		// element's toString.
		JList<?> models = find(Application.getMainFrame(), JList.class, JList::isShowing);
		return onEdt(() -> {
			List<String> titles = new ArrayList<>();
			for (int i = 0; i < models.getModel().getSize(); i++) {
				titles.add(models.getModel().getElementAt(i).toString());
			}
			return titles;
		});
	}

	static void choose(File file) throws Exception {
		JFileChooser chooser = await(JFileChooser.class, c -> true);
		onEdt(() -> {
			chooser.setSelectedFile(file);
			// The file is set and approved on the event dispatch thread, which closes the chooser.
			chooser.approveSelection();
		});
		TestSupport.awaitTrue(() -> !chooser.isShowing());
		// An empty task waits until the events queued ahead of it on the event dispatch thread,
		// such as work started by the approval, have run.
		onEdt(() -> {
		});
	}
}
