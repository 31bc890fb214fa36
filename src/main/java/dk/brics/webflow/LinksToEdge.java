/*
 * A graph edge labelled "link" to a Page, carrying a list of automata describing the link's
 * parameters.
 */
package dk.brics.webflow;

import dk.brics.automaton.Automaton;

import java.util.List;

public class LinksToEdge extends AbstractEdge<Page> {

	/**
	 * Kept exactly as passed in, without copying.
	 */
	private List<Automaton> parameters;

	public LinksToEdge(Page target, List<Automaton> parameters) {
		super(target);
		this.parameters = parameters;
	}

	public List<Automaton> getParameters() {
		return parameters;
	}

	@Override
	public String getLabel() {
		return "link";
	}
}
