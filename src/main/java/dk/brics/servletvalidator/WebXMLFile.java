package dk.brics.servletvalidator;

import dk.brics.automaton.Automaton;
import dk.brics.servletvalidator.exceptions.AnalysisException;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A web.xml: its servlets and the URL patterns that they are mapped to.
 */
public class WebXMLFile {

	private static Logger log = Logger.getLogger(WebXMLFile.class);

	private Map<Mapping, Class<? extends HttpServlet>> servlets = new LinkedHashMap<Mapping, Class<? extends HttpServlet>>();

	public WebXMLFile(File file) {
		Document doc = parse(file);
		Map<String, String> classes = new HashMap<String, String>();
		NodeList list = doc.getElementsByTagName("servlet");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			classes.put(text(e, "servlet-name"), text(e, "servlet-class"));
		}
		list = doc.getElementsByTagName("servlet-mapping");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			Class<? extends HttpServlet> servlet = loadServlet(classes.get(text(e, "servlet-name")));
			NodeList patterns = e.getElementsByTagName("url-pattern");
			for (int j = 0; j < patterns.getLength(); j++) {
				servlets.put(new Mapping(patterns.item(j).getTextContent().trim()), servlet);
			}
		}
	}

	/**
	 * Reads an XML file without fetching the DTD that it names.
	 */
	static Document parse(File file) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return factory.newDocumentBuilder().parse(file);
		} catch (Exception e) {
			throw new AnalysisException("Could not read " + file, e, null);
		}
	}

	static String text(Element e, String child) {
		NodeList list = e.getElementsByTagName(child);
		return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
	}

	/**
	 * The class of the given name, or null when it cannot be loaded.
	 */
	static Class<?> load(String name) {
		try {
			return name == null ? null : Class.forName(name);
		} catch (Throwable t) {
			log.warn("Could not load class " + name);
			return null;
		}
	}

	private Class<? extends HttpServlet> loadServlet(String name) {
		Class<?> c = load(name);
		return c != null && HttpServlet.class.isAssignableFrom(c) ? c.asSubclass(HttpServlet.class) : null;
	}

	/**
	 * One entry per URL pattern, with the servlet class, or null when it cannot be loaded.
	 */
	public Map<Mapping, Class<? extends HttpServlet>> getServlets() {
		return servlets;
	}

	/**
	 * A URL pattern of a servlet mapping.
	 */
	public static class Mapping {

		private String pattern;

		Mapping(String pattern) {
			this.pattern = pattern;
		}

		/**
		 * The URLs of the pattern without the leading "/", with an optional query.
		 */
		public Automaton getAutomaton() {
			String p = pattern.startsWith("/") ? pattern.substring(1) : pattern;
			Automaton query = Automaton.makeEmptyString().union(
					Automaton.makeString("?").concatenate(Automaton.makeAnyString()));
			if (p.endsWith("/*")) {
				return Automaton.makeString(p.substring(0, p.length() - 1)).concatenate(Automaton.makeAnyString());
			} else if (p.startsWith("*.")) {
				return Automaton.concatenate(Arrays.asList(Automaton.makeAnyString(),
						Automaton.makeString(p.substring(1)), query));
			}
			return Automaton.makeString(p).concatenate(query);
		}

		@Override
		public String toString() {
			return pattern;
		}
	}
}
