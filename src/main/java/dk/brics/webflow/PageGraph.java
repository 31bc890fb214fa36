package dk.brics.webflow;

import static dk.brics.automaton.Automaton.concatenate;
import static dk.brics.automaton.Automaton.makeAnyString;
import static dk.brics.automaton.Automaton.makeEmptyString;
import static dk.brics.automaton.Automaton.makeString;

import dk.brics.automaton.Automaton;
import dk.brics.servletvalidator.AbstractPrettyPrinter;
import dk.brics.servletvalidator.StrutsXMLFile;
import dk.brics.servletvalidator.WebXMLFile;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;

/**
 * 
 * A graph of pages and how they are related. Combining this with
 * {@link DynamicPage#getUses()} gives an overall view of what the program does matter
 * of validation of user provided parameters.
 *
 */
public class PageGraph
{

	/**
	 * Created eagerly; its page map stays null until init fills it.
	 */
	private static PageGraph instance = new PageGraph();

	/**
	 * Null until init runs; afterwards maps each URL matcher to the page it reaches.
	 */
	private Map<Entry, Page> pages;

	private PageGraph()
	{
	}

	/**
	 * Returns f together with all its descendants, found recursively; a plain file yields just
	 * {f}.
	 */
	private static Set<File> getFiles(File f)
	{
		Set<File> s = new HashSet<File>();
		s.add(f);
		// listFiles may return null, for instance on an I/O error, so the null check covers that
		// as well as non-directories.
		File[] children = f.isDirectory() ? f.listFiles() : null;
		if (children != null)
			for (File c : children)
				s.addAll(getFiles(c));

		return s;
	}

	/**
	 * Only the first call that finds a null map builds anything; later calls ignore their
	 * settings.
	 */
	public static void init(dk.brics.servletvalidator.AnalysisSettings settings)
	{
		Map<Entry, Page> pages = getInstance().getPages();

		if (pages == null)
		{
			WebXMLFile xml = settings.getWebXML();

			pages = new HashMap<PageGraph.Entry, Page>();

			if (xml != null)
				for (Map.Entry<WebXMLFile.Mapping, Class<? extends HttpServlet>> e : xml
						.getServlets().entrySet())
				{
					DynamicPage page = new DynamicPage();
					Class<? extends HttpServlet> value = e.getValue();
					// The mapped servlet class may be null, in which case the mapping's own string
					// form names the page.
					if (value != null)
						page.setName(value.getCanonicalName());
					else
						page.setName(e.getKey().toString());
					page.setMatches(e.getKey().getAutomaton());
					// The Entry constructor prefixes the mapping automaton with any string, so
					// URLs that merely end in the pattern also match.
					pages.put(new ServletEntry(e.getKey().getAutomaton(), value), page);
				}

			File base = settings.getBaseDir();
			Set<File> files = getFiles(base);

			for (File f : files)
				if (f.isFile() && (f.getName().endsWith(".jsp") || f.getName().endsWith(".vm")))
				{
					DynamicPage page = new DynamicPage();
					// Path relative to the base directory, keeping the leading separator: base
					// /app and file /app/jsp/a.jsp give "/jsp/a.jsp".
					String name = f.getAbsolutePath().substring(base.getAbsolutePath().length());
					page.setName(name);
					// Bare file name, optionally followed by "?" and any query: accepts "a.jsp"
					// and "a.jsp?x=1".
					Automaton nameAndArguments = makeString(f.getName()).concatenate(
							Automaton.union(Arrays.asList(new Automaton[] {
									makeEmptyString(),
									makeString("?")
											.concatenate(makeAnyString())
							})));
					// Union with the relative path; with the any-string prefix added by Entry,
					// "/ctx/jsp/a.jsp" matches too.
					Automaton automaton = makeString(name).union(nameAndArguments);

					page.setMatches(automaton);
					pages.put(new JSPEntry(automaton, f), page);
				}

			if (settings.isStruts())
			{
				StrutsXMLFile strutsXMLFile = settings.getStrutsXMLFile();

				for (StrutsXMLFile.StrutsAction a : strutsXMLFile.getActions())
				{
					DynamicPage page = new DynamicPage();
					page.setName(a.getActionPath());
					page.setMatches(a.getAutomaton());

					pages.put(new StrutsActionEntry(a.getAutomaton(), a.getActionClass()), page);
				}
			}

			// The shared map is assigned only after it is complete, so a partly built map is never
			// visible through getPages.
			getInstance().pages = pages;
		}
	}

