/*
 * Shows a popup listing repositories as check boxes, filled in once the given future finishes in
 * the background. Pressing add then adds the given users through the model to each checked
 * repository.
 */
package galvovan.repository.users;

import galvovan.Application;
import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * Adds server users to the repositories checked in its list.
 */
public class ServerUsersAddToRepo extends UIPopup {

	public ServerUsersAddToRepo(ServerUsersModel model, List<MTUser> users, Future<List<MTRepository>> repositories) {
		super(Application.getMainFrame(), false, true);
		JPanel list = new JPanel(new VerticalLayout());
		List<JCheckBox> boxes = new ArrayList<>();
		JButton add = new JButton(Babel.getInstance().getLanguageBundle().getString("ServerUsersAddToRepo.add"));
		// Stays disabled until the repository list has loaded, so no click sees a partial list; if
		// loading fails it stays disabled.
		add.setEnabled(false);
		add.addActionListener(e -> {
			close(true);
			for (JCheckBox box : boxes) {
				if (box.isSelected()) {
					// The repository is read back from the box's client property, where done()
					// stored it under its class as key.
					model.addUsers((MTRepository) box.getClientProperty(MTRepository.class), users);
				}
			}
		});
		list.add(add);
		add(list);
		new SwingWorker<List<MTRepository>, Void>() {
			@Override
			protected List<MTRepository> doInBackground() throws Exception {
				// Blocks on the future off the event thread; done() runs on the event thread,
				// where get() rethrows a failure as ExecutionException.
				return repositories.get();
			}

			@Override
			protected void done() {
				try {
					for (MTRepository repository : get()) {
						JCheckBox box = new JCheckBox(repository.getTitle());
						box.putClientProperty(MTRepository.class, repository);
						boxes.add(box);
						// Inserting at count minus one keeps the add button as the last row.
						list.add(box, list.getComponentCount() - 1);
					}
					add.setEnabled(true);
					pack();
				} catch (InterruptedException | ExecutionException e) {
					ExceptionHandler.show(e);
				}
			}
		}.execute();
	}
}
