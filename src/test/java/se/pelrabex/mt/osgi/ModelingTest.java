/*
 * Exercises the modeling view on the demo repository: hover-bar buttons under symbols, unapproving
 * revision-locked symbols, information marks, the language switcher and HTML descriptions. start
 * restores the demo repository, opens it and keeps the shell, through which tests open models by
 * title and read symbols from the store. Pointer input is sent as synthetic mouse events to the
 * canvas of the showing modeling view, and results are checked through the store, the server,
 * dialogs and painted pixels. The store, models and server are shared, so changes such as
 * unapproving or switching language carry into later tests.
 */
package se.pelrabex.mt.osgi;

import static galvovan.TestSupport.await;
import static galvovan.TestSupport.awaitTrue;
import static galvovan.TestSupport.click;
import static galvovan.TestSupport.find;
import static galvovan.TestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.Application;
import galvovan.TestSupport;
import galvovan.gui.SwitchLanguagePopup;
import galvovan.repository.manager.RepositoryActions.ActionID;
import galvovan.repository.manager.RepositoryManager;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingView;
import standin.RepositoryServerStandIn;

class ModelingTest {

	static RepositoryServerStandIn server;
	static ShellImpl shell;

	@BeforeAll
	static void start() throws Exception {
		server = TestSupport.startLoggedIn();
		RepositoryManager manager = TestSupport.manager();
		// Restores the demo repository, selects the first tree row and opens it; both actions are
		// called directly with a null event.
		onEdt(() -> manager.getAction(ActionID.RESTORE_DEMO_REPOSITORY).actionPerformed(null));
		JTree tree = find(manager, JTree.class, t -> true);
		onEdt(() -> tree.setSelectionRow(0));
		onEdt(() -> manager.getAction(ActionID.OPEN_REPOSITORY).actionPerformed(null));
		shell = Application.getShell();
	}

	static MTStore store() {
		return shell.getStore();
	}

	static MTCompleteModel open(String title) throws Exception {
		// Only the first workspace of the current repository is searched; a title that matches no
		// model ends in NoSuchElementException from get.
		MTCompleteModel model = store().getCurrentRepository().getWorkspaces().get(0).getModels().stream()
				.filter(m -> m.getTitle().equals(title)).findFirst().get();
		onEdt(() -> shell.open(model));
		return model;
	}

	static JComponent canvas() throws Exception {
		// Looked up on every call rather than kept, so the canvas used is always the one of the
		// view showing now.
		return find(Application.getMainFrame(), DefaultModelingView.class, v -> v.isShowing()).getViewComponent();
	}

	/**
	 * Takes the first visible vertex whose symbol has this title; a missing title throws from get.
	 */
	static Rectangle bounds(MTCompleteModel model, String symbol) {
		return model.getVisibleVertices().stream().filter(v -> v.getSymbol().getTitle().equals(symbol)).findFirst().get()
				.getBounds();
	}

