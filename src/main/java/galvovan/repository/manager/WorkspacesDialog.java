/*
 * Lists a repository's workspaces with locked ones marked, and lets the user add a snapshot,
 * toggle a workspace's lock, or open a workspace in the shell. Each change is saved by saving the
 * whole repository through the store. The create and lock buttons are enabled only when the
 * current user holds the matching snapshot privilege.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.Component;
import java.awt.Frame;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.UUID;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * A repository's workspaces: the main one and its snapshots.
 */
public class WorkspacesDialog extends UIDialog {

	private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
	private final MTStore store;
	private final MTRepository repository;
	private final DefaultListModel<MTWorkspaceHeader> workspaces = new DefaultListModel<>();
	private final JList<MTWorkspaceHeader> list = new JList<>(workspaces);

	public WorkspacesDialog(Frame parent, MTStore store, MTRepository repository, ShellImpl shell) {
		super(parent, true);
		this.store = store;
		this.repository = repository;
		setTitle(String.format(langBundle.getString("WorkspacesDialog.title"), repository.getTitle()));
		setLayout(new MigLayout("wrap 3", "[grow, fill][][]"));
		// The list model is filled once here; createSnapshot adds to it as well as to the
		// repository so both stay in step.
		workspaces.addAll(repository.getWorkspaces());
		list.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected,
					boolean focus) {
				MTWorkspaceHeader workspace = (MTWorkspaceHeader) value;
				String title = workspace.isLocked()
						? String.format(langBundle.getString("WorkspacesDialog.locked"), workspace.getTitle())
						: workspace.getTitle();
				return super.getListCellRendererComponent(list, title, index, selected, focus);
			}
		});
		// The first entry, the main workspace, starts selected.
		list.setSelectedIndex(0);
		add(new JScrollPane(list), "span 3, w 300, h 200");

		JButton create = new JButton(langBundle.getString("WorkspacesDialog.newSnapshot"));
		create.setEnabled(store.getCurrentUser().hasPrivileges(repository, MTUserHeader.RepositoryPrivilege.SNAPSHOT_CREATE));
		create.addActionListener(e -> createSnapshot());
		JButton lock = new JButton(langBundle.getString("WorkspacesDialog.lock"));
		lock.setEnabled(store.getCurrentUser().hasPrivileges(repository, MTUserHeader.RepositoryPrivilege.SNAPSHOT_LOCK));
		lock.addActionListener(e -> {
			MTWorkspaceHeader workspace = list.getSelectedValue();
			if (workspace == null) {
				return;
			}
			// The selected workspace's lock flips and the repository is saved; repaint refreshes
			// the locked label.
			workspace.setLocked(!workspace.isLocked());
			store.saveRepository(repository);
			list.repaint();
		});
		JButton open = new JButton(langBundle.getString("WorkspacesDialog.open"));
		open.addActionListener(e -> {
			if (list.getSelectedValue() != null) {
				// The dialog closes before the workspace opens.
				dispose();
				shell.openRepository(store, repository, list.getSelectedValue());
			}
		});
		add(create, "growx 0");
		add(lock);
		add(open);
		pack();
	}

	private void createSnapshot() {
		String title = JOptionPane.showInputDialog(this, langBundle.getString("WorkspacesDialog.snapshotTitle"));
		if (title != null && !title.trim().isEmpty()) {
			try {
				// A snapshot always copies the workspace at index 0, whatever is selected, by
				// writing it to JSON bytes and reading them back as a separate object.
				MTWorkspaceHeader main = repository.getWorkspaces().get(0);
				MTWorkspaceHeader snapshot = ServerRepositorySourceModel.MAPPER.readValue(
						ServerRepositorySourceModel.MAPPER.writeValueAsBytes(main), MTWorkspaceHeader.class);
				snapshot.setID(UUID.randomUUID().toString());
				snapshot.setTitle(title.trim());
				// The copy gets its own ID and the trimmed title, and starts unlocked even when
				// the main workspace is locked.
				snapshot.setLocked(false);
				repository.getWorkspaces().add(snapshot);
				store.saveRepository(repository);
				workspaces.addElement(snapshot);
			} catch (IOException e) {
				ExceptionHandler.show(e);
			}
		}
	}
}
