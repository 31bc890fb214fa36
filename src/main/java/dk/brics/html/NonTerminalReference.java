package dk.brics.html;

import dk.brics.servletvalidator.grammar.NonTerminal;

/**
 * A use of a nonterminal in a tag graph, with its number among the uses in its production.
 */
public class NonTerminalReference extends TagGraphNode {

	private NonTerminal nonTerminal;

	private int nonTerminalIndex;

	public NonTerminal getNonTerminal() {
		return nonTerminal;
	}

	public void setNonTerminal(NonTerminal nonTerminal) {
		this.nonTerminal = nonTerminal;
	}

	public void setNonTerminalIndex(int nonTerminalIndex) {
		this.nonTerminalIndex = nonTerminalIndex;
	}
}
