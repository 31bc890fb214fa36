package dk.brics.servletvalidator;

/**
 * Something that prints a structure as text.
 */
public interface PrettyPrinter {
	String print();
}
