package dk.brics.webflow;

import dk.brics.servletvalidator.AnalysisSettings;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import soot.SootMethod;
import soot.Unit;
import soot.Value;
import soot.ValueBox;
import soot.jimple.Stmt;

/**
 * Reports the sources that reach global state: for each statement that changes it, the sources
 * of the values it stores and of the branches it depends on. Each enabled source is marked as an
 * error source and logged once, until resetReported.
 */
public class InformationFlowResultAnalysis<S extends InformationFlowAnalysis.Source> {

	private static Logger log = Logger.getLogger(InformationFlowResultAnalysis.class);

	private static Set<Object> reported = new HashSet<Object>();

	private DependenceAnalysis depan;
	private HeapReachabilityAnalysis heap;
	private InformationFlowAnalysis<S> inf;
	private GlobalStateResultFunctionTransfers cTransfers;

	/**
	 * The library transfers, the settings and the field values are those the flow analysis
	 * already applied; the findings come from its states.
	 */
	public InformationFlowResultAnalysis(DependenceAnalysis depan, HeapReachabilityAnalysis heap,
			InformationFlowAnalysis<S> inf, GlobalStateResultFunctionTransfers cTransfers, AnalysisSettings settings,
			InformationFlowFunctionTransfers transfers, HeapValues<S> fieldValues) {
		this.depan = depan;
		this.heap = heap;
		this.inf = inf;
		this.cTransfers = cTransfers;
	}

	/**
	 * The stats of the run. Nothing is kept: the caller counts the safe and unsafe names from
	 * the source definition once the analysis is done.
	 */
	public void setStats(InteractionResultStats stats) {
	}

	/**
	 * Forgets the sources reported so far.
	 */
	public static void resetReported() {
		reported.clear();
	}

	/**
	 * Checks the start method and the methods that the flow analysis reached from it.
	 */
	public void analyze(SootMethod m) {
		Set<SootMethod> methods = new LinkedHashSet<SootMethod>();
		methods.add(m);
		methods.addAll(inf.getAnalysedMethods());
		for (SootMethod method : methods) {
			if (!method.hasActiveBody()) {
				continue;
			}
			depan.analyze(method);
			for (Unit u : method.getActiveBody().getUnits()) {
				List<Value> values = cTransfers.getGlobalStateValues((Stmt) u, heap);
				if (values == null) {
					continue;
				}
				Set<S> sources = new LinkedHashSet<S>();
				for (Value v : values) {
					sources.addAll(inf.getSources(u, v));
				}
				for (Unit branch : depan.getBranches(u)) {
					for (ValueBox box : branch.getUseBoxes()) {
						sources.addAll(inf.getSources(branch, box.getValue()));
					}
				}
				for (S source : sources) {
					if (source.isEnabled() && reported.add(source)) {
						source.markAsErrorSource();
						log.warn(String.format("Source %s changes global state in %s: %s", source, method, u));
					}
				}
			}
		}
	}
}
