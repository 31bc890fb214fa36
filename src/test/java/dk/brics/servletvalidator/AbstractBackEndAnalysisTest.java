/*
 * Checks AbstractBackEndAnalysis.assemble through an anonymous subclass whose settings the test
 * controls and whose analyze goes unused. One production mixes located terminals with an
 * AnyTerminal, and it is assembled in HTML mode. The test expects the text split into XML tokens
 * with the longest match first. It also expects the same AnyTerminal object in place, the code
 * location carried onto split pieces, and a second assemble to change nothing.
 */
package dk.brics.servletvalidator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import dk.brics.servletvalidator.grammar.AlphabetSymbol;
import dk.brics.servletvalidator.grammar.AnyTerminal;
import dk.brics.servletvalidator.grammar.Grammar;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;
import dk.brics.servletvalidator.grammar.Terminal;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

/**
 * assemble: XML tokens split off, longest first, with their locations; any-text kept; stable.
 */
public class AbstractBackEndAnalysisTest {

	/**
	 * Shared with the anonymous back end through getSettings, so setHtml in the test takes effect
	 * inside assemble.
	 */
	private AnalysisSettings settings = new AnalysisSettings();

	private AbstractBackEndAnalysis backEnd = new AbstractBackEndAnalysis() {
		@Override
		protected AnalysisSettings getSettings() {
			return settings;
		}

		@Override
		public Grammar analyze(FrontEndAnalysis frontEnd, AnalysisSettings s) {
			return null;
		}
	};

	@Test
	public void assembleSplitsTokensAndIsStable() {
		CodeLocation at = new CodeLocation("a.jsp", 3);
		AnyTerminal any = new AnyTerminal();
		NonTerminal start = new NonTerminal();
		start.addProduction(new Production(Arrays.asList(new Terminal("<a href=\"x.jsp?id=", at), any,
				new Terminal("\"></a><!--c--><br/>", at))));
		Grammar g = new Grammar(start);
		// in HTML "/>" ends no tag, so it is joined back with the text
		settings.setHtml(true);
		backEnd.assemble(g);
		// "=\"" stays one token instead of "=" and "\"", and the AnyTerminal sits at index 7.
		List<String> expected = Arrays.asList("<", "a", " ", "href", "=\"", "x.jsp?id", "=", "<any>", "\"", ">",
				"</", "a", ">", "<!", "--", "c", "--", ">", "<", "br/>");
		assertEquals(expected, symbols(g));
		Production p = start.getProductions().iterator().next();
		assertSame(any, p.getUs().get(7));
		// Index 4 is "href", a piece split from the first terminal, which must keep that
		// terminal's location.
		assertEquals(at, ((Terminal) p.getUs().get(4)).getCodeLocation());
		backEnd.assemble(g);
		assertEquals(expected, symbols(g));
	}

	/**
	 * Reads only the first production of the first start nonterminal and casts each symbol to
	 * Terminal, so it expects the AnyTerminal to be a Terminal too.
	 */
	private static List<String> symbols(Grammar g) {
		List<String> symbols = new LinkedList<String>();
		for (AlphabetSymbol a : g.getS().iterator().next().getProductions().iterator().next().getUs()) {
			symbols.add(((Terminal) a).getSymbol());
		}
		return symbols;
	}
}
