/*
 * Marks the value returned by ServletContext.getAttribute with an "application" source, so the
 * information-flow analysis can trace application-scope state. One shared ApplicationSource is
 * handed out everywhere: as the source of those results, as the summary of methods in java.*
 * packages, as the source of a non-static start method's this local, and from createSource. Field
 * reads add no sources, since getFieldValues returns null.
 */
package dk.brics.webflow;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContext;

import soot.SootMethod;
import soot.SootMethodRef;
import soot.Value;
import soot.jimple.FieldRef;
import soot.jimple.InvokeExpr;

public class ApplicationStateSourceDefinition extends
                AbstractInformationSourceDefinition<ApplicationStateSourceDefinition.ApplicationSource> {
	

	/**
	 * A call matches when its name is getAttribute and its declaring class is assignable to
	 * ServletContext. For example, getAttribute on HttpServletRequest gives NO_MATCH and leaves
	 * the state untouched. On a match, the result is CHANGE only when setSources reports a change
	 * to the left value's sources.
	 */
	public InformationSourceDefinition.Status addSources(
                    InformationFlowAnalysis.State<ApplicationSource> state,
                    SootMethod enclosingMethod, InvokeExpr invokeExpr,
                    Value left, HeapValues<ApplicationSource> fields) {
            SootMethodRef methodRef = invokeExpr.getMethodRef();
            if (methodRef.name().equals("getAttribute")
                            && ServletContext.class
                                            .isAssignableFrom(getJavaClass(methodRef))) {
                    HashSet<ApplicationSource> sources = new HashSet<ApplicationSource>();
                    // The shared instance: ApplicationSource keeps identity equality, so a fresh
                    // instance would differ from earlier ones and every visit would be a change.
                    sources.add(applicationSource);
                    if (state.setSources(left, sources)) {
                            return InformationSourceDefinition.Status.CHANGE;
                    }
                    return InformationSourceDefinition.Status.NO_CHANGE;
            }
            return InformationSourceDefinition.Status.NO_MATCH;
    }

    /**
     * It does not override equals or hashCode, so instances compare by identity; markAsErrorSource
     * does nothing and isEnabled always holds.
     */
    public class ApplicationSource implements InformationFlowAnalysis.Source {

            public void markAsErrorSource() {
            }

            public boolean isEnabled() {
                    return true;
            }
    }

    /**
     * A single shared instance, used by addSources, createSource, the method summaries and the
     * initial sources.
     */
    private ApplicationSource applicationSource = new ApplicationSource();

	/**
	 * The "java." prefix test excludes javax.* packages, so javax.servlet methods get null.
	 */
	public Set<ApplicationSource> methodSummary(SootMethod m) {
            if (m.getDeclaringClass().getPackageName().startsWith("java.")) {
                    HashSet<ApplicationSource> s = new HashSet<ApplicationSource>();
                    s.add(applicationSource);
                    return s;
            }
            return null;
    }

	/**
	 * A static start method has no this local and gets no initial source; a non-static one needs
	 * an active body.
	 */
	public void addToInitialSources(SootMethod startMethod,
                    HashMap<Value, Set<ApplicationSource>> parameterScopes) {
            if (!startMethod.isStatic()) {
                    HashSet<ApplicationSource> s = new HashSet<ApplicationSource>();
                    s.add(applicationSource);
                    parameterScopes.put(startMethod.getActiveBody()
                                    .getThisLocal(), s);
            }
    }

	public String getSourceName() {
            return "application";
    }

    @Override
	public ApplicationSource createSource() {
            return applicationSource;
    }

	public Set<ApplicationSource> getFieldValues(FieldRef rightOp) {
		return null;
	}
	
}
