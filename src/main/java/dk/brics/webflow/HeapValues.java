package dk.brics.webflow;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import soot.SootField;

/**
 * The sources that may be stored in each field, for all objects alike (one set per field).
 */
public class HeapValues<S extends InformationFlowAnalysis.Source> {

	private Map<SootField, Set<S>> values = new HashMap<SootField, Set<S>>();

	private int size;

	/**
	 * Adds the sources to those of the field; true when some were new.
	 */
	public boolean addFieldValues(SootField field, Set<S> sources) {
		Set<S> s = values.get(field);
		if (s == null) {
			s = new HashSet<S>();
			values.put(field, s);
		}
		int before = s.size();
		s.addAll(sources);
		size += s.size() - before;
		return s.size() != before;
	}

	/**
	 * The sources stored in the field (empty when none).
	 */
	public Set<S> getFieldValues(SootField field) {
		Set<S> s = values.get(field);
		if (s == null) {
			return new HashSet<S>();
		}
		return new HashSet<S>(s);
	}

	/**
	 * The number of (field, source) pairs: it grows exactly when something is added.
	 */
	int size() {
		return size;
	}
}
