/*
 * Direction of a parenthesis vertex; the printer writes LEFT as ( and RIGHT as ).
 */
package dk.brics.servletvalidator.balancing.pimages;

public enum ParenthesisType
{
    LEFT, RIGHT
}
