package dk.brics.servletvalidator.tagform;

import dk.brics.servletvalidator.CodeLocation;
import dk.brics.servletvalidator.grammar.AlphabetSymbol;
import dk.brics.servletvalidator.grammar.Grammar;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;
import dk.brics.servletvalidator.grammar.Terminal;

import org.apache.log4j.Logger;

/**
 * Abstract superclass for classes that annotate the grammar with context information.
 *
 */
public abstract class AbstractAnnotationVisitor extends
		AbstractTagformVisitor {

	protected AbstractAnnotationVisitor(boolean shouldPrettyPrint) {
		super(shouldPrettyPrint);
	}

	/**
	 * Created from getClass(), so each subclass logs under its own name.
	 */
	private Logger log = Logger.getLogger(getClass());
	/**
	 * Set by subclasses when they rewrite the grammar; nothing here clears it, so it stays true
	 * once set.
	 */
	private boolean changed = false;

	/**
	 * Get the context associated with a variable
	 * 
	 * @param nonTerminal	The variable
	 * @return	The context of the variable
	 */
	public abstract Context getContext(NonTerminal nonTerminal);

	/**
	 * Get the context associated with a production
	 * 
	 * @param production The production
	 * @return The context of the production
	 */
	public abstract Context getContext(Production production);

	/**
	 * A terminal keeps its context in its own data. A terminal with no context yet reads as
	 * bottom, never null.
	 */
	public Context getContext(Terminal t) {
		Context data = (Context) t.getData();
		if (data == null) {
			data = Context.bottom;
		}
		return data;
	}

	/**
	 * Anything that is not a Terminal is cast to NonTerminal.
	 */
	public Context getContext(AlphabetSymbol a) {
		if (a instanceof Terminal) {
			return getContext((Terminal) a);
		} else {
			return getContext((NonTerminal) a);
		}
	}

	/**
	 * The annotated printer is only built when debug logging is on.
	 */
	public void print(Grammar g) {
		if (this.log.isDebugEnabled()) {
			AnnotatedPrettyPrinter p = new AnnotatedPrettyPrinter(this, g);
			this.log.debug(p.print());
		}
	}

	public boolean isChanged() {
		return this.changed;
	}

	public void setChanged() {
		this.changed = true;
	}

	/**
	 * Annotate a production with the given context.
	 * 
	 * @param p	The production
	 * @param c	The context to use as annotation
	 */
	public abstract void addContext(Production p, Context c);

	/**
	 * Annotate a variable with the given context.
	 * 
	 * @param n	The variable
	 * @param c	The context to use as annotation
	 */
	public abstract void addContext(NonTerminal n, Context c);

	protected String getError(CodeLocation l) {
		return "Error on line " + l.getLine() + " in " + l.getFile();
	}
}
