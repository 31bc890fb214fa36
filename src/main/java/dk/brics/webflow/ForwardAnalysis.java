/*
 * Collects the targets of JSP forwards. It scans every method of the analysed method's declaring
 * class for statement-level calls to PageContext.forward, and keeps each constant string argument
 * in the order found. A non-constant argument is only logged and adds nothing. The list is never
 * cleared, so repeated analyze calls on one instance append to the same result that getResult
 * returns.
 */
package dk.brics.webflow;

import java.util.LinkedList;

import org.apache.log4j.Logger;

import soot.Body;
import soot.SootClass;
import soot.SootMethod;
import soot.Unit;
import soot.Value;
import soot.jimple.InvokeExpr;
import soot.jimple.StringConstant;
import soot.jimple.internal.JInvokeStmt;

public class ForwardAnalysis extends AbstractExtraAnalysis<LinkedList<String>> {

	private static Logger log = Logger.getLogger(ForwardAnalysis.class);

	/**
	 * Shared by all analyze calls on this instance; duplicates are kept, one entry per call site.
	 */
	private LinkedList<String> forwardsTo = new LinkedList<String>();

	@Override
	public void analyze(SootMethod m) {
		SootClass declaringClass = m.getDeclaringClass();
		// Every sibling method is scanned, not just m, because a forward may sit in any method of
		// the generated page class.
		for (SootMethod declaredMethod : declaringClass.getMethods()) {
			retrieveBody(declaredMethod);
			// retrieveBody can leave a method without a body (for example an abstract one), and
			// such methods are skipped.
			Body activeBody = declaredMethod.hasActiveBody() ? declaredMethod.getActiveBody() : null;
			if (activeBody == null)
				continue;
			for (Unit u : activeBody.getUnits()) {
				if (u instanceof JInvokeStmt) {
					JInvokeStmt jInvokeStmt = (JInvokeStmt) u;
					InvokeExpr invokeExpr = jInvokeStmt.getInvokeExpr();
					SootMethod invokedMethod = invokeExpr.getMethod();
					SootClass invokedMethodDeclaringClass = invokedMethod
							.getDeclaringClass();
					// Matched by declaring class name and method name only, so every overload of
					// forward on that class counts.
					if (invokedMethodDeclaringClass.getName().equals(
							"javax.servlet.jsp.PageContext")
							&& invokedMethod.getName().equals("forward")) {
						Value arg = invokeExpr.getArg(0);
						if (arg instanceof StringConstant) {
							forwardsTo.add(((StringConstant) arg).value);
						} else {
							log.warn("Non-constant forward in "+declaringClass.getName());
						}
					}
				}
			}
		}
	}

	@Override
	public LinkedList<String> getResult() {
		return forwardsTo;
	}
}
