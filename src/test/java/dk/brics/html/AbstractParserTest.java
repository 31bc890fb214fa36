/*
 * Builds page grammars from HTML text and runs AbstractParser on them with HTML checking on. Pages
 * that should pass are simply validated, and invalid ones must raise an AnalysisException whose
 * message contains the given text. production turns strings into the lt, gt and endStart constants
 * plus plain text terminals, mixed with nonterminals. page wraps one such string as a
 * one-production grammar. The tests cover omitted tags, recursive and looping nonterminals,
 * nonterminals that close or open elements, DTD inclusions and exclusions, and the static time
 * counter.
 */
package dk.brics.html;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dk.brics.servletvalidator.AnalysisSettings;
import dk.brics.servletvalidator.XMLSyntaxConstants;
import dk.brics.servletvalidator.exceptions.AnalysisException;
import dk.brics.servletvalidator.grammar.AlphabetSymbol;
import dk.brics.servletvalidator.grammar.Grammar;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;
import dk.brics.servletvalidator.grammar.Terminal;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Validates grammars of pages against the HTML 4.01 Transitional DTD.
 */
public class AbstractParserTest {

	/**
	 * Leaves the parser inside BODY, so each test appends body content and usually the closing
	 * body and html tags.
	 */
	private static final String HEAD = "<html><head><title>t</title></head><body>";

	/**
	 * Adds to n a production of the given parts: text with tags, split into the tokens the back
	 * end makes, and nonterminals.
	 */
	private static void production(NonTerminal n, Object... parts) {
		List<AlphabetSymbol> us = new ArrayList<AlphabetSymbol>();
		for (Object part : parts) {
			if (part instanceof NonTerminal) {
				us.add((NonTerminal) part);
				continue;
			}
			// Any part that is not a NonTerminal must be a String, or the cast throws
			// ClassCastException.
			String s = (String) part;
			int i = 0;
			while (i < s.length()) {
				// "</" is tested before a lone '<' so an end tag yields one endStart token rather
				// than lt followed by "/".
				if (s.startsWith("</", i)) {
					us.add(XMLSyntaxConstants.endStart);
					i += 2;
				} else if (s.charAt(i) == '<') {
					us.add(XMLSyntaxConstants.lt);
					i++;
				} else if (s.charAt(i) == '>') {
					us.add(XMLSyntaxConstants.gt);
					i++;
				} else {
					// A text run lasts up to the next '<' or '>', so "<p>a<p>b" gives lt, "p", gt,
					// "a", lt, "p", gt, "b"; an empty string gives no symbols and so an empty
					// production.
					int end = i;
					while (end < s.length() && s.charAt(end) != '<' && s.charAt(end) != '>') {
						end++;
					}
					us.add(new Terminal(s.substring(i, end)));
					i = end;
				}
			}
		}
		n.addProduction(new Production(us));
	}

	private static Grammar page(String html) {
		NonTerminal s = new NonTerminal();
		production(s, html);
		return new Grammar(s);
	}

	/**
	 * Returns normally when the page is accepted; a rejected page surfaces as an AnalysisException
	 * from apply.
	 */
	private static void validate(Grammar g) {
		AnalysisSettings settings = new AnalysisSettings();
		settings.setHtml(true);
		new AbstractParser(settings).apply(g);
	}

