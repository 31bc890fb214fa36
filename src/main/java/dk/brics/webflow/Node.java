/*
 * Graph nodes take a visitor and call its matching visit overload.
 */
package dk.brics.webflow;

public interface Node {
	public void accept(NodeVisitor v);
}
