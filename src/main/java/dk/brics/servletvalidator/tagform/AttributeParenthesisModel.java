package dk.brics.servletvalidator.tagform;

import dk.brics.servletvalidator.XMLSyntaxConstants;
import dk.brics.servletvalidator.balancing.ParenthesisModel;
import dk.brics.servletvalidator.grammar.Terminal;

/**
 * Parenthesis model that is used by the parenthesis balancer making sure that
 * the grammar is well formed w.r.t. XML attributes.
 * 
 */
public class AttributeParenthesisModel implements ParenthesisModel {

	/**
	 * Only double-quoted values are balanced: the attribute-value double start opens and a plain
	 * double quote closes.
	 */
	public boolean isEndParenthesis(Terminal t) {
		return t.equals(XMLSyntaxConstants.quot);
	}

	public boolean isStartParenthesis(Terminal t) {
		return t.equals(XMLSyntaxConstants.attributeValDoubleStart);
	}
}
