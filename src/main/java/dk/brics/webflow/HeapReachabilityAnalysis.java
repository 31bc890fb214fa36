package dk.brics.webflow;

import dk.brics.servletvalidator.AnalysisSettings;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.apache.log4j.Logger;

import soot.ArrayType;
import soot.FastHierarchy;
import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.SootField;
import soot.SootMethod;
import soot.Type;
import soot.Unit;
import soot.Value;
import soot.jimple.AssignStmt;
import soot.jimple.CastExpr;
import soot.jimple.InvokeExpr;
import soot.jimple.StaticFieldRef;
import soot.jimple.Stmt;

/**
 * Which objects are reachable from global state, by type: the application classes of the values
 * that the reached methods put into or take out of session and application attributes and static
 * fields, their subclasses, and the application classes of their fields, transitively. Library
 * objects are left out: the application does not store into their fields.
 */
public class HeapReachabilityAnalysis {

	private static Logger log = Logger.getLogger(HeapReachabilityAnalysis.class);

	private PointsToAnalysis pointsTo;

	private Set<SootClass> reachable = new HashSet<SootClass>();

	private LinkedList<SootClass> worklist = new LinkedList<SootClass>();

	public HeapReachabilityAnalysis(AnalysisSettings settings, PointsToAnalysis pointsTo) {
		this.pointsTo = pointsTo;
	}

	/**
	 * Finds the classes reachable from global state in the methods that the points-to analysis
	 * reached.
	 */
	public void analyze() {
		for (SootMethod m : pointsTo.getReachedMethods()) {
			// Locals that hold a session or application attribute read in this method.
			Set<Value> read = new HashSet<Value>();
			for (Unit u : m.getActiveBody().getUnits()) {
				Stmt stmt = (Stmt) u;
				if (stmt.containsInvokeExpr()) {
					InvokeExpr invokeExpr = stmt.getInvokeExpr();
					if (GlobalStateResultFunctionTransfers.isGlobalStateWrite(invokeExpr)) {
						for (Value arg : invokeExpr.getArgs()) {
							add(arg.getType());
						}
					} else if (stmt instanceof AssignStmt && GlobalStateResultFunctionTransfers.isGlobalStateRead(invokeExpr)) {
						read.add(((AssignStmt) stmt).getLeftOp());
					}
				} else if (stmt instanceof AssignStmt) {
					Value left = ((AssignStmt) stmt).getLeftOp();
					Value right = ((AssignStmt) stmt).getRightOp();
					if (left instanceof StaticFieldRef || right instanceof StaticFieldRef) {
						add(left.getType());
						add(right.getType());
					} else if (right instanceof CastExpr && read.contains(((CastExpr) right).getOp())) {
						add(right.getType());
					}
				}
			}
		}
		FastHierarchy h = Scene.v().getOrMakeFastHierarchy();
		while (!worklist.isEmpty()) {
			SootClass c = worklist.removeFirst();
			for (SootClass sub : c.isInterface() ? h.getAllImplementersOfInterface(c) : h.getSubclassesOf(c)) {
				add(sub.getType());
			}
			for (SootClass k = c; k != null; k = k.hasSuperclass() ? k.getSuperclass() : null) {
				for (SootField f : k.getFields()) {
					if (!f.isStatic()) {
						add(f.getType());
					}
				}
			}
		}
		log.debug("Reachable from global state: " + reachable);
	}

	private void add(Type t) {
		if (t instanceof ArrayType) {
			add(((ArrayType) t).baseType);
		} else if (t instanceof RefType && pointsTo.isApplicationClass(((RefType) t).getSootClass())
				&& reachable.add(((RefType) t).getSootClass())) {
			worklist.add(((RefType) t).getSootClass());
		}
	}

	/**
	 * Whether objects of the type may be reachable from global state.
	 */
	public boolean isReachable(Type t) {
		if (t instanceof ArrayType) {
			return isReachable(((ArrayType) t).baseType);
		}
		return t instanceof RefType && reachable.contains(((RefType) t).getSootClass());
	}
}
