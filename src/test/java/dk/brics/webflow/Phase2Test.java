/*
 * Runs phase 2 through AnalysisRunner on the example application, with hidden-field summaries
 * built by hand in place of phase 1's output. soot sets Soot's global options and creates one
 * AnalysisSettings shared by both tests. The JSP test reads its counts from an
 * InteractionResultStats object that analyseJSPs fills; the Struts test captures what testStruts
 * prints.
 */
package dk.brics.webflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dk.brics.automaton.Automaton;
import dk.brics.servletvalidator.AnalysisSettings;
import dk.brics.servletvalidator.StrutsXMLFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import soot.Scene;
import soot.options.Options;

/**
 * Phase 2 on the example, as AnalysisRunner.main runs it: per JSP and per Struts action, the
 * hidden fields that reach the session are unsafe, the others safe.
 */
public class Phase2Test {

	private static AnalysisSettings settings;

	@BeforeClass
	public static void soot() {
		Options.v().set_whole_program(true);
		Options.v().set_allow_phantom_refs(true);
		settings = new AnalysisSettings();
		Scene.v().loadBasicClasses();
	}

	private static Set<Automaton> names(String... names) {
		Set<Automaton> set = new HashSet<Automaton>();
		for (String n : names) {
			set.add(Automaton.makeString(n));
		}
		return set;
	}

	@Test
	public void jspStoringAHiddenFieldInTheSession() {
		Map<String, Set<Automaton>> summary = new HashMap<String, Set<Automaton>>();
		// The same summary that FlowAnalysisTest expects phase 1 to give for save.jsp.
		summary.put("/jsp/save.jsp", names("step", "note"));
		InteractionResultStats stats = new InteractionResultStats();
		new AnalysisRunner(settings).analyseJSPs(summary, "example", stats, new InformationFlowFunctionTransfers(),
				new GlobalStateResultFunctionTransfers());
		// Of step and note, only step reaches the session, leaving note as the single safe
		// parameter.
		assertEquals(names("step"), stats.unSafeParameterNames);
		assertEquals(1, stats.safeParameters);
	}

	@Test
	public void actionsStoringAPropertyInTheSession() {
		Map<String, Set<Automaton>> summary = new HashMap<String, Set<Automaton>>();
		// The keys have both forms, an action name and a path with a slash.
		summary.put("register", names("plan", "email"));
		summary.put("/confirm", names("code", "comment"));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			new AnalysisRunner(settings).testStruts(new StrutsXMLFile(new File("example/struts.xml")), summary);
		} finally {
			System.setOut(out);
		}
		// Four names across both entries, of which code and plan reach the session; each prints as
		// [name] because Automaton.toString writes a finite language as its set of strings.
		assertTrue(printed.toString(), printed.toString().contains(
				"Parameters: 4, safe: 2, unsafe: 2"));
		assertTrue(printed.toString(), printed.toString().contains("Unsafe parameter names: [[code], [plan]]"));
	}
}