	public static PageGraph getInstance()
	{
		return instance;
	}

	/**
	 * Get map from automatons on the URL that matches the page to the page. An
	 * automaton is a pattern that might match several possible URLs needed to
	 * get to the page.
	 */
	public Map<Entry, Page> getPages()
	{
		return pages;
	}

	public String toDot()
	{
		PageGraphPaperPrinter printer = new PageGraphPaperPrinter();
		return printer.print();
	}

	/**
	 * Generate a map from page name to the set of automatons representing
	 * hidden parameter names that have been observed so far.
	 */
	public Map<String, Set<Automaton>> getHiddenFieldSummary()
	{
		// Keyed by page name, so distinct pages sharing a name share one set.
		final Map<String, Set<Automaton>> hiddenParameters = new HashMap<String, Set<Automaton>>();
		LinkedList<Node> workList = new LinkedList<Node>(getPages().values());
		// A target is queued only if it is neither visited nor already waiting, so the walk ends
		// on cyclic graphs.
		HashSet<Node> printed = new HashSet<Node>();
		while (!workList.isEmpty())
		{
			Node p = workList.remove();
			printed.add(p);
			p.accept(new NodeVisitor() {

				@Override
				public void visit(DynamicPage p)
				{
					for (Edge l : p.getEdges())
					{
						Node target = l.getTarget();
						if (!printed.contains(target) && !workList.contains(target))
							workList.add(target);

						// Every parameter automaton of a link is recorded for its target, not only
						// hidden ones.
						if (l instanceof LinksToEdge)
						{
							LinksToEdge linksToEdge = (LinksToEdge) l;
							Page page = linksToEdge.getTarget();

							if (page instanceof DynamicPage)
							{
								DynamicPage dynamicPage = (DynamicPage) page;
								String name = dynamicPage.getName();

								Set<Automaton> pset = getHiddenParameterSet(name);

								pset.addAll(linksToEdge.getParameters());
							}
						}
					}
				}

				@Override
				public void visit(Form form)
				{
					// Unlike links, a form contributes only inputs flagged mightBeHidden, and only
					// to DynamicPage targets.
					for (Edge l : form.getEdges())
					{
						Node target = l.getTarget();
						if (target instanceof DynamicPage)
						{
							DynamicPage dynamicPage = (DynamicPage) target;
							String name = dynamicPage.getName();

							Set<Automaton> pset = getHiddenParameterSet(name);

							for (Form.Input i : form.getInputNames())
							{
								if (i.mightBeHidden)
								{
									pset.add(i.name);
								}
							}
						}

						if (!printed.contains(target) && !workList.contains(target))
							workList.add(target);
					}
				}

				// Creates and stores an empty set the first time a page name is seen.
				private Set<Automaton> getHiddenParameterSet(String name)
				{
					Set<Automaton> pset = hiddenParameters.get(name);
					if (pset == null)
					{
						pset = new HashSet<Automaton>();
						hiddenParameters.put(name, pset);
					}
					return pset;
				}
			});
		}

		Map<Entry, Page> pageMap = getPages();

		// Propagate hidden parameters along forwards
		for (Page p : pageMap.values())
		{
			// Null when nothing reached this page; forwards are still checked so missing targets
			// get logged.
			Set<Automaton> automatons = hiddenParameters.get(p.getName());

			for (String url : p.getForwardsTo())
			{
				boolean found = false;
				// A single pass in map iteration order, so along a chain of forwards parameters
				// travel further only when the earlier page is handled first.
				for (Entry eForward : pageMap.keySet())
				{
					// An entry matches when its automaton accepts the exact URL string;
					// "/app/a.jsp" matches the entry built for a.jsp.
					if (eForward.matches(makeString(url)))
					{
						Set<Automaton> forwardToAutomatons = hiddenParameters
								.get(getPages().get(eForward).getName());

						// A target whose page has no set yet is skipped without setting found, so
						// if nothing else matches the warning is logged.
						if (forwardToAutomatons == null)
							continue;

						if (automatons != null)
							forwardToAutomatons.addAll(automatons);
						found = true;
					}
				}
				if (!found)
					log.warn("Forward target not found: " + url);
			}
		}

		return hiddenParameters;
	}

