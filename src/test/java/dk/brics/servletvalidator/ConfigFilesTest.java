/*
 * Writes a web.xml and a struts.xml into a temporary folder and checks what WebXMLFile and
 * StrutsXMLFile read from them. For web.xml, each url-pattern becomes its own mapping with an
 * automaton over request paths, and a class that cannot be loaded maps to null. For struts.xml,
 * the actions come back in document order. Each action's path joins namespace and name, its class
 * falls back to null, its automaton matches several path forms, and mayExecute depends on the
 * method attribute.
 */
package dk.brics.servletvalidator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dk.brics.automaton.Automaton;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.apache.jasper.servlet.JspServlet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import soot.SootMethod;
import soot.Type;
import soot.VoidType;

public class ConfigFilesTest {

	/**
	 * A fresh folder is made for each test and removed after it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(String name, String text) throws IOException {
		File f = folder.newFile(name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	@Test
	public void webXMLGivesServletsByPattern() throws IOException {
		File f = write("web.xml", "<!DOCTYPE web-app SYSTEM \"http://localhost/none.dtd\"><web-app>"
				+ "<servlet><servlet-name>j</servlet-name><servlet-class>" + JspServlet.class.getName() + "</servlet-class></servlet>"
				+ "<servlet><servlet-name>m</servlet-name><servlet-class>no.Such</servlet-class></servlet>"
				+ "<servlet-mapping><servlet-name>j</servlet-name><url-pattern>/shop/*</url-pattern><url-pattern>*.do</url-pattern></servlet-mapping>"
				+ "<servlet-mapping><servlet-name>m</servlet-name><url-pattern>/missing</url-pattern></servlet-mapping></web-app>");
		Map<String, Automaton> patterns = new HashMap<String, Automaton>();
		Map<String, Class<? extends HttpServlet>> classes = new HashMap<String, Class<? extends HttpServlet>>();
		// Mappings are keyed by their toString, which the assertions below treat as the
		// url-pattern text.
		for (Map.Entry<WebXMLFile.Mapping, Class<? extends HttpServlet>> e : new WebXMLFile(f).getServlets().entrySet()) {
			patterns.put(e.getKey().toString(), e.getKey().getAutomaton());
			classes.put(e.getKey().toString(), e.getValue());
		}
		// Servlet j has two patterns and m has one, giving three mappings.
		assertEquals(3, patterns.size());
		assertEquals(JspServlet.class, classes.get("*.do"));
		// The mapping of no.Such is kept, but its class is null.
		assertNull(classes.get("/missing"));
		// The pattern matches a path given without its leading slash and with a query string
		// appended.
		assertTrue(patterns.get("/shop/*").run("shop/list?page=2"));
		assertTrue(patterns.get("*.do").run("a/b.do?x=1"));
		assertTrue(patterns.get("/missing").run("missing"));
		// "/missing" matches exactly "missing", not a path with a leading slash or extra
		// characters.
		assertFalse(patterns.get("/missing").run("/missingx"));
	}

	@Test
	public void strutsXMLGivesActions() throws IOException {
		File f = write("struts.xml", "<!DOCTYPE struts SYSTEM \"http://localhost/none.dtd\"><struts>"
				+ "<package name=\"p\" namespace=\"/shop\"><action name=\"buy\" class=\"java.lang.String\" method=\"pay\"/></package>"
				+ "<package name=\"q\"><action name=\"home\" class=\"no.Such\"/></package></struts>");
		List<StrutsXMLFile.StrutsAction> actions = new StrutsXMLFile(f).getActions();
		assertEquals(2, actions.size());
		StrutsXMLFile.StrutsAction buy = actions.get(0);
		StrutsXMLFile.StrutsAction home = actions.get(1);
		assertEquals("buy", buy.getActionName());
		// The namespace "/shop" is prefixed to the action name; package q has no namespace, so its
		// action gets "/home".
		assertEquals("/shop/buy", buy.getActionPath());
		assertEquals("/home", home.getActionPath());
		assertEquals(String.class, buy.getActionClass());
		assertNull(home.getActionClass());
		// One automaton accepts both the "buy.action" form with a query and the plain action path.
		assertTrue(buy.getAutomaton().run("buy.action?item=1"));
		assertTrue(buy.getAutomaton().run("/shop/buy"));
		// With method="pay" only pay may execute; home has no method attribute and allows execute.
		assertTrue(buy.mayExecute(method("pay")));
		assertFalse(buy.mayExecute(method("execute")));
		assertTrue(home.mayExecute(method("execute")));
	}

	/**
	 * Builds a parameterless void SootMethod; only the name differs between calls.
	 */
	private SootMethod method(String name) {
		return new SootMethod(name, Collections.<Type>emptyList(), VoidType.v());
	}
}
