/*
 * Runs phase 1, the flow analysis, once over the example web application (five JSPs and two
 * servlets) and checks the page graph it builds. analyzeExample sets Soot's global options and
 * hands each factory to analyze, which applies the same settings, runs it and records each page's
 * outcome in results under its page name. The tests then read PageGraph.getInstance() and results,
 * so they rely on that class-level setup having run first; page and links are lookups over the
 * graph. Two tests instead run AnalysisRunner, or the interface and forward analyses, directly.
 */
package dk.brics.webflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dk.brics.automaton.Automaton;
import dk.brics.servletvalidator.AnalysisFactory;
import dk.brics.servletvalidator.AnalysisSettings;
import dk.brics.servletvalidator.JspAnalysisFactory;
import dk.brics.servletvalidator.ServletAnalysisFactory;
import dk.brics.servletvalidator.exceptions.AnalysisException;
import dk.brics.webflow.samples.FlowSamples;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import soot.Scene;
import soot.SootMethod;
import soot.options.Options;

/**
 * Phase 1 on the example web application, with the settings that AnalysisRunner.testMany uses.
 */
public class FlowAnalysisTest {

	/**
	 * The failure of each analysed page, null when it passed.
	 */
	private static Map<String, AnalysisException> results = new HashMap<String, AnalysisException>();

	@BeforeClass
	public static void analyzeExample() {
		// Whole-program mode and phantom references are global Soot options; with phantom refs
		// Soot loads classes it cannot find as placeholders instead of failing.
		Options.v().set_whole_program(true);
		Options.v().set_allow_phantom_refs(true);
		File base = new File("example");
		// invalid.jsp is analysed with the rest; its failure is stored in results rather than
		// thrown, which is what invalidPageFailsAndValidOnesPass checks.
		for (String jsp : new String[] { "index", "form", "next", "save", "invalid" }) {
			analyze(new JspAnalysisFactory("/jsp/" + jsp + ".jsp"), base);
		}
		analyze(new ServletAnalysisFactory(example.HelloServlet.class), base);
		ServletAnalysisFactory bye = new ServletAnalysisFactory(example.ByeServlet.class);
		// ByeServlet's output is produced in doPost, so the start method is set on the factory
		// before analyze runs it.
		bye.setStartMethodName("doPost");
		analyze(bye, base);
	}

	/**
	 * An AnalysisException is caught and stored, so one failing page does not stop the others;
	 * each analysed page ends with one entry, null when it passed.
	 */
	static void analyze(AnalysisFactory fac, File base) {
		AnalysisSettings settings = fac.getSettings();
		settings.setBaseDir(base);
		settings.setWebXML("WEB-INF/web.xml");
		settings.setHtml(true);
		settings.setAnalysisType(AnalysisSettings.AnalysisType.flow);
		// True for the two servlets and false for each JSP.
		settings.setIgnoreEmpty(fac instanceof ServletAnalysisFactory);
		try {
			fac.analyze();
			results.put(fac.getPageName(), null);
		} catch (AnalysisException e) {
			results.put(fac.getPageName(), e);
		}
	}

	/**
	 * Searches all pages by name; an unknown name fails the test with an AssertionError carrying
	 * that name, rather than returning null.
	 */
	private static Page page(String name) {
		for (Page p : PageGraph.getInstance().getPages().values()) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		throw new AssertionError(name);
	}

	/**
	 * The parameters of the links from one page to another; each link is one list.
	 */
	private static Set<List<Automaton>> links(String from, String to) {
		Set<List<Automaton>> links = new HashSet<List<Automaton>>();
		for (Edge e : page(from).getEdges()) {
			// The target is compared by identity with the Page that page(to) finds, and page(to)
			// repeats its search for every edge.
			if (e instanceof LinksToEdge && e.getTarget() == page(to)) {
				links.add(((LinksToEdge) e).getParameters());
			}
		}
		return links;
	}

	private static Set<Automaton> set(String... names) {
		Set<Automaton> set = new HashSet<Automaton>();
		for (String name : names) {
			set.add(Automaton.makeString(name));
		}
		return set;
	}

	@Test
	public void linkCarriesItsParameter() {
		// index.jsp must have exactly one link to form.jsp, and that link carries the single
		// parameter user.
		assertEquals(Collections.singleton(Arrays.asList(Automaton.makeString("user"))),
				links("/jsp/index.jsp", "/jsp/form.jsp"));
	}

