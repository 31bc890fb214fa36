package dk.brics.servletvalidator.balancing.pimages;

import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.graph.AbstractInliningVertex;

/**
 * A vertex in the D graph used while the <tt>ParenthesisModel</tt> is constructed.
 * This contains not only information about which parenthesis it corresponds to but
 * also a list of arcs to other parenthesis.
 */
public class ParenthesisRefVertex extends AbstractInliningVertex<ParenthesisArc> implements ParenthesisVertex
{
    /**
     * Position within the non-terminal's image, counted separately for the RIGHT and LEFT runs.
     */
    private int u;
    private ParenthesisType type;

    public ParenthesisRefVertex(NonTerminal nonTerminal, int u, ParenthesisType type)
    {
        super(nonTerminal);
        this.u = u;
        this.type = type;
    }

    public int getU()
    {
        return u;
    }

    @Override
    public ParenthesisType getType()
    {
        return type;
    }

    /**
     * Stands for a position in a non-terminal's image, not for a concrete parenthesis terminal.
     */
    @Override
    public boolean isActualParanthesis()
    {
        return false;
    }

    @Override
    public String toString()
    {
        return "[" + nonTerminal + u + "]";
    }

    /**
     * Equal when non-terminal, u and type match, so separately built vertices for the same
     * position compare equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        ParenthesisRefVertex that = (ParenthesisRefVertex) o;

        if(u != that.u) return false;
        if(nonTerminal != null ? !nonTerminal.equals(that.nonTerminal) : that.nonTerminal != null) return false;
        //noinspection RedundantIfStatement
        if(type != that.type) return false;

        return true;
    }

    /**
     * Combines the same three fields as equals, keeping equal vertices in the same hash bucket.
     */
    @Override
    public int hashCode()
    {
        int result;
        result = (nonTerminal != null ? nonTerminal.hashCode() : 0);
        result = 31 * result + u;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }
}
