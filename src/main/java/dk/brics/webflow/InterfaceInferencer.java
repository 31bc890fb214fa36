/*
 * Infers which request parameter names a method reads, by a forward dataflow over Soot bodies. For
 * each Value it tracks the set of parameter-name strings that value may hold. A getParameter or
 * getParameterValues call with a constant name records that name and binds it to the assigned
 * local. Other calls are analysed recursively, with the callers' argument sets mapped onto the
 * callee's parameter locals. analyze starts with no bindings, and getResult returns every name
 * found by all analyze calls on this instance.
 */
package dk.brics.webflow;

import dk.brics.automaton.Automaton;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import soot.Body;
import soot.Hierarchy;
import soot.Local;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.Unit;
import soot.Value;
import soot.jimple.InvokeExpr;
import soot.jimple.StringConstant;
import soot.jimple.internal.JAssignStmt;
import soot.jimple.internal.JInvokeStmt;
import soot.jimple.internal.JVirtualInvokeExpr;
import soot.toolkits.graph.CompleteUnitGraph;
import soot.toolkits.graph.ExceptionalGraph;

public class InterfaceInferencer extends
	AbstractExtraAnalysis<HashSet<Automaton>> {

    private static Logger log = Logger
	    .getLogger(InterfaceInferencer.class);

    /**
     * Each name read, as a single-string automaton, gathered across every method analysed.
     */
    private HashSet<Automaton> readParameters = new HashSet<Automaton>();

    /**
     * A method added here is never analysed again, so the bindings of its first call decide its
     * result.
     */
    private HashSet<SootMethod> analyzedMethods = new HashSet<SootMethod>();

    /**
     * Methods whose analysis, started from an assignment call site, is still in progress; nested
     * calls to them are skipped instead of recursing.
     */
    private HashSet<SootMethod> inPrep = new HashSet<SootMethod>();

    private Map<SootMethod, Map<Unit, State>> result = new HashMap<SootMethod, Map<Unit, State>>();

    @Override
    public void analyze(SootMethod m) {

	log.debug("Extracting information about parameters being read by " + m);

	analyzeMethod(m, new HashMap<Value, Set<String>>());

    }

    /**
     * Abstract methods are analysed through every implementor that Hierarchy resolves, each with
     * the same incoming bindings.
     */
    private void analyzeMethod(SootMethod m,
	    Map<Value, Set<String>> parameterValues) {

	if (m.isAbstract()) {
	    Hierarchy h = new Hierarchy();
	    List<SootMethod> list = h.resolveAbstractDispatch(m
		    .getDeclaringClass(), m);
	    for (SootMethod implementor : list) {
		analyzeMethod(implementor, parameterValues);
	    }
	}

	// Loading errors are swallowed, and a method still without a body is silently not analysed.
	if (!m.hasActiveBody() && m.isConcrete()) {
	    try {
		Scene.v().loadClass(m.getDeclaringClass().getName(), SootClass.BODIES);
		m.retrieveActiveBody();
	    } catch (Exception e) {
	    }
	}

	if (!analyzedMethods.contains(m) && m.hasActiveBody()) {

	    // A size cap: a method is added only while the set holds at most 100, so no more than 101
	    // methods are ever analysed.
	    if (analyzedMethods.size() > 100)
		return;

	    analyzedMethods.add(m);

	    Body body = m.getActiveBody();

	    Map<Unit, State> states = new HashMap<Unit, State>();

	    // The incoming bindings, keyed by this method's parameter and this locals, seed the state
	    // of the first unit only.
	    State initial = new State();
	    for (Map.Entry<Value, Set<String>> e : parameterValues.entrySet()) {

		initial.setStrings(e.getKey(), e.getValue());

	    }

	    states.put(m.getActiveBody().getUnits().getFirst(), initial);

	    // Every unit is queued once in body order, so each is visited even if no state change
	    // reaches it.
	    LinkedList<Unit> workList = new LinkedList<Unit>(body
		    .getUnits());

	    CompleteUnitGraph graph = new CompleteUnitGraph(body);

	    while (!workList.isEmpty()) {

		boolean changed = false;

		Unit u = workList.removeFirst();

		State state = states.get(u);

		// A unit's first visit creates its state and counts as a change, which makes sure its
		// successors are queued.
		if (state == null) {
		    state = new State();
		    states.put(u, state);
		    changed = true;
		}
				
		List<Unit> preds = new LinkedList<Unit>();
		
		// Both normal and exceptional predecessors flow in; join only adds strings and never
		// removes them.
		preds.addAll(graph.getUnexceptionalPredsOf(u));
		preds.addAll(graph.getExceptionalPredsOf(u));
		

		for (Unit p : preds) {

		    State pState = states.get(p);
		    if (pState != null)
			changed |= state.join(pState);
		}

		// For a call without a result, the callee is analysed with the argument sets; failures
		// while resolving the method are ignored.
		if (u instanceof JInvokeStmt) {
		    JInvokeStmt jInvokeStmt = (JInvokeStmt) u;
		    InvokeExpr invokeExpr = jInvokeStmt.getInvokeExpr();
		    
		    try {
		    SootMethod methodRef = invokeExpr.getMethod();
		    retrieveBody(methodRef);
		    
		    if (!inPrep.contains(methodRef) && methodRef.hasActiveBody()) {
			HashMap<Value, Set<String>> invocationValues = getParameterValues(state, invokeExpr, methodRef);
			
			analyzeMethod(methodRef, invocationValues);
		    }
		    } catch (Exception e) {}
		}

		if (u instanceof JAssignStmt) {
		    JAssignStmt jAssignStmt = (JAssignStmt) u;
		    
		    if (jAssignStmt.containsInvokeExpr()) {
                        
                        InvokeExpr invokeExpr = jAssignStmt.getInvokeExpr();

                        SootMethod methodRef = null;
                        
                        try {
                            methodRef = invokeExpr.getMethod();
                        } catch (Exception e) {
                        }
                        
                        if (methodRef != null) {

                            // Matched by method name alone, whatever the class. A constant name
                            // replaces the left operand's set with exactly that name; a
                            // non-constant argument records nothing.
                            if (methodRef.getName().equals("getParameter")
                                || methodRef.getName()
                                    .equals("getParameterValues")) {
                                Value value = invokeExpr.getArg(0);
                                if (value instanceof StringConstant) {
                                    String parameterName = ((StringConstant) value).value;
                                    changed |= state.setString(jAssignStmt
                                            .getLeftOp(), parameterName);
                                    readParameters.add(Automaton
                                            .makeString(parameterName));
                                }
                            } else {
                                // Any other call is analysed in the callee with its argument sets,
                                // but its return value binds nothing to the left operand.
                                retrieveBody(methodRef);
                                if (!inPrep.contains(methodRef)
                                        && methodRef.hasActiveBody()) {

                                    HashMap<Value, Set<String>> invocationScope = getParameterValues(
                                            state, invokeExpr, methodRef);

                                    // Marking the callee for the duration of the recursion stops a
                                    // call back into it from restarting its analysis.
                                    inPrep.add(methodRef);
                                    analyzeMethod(methodRef, invocationScope);
                                    inPrep.remove(methodRef);

                                }
                            }
                        } else {
                            // Reached only when the method could not be resolved; the statement
                            // then counts as a plain copy.
                            Value right = jAssignStmt.getRightOp();

                            if (right instanceof Local) {
                                Value leftOp = jAssignStmt.getLeftOp();
                                changed |= state.setStrings(leftOp, state
                                        .getStrings(right));
                            }
                        }
		    } else {
		    Value right = jAssignStmt.getRightOp();

		    // A copy from a local replaces the target's set with the source's set. Any other right
		    // side, such as a field, constant or cast, leaves the target as it was.
		    if (right instanceof Local) {
                        Value leftOp = jAssignStmt.getLeftOp();
                        changed |= state.setStrings(leftOp, state.getStrings(right));
		    }
		    }
		}

		// Only a change requeues successors, and a successor already queued is not added twice.
		if (changed) {
		    for (Unit s : getSuccessors(u, graph)) {
			if (!workList.contains(s)) {
			    workList.add(s);
			}
		    }
		}

	    }

	    if (log.isDebugEnabled())
		printResult(m, states);

	    result.put(m, states);
	}
    }

    /**
     * Builds a callee's starting bindings, and needs the callee's active body. The i-th parameter
     * local gets a copy of the i-th argument's set; for example, foo(r1) with r1 -> {id} gives
     * foo's first parameter local -> {id}. For a virtual call, the this local gets the receiver's
     * set.
     */
    private HashMap<Value, Set<String>> getParameterValues(State state,
	    InvokeExpr invokeExpr, SootMethod methodRef) {

	HashMap<Value, Set<String>> invocationScope = new HashMap<Value, Set<String>>();

	int parameters = methodRef.getParameterCount();

	for (int i = 0; i < parameters; i++) {
	    Local parameterLocal = methodRef.getActiveBody()
		    .getParameterLocal(i);

	    invocationScope.put(parameterLocal, new HashSet<String>(state
		    .getStrings(invokeExpr.getArg(i))));
	}

	if (invokeExpr instanceof JVirtualInvokeExpr) {
	    JVirtualInvokeExpr expr = (JVirtualInvokeExpr) invokeExpr;

	    Value base = expr.getBase();

	    invocationScope.put(methodRef.getActiveBody()
		    .getThisLocal(), new HashSet<String>(state.getStrings(base)));
	}
	return invocationScope;
    }

    /**
     * Only the graph's getSuccsOf result is returned, copied into a new list.
     */
    public LinkedList<Unit> getSuccessors(Unit u, ExceptionalGraph graph) {
	
	LinkedList<Unit> successors = new LinkedList<Unit>();
	
	successors.addAll(graph.getSuccsOf(u));
		
	return successors;
	
	
    }

    /**
     * Logs one "unit : state" line per unit, in body order; units never visited show null.
     */
    public void printResult(SootMethod m, Map<Unit, State> states) {
	StringBuilder b = new StringBuilder();
	for (Unit u : m.getActiveBody().getUnits()) {
	    State state = states.get(u);
	    b.append(String.format("%s : %s\n", u, state));
	}

	log.debug(b);
    }

    /**
     * A map from each Value to the parameter names it may hold.
     */
    public class State {

	private Map<Value, Set<String>> vars = new HashMap<Value, Set<String>>();

	/**
	 * Adds into the live set that getStrings returns, and reports true only if the set grew.
	 */
	public boolean joinStrings(Value v, Set<String> strings) {

	    return getStrings(v).addAll(strings);

	}

	/**
	 * Replaces the value's set with a singleton. With no previous entry, oldSet is null and the
	 * result is true; replacing {a} with {a} returns false.
	 */
	public boolean setString(Value v, String string) {

	    HashSet<String> names = new HashSet<String>();

	    names.add(string);

	    Set<String> oldSet = vars.put(v, names);

	    return !names.equals(oldSet);

	}

	public boolean setStrings(Value v, Set<String> ss) {

	    // The stored set is a copy, so later changes to ss do not reach this state.
	    Set<String> oldSet = vars.put(v, new HashSet<String>(ss));

	    return !ss.equals(oldSet);
	}

	/**
	 * An unknown value gets a fresh empty set stored for it. The returned set is always the stored
	 * one, so changes to it alter the state.
	 */
	public Set<String> getStrings(Value v) {

	    if (vars.containsKey(v)) {
		return vars.get(v);
	    } else {
		Set<String> val = new HashSet<String>();
		vars.put(v, val);
		return val;
	    }
	}

	/**
	 * Unions every entry of s into this state, and reports whether any set grew.
	 */
	public boolean join(State s) {

	    boolean changed = false;

	    for (Map.Entry<Value, Set<String>> e : s.vars.entrySet()) {

		Value key = e.getKey();

		changed |= joinStrings(key, e.getValue());

	    }

	    return changed;
	}

	@Override
	public String toString() {

	    StringBuilder b = new StringBuilder();

	    b.append("{");

	    boolean separate = false;

	    // Values with empty sets are left out, giving for instance {r1 -> [id], r2 -> [page]}.
	    for (Map.Entry<Value, Set<String>> e : vars.entrySet()) {
		if (!e.getValue().isEmpty()) {
		    if (separate) {
			separate = false;
			b.append(", ");
		    }
		    b.append(String.format("%s -> %s", e.getKey(), e.getValue()));
		    separate = true;
		}
	    }

	    b.append("}");

	    return b.toString();

	}
    }

    @Override
    public HashSet<Automaton> getResult() {
	return readParameters;
    }

    public int id() {
	return 42;
    }

}
