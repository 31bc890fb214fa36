package dk.brics.servletvalidator.balancing;

import static dk.brics.servletvalidator.Grammars.add;
import static dk.brics.servletvalidator.XMLSyntaxConstants.attributeValDoubleStart;
import static dk.brics.servletvalidator.XMLSyntaxConstants.quot;
import static org.junit.Assert.assertEquals;

import dk.brics.servletvalidator.balancing.pimages.DGraph;
import dk.brics.servletvalidator.balancing.pimages.DGraphFactory;
import dk.brics.servletvalidator.exceptions.LanguageNotBalancedException;
import dk.brics.servletvalidator.grammar.Grammar;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.tagform.AttributeParenthesisModel;

import org.junit.Test;

public class BalancingTest {

	private AttributeParenthesisModel model = new AttributeParenthesisModel();

	private NonTerminal start = new NonTerminal();

	/**
	 * S -> =" R, R -> x R | ", so the closing quote comes from a recursive nonterminal.
	 */
	private Grammar recursiveValue() {
		NonTerminal r = new NonTerminal();
		add(r, "x", r);
		add(r, quot);
		add(start, attributeValDoubleStart, r);
		return new Grammar(start);
	}

	@Test
	public void balancedQuotesThroughARecursiveNonterminalPass() {
		BalanceChecker checker = new BalanceChecker(model);
		checker.apply(recursiveValue());
		assertEquals(Integer.valueOf(0), checker.c(start));
	}

	@Test(expected = LanguageNotBalancedException.class)
	public void aQuoteThatIsNeverClosedFails() {
		add(start, attributeValDoubleStart, "x");
		new BalanceChecker(model).apply(new Grammar(start));
	}

	@Test(expected = LanguageNotBalancedException.class)
	public void productionsOfDifferentImbalanceFail() {
		NonTerminal r = new NonTerminal();
		add(r, "x", quot);
		add(r, "y");
		add(start, attributeValDoubleStart, r);
		new BalanceChecker(model).apply(new Grammar(start));
	}

	@Test
	public void dGraphOfARecursiveValue() {
		Grammar g = recursiveValue();
		BalanceChecker checker = new BalanceChecker(model);
		checker.apply(g);
		DGraphFactory factory = new DGraphFactory(checker, model);
		DGraph d = factory.getGraph(g);
		assertEquals(1, d.getVertices().size());
		assertEquals(")n00: Arcs to: )n00\n", factory.getPrettyPrinter(d).print());
	}
}