	@Test
	public void formSubmitsItsInputsWithHiddenOnesMarked() {
		Map<Automaton, Boolean> inputs = new HashMap<Automaton, Boolean>();
		for (Edge e : page("/jsp/form.jsp").getEdges()) {
			// Every edge of form.jsp is cast to IncludeEdge, so any other kind of edge there fails
			// the test with a ClassCastException.
			Form form = ((IncludeEdge) e).getTarget();
			assertEquals("next.jsp", form.getName());
			for (Edge submit : form.getEdges()) {
				assertSame(page("/jsp/next.jsp"), submit.getTarget());
			}
			for (Form.Input input : form.getInputNames()) {
				// Inputs of all the forms merge into one map; a name seen twice keeps the flag of
				// the last form visited.
				inputs.put(input.name, input.mightBeHidden);
			}
		}
		Map<Automaton, Boolean> expected = new HashMap<Automaton, Boolean>();
		// step and note might be hidden inputs, and color is a visible one.
		expected.put(Automaton.makeString("step"), true);
		expected.put(Automaton.makeString("note"), true);
		expected.put(Automaton.makeString("color"), false);
		assertEquals(expected, inputs);
	}

	@Test
	public void summaryHasHiddenFieldsOfTargetsAndForwards() {
		// Maps a page name to the names of the hidden fields that can reach that page.
		Map<String, Set<Automaton>> summary = PageGraph.getInstance().getHiddenFieldSummary();
		assertEquals(set("user"), summary.get("/jsp/form.jsp"));
		assertEquals(set("step", "note"), summary.get("/jsp/next.jsp"));
		// the servlet links with note; next.jsp forwards step to save.jsp
		assertEquals(set("step", "note"), summary.get("/jsp/save.jsp"));
		// The forward target is recorded exactly as it is written, relative and without a leading
		// slash.
		assertEquals(Collections.singleton("save.jsp"), page("/jsp/next.jsp").getForwardsTo());
	}

	@Test
	public void servletOutputGivesEdges() {
		// a concatenation with a parameter, through a helper method
		assertEquals(Collections.singleton(Arrays.asList(Automaton.makeString("note"))),
				links("example.HelloServlet", "/jsp/save.jsp"));
		// StringBuilder appends
		assertEquals(Collections.singleton(Collections.<Automaton> emptyList()),
				links("example.ByeServlet", "/jsp/index.jsp"));
		// getUses gives the request parameters the servlet reads: only name here.
		assertEquals(set("name"), ((DynamicPage) page("example.HelloServlet")).getUses());
	}

	@Test
	public void invalidPageFailsAndValidOnesPass() {
		// An entry of null would make getMessage throw, so this also checks that invalid.jsp
		// failed, and with the HTML check that UL content is not allowed.
		assertTrue(results.get("/jsp/invalid.jsp").getMessage().contains("not allowed in UL"));
		for (String page : new String[] { "/jsp/index.jsp", "/jsp/form.jsp", "/jsp/next.jsp", "/jsp/save.jsp",
				"example.HelloServlet", "example.ByeServlet" }) {
			// containsKey tells a page that passed (value null) from one that was never analysed
			// (no entry).
			assertTrue(page, results.containsKey(page));
			assertNull(page, results.get(page));
		}
	}

	@Test
	public void withoutOrWithAMissingJspDirTheServletsAreStillAnalysed() throws Exception {
		// testMany reports only by printing, so System.out is swapped for a buffer; the finally
		// restores it even when testMany throws.
		PrintStream out = System.out;
		// null means no JSP directory is given, and nojsp names one that is missing; either way
		// only the two servlets should be counted.
		for (String jspDir : new String[] { null, "nojsp" }) {
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			System.setOut(new PrintStream(printed));
			try {
				new AnalysisRunner(new AnalysisSettings()).testMany("example", jspDir, "WEB-INF/web.xml",
						AnalysisSettings.AnalysisType.flow);
			} finally {
				System.setOut(out);
			}
			assertTrue(printed.toString(), printed.toString().contains("Result: 2 passed, 0 failed"));
		}
	}

	@Test
	public void extraAnalysesFollowAVoidHelperAndSkipAnAbstractHook() {
		SootMethod m = Scene.v().loadClassAndSupport(FlowSamples.Forwarding.class.getName()).getMethodByName("page");
		// first, as the forward analysis loads the bodies of all the class's methods
		InterfaceInferencer reads = new InterfaceInferencer();
		reads.analyze(m);
		// The parameter read inside the static helper log is credited to page, which calls it.
		assertEquals(set("who"), reads.getResult());
		ForwardAnalysis forwards = new ForwardAnalysis();
		forwards.analyze(m);
		// The abstract hook has no body, yet the analysis of page still finds its single forward.
		assertEquals(Collections.singletonList("save.jsp"), forwards.getResult());
	}

	@Test
	public void dotNamesPagesAndEdges() {
		String dot = PageGraph.getInstance().toDot();
		assertTrue(dot, dot.contains("/jsp/index.jsp : DynamicPage"));
		assertTrue(dot, dot.contains("[label=\"Link: user\"]"));
		assertTrue(dot, dot.contains("[label=\"Submit: "));
		// (h) marks an input that might be hidden, as step is in form.jsp's form.
		assertTrue(dot, dot.contains("step (h)"));
	}
}
