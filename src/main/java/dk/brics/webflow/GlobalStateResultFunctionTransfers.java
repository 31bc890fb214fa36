package dk.brics.webflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import soot.SootMethodRef;
import soot.Value;
import soot.jimple.AssignStmt;
import soot.jimple.InstanceFieldRef;
import soot.jimple.InstanceInvokeExpr;
import soot.jimple.InvokeExpr;
import soot.jimple.StaticFieldRef;
import soot.jimple.Stmt;

/**
 * Which statements change global state, and through which values: session and application
 * attributes set or removed, JDBC statements executed, static fields stored, and fields stored
 * into objects reachable from global state.
 */
public class GlobalStateResultFunctionTransfers {

	private static final List<String> WRITES = Arrays.asList("setAttribute", "putValue", "removeAttribute");

	private static final List<String> READS = Arrays.asList("getAttribute", "getValue");

	/**
	 * The values whose sources reach global state through the statement, or null when it changes
	 * no global state.
	 */
	public List<Value> getGlobalStateValues(Stmt stmt, HeapReachabilityAnalysis heap) {
		if (stmt.containsInvokeExpr()) {
			InvokeExpr invokeExpr = stmt.getInvokeExpr();
			if (isGlobalStateCall(invokeExpr, WRITES)) {
				return invokeExpr.getArgs();
			}
			SootMethodRef ref = invokeExpr.getMethodRef();
			if (ref.name().startsWith("execute") && invokeExpr instanceof InstanceInvokeExpr
					&& java.sql.Statement.class.isAssignableFrom(AbstractInformationSourceDefinition.getJavaClass(ref))) {
				List<Value> values = new ArrayList<Value>(invokeExpr.getArgs());
				values.add(((InstanceInvokeExpr) invokeExpr).getBase());
				return values;
			}
			return null;
		}
		if (stmt instanceof AssignStmt) {
			AssignStmt assign = (AssignStmt) stmt;
			Value left = assign.getLeftOp();
			if (left instanceof StaticFieldRef
					|| left instanceof InstanceFieldRef && heap.isReachable(((InstanceFieldRef) left).getBase().getType())) {
				return Arrays.asList(assign.getRightOp());
			}
		}
		return null;
	}

	/**
	 * Whether the call is one of the named methods of a session or of the servlet context.
	 */
	static boolean isGlobalStateCall(InvokeExpr invokeExpr, List<String> names) {
		SootMethodRef ref = invokeExpr.getMethodRef();
		if (!names.contains(ref.name())) {
			return false;
		}
		Class<?> c = AbstractInformationSourceDefinition.getJavaClass(ref);
		return HttpSession.class.isAssignableFrom(c) || ServletContext.class.isAssignableFrom(c);
	}

	/**
	 * Whether the call reads a session or application attribute.
	 */
	static boolean isGlobalStateRead(InvokeExpr invokeExpr) {
		return isGlobalStateCall(invokeExpr, READS);
	}

	/**
	 * Whether the call sets a session or application attribute.
	 */
	static boolean isGlobalStateWrite(InvokeExpr invokeExpr) {
		return isGlobalStateCall(invokeExpr, WRITES);
	}
}
