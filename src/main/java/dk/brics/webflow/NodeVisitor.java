/*
 * Visitor over graph nodes, with overloads for DynamicPage and Form.
 */
package dk.brics.webflow;

public interface NodeVisitor {
	void visit(DynamicPage page);

	void visit(Form form);
}
