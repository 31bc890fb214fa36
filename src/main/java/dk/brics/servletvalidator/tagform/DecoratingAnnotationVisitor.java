/*
 * Layers extra context annotations over a wrapped annotator. Lookups consult this visitor's own
 * maps first and fall back to the wrapped one, while both addContext methods write only to the
 * local maps. This lets a pass override or add symbols' contexts without altering the annotator it
 * decorates.
 */
package dk.brics.servletvalidator.tagform;

import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides a implementation of AbstractAnnotationVisitor that subclasses can
 * use as decorator.
 * 
 */
public abstract class DecoratingAnnotationVisitor extends AbstractAnnotationVisitor {

	private AbstractAnnotationVisitor abv;
	/**
	 * An entry here shadows the wrapped annotator's context for the same non-terminal; a missing
	 * key means the wrapped value still applies.
	 */
	private Map<NonTerminal, Context> additionalContexts = new HashMap<NonTerminal, Context>();
	private Map<Production, Context> additionalProductionContexts = new HashMap<Production, Context>();

	public DecoratingAnnotationVisitor(AbstractAnnotationVisitor abv,
			boolean shouldPrettyPrint) {
		super(shouldPrettyPrint);
		this.abv = abv;
	}

	@Override
	public Context getContext(NonTerminal n) {
		Context context = this.additionalContexts.get(n);
		return (context == null) ? this.abv.getContext(n) : context;
	}

	@Override
	public Context getContext(Production p) {
		Context context = this.additionalProductionContexts.get(p);
		return (context == null) ? this.abv.getContext(p) : context;
	}

	@Override
	public void addContext(Production p, Context c) {
		this.additionalProductionContexts.put(p, c);
	}

	@Override
	public void addContext(NonTerminal n, Context c) {
		this.additionalContexts.put(n, c);
	}
}
