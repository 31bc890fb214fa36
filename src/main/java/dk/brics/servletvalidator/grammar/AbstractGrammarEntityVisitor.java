package dk.brics.servletvalidator.grammar;

import dk.brics.servletvalidator.CodeLocation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A visitor of the productions and nonterminals of a grammar. It walks copies, so a visitor may
 * change the grammar while it runs.
 */
public abstract class AbstractGrammarEntityVisitor {

	private Logger log = Logger.getLogger(AbstractGrammarEntityVisitor.class);

	private boolean shouldPrettyPrint;

	public AbstractGrammarEntityVisitor() {
		this(false);
	}

	/**
	 * @param shouldPrettyPrint whether the grammar is logged, at debug level, after each apply
	 */
	public AbstractGrammarEntityVisitor(boolean shouldPrettyPrint) {
		this.shouldPrettyPrint = shouldPrettyPrint;
	}

	/**
	 * Calls out for each production of each nonterminal of V that still belongs to it, then out
	 * for the nonterminal.
	 */
	public void apply(Grammar g) {
		for (NonTerminal n : g.getV()) {
			for (Production p : new ArrayList<Production>(n.getProductions())) {
				if (p.getNonTerminal() == n) {
					out(p);
				}
			}
			out(n);
		}
		if (shouldPrettyPrint && log.isDebugEnabled()) {
			log.debug(new GrammarPrettyPrinter(g).print());
		}
	}

	public void out(Production production) {
	}

	public void out(NonTerminal nonTerminal) {
	}

	/**
	 * The location of the first located terminal that the production derives, or an unknown
	 * location.
	 */
	protected CodeLocation getLocation(Production p) {
		CodeLocation l = findLocation(p, new HashSet<NonTerminal>());
		return l != null ? l : new CodeLocation("unknown", 0);
	}

	private CodeLocation findLocation(Production p, Set<NonTerminal> seen) {
		for (AlphabetSymbol a : p.getUs()) {
			if (a instanceof Terminal) {
				if (((Terminal) a).getCodeLocation() != null) {
					return ((Terminal) a).getCodeLocation();
				}
			} else if (seen.add((NonTerminal) a)) {
				for (Production q : ((NonTerminal) a).getProductions()) {
					CodeLocation l = findLocation(q, seen);
					if (l != null) {
						return l;
					}
				}
			}
		}
		return null;
	}
}
