/*
 * Tests ActuateReportUsageLogger as ServletWrapper loads it through usage.xml, checking both its
 * outputs: tab-separated lines in target/usage-test.log and rows in actuate_rpt_acty. An H2
 * in-memory database in Oracle mode, built by the schema script, is bound once into JNDI under
 * java:comp/env/jdbc/ReportUsage. Before each test the log file and table are emptied and a fresh
 * tester starts, with the wrapper loaded at start-up so the logger singleton exists before
 * PrintServlet calls the static logReportActivity. Requests to / go through the wrapped viewer and
 * give ViewPage entries; /print gives Print entries.
 */
package com.evdaro.servletwrapper.actuate;

import static org.junit.Assert.*;

import com.evdaro.servletwrapper.ServletWrapper;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.jndi.NamingUtil;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletTester;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the logger as the wrapper runs it (test config usage.xml), against H2 in Oracle mode with
 * the shipped schema, bound by Jetty's JNDI.
 */
public class ActuateReportUsageLoggerTest
{
	/**
	 * Static so one data source serves both the JNDI binding and the test's own queries across all
	 * tests.
	 */
	static JdbcDataSource dataSource = new JdbcDataSource();
	static File logFile = new File( "target/usage-test.log" );

	/**
	 * JUnit makes a new instance per test method, so each test gets its own tester.
	 */
	ServletTester tester = new ServletTester( "/", ServletContextHandler.SESSIONS );

	/**
	 * Plays other code of the web app, logging another report function.
	 */
	public static class PrintServlet extends HttpServlet
	{
		protected void doGet( HttpServletRequest request, HttpServletResponse response )
		{
			// No page is passed here, so the row's rpt_page stays null, as
			// logsOtherFunctionWithNullPage expects.
			ActuateReportUsageLogger.logReportActivity( request, "Print" );
		}
	}


	@BeforeClass
	public static void bindDataSource() throws Exception
	{
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after connections close, so schema
		// and rows persist between getConnection calls; INIT runs the schema script from the
		// classpath when a connection opens.
		dataSource.setURL( "jdbc:h2:mem:usage;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:actuate_rpt_acty.sql'" );
		NamingUtil.bind( new InitialContext(), "java:comp/env/jdbc/ReportUsage", dataSource );
	}

	@Before
	public void start() throws Exception
	{
		// Deleting first means readAllLines sees only lines this test wrote.
		logFile.delete();
		try( Connection connection = dataSource.getConnection() )
		{
			connection.createStatement().execute( "DELETE FROM actuate_rpt_acty" );
		}
		// loaded on start-up, as web.xml has it, so the logger exists before any request
		ServletHolder wrapper = tester.addServlet( ServletWrapper.class, "/*" );
		wrapper.setInitParameter( "ServletWrapperConfig", "usage.xml" );
		// An init order makes Jetty initialise the wrapper during start rather than on its first
		// request.
		wrapper.setInitOrder( 1 );
		tester.addServlet( PrintServlet.class, "/print" );
		tester.start();
	}

	@After
	public void stop() throws Exception
	{
		tester.stop();
	}

	String get( String uri ) throws Exception
	{
		return tester.getResponses( "GET " + uri + " HTTP/1.0\r\n\r\n" );
	}

	static List rows() throws Exception
	{
		List rows = new ArrayList();
		try( Connection connection = dataSource.getConnection() )
		{
			ResultSet rs = connection.createStatement().executeQuery(
				"SELECT ip_addr, act_user, rpt_name, act_funct, rpt_page, time_of_occur, rec_create_userid FROM actuate_rpt_acty" );
			while( rs.next() )
			{
				// The timestamp is reduced to true or false because its value changes from run to
				// run.
				rows.add( rs.getString( 1 ) + " " + rs.getString( 2 ) + " " + rs.getString( 3 ) + " " + rs.getString( 4 ) + " "
					+ rs.getObject( 5 ) + " " + ( rs.getTimestamp( 6 )!=null ) + " " + rs.getString( 7 ) );
			}
		}
		return rows;
	}


	@Test
	public void logsPageViewsThroughWrapper() throws Exception
	{
		get( "/?name=sales&page=3&userID=ann" );
		List lines = Files.readAllLines( logFile.toPath() );
		// The client address is not fixed, so it is taken from the second field of the first line,
		// split on tab-space, and reused in both expectations.
		String ip = ( (String) lines.get( 0 ) ).split( "\t " )[1];

		assertEquals( "[ViewPage\t " + ip + "\t ann\t sales\t 3]", lines.toString() );
		// rec_create_userid is expected to be act_rpt for each row.
		assertEquals( "[" + ip + " ann sales ViewPage 3 true act_rpt]", rows().toString() );

		// no page: nothing; a non-numeric page: its stack trace and no row
		get( "/?name=sales&userID=ann" );
		get( "/?name=sales&page=x&userID=ann" );

		String log = new String( Files.readAllBytes( logFile.toPath() ), "UTF-8" );
		// The trace follows the first line directly: the request without a page wrote nothing, and
		// page=x wrote a trace but no row.
		assertTrue( log, log.startsWith( lines.get( 0 ) + "\njava.lang.NumberFormatException" ) );
		assertEquals( 1, rows().size() );
	}

	@Test
	public void logsOtherFunctionWithNullPage() throws Exception
	{
		get( "/print?name=sales" );

		String rows = rows().toString();

		assertEquals( 1, Files.readAllLines( logFile.toPath() ).size() );
		// This request has no userID, so act_user is null; the address comes first, so only the
		// tail of the row is compared.
		assertTrue( rows, rows.endsWith( " null sales Print null true act_rpt]" ) );
	}

	@Test
	public void logsRowsWithoutLogFile() throws Exception
	{
		// With the log file set to null, the request must still return 200 and still write one
		// row.
		ActuateReportUsageLogger.singleton.setLogFile( null );

		String response = get( "/?name=sales&page=3&userID=ann" );

		assertTrue( response, response.startsWith( "HTTP/1.1 200" ) );
		assertEquals( 1, rows().size() );
	}
}
