package dk.brics.servletvalidator;

import dk.brics.servletvalidator.exceptions.AnalysisException;
import dk.brics.servletvalidator.grammar.AbstractGrammarEntityVisitor;
import dk.brics.servletvalidator.grammar.AlphabetSymbol;
import dk.brics.servletvalidator.grammar.AnyTerminal;
import dk.brics.servletvalidator.grammar.Grammar;
import dk.brics.servletvalidator.grammar.Production;
import dk.brics.servletvalidator.grammar.Terminal;

import java.util.LinkedList;

/**
 * A back end: it takes the grammar that the front end built for a page and checks or uses it.
 */
public abstract class AbstractBackEndAnalysis {

	/**
	 * The XML tokens, longest first, so that "</" is found before "<".
	 */
	private static final Terminal[] TOKENS = {
		XMLSyntaxConstants.endStart, XMLSyntaxConstants.shortEnd, XMLSyntaxConstants.attributeValDoubleStart,
		XMLSyntaxConstants.attributeValSingleStart, XMLSyntaxConstants.special, XMLSyntaxConstants.comment,
		XMLSyntaxConstants.lt, XMLSyntaxConstants.gt, XMLSyntaxConstants.equals, XMLSyntaxConstants.quot,
		XMLSyntaxConstants.singleQuot, XMLSyntaxConstants.slash, XMLSyntaxConstants.space,
		XMLSyntaxConstants.newLine
	};

	protected abstract AnalysisSettings getSettings();

	/**
	 * Analyses the grammar of the front end and returns the grammar that the checks run on.
	 */
	public abstract Grammar analyze(FrontEndAnalysis frontEnd, AnalysisSettings settings) throws AnalysisException;

	/**
	 * Splits the text of every terminal into the XML tokens and the text between them, each piece
	 * keeping the terminal's location, then joins the text between the tokens back together.
	 */
	public void assemble(Grammar g) {
		g.apply(new AbstractGrammarEntityVisitor() {
			@Override
			public void out(Production production) {
				LinkedList<AlphabetSymbol> us = new LinkedList<AlphabetSymbol>();
				for (AlphabetSymbol a : production.getUs()) {
					if (a instanceof Terminal && !(a instanceof AnyTerminal)) {
						split((Terminal) a, us);
					} else {
						us.add(a);
					}
				}
				production.getUs().clear();
				production.getUs().addAll(us);
			}
		});
		g.apply(new XMLTerminalReducer(getSettings()));
	}

	private static void split(Terminal t, LinkedList<AlphabetSymbol> us) {
		String s = t.getSymbol();
		StringBuffer text = new StringBuffer();
		int i = 0;
		tokens: while (i < s.length()) {
			for (Terminal token : TOKENS) {
				if (s.startsWith(token.getSymbol(), i)) {
					if (text.length() != 0) {
						us.add(new Terminal(text.toString(), t.getCodeLocation()));
						text = new StringBuffer();
					}
					us.add(new Terminal(token.getSymbol(), t.getCodeLocation()));
					i += token.getSymbol().length();
					continue tokens;
				}
			}
			text.append(s.charAt(i++));
		}
		if (text.length() != 0) {
			us.add(new Terminal(text.toString(), t.getCodeLocation()));
		}
	}
}
