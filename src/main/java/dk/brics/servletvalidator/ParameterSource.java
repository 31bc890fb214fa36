package dk.brics.servletvalidator;

import dk.brics.automaton.Automaton;

import soot.SootMethod;
import soot.jimple.InvokeExpr;

/**
 * Tells which calls read a request parameter, and the name that they read.
 */
public interface ParameterSource {

	/**
	 * The names of the parameter that the call, in method m, reads.
	 */
	Automaton getParameterName(SootMethod m, InvokeExpr invokeExpr);

	boolean isParameterSource(InvokeExpr invokeExpr);
}
