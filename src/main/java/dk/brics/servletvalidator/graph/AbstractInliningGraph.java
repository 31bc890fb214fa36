package dk.brics.servletvalidator.graph;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A graph of vertices that stand for nonterminals, joined by arcs of type A.
 */
public abstract class AbstractInliningGraph<A, V extends AbstractInliningVertex<A>> {

	protected Set<V> vertices = new LinkedHashSet<V>();

	public Set<V> getVertices() {
		return vertices;
	}
}
