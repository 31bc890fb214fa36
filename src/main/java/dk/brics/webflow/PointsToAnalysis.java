package dk.brics.webflow;

import dk.brics.servletvalidator.AnalysisSettings;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import soot.Body;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.SootMethodRef;
import soot.jimple.DynamicInvokeExpr;
import soot.jimple.InvokeExpr;
import soot.jimple.SpecialInvokeExpr;
import soot.jimple.StaticInvokeExpr;

/**
 * The call targets of the application by class hierarchy, and the methods whose bodies were
 * reached. Application classes are those whose class files lie in a folder of Soot's class path
 * (the JDK and the jars of libraries are not).
 */
public class PointsToAnalysis {

	private static Logger log = Logger.getLogger(PointsToAnalysis.class);

	private Map<String, Boolean> applicationClasses = new HashMap<String, Boolean>();

	private Set<SootMethod> reached = new LinkedHashSet<SootMethod>();

	/**
	 * The targets of each call, found once: the flow analysis visits a call many times.
	 */
	private Map<InvokeExpr, List<SootMethod>> targets = new HashMap<InvokeExpr, List<SootMethod>>();

	public PointsToAnalysis(AnalysisSettings settings) {
	}

	/**
	 * The concrete application methods that the call may run.
	 */
	public List<SootMethod> getTargets(InvokeExpr invokeExpr) {
		List<SootMethod> list = targets.get(invokeExpr);
		if (list != null) {
			return list;
		}
		list = new LinkedList<SootMethod>();
		targets.put(invokeExpr, list);
		if (invokeExpr instanceof DynamicInvokeExpr) {
			return list;
		}
		SootMethodRef ref = invokeExpr.getMethodRef();
		Collection<SootMethod> candidates;
		if (invokeExpr instanceof StaticInvokeExpr || invokeExpr instanceof SpecialInvokeExpr) {
			SootMethod m = ref.tryResolve();
			candidates = m == null ? Collections.<SootMethod> emptySet() : Collections.singleton(m);
		} else if (ref.getDeclaringClass().isPhantom()) {
			candidates = Collections.emptySet();
		} else {
			candidates = Scene.v().getOrMakeFastHierarchy().resolveAbstractDispatch(ref.getDeclaringClass(), ref);
		}
		for (SootMethod m : candidates) {
			if (isApplicationClass(m.getDeclaringClass()) && retrieveBody(m) != null) {
				list.add(m);
			}
		}
		return list;
	}

	/**
	 * The body of a concrete method, loading its class's bodies first; null when it has none.
	 * The method counts as reached.
	 */
	public Body retrieveBody(SootMethod m) {
		if (!m.isConcrete() || m.isPhantom()) {
			return null;
		}
		if (!m.hasActiveBody()) {
			try {
				Scene.v().loadClass(m.getDeclaringClass().getName(), SootClass.BODIES);
				m.retrieveActiveBody();
			} catch (RuntimeException e) {
				log.warn("No body for " + m + ": " + e.getMessage());
				return null;
			}
		}
		reached.add(m);
		return m.getActiveBody();
	}

	/**
	 * Whether the class file lies in a folder of Soot's class path.
	 */
	public boolean isApplicationClass(SootClass c) {
		Boolean b = applicationClasses.get(c.getName());
		if (b == null) {
			b = Boolean.FALSE;
			String file = c.getName().replace('.', File.separatorChar) + ".class";
			for (String entry : Scene.v().getSootClassPath().split(File.pathSeparator)) {
				if (new File(entry).isDirectory() && new File(entry, file).isFile()) {
					b = Boolean.TRUE;
					break;
				}
			}
			applicationClasses.put(c.getName(), b);
		}
		return b.booleanValue();
	}

	/**
	 * The methods whose bodies were retrieved through this analysis.
	 */
	public Set<SootMethod> getReachedMethods() {
		return reached;
	}
}
