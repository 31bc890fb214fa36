/*
 * Abstract base for page nodes. It holds a name, an automaton for what the page matches, and the
 * names of pages it forwards to. All three are plain properties, read and written through getters
 * and setters.
 */
package dk.brics.webflow;

import dk.brics.automaton.Automaton;

import java.util.HashSet;
import java.util.Set;

public abstract class Page extends AbstractNode {

	private String name;

	/**
	 * Stays null until setMatches is called.
	 */
	private Automaton matches;

	/**
	 * Starts empty; setForwardsTo replaces it with the caller's set without copying.
	 */
	private Set<String> forwardsTo = new HashSet<String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Automaton getMatches() {
		return matches;
	}

	public void setMatches(Automaton matches) {
		this.matches = matches;
	}

	@Override
	public String toString() {
		// Prints "Page null" while no name has been set.
		return "Page " + name;
	}

	public Set<String> getForwardsTo() {
		return forwardsTo;
	}

	public void setForwardsTo(Set<String> forwardsTo) {
		this.forwardsTo = forwardsTo;
	}
	
}
