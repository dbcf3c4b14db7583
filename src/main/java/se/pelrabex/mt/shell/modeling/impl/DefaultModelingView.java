/*
 * The controller supplies the model's vertices and the selection model; decorators are added
 * through addDecorator, each with a toolbar toggle that switches it on or off. A click no
 * decorator takes replaces the current selection with the vertex under the pointer, or with
 * nothing, then repaints.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.mt.shell.modeling.impl.decorators.ViewDecorator;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * Paints a model's vertices as titled boxes, the selection, then each enabled
 * decorator; mouse and key events go to the decorators first.
 */
public class DefaultModelingView extends JPanel {
	private final DefaultModelingController controller;
	/**
	 * Insertion order fixes the order in which decorators get events and are painted; each one
	 * maps to its toolbar toggle.
	 */
	private final Map<ViewDecorator, JToggleButton> decorators = new LinkedHashMap<>();
	private final JToolBar toolBar = new JToolBar();
	private final JComponent canvas = new JComponent() {
		@Override
		protected void paintComponent(Graphics g) {
			// Paints on a copy of the Graphics and disposes it, so the hints, colors and strokes
			// set in paintModel do not carry over to other painting.
			Graphics2D g2 = (Graphics2D) g.create();
			paintModel(g2);
			g2.dispose();
		}
	};

	public DefaultModelingView(DefaultModelingController controller) {
		super(new BorderLayout());
		this.controller = controller;
		toolBar.setFloatable(false);
		add(toolBar, BorderLayout.NORTH);
		add(new JScrollPane(canvas));

		// The empty rectangle at 0,0 keeps the origin in the union, so the size is the farthest
		// right and bottom edges plus a 100 pixel margin: bounds (50,40,100,60) and
		// (300,200,80,40) give 480 by 340.
		Rectangle extent = new Rectangle();
		for (MTCompleteVertex vertex : controller.getModel().getVisibleVertices()) {
			extent.add(vertex.getBounds());
		}
		canvas.setPreferredSize(new Dimension(extent.x + extent.width + 100, extent.y + extent.height + 100));
		// Focusable so the key listener below receives key presses once a click requests focus.
		canvas.setFocusable(true);

		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				// Every enabled decorator sees the move, but the first non-null cursor wins; when
				// none gives one, null makes the canvas use its parent's cursor.
				Cursor cursor = null;
				for (ViewDecorator decorator : getEnabledDecorators()) {
					decorator.mouseMoved(e.getPoint());
					if (cursor == null) {
						cursor = decorator.getCursor(e.getPoint());
					}
				}
				canvas.setCursor(cursor);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				canvas.requestFocusInWindow();
				for (ViewDecorator decorator : getEnabledDecorators()) {
					// The first decorator that returns true takes the press and the selection is
					// left unchanged.
					if (decorator.mousePressed(e.getPoint())) {
						return;
					}
				}
				// A fresh selection replaces the old one, so a click on empty space clears the
				// selection.
				DefaultModelingController.Selection selection = new DefaultModelingController.Selection();
				MTCompleteVertex vertex = controller.getModel().getVertex(e.getPoint(), false, selection.getVertices());
				if (vertex != null) {
					selection.getVertices().add(vertex);
					// Selecting a vertex ends every decorator's hover effect.
					for (ViewDecorator decorator : getEnabledDecorators()) {
						decorator.stopHover();
					}
				}
				controller.getSelectionModel().setCurrentSelection(selection);
				repaint();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				for (ViewDecorator decorator : getEnabledDecorators()) {
					decorator.mouseReleased(e.getPoint());
				}
			}
		};
		canvas.addMouseListener(mouse);
		canvas.addMouseMotionListener(mouse);
		canvas.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Stops at the first decorator that takes the key.
				for (ViewDecorator decorator : getEnabledDecorators()) {
					if (decorator.keyPressed(e)) {
						return;
					}
				}
			}
		});
	}

	void addDecorator(ViewDecorator decorator) {
		// Each toggle starts selected, so a new decorator is enabled; switching it repaints the
		// view.
		JToggleButton toggle = new JToggleButton(decorator.getName(), decorator.getIcon(), true);
		toggle.addActionListener(e -> repaint());
		toolBar.add(toggle);
		decorators.put(decorator, toggle);
	}

	private Iterable<ViewDecorator> getEnabledDecorators() {
		// Each loop gets a new stream, so the toggle states are read at the time of iteration.
		return decorators.keySet().stream().filter(d -> decorators.get(d).isSelected())::iterator;
	}

	private void paintModel(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		// Only the clipped area is cleared and repainted.
		g.fill(g.getClipBounds());
		FontMetrics metrics = g.getFontMetrics();
		for (MTCompleteVertex vertex : controller.getModel().getVisibleVertices()) {
			Rectangle r = vertex.getBounds();
			g.setColor(vertex.isBreakdownSymbol() ? new Color(255, 240, 200) : new Color(220, 235, 250));
			g.fill(r);
			boolean selected = controller.getSelectionModel().getCurrentSelection().getVertices().contains(vertex);
			g.setColor(selected ? Color.BLUE : Color.DARK_GRAY);
			g.setStroke(new BasicStroke(selected ? 2f : 1f));
			g.draw(r);
			String title = vertex.getSymbol().getTitle();
			// Centers the title: with r.x 10, width 100 and text width 40, x is 40; with r.y 20,
			// height 40 and ascent 12, the baseline y is 46.
			g.drawString(title, r.x + (r.width - metrics.stringWidth(title)) / 2, r.y + (r.height + metrics.getAscent()) / 2);
		}
		// Decorators paint last, on top of the vertices and the selection.
		for (ViewDecorator decorator : getEnabledDecorators()) {
			decorator.paint(g);
		}
	}

	public JComponent getViewComponent() {
		return canvas;
	}

	/**
	 * The point is in canvas coordinates; the popup converts it to the screen.
	 */
	public void showPopup(UIPopup popup, Point p) {
		popup.show(canvas, p.x, p.y);
	}
}
