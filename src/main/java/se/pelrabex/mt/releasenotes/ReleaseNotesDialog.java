/*
 * Shows the release notes once, in a Swing dialog that embeds a JavaFX WebView. showIfNeeded skips
 * macOS. Otherwise it builds the dialog and asks Tutorials whether the RELEASE_NOTES entry should
 * still be shown. The page is loaded on the JavaFX thread. When the load succeeds, the page's
 * window gets an "app" object backed by JavaConnector, and the dialog is shown on the Swing thread
 * and marked as shown; a failed load disposes the dialog instead. Script in the page calls the
 * connector to close the dialog or to open links in the system browser.
 */
package se.pelrabex.mt.releasenotes;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import se.pelrabex.mt.tutorial.Tutorial;
import se.pelrabex.mt.tutorial.Tutorials;
import se.pelrabex.mt.ui.dialog.UIDialog;

public class ReleaseNotesDialog extends UIDialog {
	private static final Logger LOG = Logger.getLogger(ReleaseNotesDialog.class.getName());
	private final Frame parent;
	@SuppressWarnings("UnusedDeclaration")
	private JavaConnector javaCon;
	private final JFXPanel content = new JFXPanel();
	private final Dimension releaseNotesSize = new Dimension(700, 500);
	private final File localDir = new File(System.getProperty("2c8.appdata.local"));
	/**
	 * Classpath directory holding the release-notes pages; indexHTML is appended to it to form the
	 * page URL.
	 */
	private final URL releaseNotesURLDir = this.getClass().getResource("/release-notes/");
	/**
	 * Language-specific page name, so each language bundle can point at its own HTML file.
	 */
	private final String indexHTML = Babel.getInstance().getLanguageBundle().getString("ReleaseNotes.IndexHTML");
	private final String releaseNotesFileName = "release-notes";
	private final Tutorials tutorials;

	/**
	 * Show release notes dialog if needed and Application is not OS X.
	 * @param parent given parent Frame.
	 */
	public static void showIfNeeded(Frame parent) {
		// ignoring release notes on mac, that dialog causes the program to crash
		if (Application.MAC_OS_X) {
			LOG.info("Ignoring release notes on mac, that dialog causes the program to crash");
		} else {
			_showIfNeeded(parent);
		}
	}

	/**
	 * The dialog is built before the check because shouldShow reads the Tutorials instance that
	 * the constructor creates.
	 */
	private static void _showIfNeeded(Frame frame) {
		ReleaseNotesDialog releaseNotes = new ReleaseNotesDialog(frame);
		if (releaseNotes.shouldShow()) {
			releaseNotes.showReleaseNotes();
		}
	}

	private ReleaseNotesDialog(Frame parent) {
		super(parent, true);
		this.parent = parent;
		tutorials = new Tutorials();
	}

	private boolean shouldShow() {
		return tutorials.shouldShow(Tutorial.RELEASE_NOTES);
	}

	private void showReleaseNotes() {
		// WebView and Scene must be created on the JavaFX application thread, so the whole load is
		// queued there.
		Platform.runLater(() -> {
			loadContentAndShow(releaseNotesURLDir, parent);
		});
	}

	private void markAsShown() {
		tutorials.setBeenShown(Tutorial.RELEASE_NOTES, true);
	}

	private void loadContentAndShow(URL dir, Component parent) {
		WebView webView = new WebView();
		final WebEngine engine = webView.getEngine();
		content.setLayout(new BorderLayout());

		javaCon = new JavaConnector();
		// Nothing is shown until the load worker reports a final state, so a page that never loads
		// never opens an empty dialog.
		engine.getLoadWorker().stateProperty().addListener((ObservableValue<? extends Worker.State> observableValue, Worker.State oldState, Worker.State newState) -> {
			if (newState == Worker.State.SUCCEEDED) {
				// The window object is only reliable once the page has loaded; after this, page
				// script can call app.skip(), app.start() and app.openLink(href).
				JSObject win = (JSObject) engine.executeScript("window");
				win.setMember("app", javaCon);

				// Swing components may only be touched on the event dispatch thread, so the JavaFX
				// listener hands the showing step over to it.
				SwingUtilities.invokeLater(() -> {
					add(content, BorderLayout.CENTER);
					getRootPane().setWindowDecorationStyle(JRootPane.NONE);

					setMinimumSize(releaseNotesSize);

					setLocationRelativeTo(parent);
					pack();
					setVisible(true);
					// Marked only after a successful load and display, so a failed load leaves the
					// flag unset and the notes are offered again next time.
					markAsShown();
				});
			} else if (newState == Worker.State.FAILED) {
				SwingUtilities.invokeLater(() -> {
					setVisible(false);
					dispose();
				});

				LOG.log(Level.WARNING, "Worker State: Failed\n");
			}
		});

		VBox vBox = new VBox(webView);
		Scene scene = new Scene(vBox);
		content.setScene(scene);

		// Plain string concatenation, so the directory URL must keep its trailing slash:
		// ".../release-notes/" + indexHTML gives the page inside that folder.
		engine.load(dir.toString() + indexHTML);
	}

	public class JavaConnector {
		/**
		 * skip and start both close the dialog; closing does not change the shown flag, which was
		 * already set when the dialog appeared.
		 */
		public void skip() {
			SwingUtilities.invokeLater(() -> {
				ReleaseNotesDialog.this.setVisible(false);
				ReleaseNotesDialog.this.dispose();
			});
		}

		public void start() {
			SwingUtilities.invokeLater(() -> {
				ReleaseNotesDialog.this.setVisible(false);
				ReleaseNotesDialog.this.dispose();
			});
		}

		/**
		 * A malformed or unopenable href is logged as a warning and the dialog stays open.
		 */
		public void openLink(String href) {
			try {
				Desktop.getDesktop().browse(new URI(href));
			} catch (URISyntaxException | IOException e) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not open link :" + href, e);
			}
		}
	}
}
