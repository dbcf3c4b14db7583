/*
 * Backs a JTree with a lazily built tree of Node objects. The root holds a server-users list and a
 * repositories list, each repository node holds fixed users, groups and roles lists, and groups
 * and roles hold their users. Fixed children are made the first time a node's children are asked
 * for, while other lists are fetched from the store by a SwingWorker, after which a
 * structure-changed event makes the tree ask again. Each edit method changes store objects in
 * place, saves through the store, then calls reload, which clears the children of matching loaded
 * nodes and fires an event so they are fetched anew.
 */
package galvovan.repository.users;

import galvovan.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRole;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;

/**
 * The server's users, and each repository's users, groups and roles, as a
 * tree whose lists load in the background. Its operations save through the
 * store and reload the nodes they change.
 */
public class ServerUsersModel implements TreeModel {

	/**
	 * Labels for the fixed nodes: SERVER is the root, and the other five are list headers whose
	 * children getChildren makes or loads.
	 */
	public enum StaticNode {
		SERVER,
		SERVER_USERS,
		SERVER_REPOSITORIES,
		REPOSITORY_USERS,
		REPOSITORY_GROUPS,
		REPOSITORY_ROLES
	}

	/**
	 * One tree node holding a store object or a StaticNode. Its children stay null until first
	 * asked for, and loading is true while a background fetch fills them.
	 */
	public static class Node<T> {
		private final T content;
		private final Node<?> parent;
		private List<Node<?>> children;
		private boolean loading;

		Node(T content, Node<?> parent) {
			this.content = content;
			this.parent = parent;
		}

		public T getContent() {
			return content;
		}

		public Node<?> getParent() {
			return parent;
		}

		public boolean isLoading() {
			return loading;
		}

		public MTRepository getRepository() {
			return find(MTRepository.class);
		}

		public MTGroup getGroup() {
			return find(MTGroup.class);
		}

		public MTRole getRole() {
			return find(MTRole.class);
		}

		/**
		 * Walks from this node up through its parents and returns the first content of the type,
		 * or null if none matches. E.g. for a user under a group under REPOSITORY_GROUPS under a
		 * repository, getRepository passes user, group and header, then returns the repository.
		 * Anything under SERVER_USERS has no repository, so it gets null.
		 */
		private <C> C find(Class<C> type) {
			for (Node<?> node = this; node != null; node = node.parent) {
				if (type.isInstance(node.content)) {
					return type.cast(node.content);
				}
			}
			return null;
		}

		/**
		 * Builds the path from the root down to this node by recursion, as tree events need.
		 */
		private TreePath getPath() {
			return parent == null ? new TreePath(this) : parent.getPath().pathByAddingChild(this);
		}
	}

	private final MTStore store;
	private final Node<StaticNode> root = new Node<>(StaticNode.SERVER, null);
	private final EventListenerList listeners = new EventListenerList();
	/**
	 * When false, getChildren hides users whose isEnabled is false from every list.
	 */
	private boolean showDisabledUsers;

	public ServerUsersModel(MTStore store) {
		this.store = store;
	}

	/**
	 * The first call fills the children: fixed headers for the root and for a repository, none for
	 * a user, and for any other node an empty list that load fills later, so the tree first sees
	 * zero children. The result is a filtered copy, so indices skip hidden disabled users.
	 * getChild, getChildCount and getIndexOfChild all go through it and so agree.
	 */
	private List<Node<?>> getChildren(Object parent) {
		Node<?> node = (Node<?>) parent;
		if (node.children == null) {
			node.children = new ArrayList<>();
			if (node.content == StaticNode.SERVER) {
				node.children.add(new Node<>(StaticNode.SERVER_USERS, node));
				node.children.add(new Node<>(StaticNode.SERVER_REPOSITORIES, node));
			} else if (node.content instanceof MTRepository) {
				node.children.add(new Node<>(StaticNode.REPOSITORY_USERS, node));
				node.children.add(new Node<>(StaticNode.REPOSITORY_GROUPS, node));
				node.children.add(new Node<>(StaticNode.REPOSITORY_ROLES, node));
			} else if (!(node.content instanceof MTUser)) {
				load(node);
			}
		}
		return node.children.stream()
				.filter(n -> showDisabledUsers || !(n.content instanceof MTUser) || ((MTUser) n.content).isEnabled())
				.collect(Collectors.toList());
	}

	/**
	 * Marks the node loading so reload leaves it alone. done() runs on the event thread and
	 * appends to the same children list. It fires the change even after a failure, which leaves
	 * the list empty.
	 */
	private void load(Node<?> node) {
		node.loading = true;
		new SwingWorker<List<?>, Void>() {
			@Override
			protected List<?> doInBackground() {
				return fetch(node);
			}

			@Override
			protected void done() {
				node.loading = false;
				try {
					for (Object content : get()) {
						node.children.add(new Node<>(content, node));
					}
				} catch (InterruptedException | ExecutionException e) {
					ExceptionHandler.show(e);
				}
				fireStructureChanged(node);
			}
		}.execute();
	}

