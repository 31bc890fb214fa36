package dk.brics.webflow;

import dk.brics.automaton.Automaton;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * The counts of phase 2: client-state parameters analysed, how many were found safe, and the
 * names of all and of the unsafe ones.
 */
public class InteractionResultStats {

	public int safeParameters;

	public int parameters;

	public Set<Automaton> unSafeParameterNames = new HashSet<Automaton>();

	public Set<Automaton> parameterNames = new HashSet<Automaton>();

	@Override
	public String toString() {
		return String.format("Parameters: %s, safe: %s, unsafe: %s%nParameter names: %s%nUnsafe parameter names: %s",
				parameters, safeParameters, parameters - safeParameters, names(parameterNames),
				names(unSafeParameterNames));
	}

	private static Set<String> names(Set<Automaton> automata) {
		Set<String> names = new TreeSet<String>();
		for (Automaton a : automata) {
			names.add(a.isFinite() ? a.getFiniteStrings().toString() : a.getShortestExample(true) + "...");
		}
		return names;
	}
}
