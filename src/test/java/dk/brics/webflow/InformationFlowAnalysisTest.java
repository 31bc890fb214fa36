/*
 * Checks phase 2's analyses on small methods of FlowSamples. soot loads that class into Soot's
 * global Scene once. For one method, run then chains the information-flow analysis, a
 * heap-reachability analysis on the same points-to analysis, a dependence analysis, and last the
 * result analysis that takes all three. Tests either read which client-state parameters a
 * definition still counts safe afterwards, or check which sources reach the argument of each sink
 * call. The last test calls a source definition directly to check that a repeated read reports no
 * change.
 */
package dk.brics.webflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dk.brics.automaton.Automaton;
import dk.brics.servletvalidator.AnalysisSettings;
import dk.brics.webflow.ApplicationStateSourceDefinition.ApplicationSource;
import dk.brics.webflow.InformationSourceDefinition.Status;
import dk.brics.webflow.samples.FlowSamples;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import soot.Scene;
import soot.SootMethod;
import soot.Unit;
import soot.jimple.AssignStmt;
import soot.jimple.Stmt;
import soot.options.Options;

/**
 * Phase 2's analyses on the small programs of FlowSamples.
 */
public class InformationFlowAnalysisTest {

	@BeforeClass
	public static void soot() {
		Options.v().set_whole_program(true);
		Options.v().set_allow_phantom_refs(true);
		// The object is thrown away, so only what its constructor does matters here, before any
		// class is loaded.
		new AnalysisSettings();
		Scene.v().loadBasicClasses();
		Scene.v().loadClassAndSupport(FlowSamples.class.getName());
	}

	/**
	 * Runs the flow, heap, dependence and result analyses on a method of FlowSamples.
	 */
	private static <S extends InformationFlowAnalysis.Source> InformationFlowAnalysis<S> run(String name,
			InformationSourceDefinition<S> definition) {
		SootMethod m = Scene.v().getSootClass(FlowSamples.class.getName()).getMethodByName(name);
		AnalysisSettings settings = new AnalysisSettings();
		// The same PointsToAnalysis goes to the flow analysis and to the heap analysis, and
		// heap.analyze() runs after inf.analyze(m), so the order of these steps matters.
		PointsToAnalysis pointsTo = new PointsToAnalysis(settings);
		InformationFlowFunctionTransfers transfers = new InformationFlowFunctionTransfers();
		InformationFlowAnalysis<S> inf = new InformationFlowAnalysis<S>(transfers, settings, definition, pointsTo);
		inf.analyze(m);
		HeapReachabilityAnalysis heap = new HeapReachabilityAnalysis(settings, pointsTo);
		heap.analyze();
		DependenceAnalysis depan = new DependenceAnalysis();
		depan.analyze(m);
		// Static state of the result analysis is reset before each run, because several tests call
		// run in the same JVM.
		InformationFlowResultAnalysis.resetReported();
		new InformationFlowResultAnalysis<S>(depan, heap, inf, new GlobalStateResultFunctionTransfers(), settings,
				transfers, inf.getFieldValues()).analyze(m);
		return inf;
	}

	/**
	 * The names of the client-state parameters that stay safe after the analysis of a method.
	 */
	private static Set<Automaton> safe(String name, String... parameters) {
		Set<Automaton> names = new HashSet<Automaton>();
		for (String p : parameters) {
			names.add(Automaton.makeString(p));
		}
		// The definition starts with all the given names and is updated by the analysis;
		// getSafeParameterNames gives the names still safe afterwards.
		ClientStateSourceDefinition definition = new ClientStateSourceDefinition(names, new AnalysisSettings());
		run(name, definition);
		return definition.getSafeParameterNames();
	}

	@Test
	public void storeUnderBranchOverParameterIsReported() {
		// mode guards the session store and so becomes unsafe; plain is only printed and stays
		// safe.
		assertEquals(Collections.singleton(Automaton.makeString("plain")), safe("branch", "mode", "plain"));
	}

