/*
 * Runs phase 1 on register.jsp with a struts.xml given, and checks that the hidden field plan of
 * its Struts form is filed in the summary under /register, the path of the form's action. The
 * settings match those of FlowAnalysisTest.analyze plus the Struts file.
 */
package dk.brics.webflow;

import static org.junit.Assert.assertEquals;

import dk.brics.automaton.Automaton;
import dk.brics.servletvalidator.AnalysisSettings;
import dk.brics.servletvalidator.JspAnalysisFactory;
import dk.brics.servletvalidator.StrutsXMLFile;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

import soot.options.Options;

/**
 * Phase 1 with a struts.xml: the hidden field of a Struts form reaches the summary under the path
 * of the form's action.
 */
public class StrutsFlowTest {

	@Test
	public void strutsHiddenFieldReachesItsAction() {
		Options.v().set_whole_program(true);
		Options.v().set_allow_phantom_refs(true);
		File base = new File("example");
		JspAnalysisFactory fac = new JspAnalysisFactory("/jsp/register.jsp");
		AnalysisSettings settings = fac.getSettings();
		settings.setBaseDir(base);
		settings.setWebXML("WEB-INF/web.xml");
		settings.setHtml(true);
		settings.setAnalysisType(AnalysisSettings.AnalysisType.flow);
		settings.setStrutsXMLFile(new StrutsXMLFile(new File(base, "struts.xml")));
		// Unlike FlowAnalysisTest.analyze, nothing is caught here, so any exception from the
		// analysis fails the test.
		fac.analyze();
		assertEquals(Collections.singleton(Automaton.makeString("plan")),
				PageGraph.getInstance().getHiddenFieldSummary().get("/register"));
	}
}
