/*
 * Helpers for the DOM side of the XML path: parsing a stream into a validating DOM, stripping the
 * tree so each element holds child elements or at most one text node, and printing or searching
 * it. pruneTree must run before XmlElement.convertToXmlElement, which relies on that shape.
 * pruneTree and pruneNode change the tree in place; the printers, isValueNode and findNode only
 * read it.
 */
package com.evdaro.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Helpers for building, pruning and printing DOM trees.
 *
 */
public class XmlUtil
{
	
	/***************************************
	 *******   Document Functions    *******
	 ***************************************/	

	public static Document buildDocument( String filename )
	throws ParserConfigurationException,
		   SAXException, IOException
	{
		return buildDocument( new FileInputStream(filename) );
	}

	public static Document buildDocument( File file )
	throws ParserConfigurationException,
		   SAXException, IOException
	{
		return buildDocument( new FileInputStream(file) );
	}
	
	public static Document buildDocument( InputStream in )
	throws ParserConfigurationException,
		   SAXException, IOException
	{
		DocumentBuilderFactory factory =
			DocumentBuilderFactory.newInstance();
		factory.setValidating(true);
		// do not resolve external entities
		factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		DocumentBuilder builder = factory.newDocumentBuilder();

		// Closes the caller's stream after parsing, whether parse succeeds or throws; the String
		// and File overloads rely on this to close the FileInputStream they open.
		try( InputStream input = in )
		{
			return builder.parse( input );
		}
	}

	/**
	 * Prunes this node first, then recurses into the children that remain, so removed nodes are
	 * never visited; the node passed in is returned, changed in place.
	 */
	public static Node pruneTree( Node node )
	{
		// -- prune node ---
		pruneNode(node);
		
		// -- process each child in turn
		NodeList list = node.getChildNodes();
		int length = list.getLength();
		for(int a=0; a<length; a++)
		{
			pruneTree( list.item(a) );
		}
		
		return node;		
	}
	
	public static Node pruneNode( Node node )
	{
		// --- Determine if there are element child nodes ---
		boolean hasElements = false;
		NodeList list = node.getChildNodes();
		int count = list.getLength();
		// Nodes without children, such as text nodes and empty elements, are left as they are.
		if( count==0 ) return node;
		for(int a=0; a<count; a++)
		{
			if( list.item(a).getNodeType()==Node.ELEMENT_NODE )
			{
				hasElements=true;
				break;
			}
		}
		
		// --- Remove Irrelevant Text Nodes ---
		// if this node contains element child nodes, then
		// remove all whitespace, comments and cdata
		Node n=null;
		// When any child element is present, every non-element child is removed, including text
		// mixed between elements.
		if( hasElements )
		{
			for(int a=0; a<list.getLength(); a++)
			{
				n=list.item(a);
				if( n.getNodeType()!=Node.ELEMENT_NODE )
				{
					node.removeChild(n);
					// The NodeList is live, so a removal shifts later items down and a-- revisits
					// the same index. For example, [text, elem, text] removes index 0, keeps elem
					// at index 0, then removes the text now at index 1, leaving [elem].
					a--;
				}
			}
		}
		else
		{
			// --- Remove Comments and duplicated text ---
			// keep the first text node and remove any others,
			// remove all non-text nodes
			int textNodeCount=0;
			for(int a=0; a<list.getLength(); a++)
			{
				n=list.item(a);
				if( n.getNodeType()!=Node.TEXT_NODE )
				{
					node.removeChild(n);
					a--;
				}
				else
				{
					// Only the first text node survives. Text "a", a comment, then text "b" ends
					// as just "a": the comment is removed and "b" counts as a second text node.
					// CDATA sections are not TEXT_NODE, so they are removed too.
					if(textNodeCount++>0)
					{
						node.removeChild(n);
						a--;
					}
				}
			}
		}		
		return node;
	}
	

