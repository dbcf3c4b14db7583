/*
 * Helpers that start the program as a user would, each time with a fresh temporary user.home and a
 * servers.xml, and then drive its Swing components. All component reads and writes go through
 * onEdt, which runs them on the event dispatch thread and hands back the result or the exception.
 * Waits poll every 100 ms with a 20 second limit and fail with an AssertionError. run starts Main
 * in a separate headless JVM for modes that end the process.
 */
package galvovan;

import galvovan.repository.manager.LoginPanel;
import galvovan.repository.manager.RepositoryManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import standin.RepositoryServerStandIn;

import se.pelrabex.mt.tools.Version;

/**
 * Starts the program as a user does, with its own user.home, and finds and works its components.
 */
public final class TestSupport {

	/**
	 * Set by each startProgram call; LoginTest reads servers.xml under it, so it always refers to
	 * the latest start.
	 */
	public static Path home;

	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static RepositoryServerStandIn standIn(int port, String version) throws Exception {
		return RepositoryServerStandIn.start(port, "admin", "secret", Version.valueOf(version));
	}

	/**
	 * Writes servers.xml with the servers NAME, PORT, NAME, PORT... and starts the program.
	 */
	public static void startProgram(Object... servers) throws Exception {
		home = Files.createTempDirectory("home");
		System.setProperty("user.home", home.toString());
		Path settings = Files.createDirectories(home.resolve(".2conciliate/5.3.0/settings"));
		StringBuilder xml = new StringBuilder("<servers>");
		// Arguments are read in name and port pairs, so ("ok", 5001, "old", 5002) writes two
		// server elements; an odd count throws ArrayIndexOutOfBoundsException, and %d requires an
		// integer port.
		for (int i = 0; i < servers.length; i += 2) {
			xml.append(String.format("<server name=\"%s\" host=\"localhost\" port=\"%d\" username=\"\" password=\"\"/>",
					servers[i], servers[i + 1]));
		}
		Files.writeString(settings.resolve("servers.xml"), xml.append("</servers>"));
		Main.main(new String[] {"-gui"});
	}

	/**
	 * Starts a stand-in and the program with it as server "test", and logs in as its administrator.
	 */
	public static RepositoryServerStandIn startLoggedIn() throws Exception {
		int port = freePort();
		RepositoryServerStandIn server = standIn(port, "5.3.0");
		startProgram("test", port);
		login("test", "admin", "secret", false);
		return server;
	}

	public static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		// invokeAndWait blocks until the call has run on the event dispatch thread; any exception
		// is kept and rethrown on this thread, so callers see the original rather than a wrapper.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	/**
	 * Lambdas that return nothing, such as a void doClick, bind to this overload.
	 */
	public static void onEdt(Runnable run) throws Exception {
		SwingUtilities.invokeAndWait(run);
	}

	/**
	 * Depth first, the root before its children and owned windows last, so dialogs owned by a
	 * window are searched too; it touches Swing state, so callers run it on the event dispatch
	 * thread.
	 */
	public static <T extends Component> List<T> findAll(Component root, Class<T> type, Predicate<T> p) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root) && p.test(type.cast(root))) {
			found.add(type.cast(root));
		}
		if (root instanceof Container) {
			for (Component c : ((Container) root).getComponents()) {
				found.addAll(findAll(c, type, p));
			}
		}
		if (root instanceof Window) {
			for (Window w : ((Window) root).getOwnedWindows()) {
				found.addAll(findAll(w, type, p));
			}
		}
		return found;
	}

	public static <T extends Component> T find(Component root, Class<T> type, Predicate<T> p) throws Exception {
		List<T> found = onEdt(() -> findAll(root, type, p));
		// Returns the first match in findAll's order, or null when there is none.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Waits until a showing component of that type, in any window, meets p.
	 */
	public static <T extends Component> T await(Class<T> type, Predicate<T> p) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			T found = onEdt(() -> {
				// Searches every window the JVM knows, taking only showing components, so a hidden
				// match from an earlier step is not returned.
				for (Window w : Window.getWindows()) {
					List<T> all = findAll(w, type, c -> c.isShowing() && p.test(c));
					if (!all.isEmpty()) {
						return all.get(0);
					}
				}
				return null;
			});
			if (found != null) {
				return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No " + type.getSimpleName() + " appeared");
	}

	public static void awaitTrue(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// The condition runs at least once, and the deadline is checked only after a false result.
		while (!onEdt(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Condition not met in time");
			}
			Thread.sleep(100);
		}
	}

	/**
	 * Answers the option pane of the dialog titled title with value (and input, for an input dialog).
	 */
	public static void answer(String title, Object value, String input) throws Exception {
		JDialog dialog = await(JDialog.class, d -> title.equals(d.getTitle()));
		onEdt(() -> {
			JOptionPane pane = findAll(dialog, JOptionPane.class, p -> true).get(0);
			if (input != null) {
				// The input value must be set before setValue, because setting the value closes a
				// JOptionPane dialog.
				pane.setInputValue(input);
			}
			pane.setValue(value);
		});
		// Returns only once the dialog is hidden, so the answer has taken effect before the caller
		// goes on.
		awaitTrue(() -> !dialog.isShowing());
	}

	public static RepositoryManager manager() throws Exception {
		return find(Application.getMainFrame(), RepositoryManager.class, m -> true);
	}

	public static void click(AbstractButton button) throws Exception {
		onEdt(() -> button.doClick());
	}

	public static LoginPanel loginPanel(String server) throws Exception {
		// Picks the login panel holding a label whose text is exactly the server name.
		LoginPanel panel = find(Application.getMainFrame(), LoginPanel.class,
				p -> !findAll(p, JLabel.class, l -> server.equals(l.getText())).isEmpty());
		// The panel's parent is a tab page inside a JTabbedPane; selecting that tab makes the
		// panel showing, which login relies on.
		onEdt(() -> ((JTabbedPane) panel.getParent().getParent()).setSelectedComponent(panel.getParent()));
		return panel;
	}

	/**
	 * Runs galvovan.Main with args in a JVM of its own, with home as user.home.
	 */
	public static Process run(Path home, String... args) throws Exception {
		// Uses the java binary of the running JDK with the same class path; user.home is passed
		// with -D, and the process's output is available through its input and error streams.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"--add-opens", "java.logging/java.util.logging=ALL-UNNAMED", "-Djava.awt.headless=true",
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "galvovan.Main"));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).start();
	}

	/**
	 * Logs in on the login card of the named server and waits for the result; returns the error shown.
	 */
	public static String login(String server, String user, String password, boolean remember) throws Exception {
		LoginPanel panel = loginPanel(server);
		onEdt(() -> {
			// The user field is the first text field that is not a password field, because
			// JPasswordField is itself a JTextField.
			findAll(panel, JTextField.class, f -> !(f instanceof JPasswordField)).get(0).setText(user);
			findAll(panel, JPasswordField.class, f -> true).get(0).setText(password);
			findAll(panel, JCheckBox.class, c -> true).get(0).setSelected(remember);
			findAll(panel, AbstractButton.class, b -> b.getText().equals("Login")).get(0).doClick();
		});
		// Done when the card is gone after a successful login or an error has been shown; the
		// returned message is whatever the panel holds then.
		awaitTrue(() -> !panel.isShowing() || !panel.getErrorMessage().isBlank());
		return onEdt(panel::getErrorMessage);
	}
}
