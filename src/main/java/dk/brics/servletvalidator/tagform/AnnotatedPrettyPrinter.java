package dk.brics.servletvalidator.tagform;

import dk.brics.servletvalidator.grammar.Grammar;
import dk.brics.servletvalidator.grammar.GrammarPrettyPrinter;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;
import dk.brics.servletvalidator.grammar.Terminal;

/**
 * Grammar printer that adds the annotator's context, in parentheses, after every name.
 */
public class AnnotatedPrettyPrinter extends GrammarPrettyPrinter {

	private AbstractAnnotationVisitor grammarAnnotater;

	public AnnotatedPrettyPrinter(AbstractAnnotationVisitor grammarAnnotater,
			Grammar g) {
		super(g);
		this.grammarAnnotater = grammarAnnotater;
	}

	/**
	 * Get the name of the non-terminal, printed in easyname style.
	 * 
	 * @param nonTerminal
	 *            The non-terminal to get the easyname of
	 * 
	 * @return The easyname of the non-terminal
	 */
	@Override
	protected String getEasyName(NonTerminal nonTerminal) {
		return super.getEasyName(nonTerminal) + "("
				+ this.grammarAnnotater.getContext(nonTerminal) + ")";
	}

	/**
	 * A terminal with no context yet prints with "(bottom)" after its name.
	 */
	@Override
	public String getTerminalName(Terminal t) {
		return super.getTerminalName(t) + "("
				+ this.grammarAnnotater.getContext(t) + ")";
	}

	/**
	 * The production's context alone, e.g. "(content)".
	 */
	protected String productionHook(Production p) {
		return "(" + this.grammarAnnotater.getContext(p) + ")";
	}

}
