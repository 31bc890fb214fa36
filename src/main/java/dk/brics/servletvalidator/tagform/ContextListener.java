package dk.brics.servletvalidator.tagform;

import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Terminal;

import java.util.LinkedList;

/**
 * Interface enabling the implementor to listen to context changes in the
 * grammar annotation process.
 */
public interface ContextListener {
	/**
	 * Called whenever the context has changed over a terminal in the grammar
	 * 
	 * @param c
	 *            The new context
	 * @param v
	 *            The affected variable
	 */
	public void contextChanged(Context c, Terminal v);

	/**
	 * Called whenever the non-terminal affecting the context for the subsequent
	 * context changes changes.
	 * 
	 * @param c
	 * @param n
	 */
	public void contextChanged(Context c, NonTerminal n);

	/**
	 * Get a type IV string representation of a non-terminal.
	 * <p>
	 * The 'sample' of a non-terminal is the actual series of terminals which
	 * can be emitted by the non-terminal.
	 * 
	 * @param nonTerminal
	 *            The non-terminal to create a type IV of
	 * @return A list of terminal that fully takes place of the given
	 *         non-terminal in the grammar.
	 */
	LinkedList<Terminal> getSample(NonTerminal nonTerminal);
}
