package dk.brics.servletvalidator.grammar;

import dk.brics.servletvalidator.AbstractPrettyPrinter;

/**
 * Prints a grammar, a line per nonterminal: its name, then its productions separated by "|".
 */
public class GrammarPrettyPrinter extends AbstractPrettyPrinter<NonTerminal> {

	private Grammar g;

	public GrammarPrettyPrinter(Grammar g) {
		this.g = g;
	}

	public String print() {
		StringBuffer b = new StringBuffer();
		for (NonTerminal n : g.getV()) {
			b.append(getEasyName(n)).append(" ->");
			boolean first = true;
			for (Production p : n.getProductions()) {
				if (!first) {
					b.append(" |");
				}
				first = false;
				for (AlphabetSymbol a : p.getUs()) {
					b.append(' ');
					b.append(a instanceof Terminal ? getTerminalName((Terminal) a) : getEasyName((NonTerminal) a));
				}
				b.append(' ').append(productionHook(p));
			}
			b.append('\n');
		}
		return b.toString();
	}

	/**
	 * The name that print gives the nonterminal.
	 */
	public String getName(NonTerminal n) {
		return getEasyName(n);
	}

	public String getTerminalName(Terminal t) {
		return "\"" + t.getSymbol().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	/**
	 * Text printed after each production; none here.
	 */
	protected String productionHook(Production p) {
		return "";
	}
}
