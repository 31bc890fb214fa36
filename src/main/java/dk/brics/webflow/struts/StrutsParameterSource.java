/*
 * Decides which calls yield request parameters and names each parameter as an automaton. Two kinds
 * of call count: servlet parameter reads and getter calls on a Struts action class. Servlet calls
 * are delegated to ServletParameterSource. Any other non-abstract method whose name starts with
 * "get" counts if its declaring class is the action class or one of that class's superclasses. Its
 * parameter is named after the getter's property.
 */
package dk.brics.webflow.struts;

import dk.brics.automaton.Automaton;
import dk.brics.servletvalidator.ParameterSource;
import dk.brics.servletvalidator.ServletParameterSource;
import dk.brics.servletvalidator.exceptions.AnalysisException;

import soot.Hierarchy;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.jimple.InvokeExpr;

public class StrutsParameterSource implements ParameterSource {
	
	private ServletParameterSource servletParameterSource;
	/**
	 * Looked up in the Soot scene by name on every query.
	 */
	private Class<?> actionClass;
	
	public StrutsParameterSource(Class<?> actionClass) {
		servletParameterSource = new ServletParameterSource();
		this.actionClass = actionClass;
	}

	@Override
	public Automaton getParameterName(SootMethod m, InvokeExpr invokeExpr) {
		if (servletParameterSource.isParameterSource(invokeExpr)) {
			return servletParameterSource.getParameterName(m, invokeExpr);
		}
		if (isParameterSource(invokeExpr)) {
			SootMethod method = invokeExpr.getMethod();
			SootClass declaringClass = method.getDeclaringClass();
			SootClass actionClassSoot = Scene.v().getSootClass(actionClass.getName());
			Hierarchy h = Scene.v().getActiveHierarchy();
			// True when the declaring class is the action class itself or one of its superclasses,
			// so inherited getters count too.
			if (h.isClassSuperclassOfIncluding(declaringClass, actionClassSoot)) {
				if (method.getName().startsWith("get")) {
					// getter name to property name: "getFooBar" -> "fooBar"
					String methodParameterName = method.getName().substring(3, 4).toLowerCase() +
												 method.getName().substring(4);
					return Automaton.makeString(methodParameterName);
				}
			}
		}
		// Reached only when isParameterSource is false for the call.
		throw new AnalysisException("Not a parameter source", null);
	}

	@Override
	public boolean isParameterSource(InvokeExpr invokeExpr) {
		boolean parameterSource = servletParameterSource.isParameterSource(invokeExpr);
		if (parameterSource) return parameterSource;
		SootMethod method = invokeExpr.getMethod();
		// Abstract methods are rejected before the hierarchy test. getParameterName inherits this
		// rule through its call to isParameterSource.
		if (method.isAbstract()) return false;
		SootClass declaringClass = method.getDeclaringClass();
		SootClass actionClassSoot = Scene.v().getSootClass(actionClass.getName());
		Hierarchy h = Scene.v().getActiveHierarchy();
		if (h.isClassSuperclassOfIncluding(declaringClass, actionClassSoot)) {
			if (method.getName().startsWith("get")) {
				return true;
			}
		}
		return false;
	}
}
