package dk.brics.servletvalidator;

import dk.brics.servletvalidator.flowgraph.FlowGraph;
import dk.brics.servletvalidator.grammar.AlphabetSymbol;
import dk.brics.servletvalidator.grammar.AnyTerminal;
import dk.brics.servletvalidator.grammar.Grammar;
import dk.brics.servletvalidator.grammar.NonTerminal;
import dk.brics.servletvalidator.grammar.Production;
import dk.brics.servletvalidator.grammar.Terminal;
import dk.brics.webflow.ExtraAnalysis;
import dk.brics.webflow.ForwardAnalysis;
import dk.brics.webflow.InterfaceInferencer;
import dk.brics.webflow.struts.StrutsHiddenFieldAnalysis;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import soot.Body;
import soot.CharType;
import soot.IntType;
import soot.Local;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.SootMethodRef;
import soot.Type;
import soot.Unit;
import soot.Value;
import soot.jimple.AssignStmt;
import soot.jimple.DefinitionStmt;
import soot.jimple.DynamicInvokeExpr;
import soot.jimple.InstanceInvokeExpr;
import soot.jimple.IntConstant;
import soot.jimple.InvokeExpr;
import soot.jimple.NewExpr;
import soot.jimple.SpecialInvokeExpr;
import soot.jimple.Stmt;
import soot.jimple.StringConstant;
import soot.jimple.ThrowStmt;
import soot.toolkits.graph.BriefUnitGraph;
import soot.toolkits.scalar.LocalDefs;
import soot.toolkits.scalar.SimpleLocalDefs;

/**
 * Builds the grammar of what a method prints, from its Jimple and that of the application methods
 * it calls: each statement has a nonterminal that derives what the statement prints, then the
 * nonterminal of a successor. A return ends the output; a throw derives nothing.
 */
public class FrontEndAnalysis {

	private static Logger log = Logger.getLogger(FrontEndAnalysis.class);

	private static final Set<String> WRITERS = new HashSet<String>(Arrays.asList("java.io.Writer",
			"java.io.PrintWriter", "javax.servlet.jsp.JspWriter", "javax.servlet.ServletOutputStream"));

	private static final Set<String> PRINTS = new HashSet<String>(Arrays.asList("print", "println", "write", "append"));

	private static final Set<String> BUILDERS = new HashSet<String>(Arrays.asList("java.lang.StringBuilder",
			"java.lang.StringBuffer"));

	private AnalysisSettings settings;

	private Grammar grammar;

	private FlowGraph flowGraph = new FlowGraph();

	private SootClass startClass;

	/**
	 * The start nonterminal of each method whose grammar is built or being built.
	 */
	private Map<SootMethod, NonTerminal> starts = new HashMap<SootMethod, NonTerminal>();

	/**
	 * Builds the grammar of m's output and runs the extra analyses on m.
	 */
	public FrontEndAnalysis(AnalysisSettings settings, SootMethod m) {
		this.settings = settings;
		startClass = m.getDeclaringClass();
		grammar = new Grammar(build(m));
		grammar.reduce();
		List<ExtraAnalysis<?>> analyses = new LinkedList<ExtraAnalysis<?>>();
		analyses.add(new InterfaceInferencer());
		analyses.add(new ForwardAnalysis());
		if (settings.isStruts()) {
			analyses.add(new StrutsHiddenFieldAnalysis());
		}
		for (ExtraAnalysis<?> analysis : analyses) {
			analysis.analyze(m);
			flowGraph.addResult(analysis);
		}
	}

	/**
	 * A front end whose grammar is given, with no flow results.
	 */
	FrontEndAnalysis(AnalysisSettings settings, Grammar grammar) {
		this.settings = settings;
		this.grammar = grammar;
	}

	public Grammar getGrammar() {
		return grammar;
	}

	public FlowGraph getFlowGraph() {
		return flowGraph;
	}

