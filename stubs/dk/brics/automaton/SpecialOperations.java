/*
 * Stand-in for dk.brics.automaton.SpecialOperations, with only the member that this project
 * calls; it walks the Lucene automaton that the Automaton stand-in holds.
 */
package dk.brics.automaton;

import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.util.automaton.Transition;

/**
 * Operations on automata beyond the basic ones.
 */
public class SpecialOperations {

	/**
	 * The accepted strings of length n.
	 */
	public static Set<String> getStrings(Automaton a, int n) {
		Set<String> strings = new HashSet<String>();
		collect(a.lucene(), 0, "", n, strings);
		return strings;
	}

	private static void collect(org.apache.lucene.util.automaton.Automaton a, int state, String path, int n,
			Set<String> strings) {
		if (a.getNumStates() == 0) {
			return;
		}
		if (n == 0) {
			if (a.isAccept(state)) {
				strings.add(path);
			}
			return;
		}
		Transition t = new Transition();
		int count = a.initTransition(state, t);
		for (int i = 0; i < count; i++) {
			a.getNextTransition(t);
			for (int c = t.min; c <= t.max; c++) {
				collect(a, t.dest, path + new String(Character.toChars(c)), n - 1, strings);
			}
		}
	}
}
