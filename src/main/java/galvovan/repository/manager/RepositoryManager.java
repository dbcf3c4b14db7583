/*
 * Builds one tab per configured server, each a ServerRepositorySourceView, and adds every
 * repository action to the given menu. When a view fires its state property or the selected tab
 * changes, updateActions recomputes which actions are enabled. It works from the selected view's
 * login state and tree selection.
 */
package galvovan.repository.manager;

import galvovan.repository.manager.RepositoryActions.ActionID;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.settings.ServerSettingsManager;

/**
 * The repository manager: one source view per configured server, and the
 * Repository menu's actions, enabled by the current view's state.
 */
public class RepositoryManager extends JPanel {

	private final JTabbedPane tabs = new JTabbedPane();
	private final RepositoryActions actions;

	public RepositoryManager(ShellImpl shell, JMenu menu) {
		super(new BorderLayout());
		// The actions are created before the menu is filled, since getAction reads from them.
		actions = new RepositoryActions(this);
		for (Server server : ServerSettingsManager.getInstance().getServers()) {
			ServerRepositorySourceView view = new ServerRepositorySourceView(server, shell);
			view.addPropertyChangeListener("state", e -> updateActions());
			tabs.addTab(server.getName(), view);
		}
		tabs.addChangeListener(e -> updateActions());
		add(tabs);
		for (ActionID id : ActionID.values()) {
			menu.add(getAction(id));
		}
	}

	public ServerRepositorySourceView getCurrentView() {
		// Every tab added here is a ServerRepositorySourceView, so the cast holds.
		return (ServerRepositorySourceView) tabs.getSelectedComponent();
	}

	public Action getAction(ActionID id) {
		return actions.getAction(id);
	}

	private void updateActions() {
		ServerRepositorySourceView view = getCurrentView();
		boolean loggedIn = view.isLoggedIn();
		List<MTRepository> selected = view.getSelectedRepositories();
		// any, one and folder come from the tree selection: some repositories selected, exactly
		// one repository, or a single selected folder node.
		boolean any = !selected.isEmpty();
		boolean one = selected.size() == 1;
		boolean folder = view.getSelectedFolder() != null;
		getAction(ActionID.NEW_REPOSITORY).setEnabled(loggedIn);
		getAction(ActionID.NEW_FOLDER).setEnabled(loggedIn);
		getAction(ActionID.OPEN_REPOSITORY).setEnabled(one);
		// The any guard matters because allMatch is true on an empty selection; with one template
		// and one plain repository selected, both convert actions are disabled.
		getAction(ActionID.CONVERT_TO_TEMPLATE).setEnabled(any && selected.stream().noneMatch(MTRepository::isTemplate));
		getAction(ActionID.CONVERT_TO_REPOSITORY).setEnabled(any && selected.stream().allMatch(MTRepository::isTemplate));
		getAction(ActionID.RENAME_REPOSITORY).setEnabled(one);
		getAction(ActionID.RENAME_FOLDER).setEnabled(folder);
		getAction(ActionID.REMOVE_REPOSITORIES).setEnabled(any);
		getAction(ActionID.REMOVE_FOLDER).setEnabled(folder);
		getAction(ActionID.TOGGLE_FOLDERS).setEnabled(loggedIn);
		getAction(ActionID.REFRESH).setEnabled(loggedIn);
		getAction(ActionID.WORKSPACES).setEnabled(one);
		getAction(ActionID.BACKUP_REPOSITORIES).setEnabled(any);
		getAction(ActionID.RESTORE_REPOSITORIES).setEnabled(loggedIn);
		getAction(ActionID.RESTORE_DEMO_REPOSITORY).setEnabled(loggedIn);
	}
}