	/**
	 * The start nonterminal of m's output. A method that is being built (a recursive call) gets
	 * the nonterminal it already has.
	 */
	private NonTerminal build(SootMethod m) {
		NonTerminal start = starts.get(m);
		if (start != null) {
			return start;
		}
		log.debug("Building the grammar of " + m);
		Scene.v().forceResolve(m.getDeclaringClass().getName(), SootClass.BODIES);
		Body body = m.retrieveActiveBody();
		BriefUnitGraph graph = new BriefUnitGraph(body);
		LocalDefs defs = new SimpleLocalDefs(graph);
		Map<Unit, NonTerminal> nodes = new HashMap<Unit, NonTerminal>();
		Unit first = body.getUnits().getFirst();
		start = node(nodes, first);
		starts.put(m, start);
		LinkedList<Unit> workList = new LinkedList<Unit>();
		workList.add(first);
		Set<Unit> done = new HashSet<Unit>();
		while (!workList.isEmpty()) {
			Stmt s = (Stmt) workList.removeFirst();
			if (!done.add(s)) {
				continue;
			}
			List<AlphabetSymbol> printed = prints(m, body, defs, s);
			List<Unit> succs = graph.getSuccsOf(s);
			if (succs.isEmpty() && !(s instanceof ThrowStmt)) {
				// return: the output ends here
				nodes.get(s).addProduction(new Production(printed));
			}
			for (Unit succ : succs) {
				List<AlphabetSymbol> us = new LinkedList<AlphabetSymbol>(printed);
				us.add(node(nodes, succ));
				nodes.get(s).addProduction(new Production(us));
				workList.add(succ);
			}
		}
		return start;
	}

	private static NonTerminal node(Map<Unit, NonTerminal> nodes, Unit u) {
		NonTerminal n = nodes.get(u);
		if (n == null) {
			n = new NonTerminal();
			nodes.put(u, n);
		}
		return n;
	}

	/**
	 * What the statement prints: the text of a print call, or the output of the application
	 * method that it calls.
	 */
	private List<AlphabetSymbol> prints(SootMethod m, Body body, LocalDefs defs, Stmt s) {
		List<AlphabetSymbol> printed = new LinkedList<AlphabetSymbol>();
		if (!s.containsInvokeExpr()) {
			return printed;
		}
		InvokeExpr e = s.getInvokeExpr();
		SootMethodRef ref = e.getMethodRef();
		CodeLocation location = new CodeLocation(m.getDeclaringClass().getName(), s.getJavaSourceStartLineNumber());
		if (PRINTS.contains(ref.getName()) && WRITERS.contains(ref.getDeclaringClass().getName())) {
			if (e.getArgCount() == 1) {
				boolean character = ref.getName().equals("write") || ref.getParameterType(0) instanceof CharType;
				printed.addAll(valueOf(e.getArg(0), character, s, body, defs, location));
			} else if (e.getArgCount() > 1) {
				printed.add(new AnyTerminal(location));
			}
			if (ref.getName().equals("println")) {
				printed.add(new Terminal("\n", location));
			}
			return printed;
		}
		if (e instanceof DynamicInvokeExpr) {
			return printed;
		}
		SootMethod callee;
		try {
			callee = e.getMethod();
		} catch (RuntimeException ex) {
			return printed;
		}
		if (callee.isConcrete() && isApplication(callee.getDeclaringClass())) {
			printed.add(build(callee));
		}
		return printed;
	}

	/**
	 * Whether the class is the analysed one or is read from a folder, not from the JDK or a jar.
	 */
	private boolean isApplication(SootClass c) {
		if (c == startClass) {
			return true;
		}
		URL url = getClass().getClassLoader().getResource(c.getName().replace('.', '/') + ".class");
		return url != null && url.getProtocol().equals("file");
	}

	/**
	 * The text of a value printed at statement s: a constant, the pieces of a concatenation, or
	 * any text. An int constant is printed only as a character, when the call prints one.
	 */
	private List<AlphabetSymbol> valueOf(Value v, boolean character, Stmt s, Body body, LocalDefs defs, CodeLocation location) {
		List<AlphabetSymbol> pieces = new LinkedList<AlphabetSymbol>();
		if (v instanceof StringConstant) {
			pieces.add(new Terminal(((StringConstant) v).value, location));
		} else if (v instanceof IntConstant && character) {
			pieces.add(new Terminal(String.valueOf((char) ((IntConstant) v).value), location));
		} else if (v instanceof Local && defs.getDefsOfAt((Local) v, s).size() == 1) {
			DefinitionStmt def = (DefinitionStmt) defs.getDefsOfAt((Local) v, s).get(0);
			Value right = def.getRightOp();
			if (right instanceof StringConstant || right instanceof Local) {
				return valueOf(right, character, def, body, defs, location);
			} else if (right instanceof DynamicInvokeExpr
					&& ((DynamicInvokeExpr) right).getBootstrapMethodRef().getName().equals("makeConcatWithConstants")) {
				return concatenation((DynamicInvokeExpr) right, def, body, defs, location);
			} else if (right instanceof InstanceInvokeExpr && ((InstanceInvokeExpr) right).getMethodRef().getName().equals("toString")
					&& isBuilder(((InstanceInvokeExpr) right).getBase())) {
				return builder((Local) ((InstanceInvokeExpr) right).getBase(), def, body, defs, location);
			}
			pieces.add(new AnyTerminal(location));
		} else {
			pieces.add(new AnyTerminal(location));
		}
		return pieces;
	}

