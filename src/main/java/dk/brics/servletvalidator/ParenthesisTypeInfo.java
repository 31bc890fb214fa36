package dk.brics.servletvalidator;

import dk.brics.servletvalidator.balancing.pimages.ParenthesisType;

/**
 * Something that is a left or a right parenthesis.
 */
public interface ParenthesisTypeInfo {
	ParenthesisType getType();
}
