package dk.brics.servletvalidator.balancing.pimages;

/**
 * An arc of the D graph, to a reference vertex.
 */
public class ParenthesisArc {

	private ParenthesisRefVertex destination;

	public ParenthesisArc(ParenthesisRefVertex destination) {
		this.destination = destination;
	}

	public ParenthesisRefVertex getDestination() {
		return destination;
	}
}
