/*
 * Simplified in-memory form of an XML element: a name, an optional text value, attributes in
 * insertion order, and children in document order. Children are kept both in a list and in a
 * name-to-list map, so callers can walk them by position or fetch them by name and index; addChild
 * and removeChild keep the two in step, as setAttribute does for attributes. convertToXmlElement
 * builds the tree from a DOM node already trimmed by XmlUtil.pruneTree, and ServletWrapper reads
 * its XML config through it. toString prints the tree back as indented XML.
 */
package com.evdaro.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * An easy way to work with an xml element.
 * 
 */
public class XmlElement
{
	String name;
	String value;
	
	List attributes = new ArrayList();
	Map attributeMap = new HashMap();
	
	List children = new ArrayList();
	Map childMap = new HashMap(); // key is element name, value is list
	
		
	public XmlElement( String name )
	{
		if( name==null ) throw new IllegalArgumentException( "Not a valid element name [null]." );
		this.name=name;
	}

	
	/**
	 * Setting an existing name overwrites its value but keeps its first position; a null value is
	 * stored as is.
	 */
	public void setAttribute( String name, String value )
	{
		Attribute attribute = (Attribute) attributeMap.get(name);
		if( attribute==null )
		{
			attribute = new Attribute( name );
			attributeMap.put( name, attribute );
			attributes.add( attribute );
		}
		attribute.value=value;
	}
	
	public int getAttributeCount()
	{
		return attributes.size();
	}
	
	/**
	 * Returns null for an unknown name, whereas getAttributeValue(String) throws
	 * IllegalArgumentException.
	 */
	public Attribute getAttribute( String name )
	{
		return (Attribute) attributeMap.get(name);
	}

	public Attribute getAttribute( int i )
	{
		return (Attribute) attributes.get(i);
	}
	
	public String getAttributeValue( String name )
	{
		Attribute attribute = (Attribute) attributeMap.get(name);
		if( attribute==null )
		{
			throw new IllegalArgumentException( "Attribute [" + name + "] not found." ); 
		}
		else
		{
			return attribute.value;
		}
	}
	
	public String getAttributeValue( int i )
	{
		return getAttribute(i).value;
	}
	
	public boolean containsAttribute( String name )
	{
		return attributeMap.containsKey(name);
	}
	

	/**
	 * Duplicate names are allowed: each child goes to the end of both the ordered list and the
	 * list for its name.
	 */
	public void addChild( XmlElement child )
	{
		List list = (List) childMap.get( child.name );
		if( list==null )
		{
			list = new ArrayList();
			childMap.put( child.name, list );
		}
		list.add(child);
		children.add(child);
	}

	public int getChildCount()
	{
		return children.size();
	}
	
	public int getChildCount( String name )
	{
		List list = (List) childMap.get(name);
		return list==null ? 0 : list.size();
	}

	public boolean containsChild( String name )
	{
		return getChildCount(name)>0;
	}	
	

	public boolean containsChildNTimes(String name, int n) {
		return getChildCount( name ) == n;
	}
		
	public XmlElement getChild( int i )
	{
		return (XmlElement) children.get(i);
	}

	/**
	 * Requires exactly one child of this name, since zero or several throw
	 * IllegalArgumentException; use getChild(name, i) for repeated elements.
	 */
	public XmlElement getChild( String name )
	{
		List list = (List) childMap.get(name);
		if( list==null )
		{
			throw new IllegalArgumentException( "This element does not contain a child element named [" + name + "]." );
		}
		else if( list.size()>1 )
		{
			throw new IllegalArgumentException(
				"This element contains the child element [" + name + "] more than once." 
			);
		}
		else
		{
			return (XmlElement) list.get(0);
		}
	}

	/**
	 * i counts only children with this name, e.g. in <r><A/><B/><A/></r>, getChild("A", 1) is the
	 * third child; an out-of-range i throws IndexOutOfBoundsException.
	 */
	public XmlElement getChild( String name, int i )
	{
		List list = (List) childMap.get(name);
		if( list==null )
		{
			throw new IllegalArgumentException( "This element does not contain a child element named [" + name + "]." );
		}
		else
		{
			return (XmlElement) list.get(i);
		}
	}

	
	/**
	 * The child must have been added here under its current name, because the per-name list is
	 * used without a null check. Removal matches by equals, which this class doesn't override, so
	 * it matches by identity.
	 */
	public void removeChild( XmlElement child )
	{
		List list = (List) childMap.get( child.name );
		list.remove( child );
		children.remove( child );
	}
	
	/**
	 * False for elements that had child elements or no text when converted; ServletWrapper treats
	 * that as a call to a no-argument method.
	 */
	public boolean hasValue()
	{
		return value!=null;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getValue()
	{
		return value;
	}
	
	public void setValue( String value )
	{
		this.value=value;
	}
	
	
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		toString( this, buffer, 0 );
		return buffer.toString();
	}
	
	
	public static XmlElement pruneThenConvertToXmlElement( Node n )
	{
		return convertToXmlElement( XmlUtil.pruneTree(n) );
	}
	
