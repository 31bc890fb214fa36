package dk.brics.webflow;

import java.io.Serializable;

import soot.SootMethod;

/**
 * Base of the extra analyses that the front end runs on a start method.
 */
public abstract class AbstractExtraAnalysis<E extends Serializable> implements ExtraAnalysis<E> {

	/**
	 * Retrieves the active body of a concrete method, when it can be had.
	 */
	protected void retrieveBody(SootMethod m) {
		if (m.isConcrete() && !m.hasActiveBody()) {
			try {
				m.retrieveActiveBody();
			} catch (RuntimeException e) {
				// The method stays without a body.
			}
		}
	}
}
