package dk.brics.servletvalidator.grammar;

import java.util.LinkedList;
import java.util.List;

/**
 * A production: the nonterminal that owns it and its right side. Productions are equal only to
 * themselves.
 */
public class Production {

	private NonTerminal nonTerminal;
	private LinkedList<AlphabetSymbol> us;

	public Production() {
		us = new LinkedList<AlphabetSymbol>();
	}

	public Production(List<? extends AlphabetSymbol> us) {
		this.us = new LinkedList<AlphabetSymbol>(us);
	}

	/**
	 * A copy of p's right side, owned by no nonterminal yet.
	 */
	public Production(Production p) {
		this(p.us);
	}

	/**
	 * The right side itself, not a copy.
	 */
	public LinkedList<AlphabetSymbol> getUs() {
		return us;
	}

	public NonTerminal getNonTerminal() {
		return nonTerminal;
	}

	void setNonTerminal(NonTerminal nonTerminal) {
		this.nonTerminal = nonTerminal;
	}

	/**
	 * Leaves the owning nonterminal.
	 */
	public void remove() {
		if (nonTerminal != null) {
			nonTerminal.removeProduction(this);
		}
	}

	@Override
	public String toString() {
		return nonTerminal + " -> " + us;
	}
}
