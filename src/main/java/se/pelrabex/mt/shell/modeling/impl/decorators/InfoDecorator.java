/*
 * Draws a small, partly transparent information icon in the lower-right corner of each visible
 * vertex that carries extra content. That content is an extension document, a connected document
 * or a non-empty rich-text attribute. A vertex in the current selection, or one of type TEXT or
 * TOPIC, gets no icon. The model and the selection are read from the shared controller each time
 * paint runs. The mouse, key and hover callbacks ignore their input or return false, and isActive
 * always returns true.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.language.Babel;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.UUID;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class InfoDecorator implements ViewDecorator {

  private final DefaultModelingController controller;
  private final Icon icon;

  public InfoDecorator(DefaultModelingController controller) {
    this.controller = controller;
    // The 16-pixel icon is built once and reused for every decorated vertex, while getIcon builds
    // a separate icon on each call.
    icon = new HiDpiIcon(URLS.createURL("icon:16/information_white.png"));
  }

  @Override
  public UUID getUUID() {
    return UUID.fromString("4ebe1a80-f3c5-4e76-b086-3bac76f76a4f");
  }

  @Override
  public String getName() {
    return Babel.getInstance().getLanguageBundle().getString(
        "InfoDecorator.name");
  }

  @Override
  public Icon getIcon() {
    return new HiDpiIcon(URLS.createURL("icon:t24/information.png"));
  }

  @Override
  public void setModelingRules(List<ModelingRules> list) {
    // ignore
  }

  @Override
  public Cursor getCursor(Point point) {
    return null;
  }

  @Override
  public boolean isActive() {
    return true;
  }

  @Override
  public boolean isHovering(MTCompleteVertex vertex) {
    return false;
  }

  @Override
  public void mouseMoved(Point point) {
    // ignore
  }

  @Override
  public boolean mousePressed(Point point) {
    return false;
  }

  @Override
  public void mouseReleased(Point point) {
    // ignore
  }

  @Override
  public boolean keyPressed(KeyEvent e) {
    return false;
  }

  @Override
  public void paint(Graphics2D gfx) {
    for (MTCompleteVertex vertex : controller.getModel().getVisibleVertices()) {
      final Rectangle bounds = vertex.getBounds();
      // Vertices outside the current clip are skipped, so the decoration rules run only for the
      // region being repainted.
      if (gfx.getClip().intersects(bounds)) {
        if (isDecorated(vertex)) {
          // These offsets put the icon's top-left corner 11 px left of the right edge and 12 px
          // above the bottom edge, so bounds (100, 50, 40, 30) give x = 129 and y = 68.
          int x = (int) (bounds.getX() + bounds.getWidth() - 11);
          int y = (int) (bounds.getY() + bounds.getHeight() - 12);
          // The previous composite is saved and then restored after painting, so the 0.8 alpha
          // does not carry over into later drawing on the same Graphics2D.
          Composite composite = gfx.getComposite();
          gfx.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                                                      0.8f));
          icon.paintIcon(null, gfx, x, y);
          gfx.setComposite(composite);
        }
      }
    }
  }

  @Override
  public void setIconFactory(DrawableIconFactory iconFactory) {
    // ignore
  }

  @Override
  public void setLookAndFeels(List<ModelingLookAndFeel> list) {
    // ignore
  }

  @Override
  public void stopHover() {
    // ignore
  }

  /**
   * The checks run in order: selection first, then type, then attached content, so a selected
   * vertex is excluded even if it has documents.
   */
  private boolean isDecorated(MTCompleteVertex vertex) {
    // if the entity is currently selected -> don't decorate it
    if (controller.getSelectionModel().getCurrentSelection().getVertices()
        .contains(vertex)) {
      return false;
    }
    // Do not show decorator for text and topic symbols
    if (vertex.getType().getID().equals("TEXT") || vertex.getType().getID().equals(
        "TOPIC")) {
      return false;
    }
    // decorate according to rules
    // * if the entity got an extension document -> info required
    // * if an entity got an attached document -> info required
    // * if an entity got a rich text attribute -> info required
    // * if an entity got others attributes -> no info required

    for (String provider : vertex.getSymbol().getExtensionDocumentProviders()) {
      // The first provider with a non-empty document list decides the result, and the remaining
      // providers are not checked.
      if (!vertex.getSymbol().getExtensionDocuments(provider).isEmpty()) {
        return true;
      }
    }
    if (!vertex.getSymbol().getConnectedDocumentIDs().isEmpty()
        || !vertex.getSymbol().getAttributes(attr -> {
          // Empty attributes are filtered out before the data-type check, so a rich-text attribute
          // with no content does not add the icon.
          if (attr.isEmpty()) {
            return false;
          }
          return attr.getType().getDataType().equals(
              "se.pelrabex.rich.text");
        }).isEmpty()) {
      return true;
    }
    // A vertex with only other attribute types, or with none, gets no icon.
    return false;
  }
}
