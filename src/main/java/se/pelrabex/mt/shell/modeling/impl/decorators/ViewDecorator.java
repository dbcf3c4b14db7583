package se.pelrabex.mt.shell.modeling.impl.decorators;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.UUID;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;

/**
 * Paints on top of a modeling view and gets its mouse and key events first.
 */
public interface ViewDecorator {

	UUID getUUID();

	String getName();

	Icon getIcon();

	void setLookAndFeels(List<ModelingLookAndFeel> lafs);

	void setIconFactory(DrawableIconFactory iconFactory);

	void setModelingRules(List<ModelingRules> modelingRules);

	void paint(Graphics2D g);

	boolean isActive();

	boolean isHovering(MTCompleteVertex vertex);

	void stopHover();

	/**
	 * @return true when the decorator took the press
	 */
	boolean mousePressed(Point p);

	void mouseReleased(Point p);

	boolean keyPressed(KeyEvent e);

	void mouseMoved(Point p);

	Cursor getCursor(Point p);
}
