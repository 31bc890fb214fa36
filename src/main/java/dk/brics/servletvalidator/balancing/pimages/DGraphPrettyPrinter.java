/*
 * Renders a DGraph as text, one line per vertex in the order the graph returns its vertices.
 */
package dk.brics.servletvalidator.balancing.pimages;

import dk.brics.servletvalidator.AbstractPrettyPrinter;
import dk.brics.servletvalidator.grammar.NonTerminal;

import java.util.Iterator;

public class DGraphPrettyPrinter extends AbstractPrettyPrinter<NonTerminal>
{
	private DGraph d;

	public DGraphPrettyPrinter(DGraph d)
	{
		this.d = d;
	}

	@Override
	public String print() {
		StringBuffer b = new StringBuffer();

		for(ParenthesisVertex v : d.getVertices()) {
			printVertex(v, b);
			b.append("\n");
		}
		return b.toString();
	}

	private void printVertex( ParenthesisVertex v, StringBuffer b )
	{
		// Actual parentheses print only their bracket. Reference vertices print bracket,
		// non-terminal name and index u, then the comma-separated destinations of their arcs.
		if(v instanceof Parenthesis) {
			Parenthesis parenthesis = (Parenthesis)v;
			b.append(pString(parenthesis));
		}
		else {
			ParenthesisRefVertex ref = (ParenthesisRefVertex)v;
			b.append(refString(ref));
			b.append(": Arcs to: ");
			Iterator<ParenthesisArc> it = ref.getArcs().iterator();
			while(it.hasNext()) {
				ParenthesisArc a = it.next();
				b.append(refString(a.getDestination()));
				// The separator is written only between destinations, so a vertex with no arcs
				// ends right after the colon.
				if(it.hasNext()) {
					b.append(", ");
				}
			}
		}
	}

	private String refString(ParenthesisRefVertex ref)
	{
		return pString(ref) + getEasyName(ref.getNonTerminal()) + ref.getU();
	}

	private String pString( ParenthesisVertex parenthesis )
	{
		return parenthesis.getType() == ParenthesisType.LEFT ? "(" : ")";
	}
}
