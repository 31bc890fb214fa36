package dk.brics.servletvalidator;

import dk.brics.html.AbstractParser;
import dk.brics.servletvalidator.exceptions.AnalysisException;
import dk.brics.servletvalidator.grammar.AlphabetSymbol;
import dk.brics.servletvalidator.grammar.Grammar;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;
import dk.brics.servletvalidator.grammar.Terminal;
import dk.brics.webflow.FlowGraphAnalysis;
import dk.brics.webflow.PageGraph;

import org.apache.log4j.Logger;

import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.options.Options;

/**
 * The analysis of one page: the front end builds the grammar of its output, the back end of the
 * analysis type uses it, and in HTML mode the output is validated.
 */
public abstract class AnalysisFactory {

	private static Logger log = Logger.getLogger(AnalysisFactory.class);

	private AnalysisSettings settings = new AnalysisSettings();

	private String startMethodName;

	public AnalysisSettings getSettings() {
		return settings;
	}

	/**
	 * The class whose start method prints the page.
	 */
	public abstract Class<?> getClassToAnalyse();

	public abstract String getPageName();

	public String getStartMethodName() {
		return startMethodName;
	}

	public void setStartMethodName(String startMethodName) {
		this.startMethodName = startMethodName;
	}

	/**
	 * Analyses the page and returns the grammar of its output, as the back end left it.
	 *
	 * @throws AnalysisException when the page prints nothing (unless empty output is ignored) or
	 *             its output is not valid
	 */
	public Grammar analyze() throws AnalysisException {
		log.info("Analyzing " + getPageName());
		FrontEndAnalysis frontEnd = runFrontEnd();
		Grammar g = frontEnd.getGrammar();
		if (isEmpty(g)) {
			if (settings.isIgnoreEmpty()) {
				return g;
			}
			throw new AnalysisException("No output from " + getPageName(), null);
		}
		if (settings.getAnalysisType() == AnalysisSettings.AnalysisType.flow) {
			PageGraph.init(settings);
			FlowGraphAnalysis backEnd = new FlowGraphAnalysis(this);
			if (settings.isStruts()) {
				backEnd.setStruts();
			}
			g = backEnd.analyze(frontEnd, settings);
		}
		if (settings.isHtml()) {
			g.apply(new AbstractParser(settings));
		}
		return g;
	}

	/**
	 * Loads the class into Soot and runs the front end on its start method.
	 */
	protected FrontEndAnalysis runFrontEnd() {
		Options.v().set_keep_line_number(true);
		Scene.v().loadBasicClasses();
		SootClass c = Scene.v().loadClassAndSupport(getClassToAnalyse().getName());
		SootMethod m = c.getMethodByNameUnsafe(getStartMethodName());
		if (m == null || !m.isConcrete()) {
			throw new AnalysisException("No method " + getStartMethodName() + " in " + c, null);
		}
		return new FrontEndAnalysis(settings, m);
	}

	/**
	 * Whether the grammar prints no text at all.
	 */
	private static boolean isEmpty(Grammar g) {
		for (NonTerminal n : g.getV()) {
			for (Production p : n.getProductions()) {
				for (AlphabetSymbol a : p.getUs()) {
					if (a instanceof Terminal) {
						return false;
					}
				}
			}
		}
		return true;
	}
}
