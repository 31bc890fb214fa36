package dk.brics.servletvalidator.exceptions;

import dk.brics.servletvalidator.CodeLocation;

/**
 * A failure of the analysis, with the place in the analysed source that it concerns (or null).
 */
public class AnalysisException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private CodeLocation codeLocation;

	public AnalysisException(String message, CodeLocation codeLocation) {
		super(message);
		this.codeLocation = codeLocation;
	}

	public AnalysisException(String message, Throwable cause, CodeLocation codeLocation) {
		super(message, cause);
		this.codeLocation = codeLocation;
	}

	public CodeLocation getCodeLocation() {
		return codeLocation;
	}

	@Override
	public String getMessage() {
		return codeLocation == null ? super.getMessage() : super.getMessage() + " at " + codeLocation;
	}
}
