/*
 * Parenthesis vertex; the flag separates real bracket terminals from non-terminal references.
 */
package dk.brics.servletvalidator.balancing.pimages;

import dk.brics.servletvalidator.ParenthesisTypeInfo;

public interface ParenthesisVertex extends ParenthesisTypeInfo
{
    boolean isActualParanthesis();
}
