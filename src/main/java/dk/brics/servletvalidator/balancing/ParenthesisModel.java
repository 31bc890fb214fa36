package dk.brics.servletvalidator.balancing;

import dk.brics.servletvalidator.grammar.Terminal;

/**
 * Tells which terminals open and which close a parenthesis.
 */
public interface ParenthesisModel {

	boolean isStartParenthesis(Terminal t);

	boolean isEndParenthesis(Terminal t);
}
