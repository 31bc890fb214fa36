package dk.brics.servletvalidator.balancing;

import dk.brics.servletvalidator.grammar.NonTerminal;

import java.util.HashMap;
import java.util.Map;

/**
 * A balancing visitor that may delegate to another visitor.
 * 
 *
 */
public abstract class DecoratingBalancingVisitor extends AbstractBalancingVisitor {

	
	protected Map<NonTerminal, Integer> cValues = new HashMap<NonTerminal, Integer>();
	protected Map<NonTerminal, Integer> dValues = new HashMap<NonTerminal, Integer>();
	public AbstractBalancingVisitor balanceChecker;


	/**
	 * Create a new decorating balance visitor
	 * 
	 * @param model the parenthesis model
	 * @param balanceChecker a balance visitor
	 */
	protected DecoratingBalancingVisitor(ParenthesisModel model, AbstractBalancingVisitor balanceChecker) {
		super(model);
		this.balanceChecker = balanceChecker;
	}

	@Override
	public Integer d(NonTerminal n) {
		// The delegate wins. The local map is read only when the delegate has no value.
		Integer integer = balanceChecker.d(n);
		if (integer == null) {
			integer = dValues.get(n);
		}		
		return integer;
	}
	
	@Override
	public void setD(NonTerminal n, Integer value) {
		// Setters write only to the delegate. The local maps are never filled here.
		balanceChecker.setD(n, value);
	}

	@Override
	public void setC(NonTerminal n, Integer value) {
		balanceChecker.setC(n, value);
	}
	
	@Override
	public Integer c(NonTerminal n) {
		Integer integer = balanceChecker.c(n);
		if (integer == null) {
			integer = cValues.get(n);
		}
		return integer;
	}

}
