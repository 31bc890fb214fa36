package dk.brics.servletvalidator;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Prints through each kind of output call that the front end reads; its output is
 * "&lt;p&gt;" any "!" any "?\n" then "&lt;li&gt;" any number of times.
 */
public class PrintingServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		PrintWriter out = resp.getWriter();
		String id = req.getParameter("id");
		if (id == null) {
			throw new IllegalStateException();
		}
		out.write('<');
		StringBuilder b = new StringBuilder("p>").append(id);
		out.print(b.toString());
		out.println("!" + id.length() + "?");
		list(out, id.length());
	}

	private void list(PrintWriter out, int n) {
		if (n > 0) {
			out.print("<li>");
			list(out, n - 1);
		}
	}
}
