package dk.brics.webflow;

import dk.brics.servletvalidator.AnalysisSettings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import soot.Body;
import soot.Local;
import soot.SootMethod;
import soot.Unit;
import soot.Value;
import soot.ValueBox;
import soot.jimple.ArrayRef;
import soot.jimple.AssignStmt;
import soot.jimple.FieldRef;
import soot.jimple.IdentityStmt;
import soot.jimple.InstanceFieldRef;
import soot.jimple.InstanceInvokeExpr;
import soot.jimple.InvokeExpr;
import soot.jimple.InvokeStmt;
import soot.jimple.ReturnStmt;
import soot.jimple.Stmt;
import soot.toolkits.graph.ExceptionalUnitGraph;

/**
 * A forward information-flow analysis: for each statement of a start method and of the
 * application methods that it reaches, which sources the values may carry. Sources enter as the
 * source definition says; assignments, casts, operators, arrays and library calls pass them on;
 * fields hold them per field (for all objects alike). An application method is analysed once
 * with the joined sources of all its calls, and again when they grow.
 */
public class InformationFlowAnalysis<S extends InformationFlowAnalysis.Source> {

	private static Logger log = Logger.getLogger(InformationFlowAnalysis.class);

	/**
	 * Where a value comes from.
	 */
	public interface Source {

		/**
		 * Called once the value is found to change global state.
		 */
		public void markAsErrorSource();

		/**
		 * Whether findings of this source are reported.
		 */
		public boolean isEnabled();
	}

	/**
	 * The sources of each local at one point of a method.
	 */
	public static class State<S> {

		private Map<Value, Set<S>> sources = new HashMap<Value, Set<S>>();

		/**
		 * Replaces the sources of the value; true when they changed.
		 */
		public boolean setSources(Value value, Set<S> s) {
			if (s == null || s.isEmpty()) {
				return clearSources(value);
			}
			Set<S> old = sources.put(value, new HashSet<S>(s));
			return !s.equals(old);
		}

		/**
		 * Removes the sources of the value; true when it had any.
		 */
		public boolean clearSources(Value value) {
			return sources.remove(value) != null;
		}

		/**
		 * Adds to the sources of the value; true when some were new.
		 */
		boolean addSources(Value value, Set<S> s) {
			Set<S> union = getSources(value);
			if (!union.addAll(s)) {
				return false;
			}
			sources.put(value, union);
			return true;
		}

		/**
		 * The sources of the value (a new set, empty for constants and clean locals).
		 */
		public Set<S> getSources(Value value) {
			Set<S> s = sources.get(value);
			if (s == null) {
				return new HashSet<S>();
			}
			return new HashSet<S>(s);
		}

		void join(State<S> other) {
			if (other != null) {
				for (Map.Entry<Value, Set<S>> e : other.sources.entrySet()) {
					addSources(e.getKey(), e.getValue());
				}
			}
		}

		State<S> copy() {
			State<S> s = new State<S>();
			s.join(this);
			return s;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof State && sources.equals(((State<?>) o).sources);
		}

		@Override
		public int hashCode() {
			return sources.hashCode();
		}

		@Override
		public String toString() {
			return sources.toString();
		}
	}

	private InformationFlowFunctionTransfers transfers;
	private InformationSourceDefinition<S> definition;
	private PointsToAnalysis pointsTo;
	private HeapValues<S> heap = new HeapValues<S>();

	private Map<SootMethod, HashMap<Value, Set<S>>> entries = new HashMap<SootMethod, HashMap<Value, Set<S>>>();
	private Map<SootMethod, Set<S>> returns = new HashMap<SootMethod, Set<S>>();
	private Map<SootMethod, Set<SootMethod>> callers = new HashMap<SootMethod, Set<SootMethod>>();
	private Set<SootMethod> fieldReaders = new HashSet<SootMethod>();
	private Map<SootMethod, ExceptionalUnitGraph> graphs = new HashMap<SootMethod, ExceptionalUnitGraph>();
	private Set<SootMethod> analysed = new LinkedHashSet<SootMethod>();
	private Map<Unit, State<S>> inStates = new HashMap<Unit, State<S>>();

	/**
	 * The sources that each source call gave, so that a call visited again gives the same
	 * sources (definitions may make a new source on every call).
	 */
	private Map<Unit, Set<S>> sourceCalls = new HashMap<Unit, Set<S>>();
	private Set<Unit> otherCalls = new HashSet<Unit>();

