/*
 * N has the productions "a" and empty, and start uses N twice around "-". Inlining N must replace
 * each use independently by each production, giving 2 × 2 = 4 bodies. Afterwards the grammar holds
 * one nonterminal while N keeps its two productions.
 */
package dk.brics.servletvalidator;

import static org.junit.Assert.assertEquals;

import dk.brics.servletvalidator.grammar.AlphabetSymbol;
import dk.brics.servletvalidator.grammar.Grammar;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;
import dk.brics.servletvalidator.grammar.Terminal;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Inlining a nonterminal used twice in one production.
 */
public class ProductionInlinerTest {

	@Test
	public void everyUseIsReplacedByEveryProduction() {
		NonTerminal n = new NonTerminal();
		n.addProduction(new Production(Arrays.asList(new Terminal("a"))));
		n.addProduction(new Production());
		NonTerminal start = new NonTerminal();
		start.addProduction(new Production(Arrays.asList(n, new Terminal("-"), n)));
		Grammar g = new Grammar(start);
		new ProductionInliner(n).apply(g);
		Set<String> bodies = new HashSet<String>();
		for (Production p : start.getProductions()) {
			StringBuffer b = new StringBuffer();
			for (AlphabetSymbol a : p.getUs()) {
				// Any nonterminal left in a body prints as "N", so a missed use would show up.
				b.append(a instanceof Terminal ? ((Terminal) a).getSymbol() : "N");
			}
			bodies.add(b.toString());
		}
		// Combining "a" or empty at each use gives "a-a", "a-", "-a" and "-".
		assertEquals(new HashSet<String>(Arrays.asList("a-a", "a-", "-a", "-")), bodies);
		assertEquals(1, g.getV().size());
		assertEquals(2, n.getProductions().size());
	}
}
