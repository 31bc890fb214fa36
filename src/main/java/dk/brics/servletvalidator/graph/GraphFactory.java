package dk.brics.servletvalidator.graph;

import dk.brics.servletvalidator.PrettyPrinter;
import dk.brics.servletvalidator.grammar.Grammar;

/**
 * Builds a graph of type G from a grammar, and a printer for it.
 */
public interface GraphFactory<G> {

	G getGraph(Grammar g);

	PrettyPrinter getPrettyPrinter(G g);
}
