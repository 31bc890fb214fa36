package dk.brics.webflow;

import java.util.HashSet;
import java.util.Set;

import soot.Value;
import soot.jimple.InstanceInvokeExpr;
import soot.jimple.InvokeExpr;

/**
 * How sources pass through calls of library methods, which the analysis does not enter: the
 * result carries the sources of the receiver and of the arguments, and the receiver, which the
 * call may change, takes on those of the arguments.
 */
public class InformationFlowFunctionTransfers {

	private Set<String> protectedPages = new HashSet<String>();

	/**
	 * The names of pages that phase 2 skips (empty until a caller adds to it).
	 */
	public Set<String> getProtectedPages() {
		return protectedPages;
	}

	/**
	 * Applies a library call to the state; left is the value the result is assigned to, or null.
	 */
	public <S extends InformationFlowAnalysis.Source> void apply(InformationFlowAnalysis.State<S> state,
			InvokeExpr invokeExpr, Value left) {
		Set<S> args = new HashSet<S>();
		for (Value arg : invokeExpr.getArgs()) {
			args.addAll(state.getSources(arg));
		}
		Set<S> result = new HashSet<S>(args);
		if (invokeExpr instanceof InstanceInvokeExpr) {
			Value base = ((InstanceInvokeExpr) invokeExpr).getBase();
			result.addAll(state.getSources(base));
			state.addSources(base, args);
		}
		if (left != null) {
			state.setSources(left, result);
		}
	}
}
