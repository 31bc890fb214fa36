package dk.brics.webflow;

import java.util.HashMap;
import java.util.Set;

import soot.SootMethod;
import soot.Value;
import soot.jimple.FieldRef;
import soot.jimple.InvokeExpr;

/**
 * Tells the information-flow analysis where the values of one kind of source enter a program:
 * at calls, at field reads, at the start method's parameters and through summaries of methods
 * that the analysis does not enter.
 */
public interface InformationSourceDefinition<S extends InformationFlowAnalysis.Source> {

	/**
	 * What addSources did with a call: it changed the sources of the assigned value, left them
	 * as they were, or the call is not one of this definition's sources.
	 */
	public enum Status {
		CHANGE, NO_CHANGE, NO_MATCH
	}

	/**
	 * Sets the sources of left, the value that the call is assigned to, when the call reads a
	 * source; may also add sources to fields.
	 */
	public Status addSources(InformationFlowAnalysis.State<S> state, SootMethod enclosingMethod,
			InvokeExpr invokeExpr, Value left, HeapValues<S> fields);

	/**
	 * The sources that a read of the field adds, or null for none.
	 */
	public Set<S> getFieldValues(FieldRef rightOp);

	/**
	 * A short name of this kind of source, for the log.
	 */
	public String getSourceName();

	/**
	 * The source that a read of a static field (global state) carries, or null for none.
	 */
	public S createSource();

	/**
	 * The sources of the result of a call to m, or null when the call is analysed as usual.
	 */
	public Set<S> methodSummary(SootMethod m);

	/**
	 * Puts the sources that the start method's this and parameter locals hold on entry.
	 */
	public void addToInitialSources(SootMethod startMethod, HashMap<Value, Set<S>> parameterScopes);
}
