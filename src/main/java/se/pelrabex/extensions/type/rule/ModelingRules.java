/*
 * Empty interface; view decorators receive a list of these as modeling rules.
 */
package se.pelrabex.extensions.type.rule;

public interface ModelingRules {
}
