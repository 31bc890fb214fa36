/*
 * Builds S -> a b < c d N e /> f with N -> x, applies XMLTerminalReducer in XML or HTML mode, and
 * returns S's production.
 */
package dk.brics.servletvalidator;

import static dk.brics.servletvalidator.Grammars.add;
import static org.junit.Assert.assertEquals;

import dk.brics.servletvalidator.grammar.AlphabetSymbol;
import dk.brics.servletvalidator.grammar.Grammar;
import dk.brics.servletvalidator.grammar.NonTerminal;

import java.util.List;

import org.junit.Test;

public class XMLTerminalReducerTest {

	private List<AlphabetSymbol> reduce(boolean html) {
		NonTerminal n = new NonTerminal();
		NonTerminal start = add(new NonTerminal(), "a", "b", XMLSyntaxConstants.lt, "c", "d", n, "e", "/>", "f");
		add(n, "x");
		AnalysisSettings settings = new AnalysisSettings();
		settings.setHtml(html);
		new Grammar(start).apply(new XMLTerminalReducer(settings));
		return start.getProductions().iterator().next().getUs();
	}

	@Test
	public void joinsPlainTerminalsAndKeepsSpecialOnesApart() {
		List<AlphabetSymbol> us = reduce(false);
		// Adjacent plain terminals join ("a" and "b" into "ab"), while lt, the nonterminal and
		// "/>" stay apart; us.get(3) is N, printed by its own toString.
		assertEquals("[ab, <, cd, " + us.get(3) + ", e, />, f]", us.toString());
		// In HTML "/>" does not end a tag, so it is plain text.
		us = reduce(true);
		// In HTML, "e", "/>" and "f" merge into one terminal, leaving 5 symbols instead of 7.
		assertEquals("[ab, <, cd, " + us.get(3) + ", e/>f]", us.toString());
	}
}
