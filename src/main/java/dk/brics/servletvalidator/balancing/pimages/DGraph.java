package dk.brics.servletvalidator.balancing.pimages;

import dk.brics.servletvalidator.balancing.AbstractBalancingVisitor;
import dk.brics.servletvalidator.balancing.ParenthesisModel;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;
import dk.brics.servletvalidator.graph.AbstractInliningGraph;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Image D of a language L. See the PUSH1 problem for details.
 */
public class DGraph extends AbstractInliningGraph<ParenthesisArc,ParenthesisRefVertex>
{
    /**
     * Holds one left image per non-terminal. addProduction needs an image for the production's own
     * non-terminal and for every non-terminal on its right side.
     */
    private AbstractBalancingVisitor visitor;
    private Map<NonTerminal, ParenthesisLeftImage> images = new HashMap<NonTerminal,ParenthesisLeftImage>();
    private Logger log = Logger.getLogger(DGraph.class);
	private ParenthesisModel m;

    public DGraph(AbstractBalancingVisitor visitor, ParenthesisModel m)
    {
        this.visitor = visitor;
		this.m = m;
	}

    /**
     * Add a non terminal.
     * @param n The non terminal
     */
    public void addNonTerminal(NonTerminal n)
    {
        ParenthesisLeftImage ntImage = new ParenthesisLeftImage(n,visitor,m);
        images.put(n,ntImage);
    }

    /**
     * Add a production;
     * @param p The production
     */
    public void addProduction(Production p)
    {
        // Construct S^
        ParenthesisLeftImage ntImage = images.get(p.getNonTerminal());
        // Index i of the left image is paired with index i of the right image, so the right image
        // needs at least as many vertices or get throws.
        ParenthesisRightImage sImage = new ParenthesisRightImage(p.getUs(),images, m);

        // Links parenthesis
        for(int i=0;i<ntImage.getVertices().size();i++) {
            ParenthesisRefVertex v = ntImage.getVertices().get(i);
            vertices.add(v);
            ParenthesisVertex vs = sImage.getVertices().get(i);

            // Only consider parenthesis with more work to do in them
            if(!vs.isActualParanthesis()) {
                // The cast relies on only reference vertices reporting false from
                // isActualParanthesis.
                ParenthesisRefVertex target = (ParenthesisRefVertex) vs;
                vertices.add(target);
                ParenthesisArc arc = new ParenthesisArc(target);
                v.addArc(arc);
                // Arcs are recorded in both directions, the forward arc on v and a back arc on
                // target.
                target.addBackArc(new ParenthesisArc(v));
            }
        }
    }
}
