/*
 * The contract for an XML driver: it holds a set of files, parallel attribute name and value
 * arrays, and three named XML files. It can also parse a file into a JDOM Document or read a
 * file's text, optionally without its first line.
 */
package com.zenrorel.xmlJDom.driver;

import java.io.File;
import java.io.IOException;

import org.jdom2.Document;
import org.jdom2.JDOMException;

public interface I_Driver {

	public File[] getFiles();

	public void setFiles(File[] files);

	public String[] getAttributeName();

	public void setAttributeName(String[] attributeName);

	public String[] getAttributeValue();

	public void setAttributeValue(String[] attributeValue);

	public File getSystemXmlFile();

	public void setSystemXmlFile(File systemXmlFile);

	public File getMqbXmlFile();

	public void setMqbXmlFile(File mqbXmlFile);

	public File getCommonXmlFile();

	public void setCommonXmlFile(File commonXmlFile);

	public Document getFileContentAsDocument(File inputFile) throws JDOMException, IOException;

	public StringBuilder readXMLToString(String fileName, boolean removeHeader) throws IOException;

}
