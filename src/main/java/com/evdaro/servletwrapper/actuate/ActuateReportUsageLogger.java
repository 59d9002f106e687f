/*
 * Request processor that records report usage. After every request it wraps, it logs a ViewPage
 * event, and its static logReportActivity lets other code log other events through the last
 * instance constructed. Each event is written as a tab-separated line to a lazily opened log file
 * and inserted as a row through a DataSource looked up by JNDI. jndiConnectionName and logFile
 * come from the setters, which ServletWrapper calls from its config before any request.
 */
package com.evdaro.servletwrapper.actuate;

import com.evdaro.servletwrapper.RequestProcessor;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.naming.InitialContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

public class ActuateReportUsageLogger implements RequestProcessor
{
	/**
	 * Static, so it is shared across all instances and threads; it stays null until an instance is
	 * built, and until then logReportActivity does nothing.
	 */
	static ActuateReportUsageLogger singleton = null;

	String jndiConnectionName = null;
	String logFile = null;
	PrintStream logOut = null;

	
	public ActuateReportUsageLogger()
	{
		singleton=this;
	}
	

	public boolean shouldProcessRequest( ServletRequest request )
	throws Exception
	{
		// Accepts every request, so if it is listed first in ServletWrapper it takes the hooks for
		// all requests and later processors are never chosen.
		return true;
	}


	public void preProcessRequest( ServletRequest request )
	throws Exception
	{
		// Do Nothing
	}


	/**
	 * Runs after the real servlet has handled the request; the request is cast to
	 * HttpServletRequest.
	 */
	public void postProcessRequest( ServletRequest request )
	throws Exception
	{
		// Log the page view
		logReportActivity_private( (HttpServletRequest)request, "ViewPage" );	
	}

	
	
	/** 
	 * 
	 * Logs report activity through the most recently created instance, if any. 
	 * 
	 */
	public static void logReportActivity( HttpServletRequest request, String function )
	{
		if( singleton!=null )
		{
			singleton.logReportActivity_private( request, function );
		}
	}
	
	
	private void logReportActivity_private( HttpServletRequest request, String function )
	{
		try
		{
			// getSession creates a session if none exists; userID is read from it as a String.
			HttpSession session = request.getSession();
	
			String pageString = request.getParameter("page");
			int page=-1;
			// A missing or blank page parameter leaves page at -1, meaning no page. A non-numeric
			// value throws NumberFormatException, which the catch writes to the log file, and
			// nothing is recorded.
			if( pageString!=null && pageString.trim().length()>0 )
			{
				page = Integer.parseInt( pageString );
			}
			
			// A ViewPage event with no page number is dropped: page="" records nothing, while
			// page=3 records page 3.
			if( "ViewPage".equals(function) && page==-1 ) return;
			
			logReportActivity_private( request.getRemoteAddr(), (String)session.getAttribute("userID"),
				request.getParameter("name"), function, page );
		}
		catch( Exception e )
		{
			logException( e );
		}
	}
	
	
	private void logReportActivity_private( String ip, String userID, String reportName, String function, int page ) 
	throws Exception
	{
		// The file line is written before the database work, so it appears even when the insert
		// fails.
		logPrintln( function + "\t " + ip + "\t " + userID + "\t " + reportName + "\t " + page );
		
		InitialContext context = null;
		Connection connection = null;
		PreparedStatement ps = null;

		try
		{			
			// --- Create Connection ---
			context = new InitialContext();
			DataSource ds = (DataSource) context.lookup( jndiConnectionName );
			connection = ds.getConnection();
			// Auto-commit is off so that the insert is committed explicitly below and rolled back
			// on failure.
			connection.setAutoCommit( false );
			
			// --- Create prepared statement ---
			ps = connection.prepareStatement( 
				"INSERT INTO " +
				"actuate_rpt_acty (actuate_rpt_acty_sk, ip_addr, act_user, rpt_name, " + 
				"act_funct, rpt_page, time_of_occur, rec_create_userid " + 
				") " +
				"VALUES (actuate_rpt_acty_sk_seq.nextval, ?, ?, ?, " + 
				"?, ?, sysdate, 'act_rpt'" +
				")"
			);
			
			ps.setString(1, ip );
			ps.setString(2, userID );
			ps.setString(3, reportName );
			ps.setString(4, function );

			// The -1 sentinel becomes SQL NULL in the page column.
			if( page == -1 ) ps.setNull(5, java.sql.Types.NUMERIC);
			else ps.setInt(5, page );
			
			// --- Execute ---
			ps.execute();
			connection.commit();
		}
		catch( Exception e )
		{
			// Failures in lookup, connect or insert are logged, not thrown. An exception from
			// rollback itself, or from the closes below, propagates to the caller, which logs it.
			if( connection!=null ) connection.rollback();
			logException(e);
		}
		finally
		{
			if( ps!=null ) ps.close();
			if( connection!=null ) connection.close();
			if( context!=null ) context.close();
		}
	}	
	
	/**
	 * logPrint, logPrintln and logException each open the log first, then write while holding this
	 * instance's lock, so lines from concurrent requests don't interleave; with no stream they
	 * write nothing.
	 */
	private void logPrint( String s )
	{
		initLogIfNeeded();
		synchronized(this)
		{
			if( logOut!=null ) logOut.print( s );
		}
	}

	private void logPrintln( String s )
	{
		initLogIfNeeded();
		synchronized(this)
		{
			if( logOut!=null ) logOut.println( s );
		}
	}

	private void logException( Exception e )
	{
		initLogIfNeeded();
		synchronized(this)
		{
			if( logOut!=null ) e.printStackTrace( logOut );
		}
	}
	
	/**
	 * Opens the file lazily in append mode. If opening fails, or no file is set, logOut stays null,
	 * nothing is written to the file and the next call retries.
	 */
	private synchronized void initLogIfNeeded()
	{
		try
		{
			if( logOut==null )
			{
				logOut =
					new PrintStream(
						new FileOutputStream( logFile, true )
					);
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * ServletWrapper calls this by reflection under this exact name, e.g. property
	 * RequestProcessor.<id>.setJNDIConnectionName or XML child <setJNDIConnectionName>.
	 */
	public void setJNDIConnectionName( String jndiConnectionName )
	{
		this.jndiConnectionName=jndiConnectionName;
	}
	
	/**
	 * Read only when the log is opened; once logOut is open, a later change has no effect, so set
	 * it before the first event.
	 */
	public void setLogFile( String filename )
	{
		this.logFile=filename;
	}
}
