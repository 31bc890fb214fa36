/*
 * Builds a reverse index from each nonterminal to the productions that name it on their right
 * side, filled as the base visitor's apply calls out(Production). Each apply first empties the
 * index, so answers describe only the grammar last applied.
 */
package dk.brics.servletvalidator;

import dk.brics.servletvalidator.grammar.AbstractGrammarEntityVisitor;
import dk.brics.servletvalidator.grammar.AlphabetSymbol;
import dk.brics.servletvalidator.grammar.Grammar;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;
import dk.brics.servletvalidator.util.LinkedSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Finds, for each nonterminal, the productions whose right side uses it.
 */
public class UsesVisitor extends AbstractGrammarEntityVisitor {

	private Map<NonTerminal, Set<Production>> uses = new HashMap<NonTerminal, Set<Production>>();

	@Override
	public void apply(Grammar g) {
		uses.clear();
		super.apply(g);
	}

	@Override
	public void out(Production production) {
		for (AlphabetSymbol a : production.getUs()) {
			if (a instanceof NonTerminal) {
				// A production that names the same nonterminal twice is stored once, since the set
				// ignores duplicates.
				Set<Production> s = uses.get(a);
				if (s == null) {
					s = new LinkedSet<Production>();
					uses.put((NonTerminal) a, s);
				}
				s.add(production);
			}
		}
	}

	public Set<Production> getUses(NonTerminal n) {
		Set<Production> s = uses.get(n);
		// Nonterminals that were never seen get an empty immutable set instead of null.
		return s == null ? Collections.<Production>emptySet() : s;
	}
}
