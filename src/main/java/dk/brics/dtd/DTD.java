package dk.brics.dtd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The element declarations of a DTD, in the order they are declared.
 */
public class DTD {

	private Map<String, Element> elements = new HashMap<String, Element>();

	private List<Element> declarations = new ArrayList<Element>();

	/**
	 * The element of the given name, in any case, or null if none is declared.
	 */
	public Element getElement(String name) {
		return elements.get(name.toUpperCase());
	}

	public List<Element> getElementDeclarations() {
		return declarations;
	}

	/**
	 * Adds an element; a second declaration of the same name is dropped, as the first one counts.
	 */
	void addElement(Element e) {
		if (!elements.containsKey(e.getName())) {
			elements.put(e.getName(), e);
			declarations.add(e);
		}
	}
}
