/*
 * Builds an ordered sequence of parenthesis vertices for a grammar element. Subclasses append
 * non-terminal references, another image's vertices or terminal brackets, then may cancel adjacent
 * left-right pairs.
 */
package dk.brics.servletvalidator.balancing.pimages;

import dk.brics.servletvalidator.balancing.AbstractBalancingVisitor;
import dk.brics.servletvalidator.balancing.ParenthesisModel;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Terminal;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Abstraction for a sequence of parenthesis.
 * <br/>
 * The abstraction is a sequence of <tt>ParenthesisVertex</tt> vertices.
 */
public abstract class ParenthesisImage
{
    /**
     * Callers get this same list from getVertices, not a copy, and the remover edits it in place.
     */
    private ArrayList<ParenthesisVertex> parenthesis = new ArrayList<ParenthesisVertex>();
    private Logger log = Logger.getLogger(ParenthesisImage.class);
    private static MatchingParenthesisRemover rem = new MatchingParenthesisRemover();
	private ParenthesisModel model;

    public ParenthesisImage(ParenthesisModel model)
    {
		this.model = model;
		log.trace("Constructing parenthesis image");
    }

    /**
     * Appends d RIGHT references, then c+d LEFT references, each indexed from 0. With d = 1 and c
     * = 2 this gives RIGHT n0, then LEFT n0, n1, n2.
     */
    protected void addNonTerminal(NonTerminal n, AbstractBalancingVisitor visitor)
    {
        int d = visitor.d(n);
        int c = visitor.c(n);

        // Add reference to existential part
        for(int i=0;i<d;i++) {
            parenthesis.add(new ParenthesisRefVertex(n,i, ParenthesisType.RIGHT));
        }
        // Add reference to actual parentheses
        for(int i=0;i<c+d;i++) {
            parenthesis.add(new ParenthesisRefVertex(n,i, ParenthesisType.LEFT));
        }
    }

    protected void addExisting(ParenthesisImage im)
    {
        parenthesis.addAll(im.getVertices());
    }

    /**
     * A terminal the model treats as neither a start nor an end parenthesis adds nothing.
     */
    protected void addTerminal(Terminal t)
    {
        if(model.isStartParenthesis(t)) {
            parenthesis.add(new Parenthesis(ParenthesisType.LEFT, t));
        }
        else if(model.isEndParenthesis(t)) {
            parenthesis.add(new Parenthesis(ParenthesisType.RIGHT, t));
        }
    }

    /**
     * Each LEFT directly followed by RIGHT is removed, and scanning resumes just before the pair.
     * Nested input such as LEFT LEFT RIGHT RIGHT therefore vanishes entirely.
     */
    protected void removeMatching()
    {
        rem.removeMatching(parenthesis);
    }

    public ArrayList<? extends ParenthesisVertex> getVertices()
    {
        return parenthesis;
    }
}
