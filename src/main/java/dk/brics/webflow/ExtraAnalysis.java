package dk.brics.webflow;

import java.io.Serializable;

import soot.SootMethod;

/**
 * An interface for arbitrary extra analysis.
 */
public interface ExtraAnalysis<E extends Serializable> {

    /**
     * Analyze a single method.
     * @param m the method to analyze
     */
    public void analyze(SootMethod m);

    /**
     * Get the result of the analysis.
     * @return the result of the analysis
     */
    public E getResult();


}
