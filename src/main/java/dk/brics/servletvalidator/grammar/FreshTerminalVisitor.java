package dk.brics.servletvalidator.grammar;

import java.util.ListIterator;

/**
 * Replaces every terminal of the productions by a copy of its own, so data set on one occurrence
 * is not shared with other occurrences or with the XMLSyntaxConstants.
 */
public class FreshTerminalVisitor extends AbstractGrammarEntityVisitor {

	@Override
	public void out(Production production) {
		ListIterator<AlphabetSymbol> it = production.getUs().listIterator();
		while (it.hasNext()) {
			AlphabetSymbol a = it.next();
			if (a instanceof AnyTerminal) {
				it.set(new AnyTerminal((AnyTerminal) a));
			} else if (a instanceof Terminal) {
				it.set(new Terminal((Terminal) a));
			}
		}
	}
}
