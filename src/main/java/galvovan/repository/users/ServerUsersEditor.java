/*
 * Edits server users and each repository's users, groups and roles through a split panel, with a
 * tree backed by ServerUsersModel on the left and a pane on the right whose content follows the
 * tree selection. Each selection change is classified by a chain of is...Selection checks, and the
 * first match decides which panel or action set is shown. Right-click menus reuse the same checks
 * to pick their actions. Those actions keep the selection they were built with and call the model
 * to add or remove entries. Drag and drop tags the dragged selection with one of four local data
 * flavors so the drop side can tell which nodes accept it. load() must run after construction,
 * because the model field stays null until then.
 */
package galvovan.repository.users;

import galvovan.gui.PermissionSettingsDialog;
import galvovan.language.Babel;
import galvovan.repository.users.ServerUsersModel.Node;
import galvovan.repository.users.ServerUsersModel.StaticNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRole;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UITreeCellRenderer;

public class ServerUsersEditor extends JPanel implements TreeSelectionListener {
	/**
	 * Resolved once per editor, so every label and action text comes from the bundle active at
	 * construction.
	 */
	private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
	/**
	 * Null until load() assigns it; the checkbox listener, every action and the drop handler
	 * dereference it.
	 */
	private ServerUsersModel model;
	private final MTStore store;
	/**
	 * Shown in the right pane before any selection has been made.
	 */
	private final JPanel emptyPanel;
	
