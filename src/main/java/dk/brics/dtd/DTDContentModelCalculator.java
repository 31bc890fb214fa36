package dk.brics.dtd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The content models of a DTD as deterministic automata over element names, built on first use
 * from the positions of each model (first, last and follow sets), and the resolved inclusions and
 * exclusions of each element. States are shared, so one calculator's states are equal only when
 * they are the same.
 */
public class DTDContentModelCalculator {

	private DTD dtd;

	private Map<Element, State> initialStates = new HashMap<Element, State>();

	private State rootState;

	public DTDContentModelCalculator(DTD dtd) {
		this.dtd = dtd;
	}

	public DTD getDtd() {
		return dtd;
	}

	/**
	 * The state before the content of the given element. Declared content (EMPTY, CDATA) holds no
	 * elements.
	 */
	public State getInitialState(Element e) {
		State s = initialStates.get(e);
		if (s == null) {
			s = new Automaton(e.getContentModel()).initial;
			initialStates.put(e, s);
		}
		return s;
	}

	/**
	 * The state at the start of a document, whose content is one HTML element.
	 */
	public State getRootState() {
		if (rootState == null) {
			rootState = new Automaton(new ContentModel(ContentModel.ELEMENT, "HTML")).initial;
		}
		return rootState;
	}

	public Set<Element> getInclusions(Element e) {
		return resolve(e.getInclusions());
	}

	public Set<Element> getExclusions(Element e) {
		return resolve(e.getExclusions());
	}

	private Set<Element> resolve(List<String> names) {
		Set<Element> elements = new HashSet<Element>();
		for (String name : names) {
			Element e = dtd.getElement(name);
			if (e != null) {
				elements.add(e);
			}
		}
		return elements;
	}

	/**
	 * A state of a content-model automaton.
	 */
	public static class State {

		private Automaton automaton;

		/**
		 * The positions that may come next.
		 */
		private Set<Integer> candidates;

		private boolean accept;

		private Map<String, State> transitions = new HashMap<String, State>();

		private State(Automaton automaton, Set<Integer> candidates, boolean accept) {
			this.automaton = automaton;
			this.candidates = candidates;
			this.accept = accept;
		}

		/**
		 * Whether the content may end here.
		 */
		public boolean isAccept() {
			return accept;
		}

		/**
		 * The state after an element, or null when the model does not allow it here.
		 */
		public State step(Element e) {
			String name = e.getName();
			if (!transitions.containsKey(name)) {
				transitions.put(name, automaton.step(candidates, name));
			}
			return transitions.get(name);
		}
	}

	/**
	 * The Glushkov automaton of one content model: a position per element name occurrence, and a
	 * state per set of positions just read.
	 */
	private static class Automaton {

		private List<String> symbols = new ArrayList<String>();

		private List<Set<Integer>> follow = new ArrayList<Set<Integer>>();

		private Set<Integer> last;

		private Map<Set<Integer>, State> states = new HashMap<Set<Integer>, State>();

		private State initial;

		Automaton(ContentModel model) {
			Positions p = model == null ? new Positions(true) : build(model);
			last = p.last;
			initial = new State(this, p.first, p.nullable);
		}

		State step(Set<Integer> candidates, String name) {
			Set<Integer> read = new HashSet<Integer>();
			for (Integer i : candidates) {
				if (symbols.get(i).equals(name)) {
					read.add(i);
				}
			}
			if (read.isEmpty()) {
				return null;
			}
			State s = states.get(read);
			if (s == null) {
				Set<Integer> candidatesAfter = new HashSet<Integer>();
				boolean accept = false;
				for (Integer i : read) {
					candidatesAfter.addAll(follow.get(i));
					accept |= last.contains(i);
				}
				s = new State(this, candidatesAfter, accept);
				states.put(read, s);
			}
			return s;
		}

		private Positions build(ContentModel m) {
			Positions p;
			if (m.kind == ContentModel.ELEMENT) {
				int i = symbols.size();
				symbols.add(m.name);
				follow.add(new HashSet<Integer>());
				p = new Positions(false);
				p.first.add(i);
				p.last.add(i);
			} else if (m.kind == ContentModel.PCDATA) {
				// Text is not checked, so #PCDATA stands for nothing.
				p = new Positions(true);
			} else if (m.kind == ',') {
				p = sequence(m.members);
			} else if (m.kind == '|') {
				p = new Positions(false);
				for (ContentModel member : m.members) {
					p.add(build(member));
				}
			} else {
				// All members in any order: one of the sequences of their orders.
				p = new Positions(false);
				for (List<ContentModel> order : orders(m.members)) {
					p.add(sequence(order));
				}
			}
			if (m.occurrence == '*' || m.occurrence == '+') {
				for (Integer i : p.last) {
					follow.get(i).addAll(p.first);
				}
			}
			if (m.occurrence == '*' || m.occurrence == '?') {
				p.nullable = true;
			}
			return p;
		}

		private Positions sequence(List<ContentModel> members) {
			Positions p = new Positions(true);
			for (ContentModel member : members) {
				Positions q = build(member);
				for (Integer i : p.last) {
					follow.get(i).addAll(q.first);
				}
				if (p.nullable) {
					p.first.addAll(q.first);
				}
				if (!q.nullable) {
					p.last.clear();
				}
				p.last.addAll(q.last);
				p.nullable &= q.nullable;
			}
			return p;
		}

		private List<List<ContentModel>> orders(List<ContentModel> members) {
			List<List<ContentModel>> orders = new ArrayList<List<ContentModel>>();
			if (members.isEmpty()) {
				orders.add(new ArrayList<ContentModel>());
			}
			for (ContentModel m : members) {
				List<ContentModel> rest = new ArrayList<ContentModel>(members);
				rest.remove(m);
				for (List<ContentModel> order : orders(rest)) {
					order.add(0, m);
					orders.add(order);
				}
			}
			return orders;
		}
	}

	/**
	 * Whether a model part may be empty, and the positions it may start and end with.
	 */
	private static class Positions {

		boolean nullable;

		Set<Integer> first = new LinkedHashSet<Integer>();

		Set<Integer> last = new LinkedHashSet<Integer>();

		Positions(boolean nullable) {
			this.nullable = nullable;
		}

		/**
		 * Joins another alternative into this one.
		 */
		void add(Positions p) {
			nullable |= p.nullable;
			first.addAll(p.first);
			last.addAll(p.last);
		}
	}
}
