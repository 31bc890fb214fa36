/*
 * Checks GrammarAnnotator, which gives each grammar symbol a Context, and the visitors that
 * restructure productions from its results. ContentCutVisitor splits sequential elements into
 * their own nonterminals. AttributeVisitor groups an attribute's name and value into one
 * nonterminal. annotate wraps the test's start in a new Grammar, and the visitors then run on
 * another Grammar over the same nonterminal objects.
 */
package dk.brics.servletvalidator.tagform;

import static dk.brics.servletvalidator.Grammars.add;
import static dk.brics.servletvalidator.Grammars.text;
import static dk.brics.servletvalidator.XMLSyntaxConstants.attributeValDoubleStart;
import static dk.brics.servletvalidator.XMLSyntaxConstants.attributeValSingleStart;
import static dk.brics.servletvalidator.XMLSyntaxConstants.endStart;
import static dk.brics.servletvalidator.XMLSyntaxConstants.gt;
import static dk.brics.servletvalidator.XMLSyntaxConstants.lt;
import static dk.brics.servletvalidator.XMLSyntaxConstants.quot;
import static dk.brics.servletvalidator.XMLSyntaxConstants.singleQuot;
import static dk.brics.servletvalidator.XMLSyntaxConstants.space;
import static org.junit.Assert.assertEquals;

import dk.brics.servletvalidator.AnalysisSettings;
import dk.brics.servletvalidator.exceptions.AnalysisException;
import dk.brics.servletvalidator.exceptions.XMLNotWellFormedException;
import dk.brics.servletvalidator.grammar.AlphabetSymbol;
import dk.brics.servletvalidator.grammar.Grammar;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TagformTest {

	private AnalysisSettings settings = new AnalysisSettings();

	private NonTerminal start = new NonTerminal();

	private GrammarAnnotator annotate() {
		GrammarAnnotator ann = new GrammarAnnotator(settings);
		ann.apply(new Grammar(start));
		return ann;
	}

	/**
	 * Asserts exactly one production before returning it.
	 */
	private Production only(NonTerminal n) {
		assertEquals(1, n.getProductions().size());
		return n.getProductions().iterator().next();
	}

	@Test
	public void annotatorGivesEachTerminalItsContext() {
		add(start, lt, "a", space, "href", attributeValDoubleStart, "x", quot, gt, "t", endStart, "a", gt);
		GrammarAnnotator ann = annotate();
		List<Context> contexts = new ArrayList<Context>();
		for (AlphabetSymbol a : only(start).getUs()) {
			contexts.add(ann.getContext(a));
		}
		// Each entry reads as the context after its symbol, so the closing quote gives
		// tagWhiteSpace and each gt gives content; twelve symbols give twelve contexts.
		assertEquals("[tag, tag, tagWhiteSpace, attrname, attrvalDouble, attrvalDouble, tagWhiteSpace, "
				+ "content, content, endTag, endTag, content]", contexts.toString());
	}

	@Test(expected = AnalysisException.class)
	public void annotatorRejectsAnAttributeValueThatIsNeverClosed() {
		// The value opened by =" reaches gt with no closing quote.
		add(start, lt, "a", space, "href", attributeValDoubleStart, "x", gt, "t", endStart, "a", gt);
		annotate();
	}

	@Test
	public void annotatorAcceptsADoubleQuotedPairInsideASingleQuotedValue() {
		add(start, lt, "a", space, "title", attributeValSingleStart, "x", attributeValDoubleStart, "y", quot,
				singleQuot, gt);
		// A nonterminal's context is where its text ends, here back in content after the tag.
		assertEquals(Context.content, annotate().getContext(start));
	}

	/**
	 * X -> <a> | <a, so S -> X t can print "<at": X's end context is the join of both.
	 */
	@Test(expected = XMLNotWellFormedException.class)
	public void annotatorJoinsTheEndContextsOfAllProductions() {
		// One alternative ends in content and the other inside the tag, so the "t" that follows is
		// checked against both.
		NonTerminal x = add(add(new NonTerminal(), lt, "a", gt), lt, "a");
		add(start, x, "t");
		annotate();
	}

	@Test
	public void contentCutSplitsSequentialElements() {
		add(start, lt, "a", gt, endStart, "a", gt, lt, "b", gt, endStart, "b", gt);
		ContentCutVisitor cut = new ContentCutVisitor(annotate());
		cut.apply(new Grammar(start));
		List<AlphabetSymbol> parts = only(start).getUs();
		// The one production becomes two nonterminals, one for each element.
		assertEquals(2, parts.size());
		assertEquals("<a></a>", text(only((NonTerminal) parts.get(0))));
		assertEquals("<b></b>", text(only((NonTerminal) parts.get(1))));
		assertEquals(Context.content, cut.getContext((NonTerminal) parts.get(1)));
	}

	@Test
	public void attributeVisitorGroupsNameAndValue() {
		add(start, lt, "a", space, "href", attributeValDoubleStart, "x", quot, gt, "t", endStart, "a", gt);
		AttributeVisitor v = new AttributeVisitor(annotate());
		v.apply(new Grammar(start));
		List<AlphabetSymbol> us = only(start).getUs();
		// The four symbols href, =", x and the closing quote become one nonterminal at index 3, so
		// 12 − 4 + 1 = 9 symbols remain.
		NonTerminal attribute = (NonTerminal) us.get(3);
		assertEquals("href=\"x\"", text(only(attribute)));
		// The grouped attribute is given the tag context.
		assertEquals(Context.tag, v.getContext(attribute));
		assertEquals(9, us.size());
	}
}
