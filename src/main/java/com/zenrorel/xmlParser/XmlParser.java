/*
 * Maintains a library catalog stored as XML files under the working directory. A top-level catalog
 * maps each library name to a sub-catalog file through content-ref. That file's first child
 * carries a basepath and nested library groups, and each group has a dotted path and an xml-ref
 * naming the group's own XML file. updateExistingLibraryGroup follows that chain to one group file
 * and stores the imported library text there as a CDATA content element; addNewLibraryGroupFromXml
 * first inserts missing groups for a dotted entry path, and deleteLibraryContentFromXml removes a
 * content element instead. Steps pass results through fields rather than parameters: setBasePath
 * fills filePath before getXmlPath or createElementFromPath read it, findMatchingElement fills
 * matchingPath, and contentParentName and cdata must be set before editXML or deleteXML. JDOM and
 * I/O exceptions are caught and turned into a LibraryImporterResponse with success false and the
 * exception text as message.
 */
package com.zenrorel.xmlParser;

import com.zenrorel.adapters.config.ABOTConfigurationInitializer;
import com.zenrorel.adapters.config.ABotConfigurationPropertiesExtractor;
import com.zenrorel.xmlJDom.driver.I_Driver;
import com.zenrorel.xmlJDom.driver.XMLDriver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Attribute;
import org.jdom2.CDATA;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Obtained through getInstance, so every caller shares one object and the same working fields
 * between calls.
 */
public class XmlParser implements I_XmlParser {
    private static XmlParser INSTANCE;
    private static final String USER_DIR_PROPERTY = "user.dir";
    /**
     * Key looked up in the configuration extractor; its value is a path relative to user.dir
     * naming the dictionary file that updateDictionary rewrites.
     */
    private static final String DICTIONARY_FILE = "LIBRARY.VALIDATION.DICTIONARY.PATH.EX";
    /**
     * Group 1 captures the text inside the first pair of braces made only of whitespace, word
     * characters, quotes, colons, commas and dots, e.g. "{min:1, unit:'m'}" yields "min:1,
     * unit:'m'".
     */
    private final String regex = "\\{([\\s\\w\\'\\:\\,.]+)\\}";
    /**
     * Optional sign then any number of digits; because zero digits are allowed, an empty string
     * also matches and is typed INT.
     */
    private final String IS_NUMERIC = "(^[-+]?\\d*$)";
    /**
     * Needs a dot followed by at least one digit, so "2.5" and ".5" match but "2." does not.
     */
    private final String IS_FLOAT = "[+-]?([0-9]*[.])[0-9]+";
    /**
     * Static and overwritten in turn: setBasePath sets it to the library base directory, then
     * getXmlPath replaces it with the full path of a matched group file.
     */
    private static String filePath;
    /**
     * Stored already stripped by setContentParentName; used as the dictionary Library name and as
     * the name of the content element that is added or removed.
     */
    private String contentParentName;
    /**
     * Text of the imported library, set in updateExistingLibraryGroup and written by editXML as
     * the body of the content element.
     */
    private CDATA cdata;
    private Element matchingElement;
    /**
     * Longest dotted group path found by findMatchingElement that prefixes the entry path, or
     * null; createElementFromPath prepends it to the paths it builds.
     */
    private String matchingPath;
    /**
     * Number of group elements getXmlPath matched in the current search; callers reset it to zero
     * first and accept exactly one match.
     */
    private int count = 0;
    private static ABotConfigurationPropertiesExtractor abotConfigPropertiesExtractor =
            ABotConfigurationPropertiesExtractor.getInstance();
    private static ABOTConfigurationInitializer abotConfigInitializer =
            ABOTConfigurationInitializer.getInstance();
    private static I_Driver i_Driver = XMLDriver.getInstance();

