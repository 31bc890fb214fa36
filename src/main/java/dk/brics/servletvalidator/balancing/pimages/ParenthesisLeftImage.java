/*
 * Image of a single non-terminal: its d RIGHT references followed by c+d LEFT references, with no
 * matching removal applied.
 */
package dk.brics.servletvalidator.balancing.pimages;

import dk.brics.servletvalidator.balancing.AbstractBalancingVisitor;
import dk.brics.servletvalidator.balancing.ParenthesisModel;
import dk.brics.servletvalidator.grammar.NonTerminal;

import java.util.ArrayList;

public class ParenthesisLeftImage extends ParenthesisImage
{
    public ParenthesisLeftImage(NonTerminal n,AbstractBalancingVisitor visitor, ParenthesisModel m)
    {
        super(m);
        addNonTerminal(n,visitor);
    }

    /**
     * The cast holds because addNonTerminal only adds ParenthesisRefVertex entries.
     */
    @SuppressWarnings({"unchecked"})
    @Override
    public ArrayList<ParenthesisRefVertex> getVertices()
    {
        return (ArrayList<ParenthesisRefVertex>)super.getVertices();
    }
}
