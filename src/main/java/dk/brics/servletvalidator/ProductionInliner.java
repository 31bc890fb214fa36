package dk.brics.servletvalidator;

import dk.brics.servletvalidator.grammar.AbstractGrammarEntityVisitor;
import dk.brics.servletvalidator.grammar.AlphabetSymbol;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;

import java.util.LinkedList;

/**
 * Inlines one nonterminal: each production that uses it is replaced by one copy per production of
 * the nonterminal, with the use replaced by that production's symbols. The nonterminal itself is
 * left unused, with its productions.
 */
public class ProductionInliner extends AbstractGrammarEntityVisitor {

	private NonTerminal n;

	public ProductionInliner(NonTerminal n) {
		this.n = n;
	}

	@Override
	public void out(Production production) {
		if (production.getNonTerminal() == n || !production.getUs().contains(n)) {
			return;
		}
		NonTerminal owner = production.getNonTerminal();
		owner.removeProduction(production);
		expand(owner, production.getUs());
	}

	/**
	 * Adds to owner every production that replacing the uses of n in us gives, one use at a time.
	 */
	private void expand(NonTerminal owner, LinkedList<AlphabetSymbol> us) {
		int index = us.indexOf(n);
		if (index == -1) {
			owner.addProduction(new Production(us));
			return;
		}
		for (Production p : new LinkedList<Production>(n.getProductions())) {
			LinkedList<AlphabetSymbol> copy = new LinkedList<AlphabetSymbol>(us.subList(0, index));
			copy.addAll(p.getUs());
			copy.addAll(us.subList(index + 1, us.size()));
			expand(owner, copy);
		}
	}
}
