package dk.brics.servletvalidator.tagform;

import dk.brics.servletvalidator.XMLSyntaxConstants;
import dk.brics.servletvalidator.grammar.AbstractGrammarEntityVisitor;
import dk.brics.servletvalidator.grammar.Terminal;

/**
 * Abstract superclass for all grammar decoration classes. Provides recognition
 * methods to figure out what a terminal represents.
 */
public abstract class AbstractTagformVisitor extends
		AbstractGrammarEntityVisitor {

	protected AbstractTagformVisitor() {
		super();
	}

	protected AbstractTagformVisitor(boolean shouldPrettyPrint) {
		super(shouldPrettyPrint);
	}

	/**
	 * Whether or not a string represents the end of a non inline XML tag.
	 * 
	 * @param terminal
	 *            A terminal
	 * @return Whether or not the terminal represents > or />
	 */
	protected boolean isTagEnd(Terminal terminal) {
		// Both the short end and the plain greater-than close a start tag. The test is equality
		// with those two constants only.
		return (terminal.equals(XMLSyntaxConstants.shortEnd) || terminal.equals(XMLSyntaxConstants.gt));
	}
}
