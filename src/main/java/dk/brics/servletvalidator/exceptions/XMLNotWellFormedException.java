package dk.brics.servletvalidator.exceptions;

import dk.brics.servletvalidator.CodeLocation;

/**
 * The output of a page is not well-formed XML.
 */
public class XMLNotWellFormedException extends AnalysisException {

	private static final long serialVersionUID = 1L;

	public XMLNotWellFormedException(String message, CodeLocation codeLocation) {
		super(message, codeLocation);
	}
}