	private static Logger log = Logger.getLogger(PageGraph.class);

	/**
	 * Draws one record node per DynamicPage reached through links; forms get no nodes, and each
	 * submit is drawn straight from the page that includes the form to the submit target.
	 */
	private class PageGraphPaperPrinter extends AbstractPrettyPrinter<Node>
	{

		@Override
		public String print()
		{
			final StringBuffer buf = new StringBuffer();

			buf.append("digraph pageflow {\n");
			buf.append("node [\n shape=\"record\" \n]\n");

			LinkedList<Node> workList = new LinkedList<Node>(PageGraph.this.getPages().values());
			HashSet<Node> printed = new HashSet<Node>();
			while (!workList.isEmpty())
			{
				Node p = workList.remove();
				printed.add(p);
				final String s = getEasyName(p);
				p.accept(new NodeVisitor() {

					@Override
					public void visit(DynamicPage p)
					{
						// Left empty here, so node labels show only the page name and class.
						StringBuffer use = new StringBuffer();

						buf.append(String.format("%s [label=\"{%s : %s%s}\"]\n", s, p.getName(),
								p.getClass().getSimpleName(), use));

						for (Edge l : p.getEdges())
						{
							if (l instanceof IncludeEdge)
							{
								IncludeEdge includeEdge = (IncludeEdge) l;
								Form form = includeEdge.getTarget();
								StringBuffer inputs = new StringBuffer();

								for (Iterator<Form.Input> iterator = form.getInputNames().iterator(); iterator
										.hasNext();)
								{
									Form.Input i = iterator.next();
									Automaton a = i.name;
									// getShortestExample gives a short sample string that stands
									// for the name automaton in the label.
									inputs.append(a.getShortestExample(true));
									if (i.mightBeHidden)
										inputs.append(" (h)");
									
									if (iterator.hasNext())
										inputs.append(", ");
								}

								for (Edge e : form.getEdges())
								{
									if (e instanceof SubmitEdge)
									{
										SubmitEdge submitEdge = (SubmitEdge) e;
										buf.append(String.format("%s -> %s [label=\"Submit: %s\"]\n",
												getEasyName(p), getEasyName(submitEdge.getTarget()),
												inputs));
									}
								}
							}
							else if (l instanceof LinksToEdge)
							{
								// Only link targets are queued; pages reached only through a form
								// submit are never visited from here.
								Node target = l.getTarget();
								if (!printed.contains(target) && !workList.contains(target))
									workList.add(target);

								StringBuffer inputs = new StringBuffer();

								for (Iterator<Automaton> iterator = ((LinksToEdge) l)
										.getParameters().iterator(); iterator.hasNext();)
								{
									Automaton a = iterator.next();
									inputs.append(a.getShortestExample(true));
									if (iterator.hasNext())
										inputs.append(", ");
								}

								buf.append(String.format("%s -> %s [label=\"Link: %s\"]\n",
										getEasyName(p), getEasyName(target), inputs));
							}
						}
					}

					@Override
					public void visit(Form form)
					{
					}
				});
			}

			buf.append("}");
			return buf.toString();
		}

	}

	/**
	 * Draws DynamicPages with their uses in the label and forms as their own nodes listing their
	 * inputs; every edge uses the label from getLabel.
	 */
	private class PagePrettyPrinter extends AbstractPrettyPrinter<Node>
	{

