/*
 * Starts the GUI program once, in @BeforeAll, in a temporary user.home that already holds an older
 * version folder. All tests then check that one running program: its app-data system properties,
 * its log, its main window, the Help menu and the release notes dialog. The rest check the css URL
 * handler, retired start modes run in separate JVMs, and version parsing and ordering. The release
 * notes test depends on the 5.2.0 folder being created before the start, because it makes 5.3.0
 * look like an update.
 */
package galvovan;

import static galvovan.TestSupport.answer;
import static galvovan.TestSupport.await;
import static galvovan.TestSupport.awaitTrue;
import static galvovan.TestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.logg.LoggZookeeper;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.releasenotes.ReleaseNotesDialog;
import se.pelrabex.mt.tools.Version;
import se.pelrabex.mt.tutorial.Tutorial;
import se.pelrabex.mt.tutorial.Tutorials;

class MainTest {

	static Path home;

	@BeforeAll
	static void start() throws Exception {
		// The program reads user.home for its app-data folders, so the property is set before
		// Main.main runs.
		home = Files.createTempDirectory("home");
		System.setProperty("user.home", home.toString());
		// An older version folder next to the 5.3.0 one is what makes release notes due; the
		// release notes test waits for that dialog.
		Files.createDirectories(home.resolve(".2conciliate/5.2.0"));
		// The %HOME% argument is expected to leave user.home equal to the HOME environment
		// variable, while app data stays under the temporary home (see the first test).
		Main.main(new String[] {"-gui", "-user.home=%HOME%"});
	}

	@Test
	void startsWithAppDataLoggingAndTheMainWindow() throws Exception {
		Path roaming = home.resolve(".2conciliate/5.3.0");
		assertEquals(roaming.toString(), System.getProperty("2c8.appdata.roaming"));
		assertEquals(roaming.resolve("settings").toString(), System.getProperty("2c8.appdata.settings"));
		assertEquals(roaming.resolve("local").toString(), System.getProperty("2c8.appdata.local"));
		assertEquals(System.getenv("HOME"), System.getProperty("user.home"));
		assertEquals("true", System.getProperty("java.net.useSystemProxies"));

		assertTrue(LoggZookeeper.getTextLog().contains("Starting 2c8 Modeling Tool 5.3.0"));
		assertEquals(roaming.resolve("local/2conciliate.log"), LoggZookeeper.getLogFile());
		assertTrue(Files.readString(LoggZookeeper.getLogFile()).contains("Starting 2c8 Modeling Tool 5.3.0"));

		JFrame frame = Application.getMainFrame();
		// Swing state is read on the event dispatch thread through onEdt.
		assertTrue(onEdt(frame::isShowing));
		assertEquals("2c8 Modeling Tool 5.3.0", frame.getTitle());
		assertEquals("Repository", frame.getJMenuBar().getMenu(0).getText());
		assertEquals(Shell.ShellState.REPOSITORY_MANAGER, Application.getShell().getState());
		assertTrue(onEdt(TestSupport.manager()::isShowing));
	}

	@Test
	void helpMenuOpensEachDocumentOrSaysThereIsNoProgram() throws Exception {
		JMenu help = Application.getMainFrame().getJMenuBar().getMenu(1);
		assertEquals("Help", help.getText());
		String[] files = {"User guide.pdf", "EULA.pdf", "System requirements.pdf"};
		String[] titles = {"User guide", "License agreement", "System requirements"};
		for (int i = 0; i < files.length; i++) {
			assertEquals(titles[i], help.getItem(i).getText());
			// The PDFs must exist in the working directory's doc folder; the menu item opens them
			// from there.
			assertTrue(new File(System.getProperty("user.dir"), "doc/" + files[i]).isFile());
		}
		// The click is posted with invokeLater so this thread stays free to answer the message it
		// raises; the test expects no program to be registered for PDFs.
		SwingUtilities.invokeLater(help.getItem(0)::doClick);
		answer("No default program found", 0, null);
	}

