/*
 * Edge to the page a form submits to, labelled "submit".
 */
package dk.brics.webflow;

public class SubmitEdge extends AbstractEdge<Page>
{

	public SubmitEdge(Page target)
	{
		super(target);
	}

	@Override
	public String getLabel()
	{
		return "submit";
	}
}
