/*
 * Holds the Direction enum; the class itself cannot be instantiated.
 */
package se.pelrabex.mt.tools.geom;

public class ShapeTools {

    public enum Direction {
        TOP,
        LEFT
    }

    private ShapeTools() {
    }
}
