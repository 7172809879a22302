/*
 * Checks how quoted argument lists and jar lists are split, and which byte arrays XMLServices
 * accepts as XML.
 */
package com.jaltevex.pf;

import static org.junit.Assert.*;

import com.jaltevex.pf.drivers.XMLServices;
import com.jaltevex.pf.factory.Command;
import com.jaltevex.pf.factory.Department;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The rules a configuration is read by: quoted tokens and XML documents.
 */
public class ParsingTest {

	@Test
	public void quotedTokens() {
		// Unquoted words are dropped; inside quotes a backslash escapes the next quote or
		// backslash, so b\"c becomes b"c.
		Command cmd = new Command(null, "D.I.m", "m", "\"a\" skipped \"b\\\"c\" \"d\\\\e\"", null);
		assertArrayEquals(new String[] { "a", "b\"c", "d\\e" }, cmd.args);
		// Only the .jar entries are expected to be kept.
		Department dep = new Department("D", "\"lib/a.jar\" \"notes.txt\" \"lib/b.jar\"");
		assertArrayEquals(new String[] { "lib/a.jar", "lib/b.jar" }, dep.jarFilePath);
	}

	@Test
	public void xmlDocuments() throws Exception {
		try {
			new XMLServices(new ByteArrayInputStream("<a><b></a>".getBytes()));
			fail("a malformed document is refused");
		} catch (IOException expected) { }
		assertTrue(XMLServices.isXML("<?xml version=\"1.0\"?><a/>".getBytes()));
		// Cp037 is an EBCDIC encoding; the declaration must be recognised there too.
		assertTrue(XMLServices.isXML("<?xml version=\"1.0\"?><a/>".getBytes("Cp037")));
		assertFalse(XMLServices.isXML("<?xml".getBytes()));
		assertFalse(XMLServices.isXML("plain text".getBytes()));
	}

}
