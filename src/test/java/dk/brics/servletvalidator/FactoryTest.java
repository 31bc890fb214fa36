/*
 * Runs StaticFileAnalysisFactory on example/jsp/index.jsp in flow mode and reads the link edge it
 * records in the PageGraph singleton. It then checks that JspAnalysisFactory reports an
 * AnalysisException for a JSP whose scriptlet does not compile.
 */
package dk.brics.servletvalidator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dk.brics.automaton.Automaton;
import dk.brics.servletvalidator.exceptions.AnalysisException;
import dk.brics.webflow.Edge;
import dk.brics.webflow.LinksToEdge;
import dk.brics.webflow.Page;
import dk.brics.webflow.PageGraph;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * A static file analysed as its text, and a JSP that Jasper cannot compile.
 */
public class FactoryTest {

	@Test
	public void staticFileGivesItsPageEdges() {
		StaticFileAnalysisFactory fac = new StaticFileAnalysisFactory(new File("example/jsp/index.jsp"));
		fac.getSettings().setBaseDir(new File("example"));
		fac.getSettings().setHtml(true);
		fac.getSettings().setAnalysisType(AnalysisSettings.AnalysisType.flow);
		fac.analyze();
		// PageGraph is a single shared instance, so the loop looks up the page by name and fails
		// if it is absent.
		for (Page p : PageGraph.getInstance().getPages().values()) {
			if (p.getName().equals("/jsp/index.jsp")) {
				Edge link = p.getEdges().iterator().next();
				assertEquals("/jsp/form.jsp", ((Page) link.getTarget()).getName());
				// The link must carry exactly one parameter, named "user".
				assertEquals(Arrays.asList(Automaton.makeString("user")), ((LinksToEdge) link).getParameters());
				return;
			}
		}
		fail();
	}

	@Test
	public void jspThatDoesNotCompileFails() throws IOException {
		File base = Files.createTempDirectory("web").toFile();
		FileWriter w = new FileWriter(new File(base, "bad.jsp"));
		// "int x = ;" is a Java syntax error inside the scriptlet.
		w.write("<% int x = ; %>");
		w.close();
		JspAnalysisFactory fac = new JspAnalysisFactory("/bad.jsp");
		fac.getSettings().setBaseDir(base);
		try {
			fac.getClassToAnalyse();
			fail();
		} catch (AnalysisException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Could not compile"));
		}
	}
}