	/**
	 * Picks the source by node kind. For a repository users list, group or role, it keeps the
	 * store users whose names appear in that list, in store order, e.g. names [a, c] over store
	 * users a, b, c give a and c. Any other node reaching the last branch is cast as a role.
	 */
	private List<?> fetch(Node<?> node) {
		if (node.content == StaticNode.SERVER_USERS) {
			return store.getUsers();
		} else if (node.content == StaticNode.SERVER_REPOSITORIES) {
			return store.getRepositories();
		} else if (node.content == StaticNode.REPOSITORY_GROUPS) {
			return node.getRepository().getGroups();
		} else if (node.content == StaticNode.REPOSITORY_ROLES) {
			return node.getRepository().getRoles();
		}
		List<String> names = node.content == StaticNode.REPOSITORY_USERS ? node.getRepository().getUserNames()
				: node.content instanceof MTGroup ? ((MTGroup) node.content).getUserNames()
				: ((MTRole) node.content).getUserNames();
		return store.getUsers().stream().filter(u -> names.contains(u.getUserName())).collect(Collectors.toList());
	}

	/**
	 * Tells every listener the subtree under the node changed, so the tree asks for its children
	 * again.
	 */
	private void fireStructureChanged(Node<?> node) {
		TreeModelEvent event = new TreeModelEvent(this, node.getPath());
		for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
			l.treeStructureChanged(event);
		}
	}

	/**
	 * Loads again every loaded node that matches.
	 */
	private void reload(Predicate<Node<?>> predicate) {
		reload(root, predicate);
	}

	/**
	 * Visits only loaded, idle nodes. A match has its children dropped and is not searched
	 * further, since its subtree will be rebuilt. Skipping loading nodes keeps done() from
	 * appending to a list set to null.
	 */
	private void reload(Node<?> node, Predicate<Node<?>> predicate) {
		if (node.children != null && !node.loading) {
			if (predicate.test(node)) {
				node.children = null;
				fireStructureChanged(node);
			} else {
				for (Node<?> child : node.children) {
					reload(child, predicate);
				}
			}
		}
	}

	/**
	 * True for each node whose children are users: both user headers, groups and roles.
	 */
	private static boolean isUserList(Node<?> node) {
		return node.content == StaticNode.SERVER_USERS || node.content == StaticNode.REPOSITORY_USERS
				|| node.content instanceof MTGroup || node.content instanceof MTRole;
	}

	/**
	 * Saves each loaded repository whose groups or roles contain the object by equals, then
	 * reloads the nodes the predicate picks. Only repositories already loaded in the tree are
	 * searched.
	 */
	private void saveRepositoryOf(Object groupOrRole, Predicate<Node<?>> changed) {
		for (MTRepository repository : getLoadedRepositories()) {
			if (repository.getGroups().contains(groupOrRole) || repository.getRoles().contains(groupOrRole)) {
				store.saveRepository(repository);
			}
		}
		reload(changed);
	}

	private List<MTRepository> getLoadedRepositories() {
		// Index 1 is SERVER_REPOSITORIES, the second root child; the filter never drops it because
		// it is not a user. If that list has not been loaded yet, the result is empty.
		Node<?> repositories = getChildren(root).get(1);
		return repositories.children == null ? new ArrayList<>()
				: repositories.children.stream().map(n -> (MTRepository) n.content).collect(Collectors.toList());
	}

	private static List<String> names(Collection<MTUser> users) {
		return users.stream().map(MTUser::getUserName).collect(Collectors.toList());
	}

	/**
	 * Reloads every user list so the disabled-user filter applies again.
	 */
	public void setShowDisabledUsers(boolean showDisabledUsers) {
		this.showDisabledUsers = showDisabledUsers;
		reloadUsers();
	}

	public MTUser getCurrentUser() {
		return store.getCurrentUser();
	}

	public Future<List<MTRepository>> getRepositories() {
		// Queries the store asynchronously and returns at once, instead of reading the tree's
		// repository nodes.
		return CompletableFuture.supplyAsync(store::getRepositories);
	}

	public void createUser(MTUser user) {
		store.saveUser(user);
		// A new user only needs the server users list reloaded.
		reload(n -> n.content == StaticNode.SERVER_USERS);
	}

	public void saveUsers(List<MTUser> users) {
		for (MTUser user : users) {
			store.saveUser(user);
		}
		// Reloads every user list, since a saved user may appear in any of them.
		reloadUsers();
	}

	public void reloadUsers() {
		reload(ServerUsersModel::isUserList);
	}

	/**
	 * Swaps in the loaded repository with the same ID, so the names land in the object the tree
	 * holds. Names already present are skipped, so no duplicates are added. It then saves and
	 * reloads that repository's users list, matched by ID.
	 */
	public void addUsers(MTRepository repository, Collection<MTUser> users) {
		for (MTRepository loaded : getLoadedRepositories()) {
			if (loaded.getID().equals(repository.getID())) {
				repository = loaded;
			}
		}
		for (String name : names(users)) {
			if (!repository.getUserNames().contains(name)) {
				repository.getUserNames().add(name);
			}
		}
		store.saveRepository(repository);
		String id = repository.getID();
		reload(n -> n.content == StaticNode.REPOSITORY_USERS && n.getRepository().getID().equals(id));
	}

	/**
	 * Removes the names from the repository and from all its groups and roles, then reloads those
	 * lists. The server users list is left as is. The reload compares repositories by identity, so
	 * only nodes under this same object match.
	 */
	public void removeUsers(MTRepository repository, Collection<MTUser> users) {
		List<String> names = names(users);
		repository.getUserNames().removeAll(names);
		repository.getGroups().forEach(g -> g.getUserNames().removeAll(names));
		repository.getRoles().forEach(r -> r.getUserNames().removeAll(names));
		store.saveRepository(repository);
		reload(n -> isUserList(n) && n.content != StaticNode.SERVER_USERS && n.getRepository() == repository);
	}

	/**
	 * Adds names not already in the group, saves the repository holding it, and reloads that
	 * group's node.
	 */
	public void addUsers(MTGroup group, Collection<MTUser> users) {
		names(users).stream().filter(name -> !group.getUserNames().contains(name)).forEach(group.getUserNames()::add);
		saveRepositoryOf(group, n -> n.content == group);
	}

	public void removeUsers(MTGroup group, Collection<MTUser> users) {
		group.getUserNames().removeAll(names(users));
		saveRepositoryOf(group, n -> n.content == group);
	}

	public void addUsers(MTRole role, Collection<MTUser> users) {
		names(users).stream().filter(name -> !role.getUserNames().contains(name)).forEach(role.getUserNames()::add);
		saveRepositoryOf(role, n -> n.content == role);
	}

	public void removeUsers(MTRole role, Collection<MTUser> users) {
		role.getUserNames().removeAll(names(users));
		saveRepositoryOf(role, n -> n.content == role);
	}

	public void createGroup(MTRepository repository, String title) {
		MTGroup group = new MTGroup();
		group.setTitle(title);
		repository.getGroups().add(group);
		store.saveRepository(repository);
		// Reloads the groups list under this same repository object, matched by identity.
		reload(n -> n.content == StaticNode.REPOSITORY_GROUPS && n.getRepository() == repository);
	}

	public void saveGroups(List<MTGroup> groups) {
		// Only the first group picks the repository to save and the groups list to reload, so the
		// list must not be empty.
		saveRepositoryOf(groups.get(0), n -> n.content == StaticNode.REPOSITORY_GROUPS && n.getRepository().getGroups().contains(groups.get(0)));
	}

	public void removeGroups(MTRepository repository, Collection<MTGroup> groups) {
		repository.getGroups().removeAll(groups);
		store.saveRepository(repository);
		reload(n -> n.content == StaticNode.REPOSITORY_GROUPS && n.getRepository() == repository);
	}

	public void createRole(MTRepository repository, String title, List<MTUserHeader.RepositoryPrivilege> privileges) {
		MTRole role = new MTRole();
		role.setTitle(title);
		// Each given privilege is added to the new role in list order.
		privileges.forEach(role::addPrivilege);
		repository.getRoles().add(role);
		store.saveRepository(repository);
		reload(n -> n.content == StaticNode.REPOSITORY_ROLES && n.getRepository() == repository);
	}

	public void saveRoles(List<MTRole> roles) {
		// Only the first role picks the repository to save and the roles list to reload, so the
		// list must not be empty.
		saveRepositoryOf(roles.get(0), n -> n.content == StaticNode.REPOSITORY_ROLES && n.getRepository().getRoles().contains(roles.get(0)));
	}

	public void removeRoles(MTRepository repository, Collection<MTRole> roles) {
		repository.getRoles().removeAll(roles);
		store.saveRepository(repository);
		reload(n -> n.content == StaticNode.REPOSITORY_ROLES && n.getRepository() == repository);
	}

	@Override
	public Object getRoot() {
		return root;
	}

	@Override
	public Object getChild(Object parent, int index) {
		return getChildren(parent).get(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return getChildren(parent).size();
	}

	@Override
	public boolean isLeaf(Object node) {
		// Only users are leaves, so an empty group or role still shows as expandable.
		return ((Node<?>) node).content instanceof MTUser;
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		return getChildren(parent).indexOf(child);
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		listeners.add(TreeModelListener.class, l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(TreeModelListener.class, l);
	}
}
