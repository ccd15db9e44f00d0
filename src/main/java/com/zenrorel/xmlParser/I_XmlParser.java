package com.zenrorel.xmlParser;

public interface I_XmlParser {

    LibraryImporterResponse updateExistingLibraryGroup(String xmlFilePath, String path, CatalogData catalogData);

    LibraryImporterResponse addNewLibraryGroupFromXml(String xmlFilePath, String path, String xmlVersion, String fullPath);

    LibraryImporterResponse deleteLibraryContentFromXml(String xmlFilePathToDelete, String filePath, CatalogData catalogData);
}