	@Test
	public void valueThroughFieldLibraryCallAndHelperIsReported() {
		// id reaches setAttribute through the field kept, a StringBuilder and the helper trim, so
		// no name stays safe.
		assertTrue(safe("through", "id").isEmpty());
	}

	@Test
	public void onlyStoresIntoObjectsKeptInGlobalStateAreReported() {
		// item is stored into a Cart taken from the session, so it is reported; local goes into a
		// fresh Note that is only printed.
		assertEquals(Collections.singleton(Automaton.makeString("local")), safe("heap", "item", "local"));
	}

	/**
	 * For each call of sink in the method, whether its argument carries a source of the class.
	 */
	private static List<Boolean> marked(InformationFlowAnalysis<?> inf, String method, Class<?> source) {
		// One boolean per sink call, in the order of the body; reads has three such calls: the
		// session value, the application value and the parameter.
		List<Boolean> marks = new ArrayList<Boolean>();
		SootMethod m = Scene.v().getSootClass(FlowSamples.class.getName()).getMethodByName(method);
		for (Unit u : m.getActiveBody().getUnits()) {
			Stmt s = (Stmt) u;
			if (s.containsInvokeExpr() && s.getInvokeExpr().getMethod().getName().equals("sink")) {
				boolean found = false;
				// Asks for the sources of argument 0 at that very call statement.
				for (Object o : inf.getSources(u, s.getInvokeExpr().getArg(0))) {
					found |= source.isInstance(o);
				}
				marks.add(found);
			}
		}
		return marks;
	}

	/**
	 * The session read sits in a loop, so the analysis must reach a fixed point; the timeout turns
	 * one that never ends into a failure instead of a hang.
	 */
	@Test(timeout = 30000)
	public void sessionAndApplicationReadsAreTheirSources() {
		InformationFlowAnalysis<SessionSourceDefinition.SessionSource> session = run("reads",
				new SessionSourceDefinition());
		// Only the first sink, fed by the session read, carries a session source, and only the
		// second, fed by the application read, an application source; the parameter carries
		// neither.
		assertEquals(Arrays.asList(true, false, false),
				marked(session, "reads", SessionSourceDefinition.SessionSource.class));
		InformationFlowAnalysis<ApplicationStateSourceDefinition.ApplicationSource> application = run("reads",
				new ApplicationStateSourceDefinition());
		assertEquals(Arrays.asList(false, true, false),
				marked(application, "reads", ApplicationStateSourceDefinition.ApplicationSource.class));
	}

	/**
	 * The application read, visited a second time with the state it left, changes nothing.
	 */
	@Test
	public void applicationReadSeenAgainIsNoChange() {
		SootMethod m = Scene.v().getSootClass(FlowSamples.class.getName()).getMethodByName("reads");
		ApplicationStateSourceDefinition application = new ApplicationStateSourceDefinition();
		// A fresh, empty state, which the first matching addSources call fills.
		InformationFlowAnalysis.State<ApplicationSource> state =
				new InformationFlowAnalysis.State<ApplicationSource>();
		List<Status> again = new ArrayList<Status>();
		for (Unit u : m.retrieveActiveBody().getUnits()) {
			if (u instanceof AssignStmt && ((AssignStmt) u).containsInvokeExpr()) {
				AssignStmt s = (AssignStmt) u;
				// Statements that give NO_MATCH are skipped; on a match the same call is made
				// again on the state the first one changed, and only that second status is kept.
				if (application.addSources(state, m, s.getInvokeExpr(), s.getLeftOp(), null) != Status.NO_MATCH) {
					again.add(application.addSources(state, m, s.getInvokeExpr(), s.getLeftOp(), null));
				}
			}
		}
		// Only one call in reads matches, context.getAttribute, and repeating it must give
		// NO_CHANGE.
		assertEquals(Arrays.asList(Status.NO_CHANGE), again);
	}
}
