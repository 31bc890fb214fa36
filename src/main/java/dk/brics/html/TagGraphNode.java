package dk.brics.html;

/**
 * A node of the tag graph of a production: its tags and nonterminal references, linked in order.
 */
public class TagGraphNode {

	private TagGraphNode next;

	private TagGraphNode previous;

	public TagGraphNode getNext() {
		return next;
	}

	public void setNext(TagGraphNode next) {
		this.next = next;
	}

	public void setPrevious(TagGraphNode previous) {
		this.previous = previous;
	}
}
