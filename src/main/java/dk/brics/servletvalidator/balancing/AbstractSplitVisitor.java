package dk.brics.servletvalidator.balancing;

import dk.brics.servletvalidator.grammar.AbstractGrammarEntityVisitor;
import dk.brics.servletvalidator.grammar.AlphabetSymbol;
import dk.brics.servletvalidator.grammar.NonTerminal;

import java.util.List;

/**
 * A split visitor.
 * 
 *
 */
public class AbstractSplitVisitor extends AbstractGrammarEntityVisitor {

	
	/**
	 * @param us the us from a production
	 * @return true if there is a non terminal in the first position of the us
	 */
	protected boolean startsWithNonTerminal(List<AlphabetSymbol> us) {
		// An empty us gives false, so getFirst after a true result cannot fail.
		return !us.isEmpty() && us.get(0) instanceof NonTerminal;
	}
	
}
