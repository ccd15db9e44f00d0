/*
 * Declares three library-group operations, each taking a library name and returning a
 * LibraryImporterResponse; the update and delete operations also take a CatalogData.
 */
package com.zenrorel.xmlParser;

public interface I_XmlParser {

    LibraryImporterResponse updateExistingLibraryGroup(String xmlFileLocation, String library, CatalogData catalogData);

    LibraryImporterResponse addNewLibraryGroupFromXml(String catalogPath, String library, String entryPath, String newLibraryXmlPath);

    LibraryImporterResponse deleteLibraryContentFromXml(String targetXmlContentName, String library, CatalogData catalogData);
}