		@Override
		public String print()
		{
			final StringBuffer buf = new StringBuffer();

			buf.append("digraph pageflow {\n");
			buf.append("node [\n shape=\"record\" \n]\n");

			LinkedList<Node> workList = new LinkedList<Node>(PageGraph.this.getPages().values());
			HashSet<Node> printed = new HashSet<Node>();
			while (!workList.isEmpty())
			{
				Node p = workList.remove();
				printed.add(p);
				final String s = getEasyName(p);
				p.accept(new NodeVisitor() {

					@Override
					public void visit(DynamicPage p)
					{
						StringBuffer use = new StringBuffer();
						Set<Automaton> uses = p.getUses();
						if (!uses.isEmpty())
							use.append("| use = \\{");

						for (Iterator<Automaton> iterator = uses.iterator(); iterator.hasNext();)
						{
							Automaton a = iterator.next();
							use.append(a.getShortestExample(true));
							if (iterator.hasNext())
								use.append(", ");
						}
						if (!uses.isEmpty())
							use.append("\\}");

						buf.append(String.format("%s [label=\"{%s : %s%s}\"]\n", s, p.getName(),
								p.getClass().getSimpleName(), use));

						for (Edge l : p.getEdges())
						{
							Node target = l.getTarget();
							if (!printed.contains(target) && !workList.contains(target))
								workList.add(target);

							buf.append(String.format("%s -> %s [label=\"%s\"]\n", getEasyName(p),
									getEasyName(target), l.getLabel()));
						}
					}

					@Override
					public void visit(Form form)
					{
						StringBuffer inputs = new StringBuffer();

						for (Iterator<Form.Input> iterator = form.getInputNames().iterator(); iterator
								.hasNext();)
						{
							Form.Input i = iterator.next();
							Automaton a = i.name;
							inputs.append(a.getShortestExample(true));
							if (i.mightBeHidden)
								inputs.append(" (h)");
							
							if (iterator.hasNext())
								inputs.append(", ");
						}

						// The "|" starts a second record field holding the input list; "(h)" marks
						// inputs that might be hidden.
						buf.append(String.format("%s [label=\"{%s : %s|" + "input = \\{%s\\}" + "}\"]\n", s,
								form.getName(), form.getClass().getSimpleName(), inputs));

						for (Edge l : form.getEdges())
						{
							Node target = l.getTarget();
							if (!printed.contains(target) && !workList.contains(target))
								workList.add(target);

							buf.append(String.format("%s -> %s [label=\"%s\"]\n", getEasyName(p),
									getEasyName(target), l.getLabel()));
						}
					}
				});
			}

			buf.append("}");
			return buf.toString();
		}

	}

	/**
	 * URL matcher for a page; the automaton given is prefixed with any string so that any URL
	 * ending in it matches.
	 */
	public abstract static class Entry
	{
		Automaton a;

		protected Entry(Automaton a)
		{
			super();
			// Pattern "a.jsp" thus accepts "/x/a.jsp" as well as "a.jsp".
			this.a = concatenate(Arrays.asList(new Automaton[] {
					makeAnyString(),
					a
			}));
		}

		/**
		 * True when at least one string is accepted by both automata.
		 */
		public boolean matches(Automaton automaton)
		{
			return !this.a.intersection(automaton).isEmpty();
		}
	}

	public static class JSPEntry extends Entry
	{
		File file;

		public JSPEntry(Automaton a, File file)
		{
			super(a);
			this.file = file;
		}
	}

	public static class ServletEntry extends Entry
	{
		Class<?> cl;

		public ServletEntry(Automaton a, Class<?> cl)
		{
			super(a);
			this.cl = cl;
		}
	}

	public static class StrutsActionEntry extends Entry
	{
		Class<?> actionClass;

		public StrutsActionEntry(Automaton a, Class<?> actionClass)
		{
			super(a);
			this.actionClass = actionClass;
		}
	}
}
