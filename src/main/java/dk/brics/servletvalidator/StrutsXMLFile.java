package dk.brics.servletvalidator;

import dk.brics.automaton.Automaton;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import soot.SootMethod;

/**
 * A Struts 2 struts.xml: its actions, by package.
 */
public class StrutsXMLFile {

	private List<StrutsAction> actions = new LinkedList<StrutsAction>();

	public StrutsXMLFile(File file) {
		NodeList packages = WebXMLFile.parse(file).getElementsByTagName("package");
		for (int i = 0; i < packages.getLength(); i++) {
			Element p = (Element) packages.item(i);
			String namespace = p.getAttribute("namespace");
			if (namespace.endsWith("/")) {
				namespace = namespace.substring(0, namespace.length() - 1);
			}
			NodeList list = p.getElementsByTagName("action");
			for (int j = 0; j < list.getLength(); j++) {
				Element a = (Element) list.item(j);
				String method = a.getAttribute("method");
				String className = a.getAttribute("class");
				actions.add(new StrutsAction(a.getAttribute("name"), namespace + "/" + a.getAttribute("name"),
						className.length() == 0 ? null : className, method.length() == 0 ? "execute" : method));
			}
		}
	}

	public List<StrutsAction> getActions() {
		return actions;
	}

	/**
	 * An action: its name, its path in its package's namespace, its class and the method that it
	 * runs.
	 */
	public static class StrutsAction {

		private String name;
		private String path;
		private String className;
		private String method;

		StrutsAction(String name, String path, String className, String method) {
			this.name = name;
			this.path = path;
			this.className = className;
			this.method = method;
		}

		public String getActionName() {
			return name;
		}

		public String getActionPath() {
			return path;
		}

		/**
		 * The action class, or null when it cannot be loaded.
		 */
		public Class<?> getActionClass() {
			return WebXMLFile.load(className);
		}

		/**
		 * The action's name or path, with or without ".action", with an optional query.
		 */
		public Automaton getAutomaton() {
			return Automaton.concatenate(Arrays.asList(
					Automaton.makeString(name).union(Automaton.makeString(path)),
					Automaton.makeEmptyString().union(Automaton.makeString(".action")),
					Automaton.makeEmptyString().union(Automaton.makeString("?").concatenate(Automaton.makeAnyString()))));
		}

		/**
		 * Whether the action runs the method: the one that struts.xml names, execute by default.
		 */
		public boolean mayExecute(SootMethod m) {
			return m.getName().equals(method);
		}

		@Override
		public String toString() {
			return "action " + path + " (" + className + ")";
		}
	}
}
