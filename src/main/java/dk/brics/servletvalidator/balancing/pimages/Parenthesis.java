/*
 * Wraps a terminal as a parenthesis vertex that always reports itself as actual and gives its
 * opening or closing type. It prints as the terminal's text.
 */
package dk.brics.servletvalidator.balancing.pimages;

import dk.brics.servletvalidator.grammar.Terminal;

/**
 * An actual parenthesis: a terminal that opens or closes.
 */
public class Parenthesis implements ParenthesisVertex {

	private ParenthesisType type;
	private Terminal terminal;

	public Parenthesis(ParenthesisType type, Terminal terminal) {
		this.type = type;
		this.terminal = terminal;
	}

	public ParenthesisType getType() {
		return type;
	}

	public boolean isActualParanthesis() {
		return true;
	}

	@Override
	public String toString() {
		return terminal.toString();
	}
}
