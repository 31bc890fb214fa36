package dk.brics.webflow;

import java.util.HashMap;
import java.util.Set;

import soot.SootMethod;
import soot.SootMethodRef;
import soot.Value;

/**
 * A source definition with no static-field source, no method summaries and no initial sources.
 */
public abstract class AbstractInformationSourceDefinition<S extends InformationFlowAnalysis.Source>
		implements InformationSourceDefinition<S> {

	public S createSource() {
		return null;
	}

	public Set<S> methodSummary(SootMethod m) {
		return null;
	}

	public void addToInitialSources(SootMethod startMethod, HashMap<Value, Set<S>> parameterScopes) {
	}

	/**
	 * The loaded Java class that declares the method, or Object when it cannot be loaded, so
	 * that a check of its supertypes fails.
	 */
	protected static Class<?> getJavaClass(SootMethodRef methodRef) {
		try {
			return Class.forName(methodRef.getDeclaringClass().getName(), false,
					AbstractInformationSourceDefinition.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			return Object.class;
		}
	}
}