	/**
	 * The pieces of an invokedynamic concatenation: its recipe holds \u0001 for each argument and
	 * \u0002 for each further constant of the bootstrap arguments.
	 */
	private List<AlphabetSymbol> concatenation(DynamicInvokeExpr e, Stmt s, Body body, LocalDefs defs, CodeLocation location) {
		List<AlphabetSymbol> pieces = new LinkedList<AlphabetSymbol>();
		List<Value> constants = e.getBootstrapArgs();
		String recipe = ((StringConstant) constants.get(0)).value;
		int arg = 0;
		int constant = 1;
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < recipe.length(); i++) {
			char c = recipe.charAt(i);
			if (c == '\u0001' || c == '\u0002') {
				if (text.length() != 0) {
					pieces.add(new Terminal(text.toString(), location));
					text = new StringBuffer();
				}
				if (c == '\u0001') {
					Value v = e.getArg(arg++);
					pieces.addAll(valueOf(v, v.getType() instanceof CharType, s, body, defs, location));
				} else {
					pieces.addAll(valueOf(constants.get(constant++), false, s, body, defs, location));
				}
			} else {
				text.append(c);
			}
		}
		if (text.length() != 0) {
			pieces.add(new Terminal(text.toString(), location));
		}
		return pieces;
	}

	/**
	 * The pieces appended to a StringBuilder (or StringBuffer) before statement s: those of
	 * chained append calls, or of the constructor and the append calls that follow the builder's
	 * creation, on the builder or on a local assigned from such an append.
	 */
	private List<AlphabetSymbol> builder(Local b, Stmt s, Body body, LocalDefs defs, CodeLocation location) {
		List<AlphabetSymbol> pieces = new LinkedList<AlphabetSymbol>();
		List<Unit> bDefs = defs.getDefsOfAt(b, s);
		if (bDefs.size() != 1) {
			pieces.add(new AnyTerminal(location));
			return pieces;
		}
		DefinitionStmt def = (DefinitionStmt) bDefs.get(0);
		Value right = def.getRightOp();
		if (right instanceof NewExpr) {
			Set<Value> chain = new HashSet<Value>(Arrays.asList(b));
			for (Unit u = body.getUnits().getSuccOf(def); u != null && u != s; u = body.getUnits().getSuccOf(u)) {
				if (((Stmt) u).containsInvokeExpr() && ((Stmt) u).getInvokeExpr() instanceof InstanceInvokeExpr) {
					InstanceInvokeExpr call = (InstanceInvokeExpr) ((Stmt) u).getInvokeExpr();
					String name = call.getMethodRef().getName();
					if (chain.contains(call.getBase()) && call.getArgCount() == 1 && (name.equals("append")
							|| name.equals("<init>") && call instanceof SpecialInvokeExpr)) {
						if (u instanceof AssignStmt) {
							chain.add(((AssignStmt) u).getLeftOp());
						}
						Value arg = call.getArg(0);
						if (!(name.equals("<init>") && arg.getType() instanceof IntType)) {
							pieces.addAll(valueOf(arg, arg.getType() instanceof CharType, (Stmt) u, body, defs, location));
						}
					}
				}
			}
		} else if (right instanceof InstanceInvokeExpr && ((InstanceInvokeExpr) right).getMethodRef().getName().equals("append")
				&& ((InstanceInvokeExpr) right).getArgCount() == 1 && ((InstanceInvokeExpr) right).getBase() instanceof Local) {
			InstanceInvokeExpr call = (InstanceInvokeExpr) right;
			pieces.addAll(builder((Local) call.getBase(), def, body, defs, location));
			Value arg = call.getArg(0);
			pieces.addAll(valueOf(arg, arg.getType() instanceof CharType, def, body, defs, location));
		} else {
			pieces.add(new AnyTerminal(location));
		}
		return pieces;
	}

	private static boolean isBuilder(Value v) {
		Type t = v.getType();
		return v instanceof Local && BUILDERS.contains(t.toString());
	}
}
