package dk.brics.servletvalidator;

import dk.brics.automaton.Automaton;

import javax.servlet.ServletRequest;

import soot.SootMethod;
import soot.SootMethodRef;
import soot.jimple.InvokeExpr;
import soot.jimple.StringConstant;

/**
 * The parameter reads of the servlet API: getParameter and getParameterValues on a
 * ServletRequest.
 */
public class ServletParameterSource implements ParameterSource {

	/**
	 * The constant name that the call passes, or any string.
	 */
	public Automaton getParameterName(SootMethod m, InvokeExpr invokeExpr) {
		if (invokeExpr.getArgCount() > 0 && invokeExpr.getArg(0) instanceof StringConstant) {
			return Automaton.makeString(((StringConstant) invokeExpr.getArg(0)).value);
		}
		return Automaton.makeAnyString();
	}

	public boolean isParameterSource(InvokeExpr invokeExpr) {
		SootMethodRef ref = invokeExpr.getMethodRef();
		if (!ref.name().equals("getParameter") && !ref.name().equals("getParameterValues")) {
			return false;
		}
		try {
			return ServletRequest.class.isAssignableFrom(Class.forName(ref.getDeclaringClass().getName()));
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
