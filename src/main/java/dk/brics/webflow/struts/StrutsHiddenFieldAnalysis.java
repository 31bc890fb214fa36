/*
 * Collects the constant hidden-field names and form action strings that a compiled JSP method
 * passes to Struts tag setters. analyze scans each bare invoke statement and each assignment whose
 * right side is a call, and hands the call to analyzeInvoke. analyzeInvoke records the first
 * argument when the receiver's declared type is exactly one of four tag classes. Otherwise it
 * recurses into callees declared in the JSP method's own class. Every result lands in one result
 * object that is shared across calls.
 */
package dk.brics.webflow.struts;

import dk.brics.webflow.AbstractExtraAnalysis;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.struts2.views.jsp.ui.FormTag;
import org.apache.struts2.views.jsp.ui.HiddenTag;
import org.apache.strutsel.taglib.html.ELFormTag;
import org.apache.strutsel.taglib.html.ELHiddenTag;

import soot.RefType;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.Type;
import soot.Unit;
import soot.Value;
import soot.jimple.InstanceInvokeExpr;
import soot.jimple.InvokeExpr;
import soot.jimple.StringConstant;
import soot.jimple.internal.JAssignStmt;
import soot.jimple.internal.JInvokeStmt;

public class StrutsHiddenFieldAnalysis extends
		AbstractExtraAnalysis<StrutsHiddenFieldAnalysis.StrutsHiddenResult> {
	
	private static Logger log = Logger.getLogger(StrutsHiddenFieldAnalysis.class);
	/**
	 * Methods already scanned. analyze adds a method before walking its body, so recursive and
	 * mutually recursive helpers are scanned once.
	 */
	private Set<SootMethod> analyzed;
	/**
	 * Class of the method most recently passed to analyze. analyzeInvoke follows only callees
	 * declared in this class.
	 */
	private SootClass jspClass;
	/**
	 * One result per instance. Names from successive analyze calls accumulate in it, and repeated
	 * names collapse in the sets.
	 */
	private StrutsHiddenResult result;
	
	/**
	 * The getters return the live sets, so changes made through them alter the result itself.
	 */
	public static class StrutsHiddenResult implements Serializable {
		private Set<String> hiddenFields;
		private Set<String> formActions;
		
		public StrutsHiddenResult() {
			hiddenFields = new HashSet<String>();
			formActions = new HashSet<String>();
		}
		
		public Set<String> getFormActions() {
			return formActions;
		}
		
		public Set<String> getHiddenFields() {
			return hiddenFields;
		}
	}
	
	public StrutsHiddenFieldAnalysis() {
		analyzed = new HashSet<SootMethod>();
		result = new StrutsHiddenResult();
	}

	@Override
	public void analyze(SootMethod jspMethod) {
		this.jspClass = jspMethod.getDeclaringClass();
		analyzed.add(jspMethod);
		// A call shows up here in one of two forms: a bare invoke, or an assignment such as x =
		// y.foo() whose assigned value is ignored.
		for (Unit u : jspMethod.getActiveBody().getUnits()) {
			if (u instanceof JInvokeStmt) {
				JInvokeStmt jInvokeStmt = (JInvokeStmt) u;
				InvokeExpr invokeExpr = jInvokeStmt.getInvokeExpr();
				analyzeInvoke(invokeExpr);
			} else if (u instanceof JAssignStmt) {
				JAssignStmt jAssignStmt = (JAssignStmt) u;
				Value rightOp = jAssignStmt.getRightOp();
				if (rightOp instanceof InvokeExpr) {
					InvokeExpr invokeExpr = (InvokeExpr) rightOp;
					analyzeInvoke(invokeExpr);
				}
			}
		}
	}
	
	public void analyzeInvoke(InvokeExpr invokeExpr) {
		SootMethod method = invokeExpr.getMethod();
		SootClass declaringClass = invokeExpr.getMethod().getDeclaringClass();
		if (invokeExpr instanceof InstanceInvokeExpr) {
			InstanceInvokeExpr expr = (InstanceInvokeExpr) invokeExpr;
			// Each branch pairs a setter name with one tag class. The receiver's declared type
			// must equal that class exactly, so a subclass receiver falls through to the
			// same-class helper test below.
			if (method.getName().equals("setName")) {
				Type type = expr.getBase().getType();
				if (type instanceof RefType) {
					RefType refType = (RefType) type;
					SootClass sootClass = refType.getSootClass();
					if (sootClass.equals(Scene.v().getSootClass(HiddenTag.class.getName()))) {
						Value arg = expr.getArg(0);
						if (arg instanceof StringConstant) {
							StringConstant stringConstant = (StringConstant) arg;
							// Only literal arguments are recorded. For example, setName("token")
							// on a HiddenTag adds "token", while a name built at runtime is logged
							// and dropped.
							result.hiddenFields.add(stringConstant.value);
						} else {
							log.warn("Could not analyze Struts hidden field name " + invokeExpr);
						}
						// A recognized tag setter is never followed as a helper, even when its
						// argument was not a constant.
						return;
					}
				}
			} else if (method.getName().equals("setPropertyExpr")) {
				Type type = expr.getBase().getType();
				if (type instanceof RefType) {
					RefType refType = (RefType) type;
					SootClass sootClass = refType.getSootClass();
					if (sootClass.equals(Scene.v().getSootClass(ELHiddenTag.class.getName()))) {
						Value arg = expr.getArg(0);
						if (arg instanceof StringConstant) {
							StringConstant stringConstant = (StringConstant) arg;
							result.hiddenFields.add(stringConstant.value);
						} else {
							log.warn("Could not analyze Struts hidden field name " + invokeExpr);
						}
						return;
					}
				}
			} else if (method.getName().equals("setActionExpr")) {
				Type type = expr.getBase().getType();
				if (type instanceof RefType) {
					RefType refType = (RefType) type;
					SootClass sootClass = refType.getSootClass();
					if (sootClass.equals(Scene.v().getSootClass(ELFormTag.class.getName()))) {
						Value arg = expr.getArg(0);
						if (arg instanceof StringConstant) {
							StringConstant stringConstant = (StringConstant) arg;
							result.formActions.add(stringConstant.value);
						} else {
							log.warn("Could not analyze Struts form action value " + invokeExpr);
						}
						return;
					}
				}
			} else if (method.getName().equals("setAction")) {
				Type type = expr.getBase().getType();
				if (type instanceof RefType) {
					RefType refType = (RefType) type;
					SootClass sootClass = refType.getSootClass();
					if (sootClass.equals(Scene.v().getSootClass(FormTag.class.getName()))) {
						Value arg = expr.getArg(0);
						if (arg instanceof StringConstant) {
							StringConstant stringConstant = (StringConstant) arg;
							result.formActions.add(stringConstant.value);
						} else {
							log.warn("Could not analyze Struts form action value " + invokeExpr);
						}
						return;
					}
				}
			}
		}
		// only follow calls to helper methods of the same JSP class
		if (! declaringClass.equals(jspClass)) {
			return;
		}
		// Static calls and unmatched instance calls reach this point. A same-class callee not yet
		// visited is scanned, which sets jspClass again to the same class.
		if (! analyzed.contains(method)) {
			analyze(method);
		}
	}

	@Override
	public StrutsHiddenResult getResult() {
		return result;
	}

}
