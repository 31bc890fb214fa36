package dk.brics.webflow;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A node of the page graph with its outgoing edges.
 */
public abstract class AbstractNode implements Node {

	private Set<Edge> edges = new LinkedHashSet<Edge>();

	/**
	 * The live set of outgoing edges.
	 */
	public Set<Edge> getEdges() {
		return edges;
	}
}
