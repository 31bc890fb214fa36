package dk.brics.webflow;

/**
 * An edge of the page graph to its target.
 */
public abstract class AbstractEdge<E extends Node> implements Edge<E> {

	private E target;

	public AbstractEdge(E target) {
		this.target = target;
	}

	public E getTarget() {
		return target;
	}
}
