/*
 * Checks XMLDriver's pretty printing and its file reader, both with and without the first line of
 * the file.
 */
package com.zenrorel.xmlJDom.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLDriverTest {

	@Test
	void formattedPrettyPrints() throws Exception {
		String formatted = XMLDriver.formatted("<a><b>x</b></a>");
		// Trimming and turning CRLF into LF make the expected text independent of platform line
		// endings; child elements are indented by two spaces.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<a>\n  <b>x</b>\n</a>",
				formatted.trim().replace("\r\n", "\n"));
	}

	@Test
	void readXMLToStringDropsTheHeaderLine(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("in.xml");
		Files.writeString(file, "<?xml version=\"1.0\"?>\n<a/>\n");
		String ls = System.lineSeparator();
		// With true the first line of the file is dropped; every line that is kept ends in the
		// platform line separator rather than the file's LF.
		assertEquals("<a/>" + ls, XMLDriver.getInstance().readXMLToString(file.toString(), true).toString());
		assertEquals("<?xml version=\"1.0\"?>" + ls + "<a/>" + ls,
				XMLDriver.getInstance().readXMLToString(file.toString(), false).toString());
	}
}
