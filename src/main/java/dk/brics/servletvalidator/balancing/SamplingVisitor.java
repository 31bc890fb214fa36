/*
 * Runs two fixed-point passes over the reachable grammar. The first repeats over all productions
 * and keeps for each nonterminal the shortest expansion found so far, until no sample shrinks. The
 * second walks breadth-first from the start symbols, giving each newly reached nonterminal its
 * parent's prefix plus the samples of the symbols before it.
 */
package dk.brics.servletvalidator.balancing;

import dk.brics.servletvalidator.grammar.AbstractGrammarEntityVisitor;
import dk.brics.servletvalidator.grammar.AlphabetSymbol;
import dk.brics.servletvalidator.grammar.Grammar;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;
import dk.brics.servletvalidator.grammar.Terminal;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Finds a shortest terminal string of each nonterminal (its sample), and the terminals that
 * precede each nonterminal in one derivation from a start symbol (its prefix).
 */
public class SamplingVisitor extends AbstractGrammarEntityVisitor {

	private Map<NonTerminal, LinkedList<Terminal>> samples = new HashMap<NonTerminal, LinkedList<Terminal>>();
	private Map<NonTerminal, LinkedList<Terminal>> prefixes = new HashMap<NonTerminal, LinkedList<Terminal>>();

	@Override
	public void apply(Grammar g) {
		Set<NonTerminal> v = g.getV();
		boolean changed = true;
		while (changed) {
			changed = false;
			for (NonTerminal n : v) {
				for (Production p : n.getProductions()) {
					LinkedList<Terminal> sample = expand(p.getUs(), p.getUs().size());
					LinkedList<Terminal> old = samples.get(n);
					// Only a strictly shorter sample replaces the old one, so ties keep the first
					// and the loop ends. Example: with N -> "a" N | "b", the first round gives [b]
					// and skips "a" N, and the next round's [a, b] is longer, so it stops.
					if (sample != null && (old == null || sample.size() < old.size())) {
						samples.put(n, sample);
						changed = true;
					}
				}
			}
		}
		LinkedList<NonTerminal> workList = new LinkedList<NonTerminal>();
		for (NonTerminal n : g.getS()) {
			prefixes.put(n, new LinkedList<Terminal>());
			workList.add(n);
		}
		while (!workList.isEmpty()) {
			NonTerminal n = workList.removeFirst();
			for (Production p : n.getProductions()) {
				for (int i = 0; i < p.getUs().size(); i++) {
					AlphabetSymbol a = p.getUs().get(i);
					// A nonterminal's prefix comes from the first occurrence reached, and any
					// later occurrence is ignored.
					if (a instanceof NonTerminal && !prefixes.containsKey(a)) {
						LinkedList<Terminal> before = expand(p.getUs(), i);
						if (before != null) {
							// Example: start S has prefix [], and in S -> "x" A B where A's sample
							// is [y], B gets prefix [x, y].
							before.addAll(0, prefixes.get(n));
							prefixes.put((NonTerminal) a, before);
							workList.add((NonTerminal) a);
						}
					}
				}
			}
		}
	}

	/**
	 * The first length symbols with each nonterminal replaced by its sample, or null when one has
	 * none yet.
	 */
	private LinkedList<Terminal> expand(LinkedList<AlphabetSymbol> us, int length) {
		LinkedList<Terminal> result = new LinkedList<Terminal>();
		for (int i = 0; i < length; i++) {
			AlphabetSymbol a = us.get(i);
			if (a instanceof Terminal) {
				result.add((Terminal) a);
			} else if (samples.containsKey(a)) {
				result.addAll(samples.get(a));
			} else {
				// Null marks the expansion as impossible for now, so a production counts only once
				// every nonterminal in it has a sample.
				return null;
			}
		}
		return result;
	}

	public Map<NonTerminal, LinkedList<Terminal>> getSamples() {
		return samples;
	}

	public Map<NonTerminal, LinkedList<Terminal>> getPrefixes() {
		return prefixes;
	}
}
