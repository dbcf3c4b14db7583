/*
 * A view decorator that also reports the bounds of its hover area.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import java.awt.Rectangle;

public interface QuickDrawDecorator extends ViewDecorator {

	Rectangle getHoverBounds();
}
