/*
 * Implements I_Driver as a lazily created singleton whose setters store values and log them.
 * Parsing in getFileContentAsDocument and formatted uses a SAXBuilder that does not resolve
 * external entities or load external DTDs. readXMLToString reads a file as UTF-8 line by line and
 * can drop the first line. formatted re-serializes an XML string in JDOM's pretty format.
 */
package com.zenrorel.xmlJDom.driver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class XMLDriver implements I_Driver {
	private File[] files = null;
	private String[] attributeName = null;
	private String[] attributeValue = null;
	private File systemXmlFile = null;
	private File commonXmlFile = null;
	private File mqbXmlFile = null;
	private static XMLDriver INSTANCE = null;

	/**
	 * Creates the instance on first call under a class lock; later calls return the same object.
	 */
	public static XMLDriver getInstance() {
		if (INSTANCE == null) {
			synchronized (XMLDriver.class) {
				if (INSTANCE == null)
					INSTANCE = new XMLDriver();

			}
		}
		return INSTANCE;

	}

	// Builder that does not resolve external entities or load external DTDs
	private static SAXBuilder createSafeBuilder() {
		SAXBuilder builder = new SAXBuilder();
		// These SAX features stop the parser from expanding entities that refer to external
		// resources.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder;
	}

	public File[] getFiles() {
		return files;
	}

	public void setFiles(File[] files) {
		this.files = files;
		// The count comes from files.length, so the array passed in must not be null.
		System.out.println("Files are set with " + files.length + "files");
	}

	public String[] getAttributeName() {
		return this.attributeName;
	}

	public void setAttributeName(String attributeName[]) {
		this.attributeName = attributeName;
		System.out.println("Attribute name set with attribute name \"" + attributeName + "\".");
	}

	public String[] getAttributeValue() {
		return attributeValue;
	}

	public void setAttributeValue(String[] attributeValue) {
		this.attributeValue = attributeValue;
		// The count is read back through the getter, which returns the array just stored.
		System.out.println("Attribute name set with " + this.getAttributeValue().length + " attributes name");
	}

	public File getSystemXmlFile() {
		return systemXmlFile;
	}

	public void setSystemXmlFile(File systemXmlFile) {
		this.systemXmlFile = systemXmlFile;
		System.out.println("setting system.xml path with " + systemXmlFile.getPath());
	}

	public File getMqbXmlFile() {
		return mqbXmlFile;
	}

	public void setMqbXmlFile(File mqbXmlFile) {
		this.mqbXmlFile = mqbXmlFile;
		System.out.println("setting mqb.xml path with " + mqbXmlFile.getPath());
	}

	public Document getFileContentAsDocument(File inputFile) throws JDOMException, IOException {
		SAXBuilder builder = createSafeBuilder();
		Document document = builder.build(inputFile);
		return document;
	}
	
	public StringBuilder readXMLToString(String fileName, boolean removeHeader) throws IOException {
		// The file is decoded as UTF-8 whatever the platform default is.
		InputStreamReader istreamReader = new InputStreamReader(new FileInputStream(fileName), "UTF-8");
		BufferedReader reader = new BufferedReader(istreamReader);
		String line = null;
		StringBuilder stringBuilder = new StringBuilder();
		String ls = System.getProperty("line.separator");

		// to remove the header from XML string
		if (removeHeader) {
			// Discards the first line, assumed to hold the XML declaration, for example <?xml
			// version="1.0"?>.
			line = reader.readLine();
		}
		while ((line = reader.readLine()) != null) {
			stringBuilder.append(line);
			// Lines are rejoined with the platform separator, so a file with \r\n line endings
			// read on Unix comes back with \n.
			stringBuilder.append(ls);
		}
		reader.close();
		return stringBuilder;
	}
	
	public static String formatted(String rawxml) throws Exception {
		SAXBuilder builder = createSafeBuilder();
		Document doc = builder.build(new StringReader(rawxml));
		// The initial capacity is sized to the input, since the output is of similar length.
		StringWriter writer = new StringWriter(rawxml.length());
		XMLOutputter serializer = new XMLOutputter();

		// The pretty format indents nested elements and puts each element on its own line.
		serializer.setFormat(Format.getPrettyFormat());
		serializer.output(doc, writer);
		return writer.toString();

	}

	@Override
	public File getCommonXmlFile() {
		return commonXmlFile;
	}

	@Override
	public void setCommonXmlFile(File commonXmlFile) {
		this.commonXmlFile = commonXmlFile;
	}

}
