/*
 * Handles a POST by invalidating the caller's session, then writes a small HTML page whose only
 * link leads back to index.jsp.
 */
package example;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Ends the session and links back to the start page.
 */
public class ByeServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// With no session yet, getSession() first creates one, which is then invalidated at once.
		req.getSession().invalidate();
		StringBuilder b = new StringBuilder("<html><head><title>Bye</title></head><body>");
		b.append("<p><a href=\"index.jsp\">Again</a></p>");
		b.append("</body></html>");
		resp.getWriter().print(b.toString());
	}
}
