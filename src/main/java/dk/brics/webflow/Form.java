/*
 * A graph node for an HTML form: it holds the form's name and a set of Input entries, each pairing
 * an automaton of possible input names with a flag for possibly hidden inputs. Visitors reach it
 * through accept, which calls the visit(Form) overload.
 */
package dk.brics.webflow;

import dk.brics.automaton.Automaton;

import java.util.HashSet;
import java.util.Set;

public class Form extends AbstractNode {
	
	public static class Input {
		/**
		 * Starts as the empty automaton, which matches no string, until code assigns a language.
		 */
		Automaton name = Automaton.makeEmpty();
		boolean mightBeHidden;
	}

	private String name;
	private Set<Input> inputNames = new HashSet<Input>();

	public Form(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Set<Input> getInputNames() {
		return inputNames;
	}

	/**
	 * Stores the given set itself, so later changes by the caller show up in this form.
	 */
	public void setInputNames(Set<Input> inputNames) {
		this.inputNames = inputNames;
	}

	public void addInputNames(Set<Input> inputNames) {
		this.inputNames.addAll(inputNames);
	}

	@Override
	public void accept(NodeVisitor v) {
		v.visit(this);
	}

}
