package dk.brics.webflow.samples;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * Small programs for the information-flow tests and for the front end's extra analyses.
 */
public class FlowSamples {

	private String kept;

	/**
	 * Sets a session attribute only when a parameter is given; another parameter is only printed.
	 */
	public void branch(HttpServletRequest request) {
		if (request.getParameter("mode") != null) {
			request.getSession().setAttribute("flag", "on");
		}
		System.out.println(request.getParameter("plain"));
	}

	/**
	 * Stores a parameter in the session through a field, a library call and a helper method.
	 */
	public void through(HttpServletRequest request, HttpSession session) {
		kept = request.getParameter("id");
		StringBuilder b = new StringBuilder();
		b.append(kept);
		session.setAttribute("id", helper(b.toString()));
	}

	private String helper(String s) {
		return s.trim();
	}

	/**
	 * Stores one parameter into an object kept in the session, another into a fresh object.
	 */
	public void heap(HttpServletRequest request, HttpSession session) {
		Cart cart = (Cart) session.getAttribute("cart");
		cart.item = request.getParameter("item");
		Note note = new Note();
		note.text = request.getParameter("local");
		System.out.println(note.text);
	}

	/**
	 * Passes values read in a loop from the session and the application, and a parameter, on.
	 */
	public void reads(HttpServletRequest request, HttpSession session, ServletContext context) {
		Object o = null;
		for (int i = 0; i < 3; i++) {
			o = session.getAttribute("a");
		}
		sink(o);
		sink(context.getAttribute("b"));
		sink(request.getParameter("c"));
	}

	static void sink(Object o) {
	}

	/**
	 * A page base with an abstract hook; its page reads a parameter in a void helper and forwards.
	 */
	public abstract static class Forwarding {

		abstract void hook();

		void page(HttpServletRequest request, PageContext context) throws Exception {
			log(request);
			context.forward("save.jsp");
		}

		static void log(HttpServletRequest request) {
			System.out.println(request.getParameter("who"));
		}
	}

	/**
	 * An object kept in the session.
	 */
	public static class Cart {
		String item;
	}

	/**
	 * An object that stays local.
	 */
	public static class Note {
		String text;
	}
}