	@Test
	void releaseNotesShowAfterAnUpdateAndAreRecorded() throws Exception {
		// Waits up to 20 seconds for the dialog that the update shown by the 5.2.0 folder
		// triggers.
		ReleaseNotesDialog dialog = await(ReleaseNotesDialog.class, d -> true);
		// The dialog's JFXPanel holds a VBox root whose first child is the WebView with the notes.
		WebView web = (WebView) ((VBox) TestSupport.find(dialog, JFXPanel.class, p -> true).getScene().getRoot())
				.getChildren().get(0);
		CompletableFuture<Object> links = new CompletableFuture<>();
		// executeScript must run on the JavaFX application thread, so it is posted there and its
		// result is handed back through the future; links.get() blocks until then.
		Platform.runLater(() -> links.complete(web.getEngine().executeScript(
				"document.querySelector('a').getAttribute('onclick') + document.getElementById('start').getAttribute('onclick')")));
		assertTrue(links.get().toString().contains("app.openLink(this.href)"));
		assertTrue(links.get().toString().contains("app.start()"));
		// Clicking the skip element closes the dialog and records the notes as seen.
		Platform.runLater(() -> web.getEngine().executeScript("document.getElementById('skip').click()"));
		awaitTrue(() -> !dialog.isShowing());

		assertTrue(Files.readString(home.resolve(".2conciliate/5.3.0/settings/tutorial.properties"))
				.contains("RELEASE_NOTES=5.3.0"));
		assertFalse(new Tutorials().shouldShow(Tutorial.RELEASE_NOTES));
	}

	@Test
	void cssUrlsReadTheDescriptionStyleSheet() throws Exception {
		// Opening a URL with the css: scheme only works because the running program has registered
		// a handler for it; otherwise new URL throws MalformedURLException.
		assertTrue(new String(new URL("css:description.css").openStream().readAllBytes()).contains("body"));
	}

	@Test
	void usbAndJnlpStartsSayTheyAreGoneAndExitZero() throws Exception {
		for (String arg : List.of("-usb", "-jnlp")) {
			// Each mode gets its own fresh home, so the log that is read holds only that run.
			Path other = Files.createTempDirectory("home");
			// Both modes run in a JVM of their own because they end the process; waitFor returns
			// that process's exit code.
			assertEquals(0, TestSupport.run(other, arg, "-user.home=%HOME%").waitFor());
			String log = Files.readString(other.resolve(".2conciliate/5.3.0/local/2conciliate.log"));
			assertTrue(log.contains(arg.equals("-usb") ? "USB start no longer available" : "Java WebStart no longer available"));
		}
	}

	@Test
	void versionsParseAndOrderAndOlderFoldersAreFound() throws Exception {
		assertEquals("5.3.0", Version.valueOf("5.3.0").toString());
		// Only three dot-separated numbers parse; "5.3" and "settings" give null.
		assertEquals(null, Version.valueOf("5.3"));
		assertEquals(null, Version.valueOf("settings"));
		// Parts compare as numbers, not text: 10 beats 9 in the minor part, and 4.99.99 stays
		// below 5.0.0.
		assertTrue(Version.valueOf("5.10.0").compareTo(Version.valueOf("5.9.9")) > 0);
		assertTrue(Version.valueOf("4.99.99").compareTo(Version.valueOf("5.0.0")) < 0);

		Path dir = Files.createTempDirectory("versions");
		for (String name : List.of("5.2.0", "4.9.1", "5.3.0", "6.0.0", "notes")) {
			Files.createDirectories(dir.resolve(name));
		}
		// Only folders whose names parse as versions below 5.3.0 count, so 5.3.0, 6.0.0 and notes
		// are left out.
		List<File> older = AppData.findVersionDirectories(dir.toFile(), Version.valueOf("5.3.0"));
		assertEquals(2, older.size());
		assertTrue(older.stream().allMatch(f -> f.getName().equals("5.2.0") || f.getName().equals("4.9.1")));

		String roaming = System.getProperty("2c8.appdata.roaming");
		String settings = System.getProperty("2c8.appdata.settings");
		Path fresh = Files.createTempDirectory("fresh");
		// Pointing both properties at an empty folder isolates Tutorials from the settings of the
		// running program; the old values are put back at the end.
		System.setProperty("2c8.appdata.roaming", fresh.resolve("5.3.0").toString());
		System.setProperty("2c8.appdata.settings", fresh.toString());
		// With no version folders, and then with only 5.3.0 itself, there is no update and no
		// notes; a lower 5.2.9 folder makes them due.
		assertFalse(new Tutorials().shouldShow(Tutorial.RELEASE_NOTES));
		Files.createDirectories(fresh.resolve("5.3.0"));
		assertFalse(new Tutorials().shouldShow(Tutorial.RELEASE_NOTES));
		Files.createDirectories(fresh.resolve("5.2.9"));
		assertTrue(new Tutorials().shouldShow(Tutorial.RELEASE_NOTES));
		System.setProperty("2c8.appdata.roaming", roaming);
		System.setProperty("2c8.appdata.settings", settings);
	}
}
