/*
 * Builds one Swing Action for each ActionID and keeps them in an EnumMap that getAction reads.
 * Each action looks up manager.getCurrentView() only when it fires, so it works on whichever view
 * is current at that moment. setActionProperties uses the localized title from the language bundle
 * as both name and tooltip, loads an optional 24-pixel icon through an "icon:" URL and disables
 * the action. Every action therefore starts disabled, and code outside this class has to enable
 * it.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;

import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class RepositoryActions {

	/**
	 * Each of these constants gets exactly one action in the constructor.
	 */
	public enum ActionID {
		NEW_REPOSITORY,
		NEW_FOLDER,
		OPEN_REPOSITORY,
		CONVERT_TO_TEMPLATE,
		CONVERT_TO_REPOSITORY,
		RENAME_REPOSITORY,
		RENAME_FOLDER,
		REMOVE_REPOSITORIES,
		REMOVE_FOLDER,
		TOGGLE_FOLDERS,
		REFRESH,
		WORKSPACES,
		BACKUP_REPOSITORIES,
		RESTORE_REPOSITORIES,
		RESTORE_DEMO_REPOSITORY;
	}

	/**
	 * Resolved once, when the class is initialized, and shared by all instances.
	 */
	private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

	/**
	 * EnumMap keys follow the enum's declaration order, and lookups by constant need no hashing.
	 */
	private Map<ActionID, Action> map = new EnumMap<>(ActionID.class);

	public RepositoryActions(RepositoryManager manager) {
		// The manager is captured here, but the current view is fetched on every event.
		Action a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().createRepository();
			}
		};
		setActionProperties(a, langBundle.getString("galvovan.repository.viewer.menu.new"), "plus.png", false);
		map.put(ActionID.NEW_REPOSITORY, a);

		a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().createFolder();
			}
		};
		setActionProperties(a, langBundle.getString("galvovan.repository.viewer.menu.newFolder"), "folder_add.png", false);
		map.put(ActionID.NEW_FOLDER, a);

		a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().openRepository();
			}
		};
		setActionProperties(a, langBundle.getString("galvovan.repository.viewer.menu.open"), "magnifying_glass.png", false);
		map.put(ActionID.OPEN_REPOSITORY, a);

		a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().renameRepository();
			}
		};
		setActionProperties(a, langBundle.getString("galvovan.repository.viewer.menu.rename"), "pencil.png", false);
		map.put(ActionID.RENAME_REPOSITORY, a);

		// This action and the next one both call setTemplate and use the same icon; only the flag
		// differs, true here and false there.
		a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().setTemplate(true);
			}
		};
		setActionProperties(a, langBundle.getString("galvovan.repository.viewer.menu.convertRepository"), "objects_exchange.png", false);
		map.put(ActionID.CONVERT_TO_TEMPLATE, a);

		a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().setTemplate(false);
			}
		};
		setActionProperties(a, langBundle.getString("galvovan.repository.viewer.menu.convertTemplate"), "objects_exchange.png", false);
		map.put(ActionID.CONVERT_TO_REPOSITORY, a);

		a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().renameFolder();
			}
		};
		setActionProperties(a, langBundle.getString("galvovan.repository.viewer.menu.renameFolder"), "folder_edit.png", false);
		map.put(ActionID.RENAME_FOLDER, a);

		a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().removeRepositories();
			}
		};
		setActionProperties(a, langBundle.getString("galvovan.repository.viewer.menu.remove"), "trash.png", false);
		map.put(ActionID.REMOVE_REPOSITORIES, a);

		a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().removeFolder();
			}
		};
		setActionProperties(a, langBundle.getString("galvovan.repository.viewer.menu.removeFolder"), "folder_delete.png", false);
		map.put(ActionID.REMOVE_FOLDER, a);

		a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Refresh reloads the dashboard when the current view reports "dashboard" as its
				// own current view; otherwise it does a normal reload.
				if ("dashboard".equals(manager.getCurrentView().getCurrentView())) {
					manager.getCurrentView().reloadDashboard();
				} else {
					manager.getCurrentView().reload();
				}
			}
		};
		setActionProperties(a, langBundle.getString("galvovan.repository.viewer.menu.refreshView"), "refresh.png", false);
		map.put(ActionID.REFRESH, a);

		a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().editWorkspaces();
			}
		};
		setActionProperties(a, langBundle.getString("galvovan.repository.viewer.menu.editSnapshots"), "clock.png", false);
		map.put(ActionID.WORKSPACES, a);

		a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().backupRepositories();
			}
		};
		// A null icon name leaves the backup and restore actions without an icon.
		setActionProperties(a, langBundle.getString("galvovan.repository.viewer.menu.backup"), null, false);
		map.put(ActionID.BACKUP_REPOSITORIES, a);

		a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().restoreRepositories();
			}
		};
		setActionProperties(a, langBundle.getString("galvovan.repository.viewer.menu.restore"), null, false);
		map.put(ActionID.RESTORE_REPOSITORIES, a);

		a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().restoreDemoRepository();
			}
		};
		setActionProperties(a, langBundle.getString("galvovan.repository.viewer.menu.restoreDemo"), null, false);
		map.put(ActionID.RESTORE_DEMO_REPOSITORY, a);

		a = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				manager.getCurrentView().toggleFolderView();
			}
		};
		setActionProperties(a, langBundle.getString("galvovan.repository.viewer.menu.switchLocalView"), "folders.png", false);
		map.put(ActionID.TOGGLE_FOLDERS, a);
	}

	/**
	 * Returns the shared Action instance, so enabling it here affects every button or menu item
	 * that uses it.
	 */
	public Action getAction(ActionID id) {
		return map.get(id);
	}

	/**
	 * Sets the title as both NAME and SHORT_DESCRIPTION, so the tooltip repeats the label.
	 */
	private void setActionProperties(Action action, String title, String icon, boolean enabled) {
		action.putValue(Action.NAME, title);
		action.putValue(Action.SHORT_DESCRIPTION, title);
		if (icon != null) {
			try {
				// If no URL handler is registered for the "icon" protocol, new URL throws
				// MalformedURLException, and the action is left without an icon.
				action.putValue(Action.SMALL_ICON, new HiDpiIcon(new URL("icon:t24/" + icon)));
			} catch (MalformedURLException e) {}
		}
		// Every call in the constructor passes false.
		action.setEnabled(enabled);
	}

}
