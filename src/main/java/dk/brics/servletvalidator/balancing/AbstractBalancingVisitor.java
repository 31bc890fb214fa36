package dk.brics.servletvalidator.balancing;

import dk.brics.servletvalidator.grammar.AbstractGrammarEntityVisitor;
import dk.brics.servletvalidator.grammar.AlphabetSymbol;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Terminal;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * A balancing visitor.
 * 
 *
 */
public abstract class AbstractBalancingVisitor extends AbstractGrammarEntityVisitor {


	private ParenthesisModel model;
	
	/**
	 * Create a new balance visitor with the model.
	 * 
	 * @param model the parenthesis model
	 */
	protected AbstractBalancingVisitor(ParenthesisModel model) {
		this.model = model;
	}
	
	/**
	 * @param n the non terminal
	 * @return imbalance degree of the non terminal
	 */
	public abstract Integer c(NonTerminal n);
	
	/**
	 * @param s the string
	 * @return the imbalance factor of the string
	 */
	protected int c(List<? extends  AlphabetSymbol> s) {
		// Sum of the per-symbol imbalance degrees. Example: start, end, start gives 1. An empty
		// list gives 0.
		int c = 0;
		
		for (AlphabetSymbol t : s) {
			c += c(t);
		}
		return c;
	}
	
	/**
	 * @param t the terminal
	 * @return the imbalance factor of the string
	 */
	public int c(Terminal t) {
		int c = 0;
		// A start parenthesis counts +1 and an end parenthesis -1. Any other terminal counts 0.
		if (model.isStartParenthesis(t)) {
			c++;
		} else if (model.isEndParenthesis(t)) {
			c--;
		}
		return c;
	}
	
	/**
	 * @param list the string
	 * @return the variance doundation of list
	 */
	public int d(List<Terminal> list) {
		// For each end parenthesis, takes 1 minus the imbalance of the symbols before it, and
		// returns the maximum, never below 0. Example: end, end gives max(1, 2) = 2.
		int d = 0;
		LinkedList<Terminal> end = new LinkedList<Terminal>(list);
		ListIterator<Terminal> it = list.listIterator(list.size());
		while (it.hasPrevious()) {
			// Trim first, so end holds exactly the prefix before the symbol read next.
			end.removeLast();
			Terminal t = it.previous();
			if (model.isEndParenthesis(t)) {
				int val = 1 - c(end);
				d = d < val ? val : d;
			}
		}
		return d;
	}
	
	/**
	 * @param t the terminal
	 * @return the variance foundation of the string
	 */
	public int d(Terminal t) {
		if (model.isEndParenthesis(t)) {
			return 1;
		}
		return 0;
	}
	
	/**
	 * @param n the non terminal
	 * @return the variance foundation of n
	 */
	public abstract Integer d(NonTerminal n);
	
	/**
	 * Set the variance foundation for the non terminal
	 * @param n the non terminal
	 * @param value the variance foundation
	 */
	public abstract void setD(NonTerminal n, Integer value);
	
	/**
	 * @param a the alphabet symbol
	 * @return the imbalance degree of a
	 */
	public int c(AlphabetSymbol a) {
		if (a instanceof Terminal) {
			return c((Terminal) a);
		}
		// Any non-terminal symbol is cast to NonTerminal. A null result from the abstract c throws
		// when unboxed to int.
		return c((NonTerminal) a);
	}
	
	/**
	 * Set the imbalance degree of the given non terminal.
	 * @param n the non terminal
	 * @param value the imbalance degree
	 */
	public abstract void setC(NonTerminal n, Integer value);
	
	/**
	 * @param string a string
	 * @return the variance foundation for a string of non- and ther terminal
	 * symbols
	 */
	protected Integer d_2(List<AlphabetSymbol> string) {
		// Like d(List), but every symbol contributes its own foundation minus the imbalance of its
		// prefix. A null d of a non terminal throws when unboxed.
		int d = 0;
		
		LinkedList<AlphabetSymbol> end = new LinkedList<AlphabetSymbol>(string);
		ListIterator<AlphabetSymbol> it = string.listIterator(string.size());
		while (it.hasPrevious()) {
			end.removeLast();
			AlphabetSymbol a = it.previous();
			int val;
			if (a instanceof Terminal) {
				Terminal t = (Terminal) a;
				val = d(t) - c(end);
			} else {
				NonTerminal nt = (NonTerminal) a;
				val = d(nt) - c(end);
			}
			d = d < val ? val : d;
		}
		return d;
	}
	
	
}
