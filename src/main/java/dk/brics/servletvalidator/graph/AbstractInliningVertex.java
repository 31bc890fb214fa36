package dk.brics.servletvalidator.graph;

import dk.brics.servletvalidator.grammar.NonTerminal;

import java.util.LinkedList;
import java.util.List;

/**
 * A vertex for a nonterminal, with its arcs and the arcs that lead back to it.
 */
public abstract class AbstractInliningVertex<A> {

	protected NonTerminal nonTerminal;
	private List<A> arcs = new LinkedList<A>();
	private List<A> backArcs = new LinkedList<A>();

	protected AbstractInliningVertex(NonTerminal nonTerminal) {
		this.nonTerminal = nonTerminal;
	}

	public NonTerminal getNonTerminal() {
		return nonTerminal;
	}

	public void addArc(A arc) {
		arcs.add(arc);
	}

	public void addBackArc(A arc) {
		backArcs.add(arc);
	}

	public List<A> getArcs() {
		return arcs;
	}
}
