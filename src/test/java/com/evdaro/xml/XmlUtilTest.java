/*
 * Tests XmlUtil's parsing from a file, a path and a stream, its pruning and printing, and its
 * one-level child lookups, on XML, which holds comments, a padded value, an empty element and
 * mixed text. pruneTree drops comments and keeps, for each element, its child elements or else
 * only its first text node, so p keeps t and loses u. Unlike conversion to XmlElement, pruning
 * keeps the spaces in " x ".
 */
package com.evdaro.xml;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlUtilTest
{
	/**
	 * Shared with XmlElementTest, which converts the same document.
	 */
	static final String XML = "<r a=\"1\"><!--c--><v> x </v><e/><p>t<!--c-->u</p><v>y</v></r>";

	static Document parse( String xml ) throws Exception
	{
		return XmlUtil.buildDocument( new ByteArrayInputStream( xml.getBytes( "UTF-8" ) ) );
	}


	@Test
	public void parsesFromFileNameFileAndStream() throws Exception
	{
		File file = File.createTempFile( "xmlutil", ".xml" );
		file.deleteOnExit();
		Files.write( file.toPath(), XML.getBytes( "UTF-8" ) );

		assertEquals( "r", XmlUtil.buildDocument( file ).getDocumentElement().getNodeName() );
		assertEquals( "r", XmlUtil.buildDocument( file.getPath() ).getDocumentElement().getNodeName() );
		assertEquals( "1", parse( XML ).getDocumentElement().getAttribute( "a" ) );
	}

	@Test
	public void pruneKeepsElementsElseFirstTextAndPrintsTree() throws Exception
	{
		Document d = (Document) XmlUtil.pruneTree( parse( XML ) );

		assertEquals(
			"[DOCUMENT]\n\t<r a=\"1\">\n\t\t<v> x </v>\n\t\t<e></e>\n\t\t<p>t</p>\n\t\t<v>y</v>\n\t</r>\n[/DOCUMENT]",
			XmlUtil.toString( d ) );
		Node p = XmlUtil.findNode( d.getDocumentElement(), "p" );
		// After pruning, p prints as element type 1 with null value, followed by its one text
		// child, type 3, holding t.
		assertEquals( "[1  p  null]\n\t[3  #text  t]\n", XmlUtil.toStringInDepth( p, true, true, true ) );

		// pruneNode alone works on one level: the comment between the text nodes goes, the text stays
		Element single = parse( "<p>t<!--c-->u</p>" ).getDocumentElement();
		XmlUtil.pruneNode( single );
		assertEquals( 1, single.getChildNodes().getLength() );
		assertEquals( "t", single.getFirstChild().getNodeValue() );
	}

	@Test
	public void findsDirectChildElementsAndValueNodes() throws Exception
	{
		Element r = parse( XML ).getDocumentElement();

		assertEquals( " x ", XmlUtil.findNode( r, "v" ).getTextContent() );
		assertNull( XmlUtil.findNode( r, "missing" ) );
		// Lookup goes one level only, so from the Document the v elements under r are not found.
		assertNull( XmlUtil.findNode( r.getOwnerDocument(), "v" ) );

		// e, empty, and v, holding only text, count as value nodes; r, with element children, and
		// the Document do not.
		assertTrue( XmlUtil.isValueNode( XmlUtil.findNode( r, "e" ) ) );
		assertTrue( XmlUtil.isValueNode( XmlUtil.findNode( r, "v" ) ) );
		assertFalse( XmlUtil.isValueNode( r ) );
		assertFalse( XmlUtil.isValueNode( r.getOwnerDocument() ) );
	}
}
