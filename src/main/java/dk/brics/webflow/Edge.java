package dk.brics.webflow;

/**
 * A directed edge in the page graph, pointing to its target.
 */
public interface Edge<E extends Node> {


    public E getTarget();

    /**
     * A label on this edge
     * @return a label
     */
    public String getLabel();


}
