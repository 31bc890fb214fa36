/*
 * Rewrites each visited production so that every run of adjacent ordinary terminals becomes one
 * terminal holding their concatenated text. Special markup terminals and nonterminals stay as
 * separate symbols and act as boundaries between runs.
 */
package dk.brics.servletvalidator;

import dk.brics.servletvalidator.grammar.AbstractGrammarEntityVisitor;
import dk.brics.servletvalidator.grammar.AlphabetSymbol;
import dk.brics.servletvalidator.grammar.AnyTerminal;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;
import dk.brics.servletvalidator.grammar.Terminal;

import java.util.LinkedList;

/**
 * Reduces strings of XML terminals to strings.
 */
public class XMLTerminalReducer extends AbstractGrammarEntityVisitor {
	
	/**
	 * Read only in isSpecial, to decide whether "/>" counts as a boundary.
	 */
	private AnalysisSettings settings;

	
	/**
	 * Create a new XML terminal reducer using the given settings.
	 * 
	 * @param settings the settings
	 */
	public XMLTerminalReducer(AnalysisSettings settings) {
		this.settings = settings;
	}
	
	@Override
	public void out(Production production) {
		NonTerminal nonterminal = production.getNonTerminal();
		LinkedList<AlphabetSymbol> newUs = new LinkedList<AlphabetSymbol>();
		// Collects the text of the current run of ordinary terminals.
		StringBuffer buf = new StringBuffer();
		for (AlphabetSymbol symbol : production.getUs()) {
			if (symbol instanceof Terminal) {
				if (!isSpecial((Terminal) symbol)) {
					buf.append(((Terminal) symbol).getSymbol());
				}
				else {
					// Flushing before adding the special terminal keeps symbol order, e.g.
					// "d","iv","<" becomes "div","<".
					if (buf.length() != 0) {
						newUs.add(new Terminal(buf.toString()));
						buf = new StringBuffer();
					}
					newUs.add(symbol);
				}
			}
			else {
				if (buf.length() != 0) {
					newUs.add(new Terminal(buf.toString()));
					buf = new StringBuffer();
				}
				newUs.add(symbol);
			}
		}
		// Flushes a run that ends the production, so a trailing "a","b" becomes "ab".
		if (buf.length() != 0) {
			newUs.add(new Terminal(buf.toString()));
		}
		// Replaces the production with its rebuilt copy, even when nothing was merged.
		nonterminal.removeProduction(production);
		nonterminal.addProduction(new Production(newUs));
	}
	
	/**
	 * Also true for any AnyTerminal. "/>" counts only when short tags are enabled; newLine is not
	 * listed, so it is merged into text.
	 */
	public boolean isSpecial(Terminal t) {
		if (t.equals(XMLSyntaxConstants.attributeValDoubleStart)) {
			return true;
		} 
		else if (t.equals(XMLSyntaxConstants.attributeValSingleStart)) {
			return true;
		} 
		else if (t.equals(XMLSyntaxConstants.endStart)) {
			return true;
		} 
		else if (t.equals(XMLSyntaxConstants.equals)) {
			return true;
		} 
		else if (t.equals(XMLSyntaxConstants.gt)) {
			return true;
		} 
		else if (t.equals(XMLSyntaxConstants.lt)) {
			return true;
		} 
		else if (t.equals(XMLSyntaxConstants.quot)) {
			return true;
		} 
		else if (t.equals(XMLSyntaxConstants.shortEnd) && settings.isShortTag()) {
			return true;
		} 
		else if (t.equals(XMLSyntaxConstants.singleQuot)) {
			return true;
		} 
		else if (t.equals(XMLSyntaxConstants.slash)) {
			return true;
		} 
		else if (t.equals(XMLSyntaxConstants.space)) {
			return true;
		} 
		else if (t.equals(XMLSyntaxConstants.comment)) {
			return true;
		} 
		else if (t.equals(XMLSyntaxConstants.special)) {
			return true;
		} 
		else if (t instanceof AnyTerminal) {
			return true;
		}
		return false;
	}
	
	
}
