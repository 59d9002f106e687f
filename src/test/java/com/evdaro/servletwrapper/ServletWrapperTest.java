/*
 * Tests ServletWrapper by running it in Jetty's ServletTester with the config named by the
 * ServletWrapperConfig init parameter, sending one GET, then checking the response text and the
 * ordered events list. Recorder is the processor the test configs set up; every Recorder appends
 * to the shared static events list, which start clears along with the failInPre flag so each test
 * begins empty. The wrapped servlet stores userID in the session while it handles the request, so
 * a processor sees null before it and ann after it. Bad or absent configs must make servlet init
 * throw ServletException.
 */
package com.evdaro.servletwrapper;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletTester;
import org.junit.After;
import org.junit.Test;

/**
 * Runs ServletWrapper in a Jetty servlet container, wrapping the stand-in viewer from target/stubs.
 */
public class ServletWrapperTest
{
	/**
	 * Static and shared because the wrapper, not the test, creates the Recorder instances, so the
	 * test has no reference to them and reads their calls from here.
	 */
	static List events = new ArrayList();

	ServletTester tester;

	/**
	 * Plays a host's processor: records what the wrapper asks of it, with the session's userID that
	 * the wrapped servlet sets.
	 */
	public static class Recorder implements RequestProcessor
	{
		String name;
		boolean accept = true;
		/**
		 * Static so a test can switch failure on for processors it cannot reach; start sets it
		 * back to false.
		 */
		static boolean failInPre = false;

		public void setName( String name )
		{
			this.name=name;
		}

		public void declineRequests()
		{
			accept=false;
		}

		/**
		 * Logs each consultation whether or not it accepts, so the events show which processors
		 * were asked and in what order.
		 */
		public boolean shouldProcessRequest( ServletRequest request )
		{
			events.add( name + " asked" );
			return accept;
		}

		public void preProcessRequest( ServletRequest request ) throws Exception
		{
			record( request, "pre" );
			if( failInPre ) throw new IllegalStateException( "failed in pre" );
		}

		public void postProcessRequest( ServletRequest request )
		{
			record( request, "post" );
		}

		void record( ServletRequest request, String phase )
		{
			// getSession(false) creates no session, so on a fresh request pre records null, and
			// post records the userID the servlet has just stored, here ann.
			HttpSession session = ( (HttpServletRequest) request ).getSession( false );
			events.add( name + " " + phase + " " + ( session==null ? null : session.getAttribute( "userID" ) ) );
		}
	}


	ServletHolder start( String config ) throws Exception
	{
		events.clear();
		Recorder.failInPre = false;
		// The SESSIONS option gives the context a session handler, so the servlet can store userID
		// and the recorder can read it back.
		tester = new ServletTester( "/", ServletContextHandler.SESSIONS );
		ServletHolder holder = tester.addServlet( ServletWrapper.class, "/*" );
		// A null config leaves the parameter unset, one of the cases unusableConfigFailsInit
		// expects to fail.
		if( config!=null ) holder.setInitParameter( "ServletWrapperConfig", config );
		tester.start();
		return holder;
	}

	String get() throws Exception
	{
		// The blank line ends the raw HTTP/1.0 request; the parameters yield the body "Report
		// [sales] page [2]" and the session userID ann.
		return tester.getResponses( "GET /?name=sales&page=2&userID=ann HTTP/1.0\r\n\r\n" );
	}

	@After
	public void stop() throws Exception
	{
		tester.stop();
	}


	@Test
	public void xmlConfigWrapsServletAndFirstAcceptingProcessorRunsAroundIt() throws Exception
	{
		start( "wrapper.xml" );

		assertTrue( get().contains( "Report [sales] page [2]" ) );
		// first is asked and passed over; second, the first to accept, runs pre before and post
		// after the servlet.
		assertEquals( Arrays.asList( "first asked", "second asked", "second pre null", "second post ann" ), events );
	}

	@Test
	public void propertiesConfigWrapsServletAndCallsSetters() throws Exception
	{
		start( "wrapper.properties" );

		assertTrue( get().contains( "Report [sales] page [2]" ) );
		assertEquals( Arrays.asList( "props asked", "props pre null", "props post ann" ), events );

		// a processor named by its class key alone runs too
		stop();
		start( "class-only.properties" );
		get();
		// No name was set for this processor, so name stays null and the events read "null asked".
		assertEquals( Arrays.asList( "null asked", "null pre null", "null post ann" ), events );
	}

	@Test
	public void processorFailureEndsRequestBeforeServlet() throws Exception
	{
		start( "wrapper.xml" );
		Recorder.failInPre = true;

		String response = get();

		assertTrue( response, response.startsWith( "HTTP/1.1 500" ) );
		assertTrue( response, response.contains( "ServletWrapper Error" ) );
		// No post event follows: the exception thrown in pre ends the request before the servlet
		// and post processing run.
		assertEquals( Arrays.asList( "first asked", "second asked", "second pre null" ), events );
	}

	@Test
	public void unusableConfigFailsInit() throws Exception
	{
		// Three cases: an unrecognised extension, no parameter at all, and no-servlet.xml.
		for( String config : new String[]{ "wrapper.txt", null, "no-servlet.xml" } )
		{
			ServletHolder holder = start( config );
			try
			{
				// Init failure is expected to surface here, when the holder is asked for its
				// servlet, as a ServletException.
				holder.getServlet();
				fail( config );
			}
			catch( ServletException expected )
			{
			}
			// Stopping inside the loop lets the next start build a fresh tester; @After then stops
			// the last one.
			stop();
		}
	}
}