	private LinkedList<SootMethod> worklist = new LinkedList<SootMethod>();

	public InformationFlowAnalysis(InformationFlowFunctionTransfers transfers, AnalysisSettings settings,
			InformationSourceDefinition<S> definition, PointsToAnalysis pointsTo) {
		this.transfers = transfers;
		this.definition = definition;
		this.pointsTo = pointsTo;
	}

	/**
	 * Analyses the start method and the application methods that it reaches, until nothing
	 * changes.
	 */
	public void analyze(SootMethod start) {
		Body body = pointsTo.retrieveBody(start);
		if (body == null) {
			log.warn("No body for " + start);
			return;
		}
		HashMap<Value, Set<S>> initial = new HashMap<Value, Set<S>>();
		definition.addToInitialSources(start, initial);
		entries.put(start, initial);
		enqueue(start);
		while (!worklist.isEmpty()) {
			SootMethod m = worklist.removeFirst();
			int heapBefore = heap.size();
			Set<S> returnsBefore = getReturns(m);
			analyseMethod(m);
			if (!getReturns(m).equals(returnsBefore) && callers.containsKey(m)) {
				for (SootMethod caller : callers.get(m)) {
					enqueue(caller);
				}
			}
			if (heap.size() != heapBefore) {
				for (SootMethod reader : fieldReaders) {
					enqueue(reader);
				}
			}
		}
		log.debug(String.format("Analysed %s methods from %s with %s sources", analysed.size(), start,
				definition.getSourceName()));
	}

	private void enqueue(SootMethod m) {
		if (!worklist.contains(m)) {
			worklist.add(m);
		}
	}

	private Set<S> getReturns(SootMethod m) {
		Set<S> s = returns.get(m);
		if (s == null) {
			s = new HashSet<S>();
			returns.put(m, s);
		}
		return new HashSet<S>(s);
	}

	private void analyseMethod(SootMethod m) {
		analysed.add(m);
		ExceptionalUnitGraph g = graphs.get(m);
		if (g == null) {
			g = new ExceptionalUnitGraph(m.getActiveBody());
			graphs.put(m, g);
		}
		Map<Unit, State<S>> outs = new HashMap<Unit, State<S>>();
		LinkedHashSet<Unit> units = new LinkedHashSet<Unit>(m.getActiveBody().getUnits());
		while (!units.isEmpty()) {
			Unit u = units.iterator().next();
			units.remove(u);
			State<S> in = new State<S>();
			for (Unit p : g.getUnexceptionalPredsOf(u)) {
				in.join(outs.get(p));
			}
			// A handler may be entered before or after the throwing statement did its work.
			for (Unit p : g.getExceptionalPredsOf(u)) {
				in.join(inStates.get(p));
				in.join(outs.get(p));
			}
			State<S> out = in.copy();
			transfer(m, (Stmt) u, out);
			boolean changed = !in.equals(inStates.get(u)) || !out.equals(outs.get(u));
			inStates.put(u, in);
			outs.put(u, out);
			if (changed) {
				units.addAll(g.getSuccsOf(u));
			}
		}
	}

	private void transfer(SootMethod m, Stmt stmt, State<S> state) {
		if (stmt instanceof IdentityStmt) {
			Value left = ((IdentityStmt) stmt).getLeftOp();
			state.setSources(left, entries.get(m).get(left));
		} else if (stmt instanceof AssignStmt) {
			Value left = ((AssignStmt) stmt).getLeftOp();
			if (stmt.containsInvokeExpr()) {
				call(m, stmt, stmt.getInvokeExpr(), left, state);
				return;
			}
			Set<S> s = sourcesOf(m, ((AssignStmt) stmt).getRightOp(), state);
			if (left instanceof FieldRef) {
				heap.addFieldValues(((FieldRef) left).getField(), s);
			} else if (left instanceof ArrayRef) {
				state.addSources(((ArrayRef) left).getBase(), s);
			} else {
				state.setSources(left, s);
			}
		} else if (stmt instanceof InvokeStmt) {
			call(m, stmt, stmt.getInvokeExpr(), null, state);
		} else if (stmt instanceof ReturnStmt) {
			returns.get(m).addAll(state.getSources(((ReturnStmt) stmt).getOp()));
		}
	}

