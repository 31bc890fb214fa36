/*
 * Answers GET with only a redirect to index.jsp and writes no body text, giving a servlet that
 * prints nothing.
 */
package dk.brics.servletvalidator;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Prints nothing.
 */
public class QuietServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.sendRedirect("index.jsp");
	}
}
