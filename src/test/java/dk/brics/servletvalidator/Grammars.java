package dk.brics.servletvalidator;

import dk.brics.servletvalidator.grammar.AlphabetSymbol;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;
import dk.brics.servletvalidator.grammar.Terminal;

import java.util.LinkedList;

/**
 * Builds grammars for tests: strings stand for terminals of that text, and symbols for
 * themselves.
 */
public class Grammars {

	/**
	 * Adds a production of the given symbols to n, and returns n.
	 */
	public static NonTerminal add(NonTerminal n, Object... symbols) {
		LinkedList<AlphabetSymbol> us = new LinkedList<AlphabetSymbol>();
		for (Object o : symbols) {
			us.add(o instanceof String ? new Terminal((String) o, new CodeLocation("test", us.size()))
					: (AlphabetSymbol) o);
		}
		n.addProduction(new Production(us));
		return n;
	}

	/**
	 * The text of a production, its nonterminals written as [name].
	 */
	public static String text(Production p) {
		StringBuffer b = new StringBuffer();
		for (AlphabetSymbol a : p.getUs()) {
			b.append(a instanceof Terminal ? ((Terminal) a).getSymbol() : "[" + a + "]");
		}
		return b.toString();
	}
}
