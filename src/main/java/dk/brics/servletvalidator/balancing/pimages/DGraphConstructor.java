/*
 * Builds a DGraph from a grammar in two passes. The first pass registers a left image for each
 * non-terminal. The second pass links each production against those images.
 */
package dk.brics.servletvalidator.balancing.pimages;

import dk.brics.servletvalidator.balancing.AbstractBalancingVisitor;
import dk.brics.servletvalidator.balancing.ParenthesisModel;
import dk.brics.servletvalidator.grammar.AbstractGrammarEntityVisitor;
import dk.brics.servletvalidator.grammar.Grammar;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;

import org.apache.log4j.Logger;

public class DGraphConstructor extends AbstractGrammarEntityVisitor
{
    private DGraph graph;
    private static Logger log = Logger.getLogger(DGraphConstructor.class);

    public DGraphConstructor(AbstractBalancingVisitor visitor, ParenthesisModel model)
    {
        graph = new DGraph(visitor,model);
    }

    @Override
    public void apply(Grammar g)
    {
        log.info("Constructing D graph");
        g.apply(new AbstractGrammarEntityVisitor()
        {
            @Override
            public void out(NonTerminal nonTerminal)
            {
                graph.addNonTerminal(nonTerminal);
            }
        });
        // Productions must come second. addProduction looks up the images of the production's
        // non-terminal and of each non-terminal on its right side, and those images exist only
        // after the first pass.
        g.apply(new AbstractGrammarEntityVisitor()
        {
            @Override
            public void out(Production production)
            {
                graph.addProduction(production);
            }
        });
    }

    public DGraph getGraph()
    {
        return graph;
    }
}
