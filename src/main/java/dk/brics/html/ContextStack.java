package dk.brics.html;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An immutable stack of contexts: the open elements, the document root at the bottom. The
 * operations give new stacks.
 */
public class ContextStack {

	/**
	 * The contexts, bottom first.
	 */
	private List<HtmlContext> contexts;

	public ContextStack() {
		this(Collections.<HtmlContext> emptyList());
	}

	private ContextStack(List<HtmlContext> contexts) {
		this.contexts = contexts;
	}

	public int size() {
		return contexts.size();
	}

	public HtmlContext peek() {
		return contexts.get(contexts.size() - 1);
	}

	/**
	 * Whether the stack is not empty.
	 */
	public boolean canPop() {
		return !contexts.isEmpty();
	}

	public ContextStack pushContext(HtmlContext context) {
		List<HtmlContext> l = new ArrayList<HtmlContext>(contexts);
		l.add(context);
		return new ContextStack(l);
	}

	public ContextStack popContext() {
		return sub(0, contexts.size() - 1);
	}

	/**
	 * The top i contexts.
	 */
	public ContextStack postfix(int i) {
		return sub(contexts.size() - i, contexts.size());
	}

	/**
	 * Whether the given stack is the top of this one.
	 */
	public boolean isPostFix(ContextStack s) {
		return s.size() <= size() && postfix(s.size()).equals(s);
	}

	/**
	 * This stack without the given top.
	 */
	public ContextStack prefix(ContextStack s) {
		return sub(0, contexts.size() - s.size());
	}

	/**
	 * This stack with the given one on top.
	 */
	public ContextStack push(ContextStack s) {
		List<HtmlContext> l = new ArrayList<HtmlContext>(contexts);
		l.addAll(s.contexts);
		return new ContextStack(l);
	}

	private ContextStack sub(int from, int to) {
		return new ContextStack(new ArrayList<HtmlContext>(contexts.subList(from, to)));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ContextStack && contexts.equals(((ContextStack) o).contexts);
	}

	@Override
	public int hashCode() {
		return contexts.hashCode();
	}

	@Override
	public String toString() {
		return contexts.toString();
	}
}
