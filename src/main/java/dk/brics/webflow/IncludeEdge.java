/*
 * A graph edge labelled "include" whose target is a Form.
 */
package dk.brics.webflow;

public class IncludeEdge extends AbstractEdge<Form> {
	public IncludeEdge(Form target) {
		super(target);
	}

	@Override
	public String getLabel() {
	 	return "include";
	}
}
