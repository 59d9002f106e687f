/*
 * Stand-in for the report server's viewer servlet, which ServletWrapper wraps in real use and which
 * can't be had here. It answers a short plain-text page naming the report and page asked for. It
 * also stands in for the report server's sign-in: a userID request parameter is kept in the session
 * attribute userID, which ActuateReportUsageLogger reads.
 */
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportViewerServlet extends HttpServlet
{
	protected void doGet( HttpServletRequest request, HttpServletResponse response )
	throws IOException
	{
		// --- Sign In ---
		String userID = request.getParameter( "userID" );
		if( userID!=null ) request.getSession().setAttribute( "userID", userID );

		// --- Answer ---
		response.setContentType( "text/plain" );
		response.getWriter().println( "Report [" + request.getParameter( "name" ) + "] page [" + request.getParameter( "page" ) + "]" );
	}
}
