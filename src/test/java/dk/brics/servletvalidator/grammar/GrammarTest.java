/*
 * Checks Grammar.simplify and reduce on grammars built with Grammars.add and printed with
 * Grammars.text.
 */
package dk.brics.servletvalidator.grammar;

import static dk.brics.servletvalidator.Grammars.add;
import static dk.brics.servletvalidator.Grammars.text;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GrammarTest {

	@Test
	public void simplifyInlinesOnlyNonterminalsWithOneProductionAndOneUse() {
		NonTerminal once = add(new NonTerminal(), "a");
		NonTerminal twice = add(new NonTerminal(), "b");
		NonTerminal choice = add(add(new NonTerminal(), "c"), "d");
		NonTerminal loop = new NonTerminal();
		add(loop, "e", loop);
		NonTerminal start = add(new NonTerminal(), once, twice, twice, choice, loop);
		Grammar g = new Grammar(start);
		g.simplify();
		// Only once, with one production and one use, is inlined as "a". twice has two uses,
		// choice has two productions and loop has two uses, its own and start's, so all three
		// stay.
		assertEquals("a[" + twice + "][" + twice + "][" + choice + "][" + loop + "]",
				text(start.getProductions().iterator().next()));
		// Start, twice, choice and loop remain, which makes 4.
		assertEquals(4, g.getV().size());
	}

	@Test
	public void reduceDropsProductionsOfUnproductiveNonterminals() {
		NonTerminal loop = new NonTerminal();
		add(loop, "e", loop);
		// loop never derives a terminal string, so start -> x loop is dropped and only "y"
		// remains.
		NonTerminal start = add(add(new NonTerminal(), "x", loop), "y");
		Grammar g = new Grammar(start);
		g.reduce();
		assertEquals(1, start.getProductions().size());
		assertEquals("y", text(start.getProductions().iterator().next()));
	}
}