	/**
	 * fail throws an AssertionError, which the catch below does not take, so a page that passes
	 * still fails the test.
	 */
	private static void assertFails(String expected, Grammar g) {
		try {
			validate(g);
			fail("Expected a failure: " + expected);
		} catch (AnalysisException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(expected));
		}
	}

	@Test
	public void pagePassesWithAndWithoutOmittedTags() {
		validate(page(HEAD + "<p>a<p>b</body></html>"));
		// The same content with html, head, body and the p end tags all omitted must also pass.
		validate(page("<title>t</title><p>a<p>b"));
	}

	@Test
	public void outputOfRecursiveNonterminalsPasses() {
		NonTerminal s = new NonTerminal();
		NonTerminal items = new NonTerminal();
		NonTerminal item = new NonTerminal();
		// items is right-recursive, and one item alternative leaves its LI open, so the parser
		// must handle lists of any length with mixed closing.
		production(s, HEAD + "<ul>", items, "</ul></body></html>");
		production(items, item, items);
		production(items, item);
		production(item, "<li>x</li>");
		production(item, "<li>y");
		validate(new Grammar(s));
		// The output of the list reaches the rest of the page.
		s = new NonTerminal();
		// The extra "</ul>" after the list is only an error if the state after items, with UL
		// closed, carries on into the rest of the production.
		production(s, HEAD + "<ul>", items, "</ul></ul></body></html>");
		assertFails("End tag of UL encountered but it was not allowed here", new Grammar(s));
	}

	@Test
	public void nonterminalsThatCloseOrNestElements() {
		NonTerminal s = new NonTerminal();
		NonTerminal close = new NonTerminal();
		NonTerminal nested = new NonTerminal();
		// close ends the UL opened before it, and nested recurses with an empty alternative, so
		// nested may print nothing or any depth of lists.
		production(s, HEAD + "<ul><li>a", close, nested, "</body></html>");
		production(close, "</ul>");
		production(nested, "<ul><li>b", nested, "</ul>");
		production(nested, "");
		validate(new Grammar(s));
		// The element closed in the nonterminal is closed after it, and errors in a nonterminal
		// are found.
		s = new NonTerminal();
		production(s, HEAD + "<ul><li>a", close, "<li>b</body></html>");
		assertFails("Start tag LI not allowed", new Grammar(s));
		s = new NonTerminal();
		NonTerminal row = new NonTerminal();
		production(s, HEAD + "<ul>", row, "</ul></body></html>");
		// The error arises inside row, a nonterminal used within UL.
		production(row, "<tr>");
		assertFails("TR not allowed in UL", new Grammar(s));
	}

	/**
	 * The timeout stops the test if validating the recursive loop grammar does not terminate.
	 */
	@Test(timeout = 10000)
	public void outputPrintedInALoopIsValidated() {
		validate(loop("<p>x</p>"));
		assertFails("Start tag LI not allowed", loop("<li>x"));
	}

	/**
	 * S -> HEAD N, N -> item N | "&lt;/body&gt;&lt;/html&gt;", as a loop prints.
	 */
	private static Grammar loop(String item) {
		NonTerminal s = new NonTerminal();
		NonTerminal n = new NonTerminal();
		production(s, "<html><head><title>L</title></head><body>", n);
		production(n, item, n);
		production(n, "</body></html>");
		return new Grammar(s);
	}

	@Test
	public void contentModelsInclusionsAndExclusions() {
		// BASE and SCRIPT in HEAD and a P wrapped in INS must all be accepted.
		validate(page("<html><head><base><script></script><title>t</title></head><body><ins><p>a</ins></body></html>"));
		assertFails("Start tag TITLE not allowed", page("<head><title>t</title><title>u</title></head><p>a"));
		assertFails("SCRIPT is excluded in TITLE", page("<head><title><script></script></title></head>"));
		assertFails("FORM is excluded in DIV", page(HEAD + "<form><div><form></form></div></form></body></html>"));
	}

	@Test
	public void invalidPagesFail() {
		// Without a TITLE the HEAD cannot end.
		assertFails("not allowed in HEAD", page("<html><body><p>a</body></html>"));
		assertFails("not declared in DTD: blink", page(HEAD + "<blink>a</blink></body></html>"));
		assertFails("FORM is excluded in FORM", page(HEAD + "<form><form></form></form></body></html>"));
		// The message carries the stack of open elements left at the end, here with TABLE still
		// open.
		assertFails("Tags not closed in final state. State was: [root, HTML, BODY, TABLE", page(HEAD + "<table><tr><td>a</td></tr>"));
	}

	@Test
	public void timeAddsUp() {
		// AbstractParser.time is a static counter; the loop stops as soon as it moves and allows
		// up to 1000 runs for it to do so.
		long before = AbstractParser.time;
		for (int i = 0; i < 1000 && AbstractParser.time == before; i++) {
			validate(page(HEAD + "</body></html>"));
		}
		assertTrue(AbstractParser.time > before);
	}
}