	static void mouse(int id, int x, int y) throws Exception {
		JComponent canvas = canvas();
		// Only a press carries BUTTON1_DOWN_MASK; moves carry no modifiers, so they arrive as
		// plain moves rather than drags. Every event names BUTTON1 with a click count of 1.
		onEdt(() -> canvas.dispatchEvent(new MouseEvent(canvas, id, 0, id == MouseEvent.MOUSE_PRESSED
				? InputEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	/** Hovers the symbol and moves onto button index of its hover bar of count buttons; true when it is a button. */
	static boolean hoverButton(MTCompleteModel model, String symbol, int count, int index) throws Exception {
		Rectangle r = bounds(model, symbol);
		// The pointer is moved to 0,0, then just inside the symbol's top-left corner, so the
		// canvas sees it arrive on the symbol before the third move reaches the bar.
		mouse(MouseEvent.MOUSE_MOVED, 0, 0);
		mouse(MouseEvent.MOUSE_MOVED, r.x + 5, r.y + 5);
		// The bar is centred under the symbol, with 16-pixel buttons and 5-pixel gaps, and the
		// point is aimed at a button's middle, 16 below the symbol; for x 100, width 120, count 2
		// and index 1: 100 + (120 - 37) / 2 + 21 + 8 = 170.
		int x = r.x + (r.width - (count * 16 + (count - 1) * 5)) / 2 + index * 21 + 8;
		mouse(MouseEvent.MOUSE_MOVED, x, r.y + r.height + 16);
		JComponent canvas = canvas();
		// A hand cursor at that point is the sign that a button is there; the cursor is read on
		// the event thread after the moves.
		return onEdt(() -> canvas.getCursor().getType() == Cursor.HAND_CURSOR);
	}

	static void pressButton(MTCompleteModel model, String symbol, int count, int index) throws Exception {
		assertTrue(hoverButton(model, symbol, count, index));
		Rectangle r = bounds(model, symbol);
		// Presses at the same point hoverButton computed, after asserting that a button is under
		// it.
		mouse(MouseEvent.MOUSE_PRESSED, r.x + (r.width - (count * 16 + (count - 1) * 5)) / 2 + index * 21 + 8, r.y + r.height + 16);
	}

	static void awaitModel(String title) throws Exception {
		JList<?> list = find(Application.getMainFrame(), JList.class, JList::isShowing);
		// The showing list's selected entry names the model now open, so polling it waits for a
		// button's navigation to finish.
		awaitTrue(() -> list.getSelectedValue().toString().equals(title));
	}

	static String editedTab(String symbol) throws Exception {
		// Waits for the editor dialog titled with the symbol, reads the name of its selected tab,
		// and disposes the dialog so that a later search cannot find it again.
		JDialog dialog = await(JDialog.class, d -> symbol.equals(d.getTitle()));
		JTabbedPane tabs = find(dialog, JTabbedPane.class, t -> true);
		String tab = onEdt(() -> tabs.getSelectedComponent().getName());
		onEdt(dialog::dispose);
		return tab;
	}

	@Test
	void hoverBarOpensBreakdownsAndTheSymbolsTabs() throws Exception {
		MTCompleteModel overview = open("Overview");
		// In Overview, Order process has two buttons; the first opens its breakdown model, and in
		// that model the same symbol has a single button, which opens the description tab.
		pressButton(overview, "Order process", 2, 0);
		awaitModel("Order process details");
		MTCompleteModel details = open("Order process details");
		pressButton(details, "Order process", 1, 0);
		assertEquals("description", editedTab("Order process"));

		overview = open("Overview");
		// Delivery's first button asks which model to open, answered with Approved flow; its
		// second button opens the attributes tab, and Contract's only button opens documents.
		pressButton(overview, "Delivery", 2, 0);
		click(await(AbstractButton.class, b -> b.getText().equals("Approved flow")));
		awaitModel("Approved flow");
		overview = open("Overview");
		pressButton(overview, "Delivery", 2, 1);
		assertEquals("attributes", editedTab("Delivery"));
		pressButton(overview, "Contract", 1, 0);
		assertEquals("documents", editedTab("Contract"));
	}

	@Test
	void unapproveUnlocksDirectlyOrThroughTheLockedSymbolEditor() throws Exception {
		MTCompleteModel overview = open("Overview");
		// The only button of a revision-locked symbol unapproves it straight away; afterwards no
		// button remains under that point.
		pressButton(overview, "Approved step", 1, 0);
		awaitTrue(() -> !symbol("Approved step").isRevisionLocked());
		assertFalse(hoverButton(overview, "Approved step", 1, 0));

		MTCompleteModel approved = open("Approved flow");
		// While the workspace is locked, the second button of Approved activity is absent; once
		// unlocked, it opens an editor where a comment is typed and Unapprove is pressed.
		approved.getWorkspace().setLocked(true);
		assertFalse(hoverButton(approved, "Approved activity", 2, 1));
		approved.getWorkspace().setLocked(false);
		pressButton(approved, "Approved activity", 2, 1);
		JTextArea comment = await(JTextArea.class, t -> true);
		onEdt(() -> comment.setText("Rework"));
		click(await(AbstractButton.class, b -> b.getText().equals("Unapprove")));
		assertFalse(symbol("Approved activity").isRevisionLocked());
		assertEquals(List.of("Rework"), symbol("Approved activity").getRevisionComments());
		// The server's third model of the first workspace must also no longer be revision-locked,
		// so the change has to be saved and not only made locally.
		assertFalse(server.getRepositories().get(0).getWorkspaces().get(0).getModels().get(2).isRevisionLocked());
	}

	static MTCompleteSymbol symbol(String title) {
		// Searches every model of the first workspace of the store's first repository and returns
		// the first symbol with this title, so titles are expected to be unique there.
		MTRepository saved = store().getRepositories().get(0);
		return saved.getWorkspaces().get(0).getModels().stream().flatMap(m -> m.getVisibleVertices().stream())
				.map(MTCompleteVertex::getSymbol).filter(s -> s.getTitle().equals(title)).findFirst().get();
	}

	@Test
	void infoMarksShowOnSymbolsWithDescriptionsOrDocumentsAndToggle() throws Exception {
		MTCompleteModel overview = open("Overview");
		// Marks are listed for Order process, Delivery, Contract, Note and Topic, in that order;
		// the first and third start with one.
		assertEquals(List.of(true, false, true, false, false), marks(overview));
		Rectangle order = bounds(overview, "Order process");
		// Pressing on Order process removes its mark while Contract keeps its own; the Information
		// toggle hides every mark, and pressing it again restores the state from before.
		mouse(MouseEvent.MOUSE_PRESSED, order.x + 5, order.y + 5);
		assertEquals(List.of(false, false, true, false, false), marks(overview));
		click(find(Application.getMainFrame(), JToggleButton.class, b -> b.isShowing() && b.getText().equals("Information")));
		assertEquals(List.of(false, false, false, false, false), marks(overview));
		click(find(Application.getMainFrame(), JToggleButton.class, b -> b.isShowing() && b.getText().equals("Information")));
		assertEquals(List.of(false, false, true, false, false), marks(overview));
	}

	static List<Boolean> marks(MTCompleteModel model) throws Exception {
		JComponent canvas = canvas();
		// The canvas is painted into an image on the event thread, and the pixels are compared
		// afterwards; a canvas with zero width or height makes the BufferedImage constructor
		// throw.
		BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
		onEdt(() -> {
			Graphics2D g = image.createGraphics();
			g.setClip(0, 0, image.getWidth(), image.getHeight());
			canvas.paint(g);
		});
		// Topic never has a mark, so the pixel 3 inside its top-left corner gives the fill colour
		// that each sampled corner is compared with.
		int fill = image.getRGB(bounds(model, "Topic").x + 3, bounds(model, "Topic").y + 3);
		return List.of("Order process", "Delivery", "Contract", "Note", "Topic").stream().map(s -> {
			Rectangle r = bounds(model, s);
			// The mark spot is sampled 11 pixels in from the right edge and 8 up from the bottom;
			// a symbol at x 40 with width 100 is sampled at x 129.
			return image.getRGB(r.x + r.width - 11, r.y + r.height - 8) != fill;
		}).collect(java.util.stream.Collectors.toList());
	}

	@Test
	void languageIconSwitchesTheCurrentLanguage() throws Exception {
		open("Overview");
		// The language icon is the showing label whose parent is the second child of its
		// grandparent.
		JLabel icon = find(Application.getMainFrame(), JLabel.class, l -> l.isShowing() && l.getParent().getParent()
				.getComponent(1) == l.getParent());
		Object before = icon.getIcon();
		// A click at 2,2 inside the label opens the popup, where English is selected before the
		// switch.
		onEdt(() -> icon.dispatchEvent(new MouseEvent(icon, MouseEvent.MOUSE_CLICKED, 0, 0, 2, 2, 1, false)));
		SwitchLanguagePopup popup = await(SwitchLanguagePopup.class, p -> true);
		assertTrue(find(popup, JRadioButton.class, b -> b.getText().equals("English")).isSelected());
		click(find(popup, JRadioButton.class, b -> b.getText().equals("Svenska")));
		assertEquals("Svenska", store().getCurrentLanguage().getTitle());
		assertNotEquals(before, icon.getIcon());

		JComponent root = Application.getMainFrame().getRootPane();
		// The Ctrl+L binding is looked up in the root pane's window-wide input map and its action
		// called directly, which opens the same popup, now with Svenska selected.
		Object key = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.get(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK));
		onEdt(() -> root.getActionMap().get(key).actionPerformed(new ActionEvent(root, 0, null)));
		popup = await(SwitchLanguagePopup.class, p -> true);
		assertTrue(find(popup, JRadioButton.class, b -> b.getText().equals("Svenska")).isSelected());
	}

	@Test
	void descriptionShowsTheRepositorysImageStyledByTheStyleSheet() throws Exception {
		onEdt(() -> shell.edit(symbol("Order process"), "description"));
		JDialog dialog = await(JDialog.class, d -> "Order process".equals(d.getTitle()));
		HTMLDocument doc = (HTMLDocument) find(dialog, JEditorPane.class, e -> true).getDocument();
		// The description's style sheet must give h1 this colour, and its image source must use
		// the dbimage protocol.
		assertEquals("#2a5d8f", doc.getStyleSheet().getRule("h1").getAttribute(javax.swing.text.html.CSS.Attribute.COLOR).toString());
		assertEquals("dbimage:order-flow", doc.getIterator(HTML.Tag.IMG).getAttributes().getAttribute(HTML.Attribute.SRC));
		// new URL accepts dbimage only when a handler for that protocol is registered, so this
		// also checks that the image can be read through it, 96 pixels wide.
		assertEquals(96, ImageIO.read(new URL("dbimage:order-flow")).getWidth());
		onEdt(dialog::dispose);
	}
}
