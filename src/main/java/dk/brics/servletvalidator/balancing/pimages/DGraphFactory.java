/*
 * Adapts DGraph construction to the GraphFactory interface. getGraph runs a fresh
 * DGraphConstructor over the grammar with the stored visitor and parenthesis model, so each call
 * yields a new graph. getPrettyPrinter wraps a given graph for text output.
 */
package dk.brics.servletvalidator.balancing.pimages;

import dk.brics.servletvalidator.PrettyPrinter;
import dk.brics.servletvalidator.balancing.AbstractBalancingVisitor;
import dk.brics.servletvalidator.balancing.ParenthesisModel;
import dk.brics.servletvalidator.grammar.Grammar;
import dk.brics.servletvalidator.graph.GraphFactory;

public class DGraphFactory implements GraphFactory<DGraph>
{
    private AbstractBalancingVisitor visitor;
	private ParenthesisModel model;

    public DGraphFactory(AbstractBalancingVisitor visitor, ParenthesisModel model)
    {
        this.visitor = visitor;
		this.model = model;
	}

    @Override
    public DGraph getGraph( Grammar g )
    {
        DGraphConstructor constructor = new DGraphConstructor(visitor,model);
        g.apply(constructor);
        return constructor.getGraph();
    }

    @Override
    public PrettyPrinter getPrettyPrinter( DGraph g )
    {
        return new DGraphPrettyPrinter(g);
    }
}
