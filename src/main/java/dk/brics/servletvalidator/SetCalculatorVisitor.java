/*
 * Computes, by fixed-point iteration over a grammar, which nonterminals are nullable, the first
 * set of every symbol and the follow set of every symbol, and records through a UsesVisitor which
 * productions use each nonterminal. apply must run before the getters give useful results, and
 * reApply reruns it on the same grammar after it changes.
 */
package dk.brics.servletvalidator;

import dk.brics.servletvalidator.grammar.AbstractGrammarEntityVisitor;
import dk.brics.servletvalidator.grammar.AlphabetSymbol;
import dk.brics.servletvalidator.grammar.Grammar;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;
import dk.brics.servletvalidator.util.LinkedSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Computes the first and follow sets (of terminals) of the symbols of a grammar, and the uses of
 * its nonterminals.
 */
public class SetCalculatorVisitor extends AbstractGrammarEntityVisitor {

	private Grammar g;
	private Set<NonTerminal> nullable = new HashSet<NonTerminal>();
	private Map<AlphabetSymbol, LinkedSet<AlphabetSymbol>> first = new HashMap<AlphabetSymbol, LinkedSet<AlphabetSymbol>>();
	private Map<AlphabetSymbol, LinkedSet<AlphabetSymbol>> follow = new HashMap<AlphabetSymbol, LinkedSet<AlphabetSymbol>>();
	private UsesVisitor uses = new UsesVisitor();

	@Override
	public void apply(Grammar g) {
		this.g = g;
		// The loops only ever add, so without clearing, sets from an earlier run would carry over
		// into reApply.
		nullable.clear();
		first.clear();
		follow.clear();
		uses.apply(g);
		Set<NonTerminal> v = g.getV();
		// First sets and nullability depend on each other, so both grow in one loop until a whole
		// pass adds nothing; an empty production makes its nonterminal nullable.
		boolean changed = true;
		while (changed) {
			changed = false;
			for (NonTerminal n : v) {
				for (Production p : n.getProductions()) {
					changed |= getFirstSet(n).addAll(firstOf(p.getUs(), 0));
					if (isNullable(p.getUs(), 0)) {
						changed |= nullable.add(n);
					}
				}
			}
		}
		changed = true;
		while (changed) {
			changed = false;
			for (NonTerminal n : v) {
				for (Production p : n.getProductions()) {
					List<AlphabetSymbol> us = p.getUs();
					for (int i = 0; i < us.size(); i++) {
						LinkedSet<AlphabetSymbol> f = getFollowSet(us.get(i));
						changed |= f.addAll(firstOf(us, i + 1));
						// Also true when i is the last index, since the empty rest is nullable.
						// For A -> x B with B nullable, follow(x) gets first(B) and then
						// follow(A).
						if (isNullable(us, i + 1)) {
							changed |= f.addAll(getFollowSet(n));
						}
					}
				}
			}
		}
	}

	/**
	 * Computes the sets again, after the grammar has changed.
	 */
	public void reApply() {
		apply(g);
	}

	/**
	 * The terminals that strings derived from the symbol can start with.
	 */
	public LinkedSet<AlphabetSymbol> getFirstSet(AlphabetSymbol symbol) {
		LinkedSet<AlphabetSymbol> s = first.get(symbol);
		if (s == null) {
			s = new LinkedSet<AlphabetSymbol>();
			// A terminal's first set is just itself; a nonterminal's starts empty and is filled by
			// apply.
			if (!(symbol instanceof NonTerminal)) {
				s.add(symbol);
			}
			first.put(symbol, s);
		}
		return s;
	}

	/**
	 * The terminals that can follow the symbol.
	 */
	public LinkedSet<AlphabetSymbol> getFollowSet(AlphabetSymbol symbol) {
		LinkedSet<AlphabetSymbol> s = follow.get(symbol);
		if (s == null) {
			s = new LinkedSet<AlphabetSymbol>();
			follow.put(symbol, s);
		}
		return s;
	}

	/**
	 * A copy of the productions that use n.
	 */
	public Set<Production> getUsesSet(NonTerminal n) {
		LinkedSet<Production> s = new LinkedSet<Production>();
		s.addAll(uses.getUses(n));
		return s;
	}

	private LinkedSet<AlphabetSymbol> firstOf(List<AlphabetSymbol> us, int from) {
		LinkedSet<AlphabetSymbol> s = new LinkedSet<AlphabetSymbol>();
		for (int i = from; i < us.size(); i++) {
			s.addAll(getFirstSet(us.get(i)));
			// Only nonterminals are ever put in nullable, so any terminal ends the scan.
			if (!nullable.contains(us.get(i))) {
				break;
			}
		}
		return s;
	}

	private boolean isNullable(List<AlphabetSymbol> us, int from) {
		// An empty range counts as nullable.
		for (int i = from; i < us.size(); i++) {
			if (!nullable.contains(us.get(i))) {
				return false;
			}
		}
		return true;
	}
}
