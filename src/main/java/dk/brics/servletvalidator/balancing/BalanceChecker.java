package dk.brics.servletvalidator.balancing;

import dk.brics.servletvalidator.balancing.inequality.Node;
import dk.brics.servletvalidator.balancing.inequality.ThetaVarConstructor;
import dk.brics.servletvalidator.exceptions.LanguageNotBalancedException;
import dk.brics.servletvalidator.grammar.Grammar;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;
import dk.brics.servletvalidator.grammar.Terminal;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Checks whether a grammar is has a balanced set of parenthesis. To help locate
 * imbalances in the checked grammar, this grammar also stores samples of each
 * non terminal, a prefix of the strings that each non terminal generates and
 * the imbalance degree of the strings in the prefix. 
 * 
 *
 */
public class BalanceChecker extends AbstractBalancingVisitor {

	private Map<NonTerminal, Integer> dValues = new HashMap<NonTerminal, Integer>();
	private Map<NonTerminal, Integer> cValues = new HashMap<NonTerminal, Integer>();
	private Logger log = Logger.getLogger(BalanceChecker.class);
	private Map<NonTerminal, LinkedList<Terminal>> samples;
	private Map<NonTerminal, LinkedList<Terminal>> prefixes;
	
	/**
	 * Create a new balance checker with a model. The model defines what kinds of
	 * parenthesis that should be checked.
	 * 
	 * @param model the parenthesis model
	 */
	public BalanceChecker(ParenthesisModel model) {
		super(model);
	}


	
	@Override
	public void apply(Grammar g) {
		SamplingVisitor v = new SamplingVisitor();
		g.apply(v);
		samples = v.getSamples();
		prefixes = v.getPrefixes();
		log.info("Doing initial balance checks");
		for (NonTerminal n : g.getS()) {
			// Every start non terminal must generate strings of imbalance 0. A null c here throws
			// on unboxing.
			if (c(n) != 0) {
				throw new LanguageNotBalancedException(getPrettyString(samples.get(n)), getLocation(n.getProductions().iterator().next()));
			}
		}
		// Every production of a non terminal must have the same imbalance as the non terminal's
		// sample.
		for (NonTerminal n : g.getV()) {
			for (Production p : n.getProductions()) {
				int c = c(p.getUs());
				if (c != c(n)) {					
					throw new LanguageNotBalancedException(getPrettyString(prefixes.get(n)) + getPrettyString(samples.get(n)), getLocation(p));
				}
			}
		}
		log.info("Constructing constraint system to check whether the language is balanced");
		// The constructor reads c and d through this checker. The solved node values then become
		// the d values.
		ThetaVarConstructor t = new ThetaVarConstructor(this);
		log.info("Solving constraint system");
		g.apply(t);
		for (NonTerminal n : g.getV()) {
			Node node = t.getNodes().get(n);
			dValues.put(n, node.getValue());
		}
	}
	
	private String getPrettyString(LinkedList<Terminal> list) {
		StringBuffer b = new StringBuffer();
		for (Terminal a : list) {
			b.append(a.toString());
		}
		return b.toString();
	}
	
	@Override
	public Integer c(NonTerminal n) {
		// Memoized. Returns null when n has no sample.
		Integer c = cValues.get(n);
		if (c != null) {
			return c;
		}
		LinkedList<Terminal> s = samples.get(n);
		if (s == null) {
			return null;
		}
		int i = c(s);
		cValues.put(n, i);
		return i;
	}
	
	public int d0(NonTerminal n) {
		return c(prefixes.get(n));
	}
	
	public int dSample(NonTerminal n) {
		return d(samples.get(n));
	}

	@Override
	public Integer d(NonTerminal n) {
		return dValues.get(n);
	}
	
	@Override
	public void setD(NonTerminal n, Integer value) {
		dValues.put(n, value);		
	}

	@Override
	public void setC(NonTerminal n, Integer value) {
		cValues.put(n, value);
	}
	
}