    /**
     * The first null check skips the lock once the instance exists; the second, inside the lock,
     * stops two threads that both saw null from each creating one.
     */
    public static XmlParser getInstance() {
        if (INSTANCE == null) {
            synchronized (XmlParser.class) {
                if (INSTANCE == null) {
                    INSTANCE = new XmlParser();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Prepares the shared properties extractor whose getProperty call later supplies the
     * dictionary file location.
     */
    public void init() {
        abotConfigPropertiesExtractor.initialize();
    }

    // builder that does not resolve external entities
    private static SAXBuilder createSaxBuilder() {
        SAXBuilder saxBuilder = new SAXBuilder();
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return saxBuilder;
    }

    @Override
    public LibraryImporterResponse updateExistingLibraryGroup(String xmlFileLocation,
                                                              String library, CatalogData catalogData) {
        // Kept for parsing the input as a document; its text is also read separately below.
        File inputFile = new File(xmlFileLocation);
        LibraryImporterResponse libraryImporterResponse = new LibraryImporterResponse(true);
        // At this point the catalog path names the top-level catalog; it is replaced below with
        // the sub-catalog path, which the caller's catalogData keeps afterwards.
        File catalogFile = new File(catalogData.getCatalogPath());
        boolean isSubCatalogPresent = false;
        Document catalogDocument = null;
        try {
            catalogDocument = i_Driver.getFileContentAsDocument(catalogFile);
        } catch (JDOMException | IOException e1) {
            libraryImporterResponse.setSuccess(false);
            libraryImporterResponse.setMessage(e1.getMessage());
            return libraryImporterResponse;
        }
        Element rootCatalogElement = catalogDocument.getRootElement();
        List<Element> elementsList = rootCatalogElement.getChildren();
        // The first top-level entry whose name equals the library exactly (case-sensitive) wins;
        // its content-ref uses forward slashes, converted to the platform separator and resolved
        // against user.dir.
        for (Element e : elementsList) {
            if (library.equals(e.getAttributeValue("name"))) {
                catalogData.setCatalogPath(
                        System.getProperty(USER_DIR_PROPERTY) + File.separator + e.getAttributeValue("content-ref")
                                .replace("/", File.separator));
                isSubCatalogPresent = true;
                break;
            }
        }
        if (!isSubCatalogPresent) {
            libraryImporterResponse.setSuccess(false);
            libraryImporterResponse.setMessage(library + " is missing in catalog");
            return libraryImporterResponse;
        }
        StringBuilder inputXmlString = null;
        try {
            // The raw text is the content stored when the input root is itself a Block; otherwise
            // it is replaced by the serialized Block below.
            inputXmlString = i_Driver.readXMLToString(xmlFileLocation, true);
        } catch (IOException e1) {
            libraryImporterResponse.setSuccess(false);
            libraryImporterResponse.setMessage(e1.getMessage());
            return libraryImporterResponse;
        }
        File subCatalogFile = new File(catalogData.getCatalogPath());
        try {
            SAXBuilder saxBuilder = createSaxBuilder();
            Document inputXmlDocument = i_Driver.getFileContentAsDocument(inputFile);
            Document subCatalogDocument = saxBuilder.build(subCatalogFile);
            Element inputXmlRoot = inputXmlDocument.getRootElement();
            // A non-Block root is searched depth first for a Block, and only that Block's
            // serialization becomes the stored content.
            if (!inputXmlRoot.getName().equals("Block")) {
                inputXmlRoot = getBlockElement(inputXmlRoot);
                if (null == inputXmlRoot) {
                    libraryImporterResponse.setSuccess(false);
                    libraryImporterResponse
                            .setMessage("Block node missing in given input library");
                    return libraryImporterResponse;
                }
                // For .sqx input the usable Block sits one level lower, under the found Block's
                // SubSystems child; if that chain is absent the import fails with the same
                // missing-Block message.
                if (xmlFileLocation.endsWith("sqx")) {
                    Element subSystems = inputXmlRoot.getChild("SubSystems");
                    inputXmlRoot = null == subSystems ? null : subSystems.getChild("Block");
                }
                if (null == inputXmlRoot) {
                    libraryImporterResponse.setSuccess(false);
                    libraryImporterResponse
                            .setMessage("Block node missing in given input library");
                    return libraryImporterResponse;
                }
                setContentParentName(inputXmlRoot.getAttributeValue("Name"));
                XMLOutputter outp = new XMLOutputter();
                String blockElementString = outp.outputString(inputXmlRoot);
                // The Block's DataObjects child feeds the dictionary entry, which is written
                // before the catalog lookup so it is updated even if the group lookup then fails.
                Element dataObjects = inputXmlRoot.getChild("DataObjects");
                String fileName =
                        System.getProperty(USER_DIR_PROPERTY) + "/" + abotConfigPropertiesExtractor.getProperty(
                                DICTIONARY_FILE);
                updateDictionary(dataObjects, fileName, libraryImporterResponse);
                inputXmlString = new StringBuilder(blockElementString);
            } else {
                setContentParentName(inputXmlRoot.getAttributeValue("Name"));
            }
            // Held in the field because editXML reads it instead of taking it as a parameter.
            cdata = new CDATA(inputXmlString.toString());
            // The sub-catalog root's first child is taken as the Library element; if it is not
            // named Library, setBasePath leaves filePath at whatever value it last had.
            Element rootElement =
                    subCatalogDocument.getRootElement().getChildren().get(0);
            setBasePath(rootElement);
            List<Element> libraryElements = null;
            // Scans only the direct children of the Library element for the library group named by
            // libraryGroupName, ignoring case; the group's children are the candidates for
            // getXmlPath.
            for (int index = 0; index < rootElement.getChildren().size(); index++) {
                libraryElements = getLibraryElements(rootElement.getChildren().get(index),
                        catalogData
                );
                if (libraryElements != null) {
                    break;
                }
            }
            if (null == libraryElements) {
                libraryImporterResponse.setSuccess(false);
                libraryImporterResponse
                        .setMessage("No library Found for Library Group: " + catalogData
                                .getLibraryGroupName());
                return libraryImporterResponse;
            }
            // Reset so the count reflects only this search, since the field outlives earlier
            // calls.
            count = 0;
            String xmlPath = getXmlPath(libraryElements, catalogData, filePath);
            // When no group matched, getXmlPath returns the bare base directory, which does not
            // end in .xml; e.g. a base of "/work/libs/" fails here.
            if (!xmlPath.endsWith(".xml") || count == 0) {
                libraryImporterResponse.setSuccess(false);
                libraryImporterResponse.setMessage(
                        "The given libraryGroupName is not present in catalog. Please provide full details to add it.");
                return libraryImporterResponse;
            }
            if (count > 1) {
                libraryImporterResponse.setSuccess(false);
                libraryImporterResponse
                        .setMessage("The given libraryGroupName is present in " + count + " places in catalog. Please provide full path to add it.");
                return libraryImporterResponse;
            }
            // editXML writes the content into the single matched group file; its message, if any,
            // is kept and the written path appended.
            libraryImporterResponse = editXML(xmlPath, catalogData.getGroupName());
            libraryImporterResponse.setMessage(
                    libraryImporterResponse.getMessage() + "\nFile updated successfully: " + xmlPath);
        } catch (JDOMException e) {
            libraryImporterResponse.setSuccess(false);
            libraryImporterResponse.setMessage(e.getMessage());
            return libraryImporterResponse;
        } catch (IOException ioe) {
            libraryImporterResponse.setSuccess(false);
            libraryImporterResponse.setMessage(ioe.getMessage());
            return libraryImporterResponse;
        }
        // Left at zero so a later call through another method does not start from this call's
        // count.
        count = 0;
        return libraryImporterResponse;
    }

    /**
     * Builds one dictionary Library element for the imported block from its data objects and
     * replaces any entry of the same name in the dictionary file; failures are recorded on the
     * passed response rather than thrown.
     */
    private void updateDictionary(Element dataObjects, String fileName,
                                  LibraryImporterResponse libraryImporterResponse) {
        List<Element> dobList = dataObjects.getChildren();
        Element library = new Element("Library");
        library.setAttribute("name", contentParentName);
        Element properties = new Element("Properties");
        // Every library lists CONT among its supported types; types found below are appended with
        // trailing commas, which are trimmed at the end.
        String types = "CONT,";
        for (Element e : dobList) {
            String dobName = null;
            String dobType = null;
            String value = null;
            List<Attribute> attributelist = e.getAttributes();
            for (int index = 0; index < attributelist.size(); index++) {
                // The name is stripped like contentParentName, e.g. "u'Speed'" becomes "Speed".
                if (attributelist.get(index).getName().equalsIgnoreCase("name")) {
                    dobName = attributelist.get(index).getValue();
                    dobName = dobName.replaceFirst("^u'", "").replaceAll("'", "");
                } else if (attributelist.get(index).getName().contains("type")) {
                    dobType = attributelist.get(index).getValue();
                    if (dobType.startsWith("MainLibrary.")) {
                        dobType = dobType.replace("MainLibrary.", "").toUpperCase();
                        dobType = convertDataType(dobType);
                    }
                } else if (attributelist.get(index).getName().equalsIgnoreCase("Value")) {
                    value = attributelist.get(index).getValue();
                }
            }
            Element property = null;
            // A data object lacking either a name or a type adds no property and no supported
            // type.
            if (null != dobName && null != dobType) {
                property = new Element("Property");
                property.setAttribute("name", dobName);
                property.setAttribute("definedType", dobType);
                property.setAttribute("process", "true");
                properties.addContent(property);
            } else {
                System.err.println("Skipping element");
                continue;
            }
            // This is a substring test on the whole list, so a type whose text already appears in
            // it is not appended; e.g. STR, INT, STR gives "CONT,STR,INT,".
            if (!types.contains(dobType)) {
                types += dobType + ",";
            }
            // Only a List whose value contains a colon is treated as a dictionary of parameters;
            // any such property marks the whole library as not composite.
            if (dobType.equalsIgnoreCase("List") && null != value && value.contains(":")) {
                library.setAttribute("composite", "false");
                Element valueParams = getValueParams(value);
                if (null != valueParams) {
                    property.addContent(valueParams);
                }
            }
        }

        if (null == library.getAttribute("composite")) {
            library.setAttribute("composite", "true");
        }
        Element supportedTypes = new Element("SupportedTypes");
        // Cuts the text at the last comma, so "CONT,STR,INT," becomes "CONT,STR,INT"; "CONT,"
        // alone leaves "CONT".
        supportedTypes.setAttribute("types", types.substring(0, types.lastIndexOf(",")));
        library.addContent(supportedTypes);
        library.addContent(properties);
        try {
            File inputFile = new File(fileName);
            // A missing dictionary file is first created with an empty Libraries root so it can be
            // parsed like an existing one.
            if (!inputFile.exists()) {
                inputFile.getParentFile().mkdirs();
                Element libs = new Element("Libraries");
                Document doc = new Document(libs);
                XMLOutputter xmlOutput = new XMLOutputter();
                xmlOutput.setFormat(Format.getPrettyFormat());
                xmlOutput.output(doc, new FileWriter(fileName));
            }
            Document document = i_Driver.getFileContentAsDocument(inputFile);

            Element rootElement = document.getRootElement();
            List<Element> libraries = rootElement.getChildren();
            // Only the first Library with the same name is removed before the new one is appended,
            // so re-importing a block replaces its entry instead of adding another.
            for (Iterator<Element> iterator = libraries.iterator(); iterator.hasNext(); ) {
                Element e = iterator.next();
                if (e.getAttributeValue("name").equals(contentParentName)) {
                    rootElement.removeContent(e);
                    break;
                }
            }
            rootElement.addContent(library);
            XMLOutputter outputter = new XMLOutputter();
            outputter.setFormat(Format.getPrettyFormat());
            outputter.output(document, new FileWriter(fileName));
        } catch (IOException ioe) {
            libraryImporterResponse.setSuccess(false);
            libraryImporterResponse.setMessage(ioe.getMessage());
        } catch (JDOMException e1) {
            libraryImporterResponse.setSuccess(false);
            libraryImporterResponse.setMessage(e1.getMessage());
        }
    }

    /**
     * Turns a value such as "{min:1, max:2.5, unit:'m'}" into a DICT ValueParams element with one
     * ValueParam per key; each keeps only a default value of the detected type, not the original
     * value. It always returns an element, which has no children when nothing in braces matches.
     */
    private Element getValueParams(String value) {

        Element valueParams = new Element("ValueParams");
        valueParams.setAttribute("container", "DICT");

        Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(value);
        String uniquePattern = null;
        String[] dictArr = new String[0];
        Map<String, String> attrVal = new HashMap<>();
        // Only the first brace group in the value is used; later ones are ignored.
        if (matcher.find()) {
            uniquePattern = matcher.group(1);
        }
        if (null != uniquePattern) {
            dictArr = uniquePattern.split(",");
        }
        // Each comma-separated part must split into exactly two pieces on ":"; a part with no
        // colon or with several colons is dropped, and a repeated key keeps its last value.
        for (int i = 0; i < dictArr.length; i++) {
            String[] attrValArr = new String[0];
            if (dictArr[i].contains(":")) {
                attrValArr = dictArr[i].split(":");
            }
            if (attrValArr.length == 2) {
                attrVal.put(attrValArr[0], attrValArr[1]);
            }
        }
        // HashMap iteration order decides the ValueParam order, which may differ from the order in
        // the source value.
        for (String param : attrVal.keySet()) {
            String val = attrVal.get(param).trim();
            Element valueParam = new Element("ValueParam");
            // Keys are trimmed only here, so " max" and "max" count as different keys in the map
            // above and can both appear.
            valueParam.setAttribute("name", param.trim());
            getValueAndType(val, valueParam);
            valueParam.setAttribute("process", "true");
            valueParams.addContent(valueParam);
        }
        return valueParams;
    }

    /**
     * Sets only a type and a zero or empty default: "1" gives INT/"0", "2.5" gives FLOAT/"0.0",
     * "'m'" gives STR/"". The numeric test runs first, so whole numbers never reach the float
     * test.
     */
    private void getValueAndType(String val, Element valueParam) {

        if (val.matches(IS_NUMERIC)) {
            valueParam.setAttribute("value", "0");
            valueParam.setAttribute("type", "INT");
        } else if (val.matches(IS_FLOAT)) {
            valueParam.setAttribute("value", "0.0");
            valueParam.setAttribute("type", "FLOAT");
        } else {
            valueParam.setAttribute("value", "");
            valueParam.setAttribute("type", "STR");
        }
    }

    // returns supported abot data type from sqx datatype
    private String convertDataType(String dobType) {
        // Only STRING is renamed; every other upper-cased type passes through as it is, e.g. INT
        // stays INT.
        switch (dobType) {
            case "STRING":
                return "STR";
            default:
                return dobType;
        }
    }

    /**
     * Returns a direct Block child as soon as it is reached; otherwise the first Block found
     * inside an earlier sibling's subtree. E.g. children [A containing Block X, Block Y] return Y,
     * because a direct child wins over the remembered X. Returns null when there is no Block at
     * any depth.
     */
    private Element getBlockElement(Element inputXmlRoot) {
        Element blockElement = null;
        for (Element e : inputXmlRoot.getChildren()) {
            if (e.getName().equals("Block")) {
                return e;
            } else if (blockElement == null && e.getChildren().size() > 0) {
                blockElement = getBlockElement(e);
            }
        }
        return blockElement;
    }

    /**
     * Writes a content element named contentParentName with parent groupName and the stored CDATA
     * into the group file, creating a skeleton file first if needed; both fields must already hold
     * this import's values.
     */
    private LibraryImporterResponse editXML(String editPath, String groupName) {
        LibraryImporterResponse libraryImporterResponse = new LibraryImporterResponse(true);
        File inputFile = new File(editPath);
        // Creates the file only when absent, so the parse below always has a document to read
        // unless that write failed.
        createMissingXmls(editPath, libraryImporterResponse);
        if (!libraryImporterResponse.isSuccess()) {
            return libraryImporterResponse;
        }
        try {
            Document document = i_Driver.getFileContentAsDocument(inputFile);
            Element rootElement = document.getRootElement();
            Element element = new Element("content");
            element.setAttribute("name", contentParentName);
            element.setAttribute("parent", groupName);
            element.setContent(cdata);
            // Every existing child with the same name is removed, not just the first, so exactly
            // one content entry for the block remains after the append.
            for (Iterator<Element> iterator = rootElement.getChildren().iterator(); iterator
                    .hasNext(); ) {
                Element e = iterator.next();
                if (e.getAttributeValue("name").equals(contentParentName)) {
                    iterator.remove();
                    libraryImporterResponse.setMessage(
                            contentParentName + " already exists in target xml block. Updating existing content.");
                }
            }
            rootElement.addContent(element);
            XMLOutputter outputter = new XMLOutputter();
            outputter.setFormat(Format.getPrettyFormat());
            outputter.output(document, new FileWriter(editPath));
            return libraryImporterResponse;
        } catch (IOException ioe) {
            libraryImporterResponse.setSuccess(false);
            libraryImporterResponse.setMessage(ioe.getMessage());
            return libraryImporterResponse;
        } catch (JDOMException e1) {
            libraryImporterResponse.setSuccess(false);
            libraryImporterResponse.setMessage(e1.getMessage());
            return libraryImporterResponse;
        }
    }

    /**
     * Writes a Project-Library skeleton file, creating parent directories, only when the file does
     * not exist; an existing file is left untouched and a write failure is recorded on the
     * response.
     */
    private void createMissingXmls(String editPath,
                                   LibraryImporterResponse libraryImporterResponse) {
        File inputFile = new File(editPath);
        if (!inputFile.exists()) {
            if (!new File(inputFile.getParent()).exists()) {
                inputFile.getParentFile().mkdirs();
            }
            Element projectLibrary = new Element("Project-Library");
            projectLibrary.setAttribute("group", "Project");
            projectLibrary.setAttribute("parent", "System");
            Document doc = new Document();
            doc.setRootElement(projectLibrary);
            XMLOutputter xmlOutput = new XMLOutputter();
            xmlOutput.setFormat(Format.getPrettyFormat());
            try {
                xmlOutput.output(doc, new FileWriter(editPath));
            } catch (IOException e) {
                libraryImporterResponse.setSuccess(false);
                libraryImporterResponse.setMessage(e.getMessage());
            }
        }
    }

    /**
     * Searches the group tree for an element whose name equals groupName (ignoring case) and that
     * has both path and xml-ref. On a match it builds base + dotted path as directories + xml-ref,
     * stores it in filePath and counts it; e.g. "/work/libs/" with path "Pumps.Valves" and xml-ref
     * "Valves.xml" gives "/work/libs/Pumps/Valves/Valves.xml" on Unix.
     */
    private String getXmlPath(List<Element> libraryElements, CatalogData catalogData,
                              String basePath) {
        for (Element element : libraryElements) {
            List<Attribute> attributelist = element.getAttributes();
            for (int index = 0; index < attributelist.size(); index++) {
                if (attributelist.get(index).getName().equalsIgnoreCase("name")
                        && attributelist.get(index).getValue()
                        .equalsIgnoreCase(catalogData.getGroupName()) && element
                        .getAttributeValue("path") != null && element.getAttributeValue("xml-ref") != null) {
                    // No separator is inserted after the base, so the result depends on the
                    // basepath attribute ending in a slash.
                    basePath = basePath + element.getAttributeValue("path")
                            .replace(".", File.separator) + File.separator + element.getAttributeValue("xml-ref");
                    filePath = basePath;
                    count++;
                    // The first match in a child list returns at once, so its later siblings are
                    // not checked; a match in another branch still increments count and overwrites
                    // filePath.
                    return basePath;
                }
            }
            if (element.getChildren().size() > 0) {
                // The recursive result is not used here; nested matches reach the caller through
                // filePath and count, and the base passed down stays unchanged because each path
                // attribute is already a full dotted path.
                getXmlPath(element.getChildren(), catalogData, basePath);
            }
        }
        // Holds the last match, or the base directory set by setBasePath when nothing matched.
        return filePath;
    }

    /**
     * Returns the children of the element only when its own name matches libraryGroupName ignoring
     * case, otherwise null; a matching group with no children returns an empty list, not null.
     */
    private List<Element> getLibraryElements(Element element, CatalogData catalogData) {
        List<Attribute> attributelist = element.getAttributes();
        for (int index = 0; index < attributelist.size(); index++) {
            if (attributelist.get(index).getName().equalsIgnoreCase("name")
                    && attributelist.get(index).getValue().equalsIgnoreCase(catalogData.getLibraryGroupName())) {
                return element.getChildren();
            }
        }
        return null;
    }

    private void setBasePath(Element element) {
        if (element.getName().equals("Library")) {
            // E.g. user.dir "/work" and basepath "libs/" give "/work/libs/"; the attribute must be
            // present on a Library element.
            filePath = System.getProperty(USER_DIR_PROPERTY) + File.separator + element
                    .getAttributeValue("basepath").replace("/", File.separator);
        }
    }

    /**
     * Splits a dotted entry path such as "Lib.Pumps.Valves" into the library group (first part,
     * "Lib") and target group (last part, "Valves"). Any groups not yet in the sub-catalog are
     * added to the sub-catalog file, and the input is then imported into the target group through
     * updateExistingLibraryGroup.
     */
    private LibraryImporterResponse addNewLibraryGroup(String catalogPath, String library,
                                                       String entryPath, String newLibraryXmlPath) {
        LibraryImporterResponse libraryImporterResponse = new LibraryImporterResponse(true);
        String[] entryPathArr = entryPath.split("\\.");
        CatalogData catalogData = new CatalogData();
        // catalogData keeps the top-level catalog path because updateExistingLibraryGroup resolves
        // the sub-catalog again on its own.
        catalogData.setCatalogPath(catalogPath);
        catalogData.setGroupName(entryPathArr[entryPathArr.length - 1]);
        catalogData.setLibraryGroupName(entryPathArr[0]);
        File catalogFile = new File(catalogPath);
        boolean isSubCatalogPresent = false;
        Document catalogDocument = null;
        try {
            catalogDocument = i_Driver.getFileContentAsDocument(catalogFile);
        } catch (JDOMException | IOException e2) {
            libraryImporterResponse.setSuccess(false);
            libraryImporterResponse.setMessage(e2.getMessage());
            return libraryImporterResponse;
        }
        Element rootCatalogElement = catalogDocument.getRootElement();
        List<Element> elementsList = rootCatalogElement.getChildren();
        for (Element e : elementsList) {
            if (library.equals(e.getAttributeValue("name"))) {
                catalogPath = System.getProperty(USER_DIR_PROPERTY) + File.separator + e
                        .getAttributeValue("content-ref").replace("/", File.separator);
                isSubCatalogPresent = true;
                break;
            }
        }
        if (!isSubCatalogPresent) {
            libraryImporterResponse.setSuccess(false);
            libraryImporterResponse.setMessage(library + " is missing in catalog");
            return libraryImporterResponse;
        }
        File inputFile = new File(catalogPath);
        StringBuilder catalogString = null;
        try {
            // The sub-catalog is also held as text lines so a new group can be inserted by line
            // position when only part of the entry path exists.
            catalogString = i_Driver.readXMLToString(catalogPath, false);
        } catch (IOException e3) {
            libraryImporterResponse.setSuccess(false);
            libraryImporterResponse.setMessage(e3.getMessage());
            return libraryImporterResponse;
        }
        String[] catalogLinesArr = catalogString.toString().split("\\n");
        List<String> catalogLines = Arrays.asList(catalogLinesArr);
        catalogLines = new ArrayList<String>(catalogLines);
        try {
            Document document = i_Driver.getFileContentAsDocument(inputFile);
            Element rootElement =
                    document.getRootElement().getChildren().get(0);
            // Must run before createElementFromPath, which builds skeleton file paths from
            // filePath.
            setBasePath(rootElement);
            // Cleared first because findMatchingElement only sets it on a match and the field
            // keeps the previous call's value otherwise.
            matchingPath = null;
            findMatchingElement(rootElement, entryPath);
            // No group on the entry path exists yet, so the whole chain, headed by a Library_Group
            // element, is appended to the Library element in the parsed document.
            if (null == matchingPath) {
                Element elementToBeAdded = createElementFromPath(entryPath, true);
                rootElement.addContent(elementToBeAdded);
            } else if (!matchingPath.equals(entryPath)) {
                String remainingPath = entryPath.replace(matchingPath + ".", "");
                Element elementToBeAdded = createElementFromPath(remainingPath, false);
                XMLOutputter outp = new XMLOutputter();
                String entry = outp.outputString(elementToBeAdded);
                int i = 0;
                // The first line that contains the matched path text marks the insertion point;
                // the new element goes on the line after it, which puts it first among that
                // element's children when that line is its start tag.
                for (i = 0; i < catalogLines.size(); i++) {
                    if (catalogLines.get(i).contains(matchingPath)) {
                        break;
                    }
                }
                catalogLines.add(i + 1, entry);
                String outputString = String.join("\n", catalogLines);
                StringReader stringReader = new StringReader(outputString);
                try {
                    // Reparsing the edited text replaces the document, so the insertion reaches
                    // the file only through this new document.
                    document = createSaxBuilder().build(stringReader);
                } catch (JDOMException e1) {
                    libraryImporterResponse.setSuccess(false);
                    libraryImporterResponse.setMessage(e1.getMessage());
                    return libraryImporterResponse;
                }
            }
            XMLOutputter outputter = new XMLOutputter();
            outputter.setFormat(Format.getPrettyFormat());
            outputter.output(document, new FileWriter(catalogPath));
        } catch (IOException ioe) {
            libraryImporterResponse.setSuccess(false);
            libraryImporterResponse.setMessage(ioe.getMessage());
            return libraryImporterResponse;

        } catch (JDOMException e2) {
            libraryImporterResponse.setSuccess(false);
            libraryImporterResponse.setMessage(e2.getMessage());
            return libraryImporterResponse;
        }
        // Called with the catalogData built above, whose group and library group names come from
        // the entry path.
        libraryImporterResponse =
                updateExistingLibraryGroup(newLibraryXmlPath, library, catalogData);
        return libraryImporterResponse;
    }

    /**
     * Visits the whole tree and records each element whose path is a dotted prefix of entryPath;
     * appending "." to both sides keeps "Lib.Pump" from matching "Lib.Pumps". An element's
     * children are checked after the element itself, so a longer matching path below replaces a
     * shorter one.
     */
    private void findMatchingElement(Element contentElement, String entryPath) {
        for (Element element : contentElement.getChildren()) {
            String path = element.getAttributeValue("path");
            if (null != path && (entryPath + ".").startsWith(path + ".")) {
                matchingElement = element;
                matchingPath = path;
            }
        }
        for (int index = 0; index < contentElement.getChildren().size(); index++) {
            findMatchingElement(contentElement.getChildren().get(index), entryPath);
        }
    }

    /**
     * Builds a nested chain of group elements from the last path part up to the first, e.g.
     * "Pumps.Valves" gives Group_Pumps containing Group_Valves. Paths are prefixed with
     * matchingPath when it is set, and a skeleton XML file is created for each enclosing group.
     * The innermost group's own file is not created here; editXML creates it on import.
     */
    private Element createElementFromPath(String entryPath, boolean startWithLibraryGroup) {
        String[] dir = entryPath.split("\\.");
        Element commonElement = null;
        for (int i = dir.length - 1; i >= 0; i--) {
            Element groupElement = null;
            // Only the outermost element of a fully new chain becomes a Library_Group; a chain
            // added under an existing group uses Group_ names throughout.
            if (i == 0 && startWithLibraryGroup) {
                groupElement = new Element("Library_Group");
            } else {
                groupElement = new Element("Group_" + dir[i]);
            }
            // The alias replaces spaces with underscores, e.g. "My Pumps" becomes "My_Pumps",
            // while name keeps the original text.
            groupElement.setAttribute("alias", dir[i].replace(" ", "_"));
            groupElement.setAttribute("name", dir[i]);
            String path = "";
            if (null != matchingPath) {
                path = matchingPath + ".";
            }
            // Joins the first i+1 parts with dots, e.g. parts [Lib, Pumps, Valves] at i = 1 give
            // "Lib.Pumps", then "Lib.Pumps" after a "Sys." prefix from matchingPath becomes
            // "Sys.Lib.Pumps".
            for (int index = 0; index < (i + 1); index++) {
                if (index == i) {
                    path = path + dir[index];
                } else {
                    path = path + dir[index] + ".";
                }
            }
            groupElement.setAttribute("path", path);
            groupElement.setAttribute("xml-ref", dir[i] + ".xml");
            // The innermost element starts the chain; each outer level wraps the chain built so
            // far.
            if (i == dir.length - 1) {
                commonElement = groupElement;
            } else {
                groupElement.addContent(commonElement);
                String xmlFilePath =
                        filePath + path.replace(".", File.separator) + File.separator + dir[i] + ".xml";
                createMissingXmls(xmlFilePath, new LibraryImporterResponse());
            }
            commonElement = groupElement;
        }
        return commonElement;
    }

    public String getContentParentName() {
        return contentParentName;
    }

    public void setContentParentName(String contentParentName) {
        // Strips a leading u' and then every remaining quote, e.g. "u'Motor'" becomes "Motor" and
        // "O'Neil" becomes "ONeil"; a null name throws.
        this.contentParentName = contentParentName.replaceFirst("^u'", "").replaceAll("'", "");
    }

    public CDATA getCdata() {
        return cdata;
    }

    public void setCdata(CDATA cdata) {
        this.cdata = cdata;
    }

    /**
     * Accepts a single file or a directory. A directory's .xml, .sqx and .tbx files are imported
     * one after another into the same entry path, other files are skipped with a message, and
     * processing stops at the first failure. For later files the catalog already holds the full
     * path, so only the content import changes anything.
     */
    @Override
    public LibraryImporterResponse addNewLibraryGroupFromXml(String catalogPath, String library,
                                                             String entryPath, String newLibraryXmlPath) {
        LibraryImporterResponse libraryImporterResponse = new LibraryImporterResponse(true);
        File input = new File(newLibraryXmlPath);
        if (input.isFile()) {
            libraryImporterResponse =
                    addNewLibraryGroup(catalogPath, library, entryPath, newLibraryXmlPath);
        } else if (input.isDirectory()) {
            // Files are handled in the order listFiles gives, and the response of the last one
            // processed is returned.
            File[] inputFiles = input.listFiles();
            if (inputFiles.length == 0) {
                libraryImporterResponse.setSuccess(false);
                libraryImporterResponse.setMessage("No Files present in given input path");
                return libraryImporterResponse;
            }
            for (int i = 0; i < inputFiles.length; i++) {
                if (inputFiles[i].exists() && (inputFiles[i].getAbsolutePath().endsWith(".xml")
                        || inputFiles[i].getAbsolutePath().endsWith(".sqx") || inputFiles[i].getAbsolutePath()
                        .endsWith(".tbx"))) {
                    libraryImporterResponse = addNewLibraryGroup(catalogPath, library, entryPath,
                            inputFiles[i].getAbsolutePath()
                    );
                } else {
                    System.out.println(inputFiles[i].getName() + " is unsupported");
                }
                // An unsupported file leaves the previous file's response in place, so this check
                // only stops on an earlier import's failure.
                if (!libraryImporterResponse.isSuccess()) {
                    return libraryImporterResponse;
                }
            }
        } else {
            libraryImporterResponse.setSuccess(false);
            libraryImporterResponse.setMessage("No Files present in given input path");
        }
        return libraryImporterResponse;
    }

    @Override
    public LibraryImporterResponse deleteLibraryContentFromXml(String targetXmlContentName,
                                                               String library, CatalogData catalogData) {
        LibraryImporterResponse libraryImporterResponse = new LibraryImporterResponse(true);
        // Sets the field deleteXML reads to choose which content element to remove, stripped the
        // same way as on import.
        setContentParentName(targetXmlContentName);
        File catalogFile = new File(catalogData.getCatalogPath());
        boolean isSubCatalogPresent = false;
        Document catalogDocument = null;
        try {
            catalogDocument = i_Driver.getFileContentAsDocument(catalogFile);
        } catch (JDOMException | IOException e1) {
            libraryImporterResponse.setSuccess(false);
            libraryImporterResponse.setMessage(e1.getMessage());
            return libraryImporterResponse;
        }
        Element rootCatalogElement = catalogDocument.getRootElement();
        List<Element> elementsList = rootCatalogElement.getChildren();
        for (Element e : elementsList) {
            if (library.equals(e.getAttributeValue("name"))) {
                // As on import, the caller's catalogData is changed to point at the sub-catalog.
                catalogData.setCatalogPath(
                        System.getProperty(USER_DIR_PROPERTY) + File.separator + e.getAttributeValue("content-ref")
                                .replace("/", File.separator));
                isSubCatalogPresent = true;
                break;
            }
        }
        if (!isSubCatalogPresent) {
            libraryImporterResponse.setSuccess(false);
            libraryImporterResponse.setMessage(library + " is missing in catalog");
            return libraryImporterResponse;
        }
        File subCatalogFile = new File(catalogData.getCatalogPath());
        try {
            SAXBuilder saxBuilder = createSaxBuilder();
            Document subCatalogDocument = saxBuilder.build(subCatalogFile);
            Element rootElement =
                    subCatalogDocument.getRootElement().getChildren().get(0);
            setBasePath(rootElement);
            List<Element> libraryElements = null;
            for (int index = 0; index < rootElement.getChildren().size(); index++) {
                libraryElements = getLibraryElements(rootElement.getChildren().get(index),
                        catalogData
                );
                if (libraryElements != null) {
                    break;
                }
            }
            if (null == libraryElements) {
                libraryImporterResponse.setSuccess(false);
                libraryImporterResponse
                        .setMessage("No library Found for Library Group: " + catalogData
                                .getLibraryGroupName());
                return libraryImporterResponse;
            }
            count = 0;
            String xmlPath = getXmlPath(libraryElements, catalogData, filePath);
            if (!xmlPath.endsWith(".xml") || count == 0) {
                libraryImporterResponse.setSuccess(false);
                libraryImporterResponse.setMessage(
                        "The given libraryGroupName is not present in catalog. Please provide full details to add it.");
                return libraryImporterResponse;
            }
            if (count > 1) {
                libraryImporterResponse.setSuccess(false);
                libraryImporterResponse
                        .setMessage("The given libraryGroupName is present in " + count + " places in catalog. Please provide full path to add it.");
                return libraryImporterResponse;
            }
            libraryImporterResponse = deleteXML(xmlPath, catalogData.getGroupName());
            if (!libraryImporterResponse.isSuccess()) {
                return libraryImporterResponse;
            }
            libraryImporterResponse.setMessage(
                    libraryImporterResponse.getMessage() + "\nFile updated successfully: " + xmlPath);
        } catch (JDOMException e) {
            libraryImporterResponse.setSuccess(false);
            libraryImporterResponse.setMessage(e.getMessage());
            return libraryImporterResponse;
        } catch (IOException ioe) {
            libraryImporterResponse.setSuccess(false);
            libraryImporterResponse.setMessage(ioe.getMessage());
            return libraryImporterResponse;
        }
        count = 0;
        // The final message is fixed and does not depend on whether any content element matched.
        libraryImporterResponse.setMessage("Content deleted successfully");
        return libraryImporterResponse;
    }

    /**
     * Removes every child of the group file's root whose name equals contentParentName and
     * rewrites the file, even if nothing matched; a missing file is reported as a failure instead
     * of being created.
     */
    private LibraryImporterResponse deleteXML(String editPath, String groupName) {
        LibraryImporterResponse libraryImporterResponse = new LibraryImporterResponse(true);
        File inputFile = new File(editPath);
        if (!inputFile.exists()) {
            libraryImporterResponse.setSuccess(false);
            libraryImporterResponse.setMessage(inputFile.getAbsolutePath() + " is missing.");
            return libraryImporterResponse;
        }
        try {
            Document document = i_Driver.getFileContentAsDocument(inputFile);
            Element rootElement = document.getRootElement();
            for (Iterator<Element> iterator = rootElement.getChildren().iterator(); iterator
                    .hasNext(); ) {
                Element e = iterator.next();
                if (e.getAttributeValue("name").equals(contentParentName)) {
                    iterator.remove();
                    libraryImporterResponse.setMessage(
                            contentParentName + " already exists in target xml block. Updating existing content.");
                }
            }
            XMLOutputter outputter = new XMLOutputter();
            outputter.setFormat(Format.getPrettyFormat());
            outputter.output(document, new FileWriter(editPath));
            return libraryImporterResponse;
        } catch (IOException ioe) {
            libraryImporterResponse.setSuccess(false);
            libraryImporterResponse.setMessage(ioe.getMessage());
            return libraryImporterResponse;
        } catch (JDOMException e1) {
            libraryImporterResponse.setSuccess(false);
            libraryImporterResponse.setMessage(e1.getMessage());
            return libraryImporterResponse;
        }
    }
}
