package dk.brics.servletvalidator.exceptions;

import dk.brics.servletvalidator.CodeLocation;

/**
 * The language of a grammar does not balance the parentheses of a model.
 */
public class LanguageNotBalancedException extends AnalysisException {

	private static final long serialVersionUID = 1L;

	public LanguageNotBalancedException(String message, CodeLocation codeLocation) {
		super(message, codeLocation);
	}
}