	public ServerUsersEditor(MTStore store) {
		this.store = store; 
		this.emptyPanel = new JPanel();
		
		initComponents();
		
		// Runs after initComponents, so this value replaces the 250 set there.
		splitPane.setDividerLocation(350);
		// Placeholder model holding a single empty root, so the tree has no real content until
		// load() swaps in a ServerUsersModel.
		tree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
		tree.setRowHeight(26);
		// Listening on the selection model catches mouse and keyboard selection changes alike, and
		// each one rebuilds the right pane in valueChanged.
		tree.getSelectionModel().addTreeSelectionListener(this);
		jScrollPane1.setBorder(null);
		
		// Only the left edge gets a one-pixel border, which separates the content from the tree
		// side.
		scrollPaneContent.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, UIColorScheme.PELRABEX_SCROLL_PANE_BORDER_COLOR));
		scrollPaneContent.setViewportView(emptyPanel);
		
		//Handle popups
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// The popup trigger is checked on both press and release because platforms differ
				// in which of the two events reports it.
				if (e.isPopupTrigger()) {
					showPopup(e.getPoint());
				}
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showPopup(e.getPoint());
				}
			}
		});
		
		checkBoxShowDisabled.setText(langBundle.getString("ServerUsersEditor.showDisabledUsers"));
		checkBoxShowDisabled.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Relies on load() having assigned the model before the box can be toggled.
				model.setShowDisabledUsers(e.getStateChange() == ItemEvent.SELECTED);
			}
		});
		
		setupDND();
	}
	
	public void load() {
		// The assignment inside the call makes getModel() return the same instance the tree
		// displays.
		tree.setModel(model = new ServerUsersModel(store));
		tree.setCellRenderer(new TreeRenderer());
		// Non-admins never see the box, so only admins can switch the model to show disabled
		// users.
		checkBoxShowDisabled.setVisible(store.getCurrentUser().isAdmin());
	}
	
	public ServerUsersModel getModel() {
		return model;
	}
	
	@Override
	public void valueChanged(TreeSelectionEvent e) {
		// Stays a blank panel when no branch below matches, for example on an empty selection or
		// when the SERVER_REPOSITORIES node is selected.
		JComponent ui = new JPanel();
		Selection selection = getSelection();
		
		// The branches are tested in order and the first match wins. The create-user actions need
		// an admin, and for anyone else the same node falls through to the later checks.
		if (store.getCurrentUser().isAdmin() && (isStaticNodeSelection(selection, StaticNode.SERVER_USERS) ||
				isStaticNodeSelection(selection, StaticNode.SERVER))) {
	
			ui = new ActionsPanel(createUserAction());
		
		} else if (isServerUsersSelection(selection)) {
		
			ui = new UsersPanel(getModel(), selection.getValues());
			
		} else if (isRepositoryUsersSelection(selection)) {
			
			// isRepositoryUsersSelection has already required every node to share one repository,
			// so the first node's repository stands for the whole selection.
			MTRepository repo = selection.getNodes().get(0).getRepository();
			ui = new RepoUsersPanel(this, repo, selection.getValues(), removeUsersFromRepositoryAction(selection));
			
		} else if (isStaticNodeSelection(selection, StaticNode.REPOSITORY_USERS) || isSingleRepositorySelection(selection)) {

			// A repository node or its users folder has no editor of its own, so a hint to drag
			// users onto it is shown instead.
			ui = new MessagePanel(new HiDpiIcon(URLS.createURL("icon:t48/user_add.png")), 
					langBundle.getString("ServerUsersEditor.dragToAdd"));

		} else if (isGroupsSelection(selection)) {
			
			// All selected groups belong to one repository, which the groups check guarantees, so
			// the first node supplies it.
			MTRepository repo = selection.getNodes().get(0).getRepository();
			ui = new GroupsPanel(this, repo, selection.getValues(), removeGroupsAction(selection));
			
		} else if (isGroupUsersSelection(selection)) {

			// Users listed under a group only get a remove action, not a detail panel.
			ui = new ActionsPanel(removeUsersFromGroupAction(selection));
		
		} else if (isStaticNodeSelection(selection, StaticNode.REPOSITORY_GROUPS)) {
			
			ui = new ActionsPanel(createGroupAction(selection.getNodes().get(0).getRepository()));
		
		} else if (isRolesSelection(selection)) {
			
			MTRepository repo = selection.getNodes().get(0).getRepository();
			ui = new RolesPanel(this, repo, selection.getValues(), removeRolesAction(selection));
			
		} else if (isRoleUsersSelection(selection)) {

			ui = new ActionsPanel(removeUsersFromRoleAction(selection));
		
		} else if (isStaticNodeSelection(selection, StaticNode.REPOSITORY_ROLES)) {
			
			ui = new ActionsPanel(createRoleAction(selection.getNodes().get(0).getRepository()));
		}
		
		// Replaces whatever the right pane showed before, including a panel opened from one of the
		// create actions.
		scrollPaneContent.setViewportView(ui);
	}

	private void showPopup(Point p) {
		// A null path means the click landed outside every row.
		TreePath path = tree.getPathForLocation(p.x, p.y);
		if (path != null) {
			// Right-clicking a row that is already selected keeps a multi-selection, so the menu
			// acts on all of it. Clicking an unselected row replaces the selection with that row.
			if (!tree.getSelectionModel().isPathSelected(path)) {
				tree.setSelectionPath(path);
			}
		} else {
			// Clearing leaves an empty selection, which matches no branch below, so no menu
			// appears.
			tree.clearSelection();
		}
		Selection selection = getSelection();
		
		JPopupMenu menu = new JPopupMenu();
		
		// Unlike valueChanged, only the SERVER_USERS node offers user creation here; the SERVER
		// node does not.
		if (store.getCurrentUser().isAdmin() && isStaticNodeSelection(selection, StaticNode.SERVER_USERS)) {
			menu.add(createUserAction());
		} else if (isRepositoryUsersSelection(selection)) {
			menu.add(removeUsersFromRepositoryAction(selection));
			// Permissions are edited for one user at a time, so the entry appears only for a
			// single selected user.
			if (selection.size() == 1) {
				menu.add(setUserPermissionsAction(selection));
			}
		} else if (isGroupsSelection(selection)) {
			menu.add(removeGroupsAction(selection));
		} else if (isGroupUsersSelection(selection)) {
			menu.add(removeUsersFromGroupAction(selection));
		} else if (isStaticNodeSelection(selection, StaticNode.REPOSITORY_GROUPS)) {
			menu.add(createGroupAction(selection.getNodes().get(0).getRepository()));
		} else if (isRolesSelection(selection)) {
			menu.add(removeRolesAction(selection));
		} else if (isRoleUsersSelection(selection)) {
			menu.add(removeUsersFromRoleAction(selection));
		} else if (isStaticNodeSelection(selection, StaticNode.REPOSITORY_ROLES)) {
			menu.add(createRoleAction(selection.getNodes().get(0).getRepository()));
		} else if (isServerUsersSelection(selection)) {
			// Checked last. The click point is passed along so the add-to-repository dialog can
			// open where the menu was requested.
			menu.add(createUserAddToAction(selection, p));
		}
		
		// An empty menu is never shown.
		if (menu.getComponentCount() > 0) {
			menu.show(tree, p.x, p.y);
		}
	}
	
	/**
	 * Opens an empty UsersPanel for a new user in the right pane. Swing menu items use SMALL_ICON
	 * and buttons prefer LARGE_ICON_KEY, so both sizes are set for either use.
	 */
	private Action createUserAction() {
		Action action = new AbstractAction(langBundle.getString("ServerUsersEditor.createUser")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				scrollPaneContent.setViewportView(new UsersPanel(getModel()));
			}
		};
		action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/user_add.png")));
		action.putValue(Action.LARGE_ICON_KEY, new HiDpiIcon(URLS.createURL("icon:t48/user_add.png")));
		return action;
	}
	
	private Action createGroupAction(final MTRepository repository) {
		Action action = new AbstractAction(langBundle.getString("ServerUsersEditor.createGroup")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The panel is opened for the given repository with no existing groups passed in.
				// It replaces the current right-hand content until the selection changes again.
				scrollPaneContent.setViewportView(new GroupsPanel(ServerUsersEditor.this, repository));
			}
		};
		action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/users3_add.png")));
		action.putValue(Action.LARGE_ICON_KEY, new HiDpiIcon(URLS.createURL("icon:t48/users3_add.png")));
		return action;
	}
	
	private Action createUserAddToAction(final Selection selection, final Point p) {
		Action action = new AbstractAction(langBundle.getString("ServerUsersEditor.addToRepository")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				List<MTUser> users = new ArrayList<MTUser>();
				// Every selected value is cast to MTUser, so a value of another type in the
				// selection would throw a ClassCastException here.
				for (Object obj : selection.getValues()) users.add((MTUser)obj);
				
				// The Future is handed to the dialog as is, so the repository list is not waited
				// for before the dialog opens.
				Future<List<MTRepository>> repositories = model.getRepositories();
				ServerUsersAddToRepo dialog = new ServerUsersAddToRepo(model, users, repositories);
				dialog.setPreferredArrowDirection(ShapeTools.Direction.TOP);
				// Uses the same tree coordinates as the popup that offered this action.
				dialog.show(tree, p.x, p.y);
			}
		};
		action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/users3_add.png")));
		action.putValue(Action.LARGE_ICON_KEY, new HiDpiIcon(URLS.createURL("icon:t48/users3_add.png")));
		return action;
	}
	
	private Action createRoleAction(final MTRepository repository) {
		Action action = new AbstractAction(langBundle.getString("ServerUsersEditor.createRole")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				scrollPaneContent.setViewportView(new RolesPanel(ServerUsersEditor.this, repository));
			}
		};
		action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/pawn_add.png")));
		action.putValue(Action.LARGE_ICON_KEY, new HiDpiIcon(URLS.createURL("icon:t48/pawn_add.png")));
		return action;
	}
	
	private Action removeUsersFromRepositoryAction(final Selection selection) {
		Action action = new AbstractAction(langBundle.getString("ServerUsersEditor.removeFromRepository")){
			@Override
			public void actionPerformed(ActionEvent e) {
				// Reads the Selection captured when the action was built, not the tree's current
				// selection.
				MTRepository repo = selection.getNodes().get(0).getRepository();
				model.removeUsers(repo, selection.getValues());
			}
		};
		action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/user_delete.png")));
		action.putValue(Action.LARGE_ICON_KEY, new HiDpiIcon(URLS.createURL("icon:t48/user_delete.png")));
		return action;
	}
	
	private Action setUserPermissionsAction(final Selection selection) {
		Action action = new AbstractAction(langBundle.getString("ServerUsersEditor.setUserPermissions")){
			@Override
			public void actionPerformed(ActionEvent e) {
				MTRepository repo = selection.getNodes().get(0).getRepository();
				MTUser user = (MTUser) selection.getValues().get(0);
				
				// The dialog opens only when the user has default permissions for this
				// repository's ID; otherwise the action does nothing.
				if (user.getDefaultPermissions(repo.getID()) != null) {
					// The cast needs the editor's window ancestor to be a Frame.
					Frame parent = (Frame) SwingUtilities.getWindowAncestor(ServerUsersEditor.this);
					PermissionSettingsDialog dialog = new PermissionSettingsDialog(parent, user, repo.getID());
					dialog.setLocationRelativeTo(parent);
					dialog.setVisible(true);
					// Runs after setVisible returns, reloading the users so the tree reflects any
					// change made in the dialog.
					model.reloadUsers();
				}
			}
		};
		action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:o24/user_delete.png")));
		action.putValue(Action.LARGE_ICON_KEY, new HiDpiIcon(URLS.createURL("icon:o48/user_delete.png")));
		return action;
	}
	
	private Action removeGroupsAction(final Selection selection) {
		Action action = new AbstractAction(langBundle.getString("ServerUsersEditor.removeGroups")){
			@Override
			public void actionPerformed(ActionEvent e) {
				MTRepository repo = selection.getNodes().get(0).getRepository();
				model.removeGroups(repo, selection.getValues());
			}
		};
		action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/users3_delete.png")));
		action.putValue(Action.LARGE_ICON_KEY, new HiDpiIcon(URLS.createURL("icon:t48/users3_delete.png")));
		return action;
	}
	
	private Action removeRolesAction(final Selection selection) {
		Action action = new AbstractAction(langBundle.getString("ServerUsersEditor.removeRoles")){
			@Override
			public void actionPerformed(ActionEvent e) {
				// The first node's repository stands for the selection, because isRolesSelection
				// requires one shared repository.
				MTRepository repo = selection.getNodes().get(0).getRepository();
				if (repo != null) {
					model.removeRoles(repo, selection.getValues());
				}
			}
		};
		action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/pawn_delete.png")));
		action.putValue(Action.LARGE_ICON_KEY, new HiDpiIcon(URLS.createURL("icon:t48/pawn_delete.png")));
		return action;
	}
	
	private Action removeUsersFromGroupAction(final Selection selection) {
		Action action = new AbstractAction(langBundle.getString("ServerUsersEditor.removeFromGroup")){
			@Override
			public void actionPerformed(ActionEvent e) {
				// isGroupUsersSelection made every node report the same group, so the first node's
				// group applies to all selected users.
				MTGroup group = selection.getNodes().get(0).getGroup();
				if (group != null) {
					model.removeUsers(group, selection.getValues());
				}
			}
		};
		action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/user_delete.png")));
		action.putValue(Action.LARGE_ICON_KEY, new HiDpiIcon(URLS.createURL("icon:t48/user_delete.png")));
		return action;
	}
	
	private Action removeUsersFromRoleAction(final Selection selection) {
		Action action = new AbstractAction(langBundle.getString("ServerUsersEditor.removeFromRole")){
			@Override
			public void actionPerformed(ActionEvent e) {
				// Same pattern as for groups: all selected users share the role of the first node.
				MTRole role = selection.getNodes().get(0).getRole();
				if (role != null) {
					model.removeUsers(role, selection.getValues());
				}
			}
		};
		action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/user_delete.png")));
		action.putValue(Action.LARGE_ICON_KEY, new HiDpiIcon(URLS.createURL("icon:t48/user_delete.png")));
		return action;
	}
	
	/**
	 * Clears the selection
	 */
	public void clearSelection() {
		// Clearing fires a selection event when something was selected, and valueChanged then
		// shows a blank right pane.
		tree.getSelectionModel().clearSelection();
	}

	/**
	 * Returns the selection, ie. the selected nodes
	 * @return the selected nodes
	 */
	private Selection getSelection() {
		List<Node> nodes = new ArrayList<Node>();
		// getSelectionRows returns null when nothing is selected, which yields an empty Selection
		// rather than null.
		int[] rows = tree.getSelectionRows();
		if (rows != null ) {
			for (int row : rows) {
				TreePath path = tree.getPathForRow(row);
				// Each tree row holds a model Node, so the last path component is the selected
				// node itself.
				nodes.add((Node) path.getLastPathComponent());
			}
		}
		return new Selection(nodes);
	}
	
	//
	// Checks for different type of selections

	private boolean isStaticNodeSelection(Selection selection, ServerUsersModel.StaticNode type) {
		// Matches only when exactly one node is selected and its content is the given enum
		// constant, compared by identity.
		return (selection.size() == 1 && selection.getNodes().get(0).getContent() == type);
	}

	private boolean isServerUsersSelection(Selection selection) {
		// An empty selection is rejected. Otherwise each node's parent must be the SERVER_USERS
		// node, so a mix of server users and any other node returns false.
		if (selection.size() == 0) return false;
		for (Node node : selection.getNodes()) {
			if (node.getParent() != null &&
					node.getParent().getContent() == StaticNode.SERVER_USERS) {
				continue;
			} else {
				return false;
			}
		}
		return true;
	}

	private boolean isSingleRepositorySelection(Selection selection) {
		// True for a single node whose content is a repository, such as a repository entry under
		// the repositories folder.
		return (selection.size() == 1 && selection.getNodes().get(0).getContent() instanceof MTRepository);
	}
	
	private boolean isRepositoryUsersSelection(Selection selection) {
		// Each node must sit under a REPOSITORY_USERS folder, and all of them must report the same
		// repository by identity. Two users from repository A plus one from repository B return
		// false at the third node.
		if (selection.size() == 0) return false;
		MTRepository repo = null;
		for (Node node : selection.getNodes()) {
			if (node.getParent() != null &&
					node.getParent().getContent() == ServerUsersModel.StaticNode.REPOSITORY_USERS) {
				if (repo == null) {
					repo = node.getRepository();
				} else {
					//check that all nodes have the same repo as parent
					if (repo != node.getRepository()) {
						return false;
					}
				}
			} else {
				return false;
			}
		}
		return true;
	}
	
	private boolean isGroupsSelection(Selection selection) {
		// Same rule as for repository users, applied to children of REPOSITORY_GROUPS. This lets
		// the remove and panel code take the repository from the first node.
		if (selection.size() == 0) return false;
		MTRepository repo = null;
		for (Node node : selection.getNodes()) {
			if (node.getParent() != null &&
					node.getParent().getContent() == StaticNode.REPOSITORY_GROUPS) {
				if (repo == null) {
					repo = node.getRepository();
				} else {
					//check that all nodes have the same repo as parent
					if (repo != node.getRepository()) {
						return false;
					}
				}
			} else {
				return false;
			}
		}
		return true;
	}
	
	private boolean isGroupUsersSelection(Selection selection) {
		if (selection.size() == 0) return false;
		MTGroup group = null;
		for (Node node : selection.getNodes()) {
			// Any group may be the parent, but every node must report the same group object, so
			// users picked under two different groups do not count.
			if (node.getParent() != null && node.getParent().getContent() instanceof MTGroup) {
				if (group == null) {
					group = node.getGroup();
				} else {
					//check that all nodes have the same group as parent
					if (group != node.getGroup()) {
						return false;
					}
				}
			} else {
				return false;
			}
		}
		return true;
	}
	
	private boolean isRolesSelection(Selection selection) {
		// Children of REPOSITORY_ROLES from a single repository. Selecting roles from two
		// repositories returns false and shows a blank pane.
		if (selection.size() == 0) return false;
		MTRepository repo = null;
		for (Node node : selection.getNodes()) {
			if (node.getParent() != null &&
					node.getParent().getContent() == StaticNode.REPOSITORY_ROLES) {
				if (repo == null) {
					repo = node.getRepository();
				} else {
					//check that all nodes have the same repo as parent
					if (repo != node.getRepository()) {
						return false;
					}
				}
			} else {
				return false;
			}
		}
		return true;
	}
	
	private boolean isRoleUsersSelection(Selection selection) {
		if (selection.size() == 0) return false;
		MTRole role = null;
		for (Node node : selection.getNodes()) {
			// Like the group-users check: each node's parent content must be an MTRole, and
			// getRole must be identical for every node.
			if (node.getParent() != null && node.getParent().getContent() instanceof MTRole) {
				if (role == null) {
					role = node.getRole();
				} else {
					//check that all nodes have the same role as parent
					if (role != node.getRole()) {
						return false;
					}
				}
			} else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Represents a selection of nodes
	 */
	private class Selection {
		/**
		 * Holds the list passed in by getSelection; actions and transferables keep this object and
		 * read it later.
		 */
		private List<Node> nodes;
		
		public Selection(List<Node> nodes) {
			this.nodes = nodes;
		}
		
		public List<Node> getNodes() {
			// A read-only view, so callers cannot change the selection's node list.
			return Collections.unmodifiableList(nodes);
		}
		
		public <T> List<Node<T>> getNodes(Class <T> nodeClass) {
			List<Node<T>> result = new ArrayList<Node<T>>();
			for (Node node : getNodes()) {
				result.add(node);
			}
			return result;
		}
		
		/**
		 * Returns all values of the nodes
		 * @return all values in selection
		 */
		public List getValues() {
			// A new raw list of node contents in node order. Callers cast the elements to users,
			// groups or roles according to the selection type already checked.
			List values = new ArrayList();
			for (Node node : nodes) {
				values.add(node.getContent());
			}
			return values;
		}
		
		public int size() {
			return nodes.size();
		}
	}

	//
	// Drag and drop
	//
	
	private void setupDND() {
		// Drags start from the tree, and the handler decides what can be dragged and where it may
		// be dropped.
		tree.setDragEnabled(true);
		tree.setTransferHandler(new SelectionTransferHandler());
	}
	
	/**
	 * Custom tree renderer
	 */
	private class TreeRenderer extends UITreeCellRenderer {
		/**
		 * Keeps one animated icon per node that is loading, so repeated repaints reuse the running
		 * animation instead of starting new ones.
		 */
		private final Map<Node, UIBarsLoadIcon> loadIcons = new HashMap<Node, UIBarsLoadIcon>();
		
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, 
				boolean expanded, boolean leaf, int row, boolean hasFocus) {
			
			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			Node n = (Node) value;
			Object content = n.getContent();
			
			// The renderer component is reused for every row, so the font is reset to plain 14
			// each time; otherwise one admin's bold font would carry over to later rows.
			setFont(getFont().deriveFont(Font.PLAIN, 14));
			
			if (content == StaticNode.SERVER) {
				setText(store.getServer().getName());
			} else if (content == StaticNode.SERVER_REPOSITORIES) {
				setText(langBundle.getString("ServerUsersEditor.repositories"));
			} else if (content == StaticNode.SERVER_USERS) {
				setText(langBundle.getString("ServerUsersEditor.serverUsers"));
			} else if (content == StaticNode.REPOSITORY_USERS) {
				setText(langBundle.getString("ServerUsersEditor.repositoryUsers"));
			} else if (content == StaticNode.REPOSITORY_GROUPS) {
				setText(langBundle.getString("ServerUsersEditor.groups"));
			} else if (content == StaticNode.REPOSITORY_ROLES) {
				setText(langBundle.getString("ServerUsersEditor.roles"));
			} else if (content instanceof MTRepository) {
				setText(((MTRepository)content).getTitle());
			} else if (content instanceof MTGroup) {
				setText(((MTGroup)content).getTitle());
			} else if (content instanceof MTRole) {
				setText(((MTRole)content).getTitle());
			} else if (content instanceof MTUser) {
				MTUser user = (MTUser) content;
				if (!user.isEnabled()) setForeground(Color.GRAY);
				if (user.isAdmin()) setFont(getFont().deriveFont(Font.BOLD));
				// A user with user name "u1" and full name "User One" is shown as "u1 (User One)".
				setText(user.getUserName() + " (" + user.getFullName() + ")");
			} else {
				// Any content not handled above is shown through its toString.
				setText(content.toString());
			}
			
			if (n.isLoading()) {
				UIBarsLoadIcon icon = loadIcons.get(n);
				if (icon == null) {
					// Created and started only on the first paint of a loading node, then kept in
					// the map for later paints.
					icon = new UIBarsLoadIcon(new Dimension(16,16), 3);
					icon.start(tree);
					loadIcons.put(n, icon);
				}
				setIcon(icon);
			} else {
				// Removing the entry when loading ends, then stopping the animation, leaves the
				// map holding only nodes that are still loading.
				UIBarsLoadIcon icon = loadIcons.remove(n);
				if (icon != null) {
					icon.stop();
				}
				if (content == StaticNode.SERVER) {
					setIcon(createIcon("server_cloud.png"));
				} else if (content == StaticNode.SERVER_REPOSITORIES) {
					setIcon(createIcon("cubes.png"));
				} else if (content == StaticNode.SERVER_USERS) {
					setIcon(createIcon("users.png"));
				} else if (content == StaticNode.REPOSITORY_USERS) {
					setIcon(createIcon("users.png"));
				} else if (content == StaticNode.REPOSITORY_GROUPS || content instanceof MTGroup) {
					setIcon(createIcon("users3.png"));
				} else if (content == StaticNode.REPOSITORY_ROLES || content instanceof MTRole) {
					setIcon(createIcon("pawn.png"));
				} else if (content instanceof MTRepository) {
					setIcon(createIcon("object_cube.png"));
				} else if (content instanceof MTUser) {
					setIcon(createIcon("user.png"));
				} else {
					setIcon(null);
				}
			}
			return this;
		}
		
		private Icon createIcon(String iconName) {
			return new HiDpiIcon(URLS.createURL("icon:t24/" + iconName));
		}
	}
	
	/**
	 * Transfer handler for drag and drop
	 */
	private class SelectionTransferHandler extends TransferHandler {
		
		@Override
		public boolean canImport(TransferHandler.TransferSupport support) {
			// A drop location without a path, such as empty space below the rows, is rejected.
			Node dropNode = getDropNode(support);
			if (dropNode == null) {
				return false;
			}
			
			// Server users may be dropped on a repository node or its users folder. Users dragged
			// from a repository, group or role may be dropped only on a group or role.
			if (support.isDataFlavorSupported(serverUsersFlavor)) {
				return dropNode.getContent() instanceof MTRepository || 
							 dropNode.getContent() == StaticNode.REPOSITORY_USERS;
			} else if (support.isDataFlavorSupported(repoUsersFlavor) ||
								 support.isDataFlavorSupported(groupUsersFlavor) ||
								 support.isDataFlavorSupported(roleUsersFlavor)) {
				return dropNode.getContent() instanceof MTGroup || 
							 dropNode.getContent() instanceof MTRole;
			}
			return false;
		}
		
		@Override
		protected Transferable createTransferable(JComponent c) {
			Selection selection = getSelection();
			
			// The flavor records which kind of user list is dragged. Any other selection returns
			// null, so no drag starts.
			if (isServerUsersSelection(selection)) {
				return new SelectionTransferable(getSelection(), serverUsersFlavor);
			} else if (isRepositoryUsersSelection(selection)) {
				return new SelectionTransferable(getSelection(), repoUsersFlavor);
			} else if (isGroupUsersSelection(selection)) {
				return new SelectionTransferable(getSelection(), groupUsersFlavor);
			} else if (isRoleUsersSelection(selection)) {
				return new SelectionTransferable(getSelection(), roleUsersFlavor);
			} else {
				return null;
			}
		}
		@Override
		public int getSourceActions(JComponent c) {
			// Copy only: dropping adds users to the target and never removes them from where they
			// were dragged.
			return COPY;
		}
		
		@Override
		public boolean importData(TransferHandler.TransferSupport support) {
			try {
				// Each transferable offers exactly one flavor, so the first one is the flavor it
				// was created with.
				Selection selection = (Selection) support.getTransferable().getTransferData(support.getDataFlavors()[0]);
				Collection <MTUser> users = selection.getValues();
				Node dropNode = getDropNode(support);
				
				// A repository node and its users folder both add to the repository that
				// getRepository reports for the drop node.
				if (dropNode.getContent() instanceof MTRepository) {
					model.addUsers(dropNode.getRepository(), users);
				} else if (dropNode.getContent() == StaticNode.REPOSITORY_USERS) {
					model.addUsers(dropNode.getRepository(), users);
				} else if (dropNode.getContent() instanceof MTGroup) {
					model.addUsers((MTGroup)dropNode.getContent(), users);
				} else if (dropNode.getContent() instanceof MTRole) {
					model.addUsers((MTRole)dropNode.getContent(), users);
				}
				
			} catch (Exception ex) {
				// Any failure in reading the data or updating the model is logged, and the drop
				// has no effect.
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
			}
			
			return false;
		}
		
		private Node getDropNode(TransferHandler.TransferSupport supp) {
			JTree.DropLocation drop = (JTree.DropLocation) supp.getDropLocation();
			// The last path component is the node under the drop point.
			return drop.getPath() == null ? null : (Node) drop.getPath().getLastPathComponent();
		}
	}
	
	/**
	 * Marker interfaces for data flavors
	 */
	private interface ServerUserSelection {}
	/**
	 * Each marker interface gives its flavor a distinct class name, which is all that tells the
	 * four flavors apart.
	 */
	private interface RepoUserSelection {}
	private interface GroupUserSelection {}
	private interface RoleUserSelection {}
	
	/**
	 * Data flavors for drag and drop. These flavors are used to determine
	 * what type of objects that can be accepted by drop targets.
	 */
	private final DataFlavor serverUsersFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + ServerUserSelection.class.getName(), "Server user selection");
	/**
	 * These are instance field initializers, so they run before the constructor body and exist
	 * before setupDND installs the handler. Flavors with the same MIME type and class are equal,
	 * so each kind matches only itself.
	 */
	private final DataFlavor repoUsersFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + RepoUserSelection.class.getName(), "Repository user selection");
	private final DataFlavor groupUsersFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + GroupUserSelection.class.getName(), "Group user selection");
	private final DataFlavor roleUsersFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + RoleUserSelection.class.getName(), "Role user selection");
	
	/**
	 * A transferable represents data to be exchanged, in this case
	 * a selection of nodes in this tree.
	 */
	private class SelectionTransferable implements Transferable {
		private Selection selection;
		private DataFlavor flavor;
		
		public SelectionTransferable(Selection selection, DataFlavor flavor) {
			this.selection = selection;
			this.flavor = flavor;
		}
		
		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			if (isDataFlavorSupported(flavor)) {
				// Returns the live Selection object itself, which a JVM-local flavor carries
				// without serializing it.
				return selection;
			} else {
				throw new UnsupportedFlavorException(flavor);
			}
		}
		
		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[]{flavor};
		}
		
		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			// Matching is by DataFlavor equality against the single flavor given at creation.
			return this.flavor.equals(flavor);
		}
		
	}
	/**
	 * Created in initComponents, which the constructor calls before touching any of them.
	 */
	private JCheckBox checkBoxShowDisabled;
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	private JScrollPane scrollPaneContent;
	private JSplitPane splitPane;
	private JTree tree;

	private void initComponents() {
		splitPane = new JSplitPane();
		scrollPaneContent = new JScrollPane();
		jPanel1 = new JPanel();
		jScrollPane1 = new JScrollPane();
		tree = new JTree();
		checkBoxShowDisabled = new JCheckBox();

		// This value is overwritten by the constructor right after initComponents returns.
		splitPane.setDividerLocation(250);
		splitPane.setRightComponent(scrollPaneContent);

		jScrollPane1.setViewportView(tree);

		checkBoxShowDisabled.setFont(new Font("Tahoma", Font.PLAIN, 14));
		// Placeholder text that the constructor replaces with the localized label.
		checkBoxShowDisabled.setText("Show disabled users");

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		// The left panel puts the scrolling tree on top, taking all spare height, with the
		// checkbox below it separated by an unrelated gap.
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addGap(6, 6, 6)
				.addComponent(checkBoxShowDisabled, GroupLayout.DEFAULT_SIZE, 237, Short.MAX_VALUE)
				.addContainerGap())
			.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 249, Short.MAX_VALUE)
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
				.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 253, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(checkBoxShowDisabled)
				.addContainerGap())
		);

		splitPane.setLeftComponent(jPanel1);

		// The split pane fills the editor, with the default container gaps on each side.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(splitPane, GroupLayout.DEFAULT_SIZE, 507, Short.MAX_VALUE)
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(splitPane, GroupLayout.DEFAULT_SIZE, 294, Short.MAX_VALUE)
				.addContainerGap())
		);
	}
}
