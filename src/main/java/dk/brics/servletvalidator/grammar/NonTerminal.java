package dk.brics.servletvalidator.grammar;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * A nonterminal with its productions, kept in insertion order. Nonterminals are equal only to
 * themselves.
 */
public class NonTerminal extends AlphabetSymbol {

	private static int count;

	private String name;
	private int fresh;
	private Collection<Production> productions = new LinkedHashSet<Production>();

	public NonTerminal() {
		name = "N" + (count++);
	}

	/**
	 * A fresh nonterminal named after base.
	 */
	public NonTerminal(NonTerminal base) {
		name = base.name + "_" + (base.fresh++);
	}

	/**
	 * The live collection of productions.
	 */
	public Collection<Production> getProductions() {
		return productions;
	}

	public void addProduction(Production p) {
		p.setNonTerminal(this);
		productions.add(p);
	}

	public void removeProduction(Production p) {
		if (productions.remove(p)) {
			p.setNonTerminal(null);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
