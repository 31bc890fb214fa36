/*
 * Answers a GET with an HTML page that holds one link to save.jsp, passing the request's name
 * parameter on as the note parameter; header writes the opening markup.
 */
package example;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Greets the user and links to the page that saves a note.
 */
public class HelloServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String name = req.getParameter("name");
		PrintWriter out = resp.getWriter();
		header(out, "Hello");
		// When the name parameter is absent, getParameter returns null, so the link carries the
		// text null.
		out.println("<p><a href=\"save.jsp?note=" + name + "\">Save a note</a></p>");
		out.println("</body></html>");
	}

	private void header(PrintWriter out, String title) {
		out.println("<html><head><title>" + title + "</title></head><body>");
	}
}
