package dk.brics.servletvalidator.grammar;

import dk.brics.servletvalidator.CodeLocation;

/**
 * Output that can be any text.
 */
public class AnyTerminal extends Terminal {

	/**
	 * How many any-terminals have been created.
	 */
	public static int num;

	public AnyTerminal() {
		this((CodeLocation) null);
	}

	public AnyTerminal(CodeLocation codeLocation) {
		super("<any>", codeLocation);
		num++;
	}

	/**
	 * A copy of t, which does not count as a new one.
	 */
	public AnyTerminal(AnyTerminal t) {
		super(t);
	}
}
