/*
 * Stand-in for dk.brics.automaton.Automaton: a finite-state automaton over strings, with only the
 * members that this project calls. The work is handed on to Lucene's
 * org.apache.lucene.util.automaton; every instance holds a minimal deterministic automaton, so
 * equals and hashCode go by the language that it accepts.
 */
package dk.brics.automaton;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.util.IntsRef;
import org.apache.lucene.util.automaton.Automata;
import org.apache.lucene.util.automaton.FiniteStringsIterator;
import org.apache.lucene.util.automaton.MinimizationOperations;
import org.apache.lucene.util.automaton.Operations;
import org.apache.lucene.util.automaton.Transition;

/**
 * A regular language, kept as a minimal deterministic Lucene automaton.
 */
public class Automaton implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final int LIMIT = Operations.DEFAULT_DETERMINIZE_WORK_LIMIT;

	private transient org.apache.lucene.util.automaton.Automaton a;

	Automaton(org.apache.lucene.util.automaton.Automaton a) {
		this.a = MinimizationOperations.minimize(a, LIMIT);
	}

	org.apache.lucene.util.automaton.Automaton lucene() {
		return a;
	}

	public static Automaton makeString(String s) {
		return new Automaton(Automata.makeString(s));
	}

	public static Automaton makeAnyString() {
		return new Automaton(Automata.makeAnyString());
	}

	public static Automaton makeEmptyString() {
		return new Automaton(Automata.makeEmptyString());
	}

	public static Automaton makeEmpty() {
		return new Automaton(Automata.makeEmpty());
	}

	public static Automaton concatenate(List<Automaton> l) {
		List<org.apache.lucene.util.automaton.Automaton> parts = new ArrayList<org.apache.lucene.util.automaton.Automaton>();
		for (Automaton x : l) {
			parts.add(x.a);
		}
		if (parts.isEmpty()) {
			return makeEmptyString();
		}
		return new Automaton(Operations.concatenate(parts));
	}

	public static Automaton union(Collection<Automaton> l) {
		List<org.apache.lucene.util.automaton.Automaton> parts = new ArrayList<org.apache.lucene.util.automaton.Automaton>();
		for (Automaton x : l) {
			parts.add(x.a);
		}
		return new Automaton(Operations.union(parts));
	}

	public Automaton concatenate(Automaton other) {
		return new Automaton(Operations.concatenate(a, other.a));
	}

	public Automaton union(Automaton other) {
		return new Automaton(Operations.union(a, other.a));
	}

	public Automaton intersection(Automaton other) {
		return new Automaton(Operations.intersection(a, other.a));
	}

	public boolean isEmpty() {
		return Operations.isEmpty(a);
	}

	public boolean run(String s) {
		return Operations.run(a, s);
	}

	public boolean isFinite() {
		return Operations.isFinite(a);
	}

	/**
	 * The accepted strings of a finite language.
	 */
	public Set<String> getFiniteStrings() {
		Set<String> strings = new HashSet<String>();
		FiniteStringsIterator it = new FiniteStringsIterator(a);
		for (IntsRef ref = it.next(); ref != null; ref = it.next()) {
			strings.add(new String(ref.ints, ref.offset, ref.length));
		}
		return strings;
	}

	/**
	 * A shortest string that is accepted (or rejected, when accepted is false), taking the lowest
	 * character on every step; null when there is none.
	 */
	public String getShortestExample(boolean accepted) {
		org.apache.lucene.util.automaton.Automaton d = accepted ? a
				: MinimizationOperations.minimize(Operations.complement(a, LIMIT), LIMIT);
		if (d.getNumStates() == 0) {
			return null;
		}
		Map<Integer, String> paths = new HashMap<Integer, String>();
		LinkedList<Integer> queue = new LinkedList<Integer>();
		paths.put(0, "");
		queue.add(0);
		Transition t = new Transition();
		while (!queue.isEmpty()) {
			int state = queue.removeFirst();
			String path = paths.get(state);
			if (d.isAccept(state)) {
				return path;
			}
			int count = d.initTransition(state, t);
			for (int i = 0; i < count; i++) {
				d.getNextTransition(t);
				if (!paths.containsKey(t.dest)) {
					paths.put(t.dest, path + new String(Character.toChars(t.min)));
					queue.add(t.dest);
				}
			}
		}
		return null;
	}

	/**
	 * Equal when both accept the same language.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Automaton)) {
			return false;
		}
		Automaton other = (Automaton) o;
		return hashCode() == other.hashCode() && Operations.sameLanguage(a, other.a);
	}

	/**
	 * Built from the size of the minimal automaton, which the language decides.
	 */
	@Override
	public int hashCode() {
		int accepting = 0;
		for (int s = 0; s < a.getNumStates(); s++) {
			if (a.isAccept(s)) {
				accepting++;
			}
		}
		return 31 * a.getNumStates() + accepting;
	}

	@Override
	public String toString() {
		// A finite language prints as its set of strings, such as [plan] for makeString("plan");
		// dk.brics.automaton instead prints the singleton string or the states and transitions.
		return isFinite() ? getFiniteStrings().toString() : a.toString();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		int states = a.getNumStates();
		out.writeInt(states);
		Transition t = new Transition();
		for (int s = 0; s < states; s++) {
			out.writeBoolean(a.isAccept(s));
			int count = a.initTransition(s, t);
			out.writeInt(count);
			for (int i = 0; i < count; i++) {
				a.getNextTransition(t);
				out.writeInt(t.min);
				out.writeInt(t.max);
				out.writeInt(t.dest);
			}
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		int states = in.readInt();
		org.apache.lucene.util.automaton.Automaton b = new org.apache.lucene.util.automaton.Automaton();
		for (int s = 0; s < states; s++) {
			b.createState();
		}
		for (int s = 0; s < states; s++) {
			b.setAccept(s, in.readBoolean());
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				int min = in.readInt();
				int max = in.readInt();
				b.addTransition(s, in.readInt(), min, max);
			}
		}
		b.finishState();
		a = b;
	}
}
