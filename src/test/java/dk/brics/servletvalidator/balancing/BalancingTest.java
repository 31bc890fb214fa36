/*
 * Checks the balancing phase with AttributeParenthesisModel, where quote symbols act as
 * parentheses. Case1ParanthesisSplitVisitor must leave the derived language unchanged.
 * BalanceChecker must accept quotes closed through recursion. It must throw
 * LanguageNotBalancedException for a quote never closed, productions of differing imbalance, or
 * more closes than opens. DGraphFactory must build a one-vertex graph for a recursive value.
 */
package dk.brics.servletvalidator.balancing;

import static dk.brics.servletvalidator.Grammars.add;
import static dk.brics.servletvalidator.XMLSyntaxConstants.attributeValDoubleStart;
import static dk.brics.servletvalidator.XMLSyntaxConstants.equals;
import static dk.brics.servletvalidator.XMLSyntaxConstants.lt;
import static dk.brics.servletvalidator.XMLSyntaxConstants.quot;
import static dk.brics.servletvalidator.XMLSyntaxConstants.slash;
import static org.junit.Assert.assertEquals;

import dk.brics.servletvalidator.SetCalculatorVisitor;
import dk.brics.servletvalidator.balancing.pimages.DGraph;
import dk.brics.servletvalidator.balancing.pimages.DGraphFactory;
import dk.brics.servletvalidator.exceptions.LanguageNotBalancedException;
import dk.brics.servletvalidator.grammar.AlphabetSymbol;
import dk.brics.servletvalidator.grammar.Grammar;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;
import dk.brics.servletvalidator.grammar.Terminal;
import dk.brics.servletvalidator.tagform.AttributeParenthesisModel;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class BalancingTest {

	private AttributeParenthesisModel model = new AttributeParenthesisModel();

	/**
	 * JUnit makes a new instance for each test, so start begins with no productions every time.
	 */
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

	/**
	 * The strings that n derives, in a grammar with no recursion.
	 */
	private static Set<String> language(NonTerminal n) {
		Set<String> l = new TreeSet<String>();
		for (Production p : n.getProductions()) {
			Set<String> prefixes = Collections.singleton("");
			for (AlphabetSymbol a : p.getUs()) {
				Set<String> next = new TreeSet<String>();
				for (String prefix : prefixes) {
					// Recursion has no depth bound, so a recursive grammar would overflow the
					// stack. A nonterminal without productions gives an empty set and removes
					// every production that uses it.
					for (String s : a instanceof Terminal ? Collections.singleton(((Terminal) a).getSymbol())
							: language((NonTerminal) a)) {
						next.add(prefix + s);
					}
				}
				prefixes = next;
			}
			l.addAll(prefixes);
		}
		return l;
	}

	/**
	 * S -> A B | < X = X !, A -> < X, B -> = X, X -> /a | "b | Z | (empty), Z -> /z | y: X is split
	 * on "/" and on '"', twice in one production, with a production led by Z and an empty one.
	 */
	@Test
	public void splittingAtParenthesesKeepsTheLanguage() {
		NonTerminal x = new NonTerminal();
		add(x, slash, "a");
		add(x, quot, "b");
		// add returns its nonterminal, so Z -> /z | y is built inline and used as a production of
		// X.
		add(x, add(add(new NonTerminal(), slash, "z"), "y"));
		add(x);
		add(start, add(new NonTerminal(), lt, x), add(new NonTerminal(), equals, x));
		add(start, lt, x, equals, x, "!");
		Grammar g = new Grammar(start);
		// The language is taken before the split because the visitor rewrites the productions of
		// start.
		Set<String> before = language(start);
		// The split visitor is given these computed sets, so they must be gathered first.
		SetCalculatorVisitor sets = new SetCalculatorVisitor();
		g.apply(sets);
		g.apply(new Case1ParanthesisSplitVisitor(new LinkedList<Production>(), sets));
		assertEquals(before, language(start));
	}

	@Test
	public void balancedQuotesThroughARecursiveNonterminalPass() {
		BalanceChecker checker = new BalanceChecker(model);
		checker.apply(recursiveValue());
		// =" opens one quote, and every derivation of R closes exactly one whatever the number of
		// x's, so start's imbalance is 0.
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
		// One alternative of R closes the quote and the other does not, so R has no single
		// imbalance.
		add(r, "x", quot);
		add(r, "y");
		add(start, attributeValDoubleStart, r);
		new BalanceChecker(model).apply(new Grammar(start));
	}

	/**
	 * S -> =" R, R -> " | " " =": the shortest sample of R closes one quote, the other two.
	 */
	@Test(expected = LanguageNotBalancedException.class)
	public void aProductionThatClosesMoreThanIsOpenFails() {
		NonTerminal r = new NonTerminal();
		add(r, quot);
		// The shortest sample of this production closes two quotes, one more than is open.
		add(r, quot, quot, attributeValDoubleStart);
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
		// The recursive value yields one vertex, and the printed graph shows it with an arc to
		// itself.
		assertEquals(1, d.getVertices().size());
		assertEquals(")n00: Arcs to: )n00\n", factory.getPrettyPrinter(d).print());
	}
}
