package dk.brics.webflow;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import soot.SootMethod;
import soot.Unit;
import soot.toolkits.graph.BriefUnitGraph;
import soot.toolkits.graph.MHGPostDominatorsFinder;

/**
 * Control dependence: for each statement, the branches that decide whether it runs. A statement
 * depends on a branch when it post-dominates one of the branch's successors but not the branch
 * itself (exceptional flow is left out).
 */
public class DependenceAnalysis {

	private Set<SootMethod> analysed = new HashSet<SootMethod>();

	private Map<Unit, Set<Unit>> branches = new HashMap<Unit, Set<Unit>>();

	/**
	 * Computes the dependences of the method's statements, once per method; the method must
	 * have an active body.
	 */
	public void analyze(SootMethod m) {
		if (!analysed.add(m)) {
			return;
		}
		BriefUnitGraph g = new BriefUnitGraph(m.getActiveBody());
		MHGPostDominatorsFinder<Unit> pdom = new MHGPostDominatorsFinder<Unit>(g);
		for (Unit branch : g) {
			List<Unit> succs = g.getSuccsOf(branch);
			if (succs.size() < 2) {
				continue;
			}
			Unit join = pdom.getImmediateDominator(branch);
			for (Unit succ : succs) {
				// Up the post-dominator tree from the successor to the branch's own post-dominator.
				Set<Unit> seen = new HashSet<Unit>();
				for (Unit u = succ; u != null && u != join && seen.add(u); u = pdom.getImmediateDominator(u)) {
					Set<Unit> s = branches.get(u);
					if (s == null) {
						s = new HashSet<Unit>();
						branches.put(u, s);
					}
					s.add(branch);
				}
			}
		}
	}

	/**
	 * The branches that the statement is control dependent on.
	 */
	public Set<Unit> getBranches(Unit u) {
		Set<Unit> s = branches.get(u);
		if (s == null) {
			return new HashSet<Unit>();
		}
		return s;
	}
}
