package dk.brics.html;

import dk.brics.servletvalidator.grammar.GrammarPrettyPrinter;
import dk.brics.servletvalidator.grammar.NonTerminal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parse summaries of the nonterminals of a grammar.
 */
public class AbstractParseDescription {

	private Map<NonTerminal, AbstractParseEntry> entries = new LinkedHashMap<NonTerminal, AbstractParseEntry>();

	/**
	 * The summary of a nonterminal, created empty on first use.
	 */
	public AbstractParseEntry getEntry(NonTerminal n) {
		AbstractParseEntry e = entries.get(n);
		if (e == null) {
			e = new AbstractParseEntry();
			entries.put(n, e);
		}
		return e;
	}

	public void putEntry(NonTerminal n, AbstractParseEntry e) {
		entries.put(n, e);
	}

	/**
	 * A line per nonterminal, named as the given printer names it.
	 */
	public String toString(GrammarPrettyPrinter printer) {
		StringBuffer b = new StringBuffer();
		for (Map.Entry<NonTerminal, AbstractParseEntry> e : entries.entrySet()) {
			b.append(printer.getName(e.getKey())).append(": ").append(e.getValue()).append('\n');
		}
		return b.toString();
	}
}
