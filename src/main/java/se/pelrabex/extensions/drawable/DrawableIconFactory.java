/*
 * Empty interface handed to view decorators as their icon factory.
 */
package se.pelrabex.extensions.drawable;

public interface DrawableIconFactory {
}
