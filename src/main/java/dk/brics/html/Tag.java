package dk.brics.html;

import dk.brics.dtd.Element;
import dk.brics.servletvalidator.grammar.Terminal;

/**
 * A start or end tag: the declaration of its element, and the terminal it was read at (none for
 * an implied tag).
 */
public class Tag extends TagGraphNode {

	private Element declaration;

	private Terminal token;

	public Element getDeclaration() {
		return declaration;
	}

	public void setDeclaration(Element declaration) {
		this.declaration = declaration;
	}

	public Terminal getToken() {
		return token;
	}

	public void setToken(Terminal token) {
		this.token = token;
	}
}
