package dk.brics.servletvalidator;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Builds its page with chained appends to a StringBuilder; its output is a TD in BODY.
 */
public class ChainServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		StringBuilder b = new StringBuilder("<html><head><title>Status</title></head><body>");
		b.append("<td>").append(req.getPathInfo()).append("</td>");
		b.append("</body></html>");
		resp.getWriter().write(b.toString());
	}
}
