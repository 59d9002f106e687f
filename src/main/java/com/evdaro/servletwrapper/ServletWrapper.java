/*
 * Wraps another HttpServlet named in a config file, loading it by reflection and running
 * configured RequestProcessor hooks around each of its requests. init picks initFromXml or
 * initFromProperties by the file suffix. Both create the real servlet and init it with this
 * servlet's own config, then create the processors, call their setter methods from the config, and
 * append them to requestProcessors. Both service overloads hand every request to myService, which
 * finds the first processor that accepts it, calls its preProcessRequest, delegates to the real
 * servlet, and then calls postProcessRequest.
 */
package com.evdaro.servletwrapper;

import com.evdaro.xml.XmlElement;
import com.evdaro.xml.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class ServletWrapper extends HttpServlet
{
	/**
	 * Set only after the real servlet's init has succeeded; every request is delegated to it.
	 */
	HttpServlet realServlet = null;
	/**
	 * myService tries these front to back and uses only the first one that accepts a request, so
	 * list order decides which processor wins.
	 */
	List requestProcessors = new ArrayList();


	public void init( ServletConfig config ) 
	throws ServletException
	{		
		try
		{
			// Names a resource found through the system class loader, not a file path; if the
			// parameter is missing, endsWith throws NullPointerException, which the catch below
			// turns into a ServletException.
			String servletWrapperConfigFile = config.getInitParameter( "ServletWrapperConfig" );
			System.out.println( "servletWrapperConfigFile: " + servletWrapperConfigFile );
			
			// --- Pick the loader by config file type ---
			if( servletWrapperConfigFile.endsWith(".xml") )
			{
				initFromXml( config, servletWrapperConfigFile );
			}
			else if( servletWrapperConfigFile.endsWith(".properties") )
			{				
				initFromProperties( config, servletWrapperConfigFile );
			}
			else
			{
				throw new ServletException( "Servlet Configuration file [" +servletWrapperConfigFile+ "] is of an unrecognized type." );
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new ServletException( "Couldn't initialize real servlet", e );
		}
	}
	
	
	public void initFromProperties(ServletConfig config, String filename) 
	throws ServletException
	{
		try
		{
			// --- Load Properties ---
			Properties p = new Properties();
			// If the resource is not found, the stream is null and load throws, so init ends with
			// a ServletException.
			try( InputStream in = ClassLoader.getSystemResourceAsStream( filename ) )
			{
				p.load( in );
			}
			
			// --- Load Real HttpServlet ---
			String realServletClassName = p.getProperty("ServletClass");
			
			ClassLoader classLoader = getClass().getClassLoader();
			// ServletClassPath is a single directory or jar turned into a URL; classes not found
			// there come from the new loader's parent, the system class loader, not from the web
			// app's loader.
			if( p.containsKey("ServletClassPath") )
			{
				String classpath = p.getProperty("ServletClassPath");
				classLoader = 
					new URLClassLoader( new URL[]{ new File(classpath).toURL() } );
			}	
			Class realServletClass = classLoader.loadClass( realServletClassName );
			
			// The real servlet receives this wrapper's ServletConfig, so it sees the wrapper's
			// init parameters and context.
			HttpServlet realServlet = (HttpServlet) realServletClass.newInstance();
			realServlet.init( config );
			this.realServlet=realServlet;
	
			// --- Initialize Request Processors ---
			Map idToProcessor = new HashMap();
			// Properties enumerates keys in hash order, so neither the processor order in the list
			// nor the order of setter calls follows the file.
			for( Enumeration keys=p.keys(); keys.hasMoreElements(); )
			{
				String key = (String) keys.nextElement();
				if( !key.startsWith( "RequestProcessor" ) ) continue;
				
				// -- compute parts of property name ---
				int firstDot = key.indexOf(".");
				int secondDot = key.indexOf( ".", firstDot+1 );
				String id = key.substring( firstDot+1, secondDot );
				String methodName = key.substring( secondDot+1 );
				
				// -- get request processor object --
				Object processor = idToProcessor.get( id );
				// Whichever key for an id comes first creates the instance from that id's .class
				// property; Class.forName uses this class's loader, not the ServletClassPath
				// loader.
				if( processor == null )
				{
					String rpClassName = p.getProperty( "RequestProcessor." + id + ".class" );
					Class rpClass = Class.forName( rpClassName );
					processor = rpClass.newInstance();

					// add to map and list
					idToProcessor.put( id, processor );
					requestProcessors.add( processor );
				}

				// --- call method on request processor ---
				// The .class key only names the class; it is never invoked.
				if( "class".equals( methodName ) ) continue;
				// Every other suffix must name a public method that takes one String, and it is
				// called with the property value, e.g. setLogFile(value).
				Method method = processor.getClass().getMethod( methodName, new Class[]{ String.class } );
				method.invoke( processor, new String[]{ p.getProperty(key) } );
			}
		}
		catch(Exception e)
		{
			throw new ServletException( "Couldn't initialize real servlet", e );
		}
	}

	public void initFromXml(ServletConfig config, String servletWrapperConfigFile) 
	throws ServletException
	{
		try
		{
			// --- Load Document ---
			Document document = 
				XmlUtil.buildDocument( ClassLoader.getSystemClassLoader().getResourceAsStream(servletWrapperConfigFile) );
			
			// 	--- Convert to XmlElement ---
			XmlElement rootElement = XmlElement.pruneThenConvertToXmlElement( document );
			
			// --- Load Real HttpServlet ---
			XmlElement element = rootElement.getChild( "ServletClass" );
			String realServletClassName = element.getValue();

			ClassLoader classLoader = getClass().getClassLoader();
			if( rootElement.containsChild( "ServletClassPath" ) )
			{
				element = rootElement.getChild( "ServletClassPath" );
				String classpath = element.getValue();
				classLoader = 
					new URLClassLoader( new URL[]{ new File(classpath).toURL() } );
			}
			Class realServletClass = classLoader.loadClass( realServletClassName );
			
			HttpServlet realServlet = (HttpServlet) realServletClass.newInstance();
			realServlet.init( config );
			this.realServlet=realServlet;
	
			// --- Initialize Request Processors ---
			int rpCount = rootElement.getChildCount("RequestProcessor");
			// Processors are created, configured and added in document order, which is the order
			// myService tries them in.
			for(int a=0; a<rpCount; a++)
			{
				// -- get request processor object --
				XmlElement node = rootElement.getChild("RequestProcessor", a);
				// The class attribute is required, since getAttributeValue throws if it is absent;
				// unlike the properties path, the instance is cast to RequestProcessor here.
				Class rpClass = Class.forName( node.getAttributeValue("class") );
				RequestProcessor processor = (RequestProcessor) rpClass.newInstance();

				// --- call method on request processor ---
				int rpMethodCallCount = node.getChildCount();
				for(int b=0; b<rpMethodCallCount; b++)
				{
					XmlElement methodCallNode = node.getChild( b );

					Class[] args = null;
					Object[] values = null;
					// After pruning, a child that had child elements, or no text, has no value, so
					// a no-argument method is looked up and called. Otherwise a one-String method
					// receives the text, e.g. <setLogFile>usage.log</setLogFile> calls
					// setLogFile("usage.log").
					if( methodCallNode.hasValue() )
					{
						args = new Class[]{ String.class };
						values = new Object[]{ methodCallNode.getValue() };
					}
					
					Method method = rpClass.getMethod( methodCallNode.getName(), args );
					method.invoke( processor, values );
				}
				
				// add to list
				requestProcessors.add( processor );
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new ServletException( "Couldn't initialize real servlet", e );
		}
	}

	/**
	 * Overriding both overloads sends every request through myService, whatever its HTTP method,
	 * so HttpServlet's per-method dispatch never runs on the wrapper.
	 */
	public void service( HttpServletRequest request, HttpServletResponse response )
	throws IOException, ServletException
	{
		myService(request,response);
	}
	
	public void service( ServletRequest request, ServletResponse response )
	throws IOException, ServletException
	{
		myService(request,response);
	}
	

	private void myService( ServletRequest request, ServletResponse response )
	throws IOException, ServletException
	{
		try
		{
			// --- Determine Which RequestProcessor to use for this request ---
			int requestProcessorCount = requestProcessors.size();
			RequestProcessor processor = null;
			RequestProcessor t = null;
			for( int a=0; a<requestProcessorCount; a++ )
			{
				t = (RequestProcessor) requestProcessors.get(a);
				// The search stops at the first processor that accepts; later processors are not
				// asked and get no hooks for this request.
				if( t.shouldProcessRequest(request) )
				{
					processor = t;
					break;
				}
			}

			// --- Pre Process ---
			if( processor!=null ) processor.preProcessRequest( request );

			// --- Process ---
			realServlet.service( request, response );
			
			// --- Post Process ---
			if( processor!=null ) processor.postProcessRequest( request );
		}
		catch( Exception e )
		{
			// Any failure, including an IOException from the real servlet, leaves as a
			// ServletException; a throw from preProcessRequest or from the real servlet skips
			// postProcessRequest.
			throw new ServletException( "ServletWrapper Error", e );
		}
	}
}