	/**
	 * The sources of the right side of an assignment that is not a call.
	 */
	private Set<S> sourcesOf(SootMethod m, Value right, State<S> state) {
		if (right instanceof Local) {
			return state.getSources(right);
		}
		Set<S> s = new HashSet<S>();
		if (right instanceof FieldRef) {
			fieldReaders.add(m);
			s.addAll(heap.getFieldValues(((FieldRef) right).getField()));
			Set<S> read = definition.getFieldValues((FieldRef) right);
			if (read != null) {
				s.addAll(read);
			}
			if (right instanceof InstanceFieldRef) {
				s.addAll(state.getSources(((InstanceFieldRef) right).getBase()));
			}
			return s;
		}
		for (ValueBox box : right.getUseBoxes()) {
			s.addAll(state.getSources(box.getValue()));
		}
		return s;
	}

	private void call(SootMethod m, Stmt stmt, InvokeExpr invokeExpr, Value left, State<S> state) {
		if (left != null) {
			Set<S> read = sourceCall(m, stmt, invokeExpr, left);
			if (read != null) {
				state.setSources(left, read);
				return;
			}
		}
		SootMethod method = invokeExpr.getMethodRef().tryResolve();
		Set<S> summary = method == null ? null : definition.methodSummary(method);
		if (summary != null) {
			if (left != null) {
				state.setSources(left, summary);
			}
			return;
		}
		List<SootMethod> targets = pointsTo.getTargets(invokeExpr);
		if (targets.isEmpty()) {
			transfers.apply(state, invokeExpr, left);
			return;
		}
		Set<S> result = new HashSet<S>();
		for (SootMethod target : targets) {
			Body body = target.getActiveBody();
			boolean changed = !entries.containsKey(target);
			HashMap<Value, Set<S>> entry = entries.get(target);
			if (changed) {
				entry = new HashMap<Value, Set<S>>();
				entries.put(target, entry);
			}
			if (invokeExpr instanceof InstanceInvokeExpr && !target.isStatic()) {
				changed |= addEntry(entry, body.getThisLocal(),
						state.getSources(((InstanceInvokeExpr) invokeExpr).getBase()));
			}
			for (int i = 0; i < invokeExpr.getArgCount(); i++) {
				changed |= addEntry(entry, body.getParameterLocal(i), state.getSources(invokeExpr.getArg(i)));
			}
			Set<SootMethod> c = callers.get(target);
			if (c == null) {
				c = new HashSet<SootMethod>();
				callers.put(target, c);
			}
			c.add(m);
			if (changed) {
				enqueue(target);
			}
			result.addAll(getReturns(target));
		}
		if (left != null) {
			state.setSources(left, result);
		}
	}

	private boolean addEntry(HashMap<Value, Set<S>> entry, Local local, Set<S> s) {
		Set<S> old = entry.get(local);
		if (old == null) {
			old = new HashSet<S>();
			entry.put(local, old);
		}
		return old.addAll(s);
	}

	/**
	 * The sources that the definition gives the result of the call, or null when the call is
	 * not a source.
	 */
	private Set<S> sourceCall(SootMethod m, Stmt stmt, InvokeExpr invokeExpr, Value left) {
		if (otherCalls.contains(stmt)) {
			return null;
		}
		Set<S> s = sourceCalls.get(stmt);
		if (s == null) {
			State<S> scratch = new State<S>();
			if (definition.addSources(scratch, m, invokeExpr, left, heap) == InformationSourceDefinition.Status.NO_MATCH) {
				otherCalls.add(stmt);
				return null;
			}
			s = scratch.getSources(left);
			sourceCalls.put(stmt, s);
		}
		return s;
	}

	/**
	 * The sources that the value may carry just before the statement (empty when the statement
	 * was not reached).
	 */
	public Set<S> getSources(Unit u, Value value) {
		State<S> s = inStates.get(u);
		if (s == null) {
			return new HashSet<S>();
		}
		return s.getSources(value);
	}

	/**
	 * The methods analysed, the start method first.
	 */
	public Set<SootMethod> getAnalysedMethods() {
		return analysed;
	}

	/**
	 * The sources stored in each field.
	 */
	public HeapValues<S> getFieldValues() {
		return heap;
	}
}
