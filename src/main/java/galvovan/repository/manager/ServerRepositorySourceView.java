/*
 * Shows one server as a login card or, after login, as tabs for a dashboard, a repository tree and
 * a user editor. It also carries out the repository and folder commands behind RepositoryManager's
 * actions. Login runs in a SwingWorker; on success the model's store is kept, and each command
 * works through it and then calls reload to rebuild the views. Folders are slash-separated path
 * strings, and each repository names its folder, with "" for the top level.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;
import galvovan.repository.users.ServerUsersEditor;
import galvovan.util.ExceptionHandler;

import java.awt.CardLayout;
import java.awt.Frame;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.mt.osgi.ShellImpl;

/**
 * One repository server in the repository manager: its login card and, after
 * login, the dashboard, the repositories and the users.
 */
public class ServerRepositorySourceView extends JPanel {

	private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
	private final Server server;
	private final ShellImpl shell;
	private final ServerRepositorySourceModel model;
	private final LoginPanel loginPanel;
	private final JTabbedPane tabs = new JTabbedPane();
	private final JLabel dashboard = new JLabel("", SwingConstants.CENTER);
	private final DefaultTreeModel treeModel = new DefaultTreeModel(new DefaultMutableTreeNode(), true);
	/**
	 * Nodes hold null for the root, a folder path String, or an MTRepository; a folder shows only
	 * its last segment, so a/b shows as b.
	 */
	private final JTree tree = new JTree(treeModel) {
		@Override
		public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			Object content = ((DefaultMutableTreeNode) value).getUserObject();
			if (content instanceof MTRepository) {
				MTRepository repository = (MTRepository) content;
				return repository.isTemplate()
						? String.format(langBundle.getString("ServerRepositorySourceView.template"), repository.getTitle())
						: repository.getTitle();
			}
			return content == null ? "" : content.toString().substring(content.toString().lastIndexOf('/') + 1);
		}
	};
	private ServerUsersEditor usersEditor;
	private MTStore store;
	/**
	 * true shows repositories under their folders; false lists them all directly under the root.
	 */
	private boolean folderView = true;
	private List<String> folders = new ArrayList<>();

	public ServerRepositorySourceView(Server server, ShellImpl shell) {
		super(new CardLayout());
		this.server = server;
		this.shell = shell;
		model = new ServerRepositorySourceModel(server);
		loginPanel = new LoginPanel(server, this::login);
		add(loginPanel, "login");
		add(tabs, "tabs");

		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.addTreeSelectionListener(e -> fireStateChanged());
		addTab("dashboard", dashboard);
		addTab("repositories", new JScrollPane(tree));
		// Switching to the repositories tab reloads it from the server; every tab switch also
		// fires a state change.
		tabs.addChangeListener(e -> {
			if ("repositories".equals(getCurrentView())) {
				reload();
			}
			fireStateChanged();
		});
	}

	private void addTab(String name, JComponent content) {
		// The component name doubles as the view id that getCurrentView returns.
		content.setName(name);
		tabs.addTab(langBundle.getString("ServerRepositorySourceView." + name), content);
	}

	private void login(Server login) {
		new SwingWorker<ServerRepositorySourceModel.LoginResult, Void>() {
			@Override
			protected ServerRepositorySourceModel.LoginResult doInBackground() {
				return model.login(login);
			}

			@Override
			protected void done() {
				try {
					ServerRepositorySourceModel.LoginResult result = get();
					loginPanel.setLoginResult(result);
					if (result.getMessage() == ServerRepositorySourceModel.LoginResult.Message.LOGGED_ON) {
						showLoggedIn();
					}
				} catch (InterruptedException | ExecutionException e) {
					ExceptionHandler.show(e);
				}
			}
		}.execute();
	}

	private void showLoggedIn() {
		store = model.getStore();
		// The users editor must exist before reload, which calls its load, and store must be set
		// before reload reads from it.
		usersEditor = new ServerUsersEditor(store);
		addTab("users", usersEditor);
		reload();
		((CardLayout) getLayout()).show(this, "tabs");
	}

	private void fireStateChanged() {
		// Both values are null, which PropertyChangeSupport does not treat as equal, so listeners
		// are always notified.
		firePropertyChange("state", null, null);
	}

	boolean isLoggedIn() {
		return store != null;
	}

	public String getCurrentView() {
		// Gives login before login, else the name set by addTab: dashboard, repositories or users.
		return isLoggedIn() ? tabs.getSelectedComponent().getName() : "login";
	}

	List<MTRepository> getSelectedRepositories() {
		List<MTRepository> repositories = new ArrayList<>();
		// getSelectionPaths is null when nothing is selected; folder nodes in the selection are
		// skipped.
		if (tree.getSelectionPaths() != null) {
			for (TreePath path : tree.getSelectionPaths()) {
				Object content = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
				if (content instanceof MTRepository) {
					repositories.add((MTRepository) content);
				}
			}
		}
		return repositories;
	}

	String getSelectedFolder() {
		// A folder counts only when it is the single selected node; the root's null user object is
		// not a String.
		if (tree.getSelectionCount() == 1) {
			Object content = ((DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent()).getUserObject();
			if (content instanceof String) {
				return (String) content;
			}
		}
		return null;
	}

	public void reload() {
		folders = store.getFolders();
		List<MTRepository> repositories = store.getRepositories();
		// Titles sort case-insensitively before nodes are added, so each parent lists its
		// repositories in that order.
		repositories.sort(Comparator.comparing(MTRepository::getTitle, String.CASE_INSENSITIVE_ORDER));
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		Map<String, DefaultMutableTreeNode> folderNodes = new HashMap<>();
		// Mapping the empty path to the root puts top-level folders, and repositories whose folder
		// is "", directly under it.
		folderNodes.put("", root);
		if (folderView) {
			// Paths come from the saved folder list and from each repository's folder, so a folder
			// holding repositories shows even if unsaved; making folder nodes first puts folders
			// before repositories in each parent.
			TreeSet<String> paths = new TreeSet<>(folders);
			repositories.forEach(r -> paths.add(r.getFolder()));
			paths.forEach(path -> getFolderNode(path, folderNodes));
		}
		for (MTRepository repository : repositories) {
			DefaultMutableTreeNode parent = folderView ? getFolderNode(repository.getFolder(), folderNodes) : root;
			// Repository nodes disallow children, so with the model asking allowsChildren they
			// render as leaves while empty folders still render as folders.
			parent.add(new DefaultMutableTreeNode(repository, false));
		}
		treeModel.setRoot(root);
		// getRowCount is read on every pass and expanding a row adds its children as rows, so
		// nested folders expand too.
		for (int row = 0; row < tree.getRowCount(); row++) {
			tree.expandRow(row);
		}
		reloadDashboard();
		usersEditor.load();
		fireStateChanged();
	}

	private DefaultMutableTreeNode getFolderNode(String path, Map<String, DefaultMutableTreeNode> folderNodes) {
		DefaultMutableTreeNode node = folderNodes.get(path);
		if (node == null) {
			node = new DefaultMutableTreeNode(path);
			// Missing parents are made first by recursion: for a/b/c it looks up or creates a/b,
			// then a, then "" (the root, since lastIndexOf gives -1 and Math.max makes it 0).
			getFolderNode(path.substring(0, Math.max(0, path.lastIndexOf('/'))), folderNodes).add(node);
			folderNodes.put(path, node);
		}
		return node;
	}

	public void reloadDashboard() {
		List<MTRepository> repositories = store.getRepositories();
		long templates = repositories.stream().filter(MTRepository::isTemplate).count();
		dashboard.setText(String.format(langBundle.getString("ServerRepositorySourceView.dashboardText"),
				server.getName(), store.getVersion(), store.getCurrentUser().getUserName(),
				repositories.size() - templates, templates));
	}

	private String askTitle(String key, String initial) {
		String title = (String) JOptionPane.showInputDialog(this, langBundle.getString(key + ".message"),
				langBundle.getString(key + ".title"), JOptionPane.QUESTION_MESSAGE, null, null, initial);
		// Cancel or a blank entry gives null; otherwise the text comes back trimmed, so "  Sales "
		// gives "Sales".
		return title == null || title.trim().isEmpty() ? null : title.trim();
	}

	private boolean confirm(String key, Object argument) {
		return JOptionPane.showConfirmDialog(this, String.format(langBundle.getString(key + ".message"), argument),
				langBundle.getString(key + ".title"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	public void createRepository() {
		String title = askTitle("ServerRepositorySourceView.newRepository", "");
		if (title != null) {
			MTRepository repository = new MTRepository();
			repository.setID(UUID.randomUUID().toString());
			repository.setTitle(title);
			// The new repository goes into the selected folder, or the top level when no single
			// folder is selected.
			repository.setFolder(getSelectedFolder() == null ? "" : getSelectedFolder());
			MTWorkspaceHeader workspace = new MTWorkspaceHeader();
			workspace.setID(UUID.randomUUID().toString());
			workspace.setTitle(langBundle.getString("ServerRepositorySourceView.mainWorkspace"));
			// The main workspace is added first; openRepository and WorkspacesDialog take index 0
			// as the main workspace.
			repository.getWorkspaces().add(workspace);
			repository.getLanguages().add(new MTLanguage(langBundle.getString("ServerRepositorySourceView.defaultLanguage"), "en"));
			store.saveRepository(repository);
			reload();
		}
	}

	public void renameRepository() {
		// Relies on the rename action being enabled only when exactly one repository is selected.
		MTRepository repository = getSelectedRepositories().get(0);
		String title = askTitle("ServerRepositorySourceView.renameRepository", repository.getTitle());
		if (title != null) {
			repository.setTitle(title);
			store.saveRepository(repository);
			reload();
		}
	}

	public void removeRepositories() {
		List<MTRepository> repositories = getSelectedRepositories();
		if (confirm("ServerRepositorySourceView.removeRepositories", repositories.size())) {
			for (MTRepository repository : repositories) {
				store.removeRepository(repository.getID());
			}
			reload();
		}
	}

	public void setTemplate(boolean template) {
		for (MTRepository repository : getSelectedRepositories()) {
			repository.setTemplate(template);
			store.saveRepository(repository);
		}
		reload();
	}

	public void createFolder() {
		String name = askTitle("ServerRepositorySourceView.newFolder", "");
		if (name != null) {
			String parent = getSelectedFolder();
			// The new folder nests under the selected one, so a plus b gives a/b; with no folder
			// selected it is top-level.
			folders.add(parent == null ? name : parent + "/" + name);
			store.saveFolders(folders);
			reload();
		}
	}

	/**
	 * @return path moved from folder oldPath to newPath, or path itself when it is not in oldPath
	 */
	static String movePath(String path, String oldPath, String newPath) {
		// The slash in the prefix test keeps siblings apart: moving a/b to x turns a/b/c into x/c
		// but leaves a/bc alone.
		if (path.equals(oldPath) || path.startsWith(oldPath + "/")) {
			return newPath + path.substring(oldPath.length());
		}
		return path;
	}

	/**
	 * Moves folder oldPath with its sub-folders and repositories to newPath; newPath null removes the
	 * folder and its sub-folders, and moves their repositories to its parent.
	 */
	private void moveFolder(String oldPath, String newPath) {
		String parent = oldPath.substring(0, Math.max(0, oldPath.lastIndexOf('/')));
		String target = newPath == null ? parent : newPath;
		List<String> moved = new ArrayList<>();
		// Renaming keeps every folder with its path moved; removing keeps only folders outside
		// oldPath, since any inside come back changed.
		for (String folder : folders) {
			String path = movePath(folder, oldPath, target);
			if (newPath != null || path.equals(folder)) {
				moved.add(path);
			}
		}
		store.saveFolders(moved);
		for (MTRepository repository : store.getRepositories()) {
			String path = movePath(repository.getFolder(), oldPath, target);
			if (!path.equals(repository.getFolder())) {
				// On removal, a repository anywhere below oldPath goes straight to oldPath's
				// parent: removing a/b moves one in a/b/c to a.
				repository.setFolder(newPath == null ? parent : path);
				store.saveRepository(repository);
			}
		}
		reload();
	}

	public void renameFolder() {
		String folder = getSelectedFolder();
		// Only the last segment is edited and the parent prefix is kept, so renaming a/b to x
		// gives a/x and a top-level b gives x.
		String name = askTitle("ServerRepositorySourceView.renameFolder", folder.substring(folder.lastIndexOf('/') + 1));
		if (name != null) {
			moveFolder(folder, folder.substring(0, folder.lastIndexOf('/') + 1) + name);
		}
	}

	public void removeFolder() {
		String folder = getSelectedFolder();
		if (confirm("ServerRepositorySourceView.removeFolder", folder)) {
			moveFolder(folder, null);
		}
	}

	public void toggleFolderView() {
		folderView = !folderView;
		reload();
	}

	public void openRepository() {
		MTRepository repository = getSelectedRepositories().get(0);
		// Opens the first workspace, the main one.
		shell.openRepository(store, repository, repository.getWorkspaces().get(0));
	}

	public void editWorkspaces() {
		// The view must sit inside a Frame for this cast to hold.
		WorkspacesDialog dialog = new WorkspacesDialog((Frame) SwingUtilities.getWindowAncestor(this), store,
				getSelectedRepositories().get(0), shell);
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}

	public void backupRepositories() {
		JFileChooser chooser = new JFileChooser();
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			try {
				// Only the selected repositories are written to the chosen file.
				model.backup(getSelectedRepositories(), chooser.getSelectedFile());
			} catch (IOException e) {
				ExceptionHandler.show(e);
			}
		}
	}

	public void restoreRepositories() {
		JFileChooser chooser = new JFileChooser();
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			try (InputStream in = new FileInputStream(chooser.getSelectedFile())) {
				restore(in);
			} catch (IOException e) {
				ExceptionHandler.show(e);
			}
		}
	}

	public void restoreDemoRepository() {
		// The demo backup is read from the classpath and restored like any other backup.
		try (InputStream in = getClass().getResourceAsStream("/demo/demo-repository.json")) {
			restore(in);
		} catch (IOException e) {
			ExceptionHandler.show(e);
		}
	}

	private void restore(InputStream in) throws IOException {
		model.restore(in);
		reload();
	}
}
