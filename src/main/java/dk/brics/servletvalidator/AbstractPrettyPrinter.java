package dk.brics.servletvalidator;

import java.util.HashMap;
import java.util.Map;

/**
 * A printer that gives each printed object a short stable name (n0, n1, ...), usable as a DOT
 * node id.
 */
public abstract class AbstractPrettyPrinter<E> implements PrettyPrinter {

	private Map<E, String> names = new HashMap<E, String>();

	protected String getEasyName(E e) {
		String name = names.get(e);
		if (name == null) {
			name = "n" + names.size();
			names.put(e, name);
		}
		return name;
	}
}
