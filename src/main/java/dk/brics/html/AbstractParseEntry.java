package dk.brics.html;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The parse summary of one nonterminal: for each initial context stack it was entered with, the
 * stacks it may leave, and the initial stacks found too short (the nonterminal closes more than
 * they hold), which leave the live set.
 */
public class AbstractParseEntry {

	private Map<ContextStack, Set<ContextStack>> entries = new LinkedHashMap<ContextStack, Set<ContextStack>>();

	private Set<ContextStack> notEnough = new HashSet<ContextStack>();

	/**
	 * Registers an initial stack, with no output stacks yet.
	 */
	public void putEntry(ContextStack initial) {
		if (!entries.containsKey(initial)) {
			entries.put(initial, new LinkedHashSet<ContextStack>());
		}
	}

	/**
	 * The initial stacks not found too short (the live set).
	 */
	public Set<ContextStack> getInitialContexts() {
		return entries.keySet();
	}

	/**
	 * The output stacks of an initial stack, empty when there are none.
	 */
	public Set<ContextStack> getEntry(ContextStack initial) {
		Set<ContextStack> out = entries.get(initial);
		return out == null ? Collections.<ContextStack> emptySet() : out;
	}

	public void putOutContext(ContextStack initial, ContextStack out) {
		putEntry(initial);
		entries.get(initial).add(out);
	}

	public boolean hasEntry(ContextStack initial) {
		return entries.containsKey(initial);
	}

	/**
	 * Marks an initial stack as too short and takes it out of the live set.
	 */
	public void notEnough(ContextStack initial) {
		notEnough.add(initial);
		entries.remove(initial);
	}

	public boolean isNotEnough(ContextStack initial) {
		return notEnough.contains(initial);
	}

	@Override
	public String toString() {
		return entries + (notEnough.isEmpty() ? "" : " not enough: " + notEnough);
	}
}