	/**
	 * Debug dump: one bracketed line per node, tab-indented by depth, showing the numeric node
	 * type, name and value as selected.
	 */
	public static String toStringInDepth( Node n, boolean showType, boolean showName, boolean showValue )
	{
		StringBuffer buffer = new StringBuffer();
		toStringInDepth( n, buffer, showType, showName, showValue, 0 );
		return buffer.toString();
	}
	
	
	private static void toStringInDepth( Node n, StringBuffer buffer, boolean showType, boolean showName, boolean showValue, int depth )
	{		
		tabs( buffer, depth );
		buffer.append('[');
		
		// --- Show Details ---
		if( showType ) buffer.append( n.getNodeType() ).append("  ");
		if( showName ) buffer.append( n.getNodeName() ).append("  ");
		if( showValue ) buffer.append( n.getNodeValue() );
		
		buffer.append("]\n");
		
		// -- process each child in turn
		int nextDepth = depth+1;
		NodeList list = n.getChildNodes();
		for(int a=0; a<list.getLength(); a++)
		{
			toStringInDepth( list.item(a), buffer, showType, showName, showValue, nextDepth );
		}
	}
	
		
	private static void tabs( StringBuffer b, int i )
	{
		for(int a=0; a<i; a++)
		{
			b.append('\t');
		}
	}
	
	public static String toString( Node n )
	{
		StringBuffer buffer = new StringBuffer();
		toString( n, buffer, 0 );
		return buffer.toString();
	}
	
	private static void toString( Node n, StringBuffer buffer, int depth )
	{
		int nodeType = n.getNodeType();

		if( nodeType==Node.TEXT_NODE )
		{
			String value = n.getNodeValue();
			buffer.append( value==null ? "" : value );
		}
		else if( nodeType==Node.COMMENT_NODE )
		{
			tabs( buffer, depth );
			buffer.append("/*").append( n.getNodeValue() ).append("*/\n" );
		}
		else if( nodeType==Node.ELEMENT_NODE )
		{
			tabs( buffer, depth );
			buffer.append('<').append( n.getNodeName() );

			// --- add attributes
			NamedNodeMap attributes = n.getAttributes();
			int length=attributes.getLength();
			Node attr=null;
			for( int a=0; a<length; a++ )
			{
				attr=attributes.item(a);
				buffer.append(' ').append( attr.getNodeName() ).append("=\"").append( attr.getNodeValue() ).append("\"");
			}
			
			// -- close start tag
			if(isValueNode(n))
				buffer.append('>');
			else
				buffer.append(">\n");
		}
		else if( nodeType==Node.DOCUMENT_NODE )
		{
			tabs( buffer, depth );
			buffer.append("[DOCUMENT]\n");
		}
		
		// -- recursively call
		int nextDepth = depth+1;
		NodeList list = n.getChildNodes();
		for( int a=0; a<list.getLength(); a++ )
		{
			toString( list.item(a), buffer, nextDepth );
		}
		
		// -- close end tag
		if( nodeType==Node.ELEMENT_NODE )
		{
			if(isValueNode(n))
			{
				buffer.append("</").append(n.getNodeName()).append(">\n");
			}
			else
			{
				tabs(buffer,depth);
				buffer.append("</").append(n.getNodeName()).append(">\n");				
			}
		}
		else if( nodeType==Node.DOCUMENT_NODE )
		{
			tabs( buffer, depth );
			buffer.append("[/DOCUMENT]");
		}
	}
	
	/**
	 * True for an element with no children or exactly one text child, and false for every other
	 * node type; toString uses it to keep such elements on one line.
	 */
	public static boolean isValueNode( Node n )
	{
		boolean val=false;
		if( n.getNodeType()==Node.ELEMENT_NODE )
		{
			NodeList list = n.getChildNodes();
			val = list.getLength()==0
				  ||
				  (
					list.getLength()==1 && list.item(0).getNodeType()==Node.TEXT_NODE
				  );
		}
		return val;
	}
	
	/**
	 * Searches direct children only, not deeper, and returns the first element whose name matches
	 * exactly, or null.
	 */
	public static Node findNode( Node parent, String nodeName )
	{
		NodeList list = parent.getChildNodes();
		int length = list.getLength();
		Node node=null;
		for(int a=0; a<length; a++)
		{
			node=list.item(a);
			if( node.getNodeType()==Node.ELEMENT_NODE &&
				node.getNodeName().equals(nodeName) )
			{
				return node;
			}
		}
		return null;
	}

}