	/**
	 * @param n already pruned.
	 */
	public static XmlElement convertToXmlElement( Node n )
	{
		// --- Prepare node
		int type = n.getNodeType();
		XmlElement element=null;
		// Only element and document nodes convert; any other node yields null, which the child
		// loop below skips.
		if( type==Node.ELEMENT_NODE )
		{
			// -- Convert name and value
			element=new XmlElement(n.getNodeName());

			NodeList nodes = n.getChildNodes();
			int count=nodes.getLength();
			Node child=null;
			XmlElement childElement=null;
			int setValueCount = 0;
			for(int a=0; a<count; a++)
			{
				child=nodes.item(a);
				// Text pieces are trimmed and joined, e.g. " a " then " b " gives "ab". After
				// pruning, an element keeps text only when it has no child elements, and then only
				// one text node, so the value is that text trimmed.
				if( child.getNodeType()==Node.TEXT_NODE )
				{
					// NOTE: we're trimming the white space to get rid of formatting,
					// so xml that contains mixed content is not preserved.
					String currentValue = element.getValue();
					currentValue = currentValue==null ? "" : currentValue.trim();					
					element.setValue( currentValue + child.getNodeValue().trim() );
				}
				else
				{
					childElement = convertToXmlElement(child);
					if( childElement!=null ) element.addChild(childElement);
				}
			}

			// -- Convert attributes ---
			NamedNodeMap attributes = n.getAttributes();
			// Attributes are added after the children; a null attribute map counts as none.
			count=attributes==null ? 0 : attributes.getLength();
			Node attribute=null;
			for(int a=0; a<count; a++)
			{
				attribute=attributes.item(a);
				element.setAttribute(attribute.getNodeName(), attribute.getNodeValue());
			}
		}
		else if( type==Node.DOCUMENT_NODE )
		{
			// A document converts to its first child. Pruning removes every non-element child of
			// the document, so that child is the root element; an unpruned document may start with
			// another node type, which yields null.
			element=convertToXmlElement( n.getChildNodes().item(0) );
		}
		
		return element;
	}
	
	/**
	 * Elements with a value close on the same line, e.g. <ServletClass>x.Y</ServletClass>. Others
	 * put their children on the following lines, one tab deeper per level, with the end tag
	 * aligned to the start tag.
	 */
	private static void toString( XmlElement e, StringBuffer buffer, int depth )
	{
		tabs( buffer, depth );
		buffer.append('<').append( e.getName() );

		// --- add attributes
		int length=e.getAttributeCount();
		Attribute attr=null;
		for( int a=0; a<length; a++ )
		{
			attr=e.getAttribute(a);
			buffer.append(' ').append( attr.getName() ).append("=\"").append( attr.getValue() ).append("\"");
		}
		
		// -- close start tag
		if(e.getValue()!=null)
			buffer.append('>').append( e.getValue() );
		else
			buffer.append(">\n");
		
		// -- recursively call
		int nextDepth = depth+1;
		int childCount = e.getChildCount(); 
		for( int a=0; a<childCount; a++ )
		{
			toString( e.getChild(a), buffer, nextDepth );
		}
		
		// -- close end tag
		if(e.getValue()!=null)
			buffer.append("</").append(e.getName()).append(">\n");
		else
		{
			tabs(buffer,depth);
			buffer.append("</").append(e.getName()).append(">\n");			
		}
	}
	
	
	private static void tabs( StringBuffer b, int i )
	{
		for(int a=0; a<i; a++)
		{
			b.append('\t');
		}
	}

	/**
	 * Debug entry point: parses a file, prunes it, and prints the DOM form and then the converted
	 * form for comparison.
	 */
	public static void main(String[] args) throws Exception
	{
		// -- build document
		Document d = XmlUtil.buildDocument( new File( "/test.xml" ) );
		d=(Document)XmlUtil.pruneTree(d);
		XmlElement element = convertToXmlElement(d);
		System.out.println( XmlUtil.toString(d) );
		System.out.println( "\n\n\n\n" );
		System.out.println( element.toString() );
	}

	/**
	 * Inner, non-static class, so each Attribute belongs to an enclosing XmlElement; its
	 * constructor is package-private, so other packages get instances only from an element, and
	 * setValue changes what that element returns.
	 */
	public class Attribute
	{
		String name;
		String value;
		
		Attribute( String name )
		{
			this.name=name;
		}
		
		public String getName()
		{
			return name;
		}
		public String getValue()
		{
			return value;
		}
		public void setValue(String value)
		{
			this.value = value;
		}
	}
}
