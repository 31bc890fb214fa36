package dk.brics.servletvalidator.util;

import java.util.LinkedHashSet;

/**
 * A set that keeps its elements in insertion order.
 */
public class LinkedSet<E> extends LinkedHashSet<E> {

	private static final long serialVersionUID = 1L;
}
