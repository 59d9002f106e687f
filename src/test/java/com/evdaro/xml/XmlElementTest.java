/*
 * Tests XmlElement on the tree pruneThenConvertToXmlElement builds from XmlUtilTest.XML, where
 * comments are gone and " x " comes back as "x". Children keep document order v, e, p, v; lookups
 * by name alone need exactly one match or throw IllegalArgumentException. Each test converts
 * afresh, so edits in one don't reach another.
 */
package com.evdaro.xml;

import static org.junit.Assert.*;

import org.junit.Test;

public class XmlElementTest
{
	static XmlElement convert() throws Exception
	{
		return XmlElement.pruneThenConvertToXmlElement( XmlUtilTest.parse( XmlUtilTest.XML ) );
	}


	@Test
	public void convertsAndPrintsTree() throws Exception
	{
		XmlElement r = convert();

		assertEquals( "r", r.getName() );
		assertEquals( "1", r.getAttributeValue( "a" ) );
		assertEquals( "x", r.getChild( "v", 0 ).getValue() );
		// e has no text, so hasValue is false and toString prints its open and close tags on
		// separate lines.
		assertFalse( r.getChild( "e" ).hasValue() );
		assertEquals( "p", r.getChild( 2 ).getName() );
		assertEquals( "<r a=\"1\">\n\t<v>x</v>\n\t<e>\n\t</e>\n\t<p>t</p>\n\t<v>y</v>\n</r>\n", r.toString() );
	}

	@Test
	public void queriesAndEditsAttributes() throws Exception
	{
		XmlElement r = convert();
		r.setAttribute( "b", "2" );
		// Setting an existing name replaces its value in place: the count stays 2 and a stays at
		// index 0 with value 3.
		r.setAttribute( "a", "3" );

		assertEquals( 2, r.getAttributeCount() );
		assertEquals( "3", r.getAttributeValue( 0 ) );
		assertEquals( "b", r.getAttribute( 1 ).getName() );
		assertTrue( r.containsAttribute( "b" ) );
		assertNull( r.getAttribute( "missing" ) );
		try
		{
			r.getAttributeValue( "missing" );
			fail();
		}
		catch( IllegalArgumentException expected )
		{
		}
	}

	@Test
	public void queriesAndEditsChildren() throws Exception
	{
		XmlElement r = convert();

		assertEquals( 4, r.getChildCount() );
		assertTrue( r.containsChildNTimes( "v", 2 ) );
		assertFalse( r.containsChild( "missing" ) );
		// v fails because two children match, missing because none do.
		for( String name : new String[]{ "v", "missing" } )
		{
			try
			{
				r.getChild( name );
				fail( name );
			}
			catch( IllegalArgumentException expected )
			{
			}
		}

		r.removeChild( r.getChild( "v", 0 ) );
		XmlElement added = new XmlElement( "n" );
		added.setValue( "z" );
		r.addChild( added );

		assertEquals( "y", r.getChild( "v" ).getValue() );
		// Removing the first v moves e to index 0; the added n goes to the end, index 3, leaving
		// one v for getChild.
		assertEquals( "e", r.getChild( 0 ).getName() );
		assertSame( added, r.getChild( 3 ) );
		assertEquals( 1, r.getChildCount( "n" ) );
	}
}
