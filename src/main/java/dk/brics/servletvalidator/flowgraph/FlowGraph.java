package dk.brics.servletvalidator.flowgraph;

import dk.brics.webflow.ExtraAnalysis;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What the front end found about the flow of a page besides its output: the results of the extra
 * analyses that it ran on the start method, by the class of the analysis.
 */
public class FlowGraph {

	private Map<Class<?>, Serializable> results = new HashMap<Class<?>, Serializable>();

	/**
	 * Keeps the result of an analysis that has run.
	 */
	public void addResult(ExtraAnalysis<?> analysis) {
		results.put(analysis.getClass(), analysis.getResult());
	}

	/**
	 * The result of the analysis of the given class, or null when it did not run.
	 */
	@SuppressWarnings("unchecked")
	public <E extends Serializable, A extends ExtraAnalysis<E>> E getResult(Class<A> analysis) {
		return (E) results.get(analysis);
	}
}
