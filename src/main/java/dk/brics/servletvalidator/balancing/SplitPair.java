package dk.brics.servletvalidator.balancing;

import dk.brics.servletvalidator.grammar.NonTerminal;

/**
 * The two nonterminals that a split nonterminal becomes: the part that had the split terminal and
 * the part that had not.
 */
class SplitPair {

	private NonTerminal had;
	private NonTerminal hadNo;

	SplitPair(NonTerminal n) {
		had = new NonTerminal(n);
		hadNo = new NonTerminal(n);
	}

	NonTerminal getHad() {
		return had;
	}

	NonTerminal getHadNo() {
		return hadNo;
	}
}
