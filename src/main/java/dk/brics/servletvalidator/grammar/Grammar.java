package dk.brics.servletvalidator.grammar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * A context-free grammar, given by its start symbols; its nonterminals are those reachable from
 * them.
 */
public class Grammar {

	private Set<NonTerminal> s = new LinkedHashSet<NonTerminal>();

	public Grammar(NonTerminal start) {
		s.add(start);
	}

	public Set<NonTerminal> getS() {
		return s;
	}

	/**
	 * A new set, on every call, of the nonterminals reachable from the start symbols.
	 */
	public Set<NonTerminal> getV() {
		Set<NonTerminal> v = new LinkedHashSet<NonTerminal>(s);
		LinkedList<NonTerminal> workList = new LinkedList<NonTerminal>(s);
		while (!workList.isEmpty()) {
			for (Production p : workList.removeFirst().getProductions()) {
				for (AlphabetSymbol a : p.getUs()) {
					if (a instanceof NonTerminal && v.add((NonTerminal) a)) {
						workList.add((NonTerminal) a);
					}
				}
			}
		}
		return v;
	}

	/**
	 * Each nonterminal of V with its live collection of productions.
	 */
	public Map<NonTerminal, Collection<Production>> getP() {
		Map<NonTerminal, Collection<Production>> p = new LinkedHashMap<NonTerminal, Collection<Production>>();
		for (NonTerminal n : getV()) {
			p.put(n, n.getProductions());
		}
		return p;
	}

	public void apply(AbstractGrammarEntityVisitor visitor) {
		visitor.apply(this);
	}

	/**
	 * Inlines every nonterminal that has one production and one use, and is neither a start
	 * symbol nor used in its own production.
	 */
	public void simplify() {
		boolean changed = true;
		while (changed) {
			changed = false;
			Set<NonTerminal> v = getV();
			Map<AlphabetSymbol, Integer> uses = new HashMap<AlphabetSymbol, Integer>();
			for (NonTerminal m : v) {
				for (Production p : m.getProductions()) {
					for (AlphabetSymbol a : p.getUs()) {
						uses.put(a, uses.containsKey(a) ? uses.get(a) + 1 : 1);
					}
				}
			}
			for (NonTerminal n : v) {
				if (s.contains(n) || n.getProductions().size() != 1 || uses.get(n) != 1) {
					continue;
				}
				LinkedList<AlphabetSymbol> body = n.getProductions().iterator().next().getUs();
				if (body.contains(n)) {
					continue;
				}
				for (NonTerminal m : v) {
					for (Production p : m.getProductions()) {
						ListIterator<AlphabetSymbol> it = p.getUs().listIterator();
						while (it.hasNext()) {
							if (it.next() == n) {
								it.remove();
								for (AlphabetSymbol a : body) {
									it.add(a);
								}
							}
						}
					}
				}
				changed = true;
				break;
			}
		}
	}

	/**
	 * Drops the productions that use a nonterminal which derives no terminal string.
	 */
	public void reduce() {
		Set<NonTerminal> v = getV();
		Set<NonTerminal> productive = new HashSet<NonTerminal>();
		boolean changed = true;
		while (changed) {
			changed = false;
			for (NonTerminal n : v) {
				if (!productive.contains(n)) {
					for (Production p : n.getProductions()) {
						if (isProductive(p, productive)) {
							productive.add(n);
							changed = true;
							break;
						}
					}
				}
			}
		}
		for (NonTerminal n : v) {
			for (Production p : new ArrayList<Production>(n.getProductions())) {
				if (!isProductive(p, productive)) {
					p.remove();
				}
			}
		}
	}

	private boolean isProductive(Production p, Set<NonTerminal> productive) {
		for (AlphabetSymbol a : p.getUs()) {
			if (a instanceof NonTerminal && !productive.contains(a)) {
				return false;
			}
		}
		return true;
	}
}
