package dk.brics.dtd;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a content model: an element name, #PCDATA, or a group whose members are joined by
 * one connector (',' in order, '|' one of, '&amp;' all in any order); each with an occurrence
 * indicator ('?', '*', '+', or none).
 */
class ContentModel {

	static final char ELEMENT = 'e';
	static final char PCDATA = 'p';

	/**
	 * ELEMENT, PCDATA, or the connector of a group.
	 */
	char kind;

	/**
	 * The element name of an ELEMENT node.
	 */
	String name;

	/**
	 * '?', '*', '+', or 0 for exactly once.
	 */
	char occurrence;

	List<ContentModel> members = new ArrayList<ContentModel>();

	ContentModel(char kind, String name) {
		this.kind = kind;
		this.name = name;
	}
}
