/*
 * Builds grammars from small test servlets with ServletAnalysisFactory and lists what they derive
 * with strings, bounded at depth 80 and with "*" for any text. PrintingServlet checks the print,
 * write and println calls and recursion. ChainServlet checks chained appends and then a full run
 * through a web.xml in flow mode, where the HTML check rejects its TD. QuietServlet checks the
 * empty-output rule and a start method that does not exist.
 */
package dk.brics.servletvalidator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dk.brics.servletvalidator.exceptions.AnalysisException;
import dk.brics.servletvalidator.grammar.AlphabetSymbol;
import dk.brics.servletvalidator.grammar.AnyTerminal;
import dk.brics.servletvalidator.grammar.Grammar;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;
import dk.brics.servletvalidator.grammar.Terminal;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import soot.options.Options;

/**
 * The grammar that the front end builds from servlet code, and the empty-output rule of
 * AnalysisFactory.
 */
public class FrontEndAnalysisTest {

	/**
	 * Soot options are global, so they are set once before any test runs.
	 */
	@BeforeClass
	public static void setUpSoot() {
		Options.v().set_whole_program(true);
		Options.v().set_allow_phantom_refs(true);
	}

	@Test
	public void grammarDerivesWhatTheServletPrints() {
		Grammar g = new ServletAnalysisFactory(PrintingServlet.class).analyze();
		Set<String> out = strings(g.getS().iterator().next(), 80);
		// One "*" comes from id and one from id.length(), and println adds the newline.
		String first = "<p>*!*?\n";
		assertTrue(out.toString(), out.contains(first));
		// Two LI tags come from two steps of the recursion in list.
		assertTrue(out.toString(), out.contains(first + "<li><li>"));
		for (String s : out) {
			// the throw derives nothing, so no shorter output; <li> repeats through the recursion
			assertTrue(s, s.matches("<p>\\*!\\*\\?\n(<li>)*"));
		}
	}

	@Test
	public void chainedAppendsArePrintedInOrder() {
		ServletAnalysisFactory fac = new ServletAnalysisFactory(ChainServlet.class);
		Set<String> out = strings(fac.analyze().getS().iterator().next(), 80);
		assertEquals(Collections.singleton("<html><head><title>Status</title></head><body><td>*</td></body></html>"), out);
		// the back end, as phase 1 runs it, finds the servlet in a web.xml
		AnalysisSettings settings = fac.getSettings();
		settings.setBaseDir(new File("src/test/chain"));
		settings.setWebXML("WEB-INF/web.xml");
		settings.setHtml(true);
		settings.setAnalysisType(AnalysisSettings.AnalysisType.flow);
		try {
			fac.analyze();
			fail();
		} catch (AnalysisException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Start tag TD not allowed"));
		}
	}

	@Test
	public void emptyOutputFailsUnlessIgnored() {
		ServletAnalysisFactory fac = new ServletAnalysisFactory(QuietServlet.class);
		try {
			fac.analyze();
			fail();
		} catch (AnalysisException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("No output"));
		}
		// After setIgnoreEmpty the same factory returns a grammar with a non-empty start set
		// instead of throwing.
		fac.getSettings().setIgnoreEmpty(true);
		assertFalse(fac.analyze().getS().isEmpty());
	}

	@Test
	public void missingStartMethodFails() {
		ServletAnalysisFactory fac = new ServletAnalysisFactory(QuietServlet.class);
		// QuietServlet defines only doGet, so the error must name the missing doPost.
		fac.setStartMethodName("doPost");
		try {
			fac.analyze();
			fail();
		} catch (AnalysisException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("doPost"));
		}
	}

	/**
	 * The strings that n derives within the given depth of nonterminals, with "*" for any text.
	 */
	private static Set<String> strings(NonTerminal n, int depth) {
		Set<String> out = new HashSet<String>();
		// Depth 0 yields no strings, which cuts off recursion, so a production that needs a deeper
		// derivation contributes nothing.
		if (depth == 0) {
			return out;
		}
		for (Production p : n.getProductions()) {
			Set<String> prefixes = new HashSet<String>();
			prefixes.add("");
			for (AlphabetSymbol a : p.getUs()) {
				Set<String> next = new HashSet<String>();
				// Tails are computed once per symbol, not once for every prefix.
				Set<String> tails = a instanceof NonTerminal ? strings((NonTerminal) a, depth - 1) : null;
				for (String prefix : prefixes) {
					// AnyTerminal is checked before Terminal so any text always prints as "*".
					if (a instanceof AnyTerminal) {
						next.add(prefix + "*");
					} else if (a instanceof Terminal) {
						next.add(prefix + ((Terminal) a).getSymbol());
					} else {
						// If tails is empty, next stays empty and the whole production drops; with
						// depth 1, S -> "a" N gives nothing, since strings(N, 0) is empty.
						for (String tail : tails) {
							next.add(prefix + tail);
						}
					}
				}
				prefixes = next;
			}
			out.addAll(prefixes);
		}
		return out;
	}
}
