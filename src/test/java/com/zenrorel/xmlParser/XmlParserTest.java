/*
 * Exercises XmlParser end to end in a temporary directory. Before each test it writes a root
 * catalog whose SubCatalog points at catalogs/Pumps.xml, a Pumps library with nested groups, and a
 * sample block. Each test then calls the update, add-group or delete operation and reads the
 * written files back with JDOM. Setup moves user.dir to the temporary directory before calling
 * init, so files the parser writes beside it, such as config/LibraryValidationDictionary.xml, land
 * there too. Teardown puts the old value back.
 */
package com.zenrorel.xmlParser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlParserTest {
    /**
     * Prepended by write to every file except .txt ones, so each input and catalog is a complete
     * XML document.
     */
    private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    private final XmlParser xmlParser = XmlParser.getInstance();
    private final String userDir = System.getProperty("user.dir");
    @TempDir
    Path dir;

    @BeforeEach
    void writeCatalog() throws IOException {
        System.setProperty("user.dir", dir.toString());
        xmlParser.init();
        write("catalog.xml", "<Catalog><SubCatalog name=\"Pumps\" content-ref=\"catalogs/Pumps.xml\"/></Catalog>");
        // Library basepath libs/Pumps/ holds Library_Group Hydraulic, whose Group_Valves and
        // Group_Pipes each contain a Group_Fitting, so the name Fitting occurs twice; it also
        // holds a childless Library_Group Seals. Each path attribute is the dotted chain of group
        // names.
        write("catalogs/Pumps.xml", "<Catalog>\n<Library name=\"Pumps\" basepath=\"libs/Pumps/\">\n"
                + "<Library_Group alias=\"Hydraulic\" name=\"Hydraulic\" path=\"Hydraulic\" xml-ref=\"Hydraulic.xml\">\n"
                + "<Group_Valves alias=\"Valves\" name=\"Valves\" path=\"Hydraulic.Valves\" xml-ref=\"Valves.xml\">\n"
                + "<Group_Fitting alias=\"Fitting\" name=\"Fitting\" path=\"Hydraulic.Valves.Fitting\" xml-ref=\"Fitting.xml\"/>\n"
                + "</Group_Valves>\n"
                + "<Group_Pipes alias=\"Pipes\" name=\"Pipes\" path=\"Hydraulic.Pipes\" xml-ref=\"Pipes.xml\">\n"
                + "<Group_Fitting alias=\"Fitting\" name=\"Fitting\" path=\"Hydraulic.Pipes.Fitting\" xml-ref=\"Fitting.xml\"/>\n"
                + "</Group_Pipes>\n</Library_Group>\n"
                + "<Library_Group alias=\"Seals\" name=\"Seals\" path=\"Seals\" xml-ref=\"Seals.xml\"/>\n</Library>\n</Catalog>");
        write("CheckValve.xml", "<Block Name=\"CheckValve\"><Port/></Block>");
    }

    @AfterEach
    void restoreUserDir() {
        System.setProperty("user.dir", userDir);
    }

    @Test
    void updateWritesBlockIntoGroupXmlAndReplacesSameName() throws Exception {
        // The first update creates Valves.xml; the second sends a block with the same Name and one
        // more Port, which must replace the stored entry rather than add a second one.
        assertTrue(update("Hydraulic", "Valves", "CheckValve.xml").isSuccess());
        write("CheckValve.xml", "<Block Name=\"CheckValve\"><Port/><Port/></Block>");
        LibraryImporterResponse response = update("Hydraulic", "Valves", "CheckValve.xml");
        assertTrue(response.isSuccess(), response.getMessage());
        // The group file sits at basepath plus the dotted path as folders plus xml-ref:
        // libs/Pumps/ + Hydraulic/Valves/ + Valves.xml.
        Element root = read("libs/Pumps/Hydraulic/Valves/Valves.xml");
        assertEquals("Project-Library", root.getName());
        assertEquals(1, root.getChildren().size());
        Element content = root.getChild("content");
        assertEquals("CheckValve", content.getAttributeValue("name"));
        assertEquals("Valves", content.getAttributeValue("parent"));
        // The block is kept as the text of its content element, so getText returns the input XML
        // without its header line.
        assertEquals("<Block Name=\"CheckValve\"><Port/><Port/></Block>", content.getText().trim());
    }

    @Test
    void wrappedInputWritesBlockAndValidationDictionary() throws Exception {
        // A .tbx input wraps the block in Toolbox/Blocks and quotes names as u'...'. The
        // DataObjects cover a float, a string, a braced list, an unbraced list, and a braced list
        // with an item that has no colon.
        write("Relief.tbx", "<Toolbox><Blocks><Block Name=\"u'ReliefValve'\"><DataObjects>"
                + "<DataObject name=\"u'pressure'\" type=\"MainLibrary.Float\" Value=\"1.5\"/>"
                + "<DataObject name=\"u'label'\" type=\"MainLibrary.String\" Value=\"x\"/>"
                + "<DataObject name=\"u'range'\" type=\"MainLibrary.List\" Value=\"{u'low': 1, u'high': 2.5}\"/>"
                + "<DataObject name=\"mode\" type=\"MainLibrary.List\" Value=\"low: 1\"/>"
                + "<DataObject name=\"setup\" type=\"MainLibrary.List\" Value=\"{u'a': 1, flag}\"/>"
                + "</DataObjects></Block></Blocks></Toolbox>");
        LibraryImporterResponse response = update("Hydraulic", "Valves", "Relief.tbx");
        assertTrue(response.isSuccess(), response.getMessage());
        Element content = read("libs/Pumps/Hydraulic/Valves/Valves.xml").getChild("content");
        // The u'' quoting is stripped for the content name, while the stored text keeps the raw
        // Name attribute.
        assertEquals("ReliefValve", content.getAttributeValue("name"));
        assertTrue(content.getText().startsWith("<Block Name=\"u'ReliefValve'\"><DataObjects>"));

        Element library = read("config/LibraryValidationDictionary.xml").getChild("Library");
        assertEquals("ReliefValve", library.getAttributeValue("name"));
        // CONT comes first, then one entry per distinct DataObject type in the order met: Float,
        // String and List give FLOAT, STR and LIST, and the three List objects add LIST only once.
        assertEquals("CONT,FLOAT,STR,LIST", library.getChild("SupportedTypes").getAttributeValue("types"));
        List<Element> properties = library.getChild("Properties").getChildren("Property");
        assertEquals(List.of("pressure", "label", "range", "mode", "setup"),
                properties.stream().map(p -> p.getAttributeValue("name")).toList());
        // Range holds {u'low': 1, u'high': 2.5}, which splits into two ValueParams; low, with the
        // whole number 1, is typed INT.
        Element valueParams = properties.get(2).getChild("ValueParams");
        assertEquals(2, valueParams.getChildren("ValueParam").size());
        assertEquals("INT", valueParams.getChildren().stream()
                .filter(p -> p.getAttributeValue("name").contains("low")).findFirst().get().getAttributeValue("type"));
        // In {u'a': 1, flag} only the key and value pair becomes a ValueParam; flag, which has no
        // colon, adds none.
        assertEquals(1, properties.get(4).getChild("ValueParams").getChildren().size());

        // A .sqx model nests the wanted block inside the SubSystems of an outer block, and the
        // inner Pump is the one stored.
        write("Pump.sqx", "<Model><Block Name=\"Outer\"><SubSystems><Block Name=\"Pump\"><DataObjects/>"
                + "</Block></SubSystems></Block></Model>");
        assertTrue(update("Hydraulic", "Valves", "Pump.sqx").isSuccess());
        assertEquals("Pump", read("libs/Pumps/Hydraulic/Valves/Valves.xml").getChildren().get(1).getAttributeValue("name"));

        // Here the block sits under Header instead of Blocks, next to an unrelated Meta element,
        // and the update still succeeds.
        write("Cutter.tbx", "<Toolbox><Header><Block Name=\"Cutter\"><DataObjects/></Block></Header>"
                + "<Meta><Author/></Meta></Toolbox>");
        assertTrue(update("Hydraulic", "Valves", "Cutter.tbx").isSuccess());
    }

    @Test
    void addNewLibraryGroupCreatesEntryPathThenSecondPathAtTopLevel() throws Exception {
        // The batch folder holds one library XML file and a .txt file, which write stores without
        // the header.
        write("batch/CheckValve.xml", "<Block Name=\"CheckValve\"/>");
        write("batch/notes.txt", "not a library");
        // Only Hydraulic exists on the path Hydraulic.Seals.Lip, so Seals and Lip are created as
        // nested Group_ elements under it. They are separate from the top-level Library_Group also
        // named Seals. The block goes to the deepest group.
        LibraryImporterResponse response = xmlParser.addNewLibraryGroupFromXml(path("catalog.xml"), "Pumps",
                "Hydraulic.Seals.Lip", path("batch"));
        assertTrue(response.isSuccess(), response.getMessage());
        Element hydraulic = read("catalogs/Pumps.xml").getChild("Library").getChild("Library_Group");
        Element lip = hydraulic.getChild("Group_Seals").getChild("Group_Lip");
        assertEquals("Hydraulic.Seals.Lip", lip.getAttributeValue("path"));
        assertTrue(Files.exists(dir.resolve("libs/Pumps/Hydraulic/Seals/Seals.xml")));
        assertEquals("CheckValve", read("libs/Pumps/Hydraulic/Seals/Lip/Lip.xml").getChild("content").getAttributeValue("name"));

        // Electric is not in the catalog, so it becomes a third Library_Group after Hydraulic and
        // Seals. A single file path is accepted as input here instead of a folder.
        response = xmlParser.addNewLibraryGroupFromXml(path("catalog.xml"), "Pumps", "Electric.Motors",
                path("CheckValve.xml"));
        assertTrue(response.isSuccess(), response.getMessage());
        List<Element> groups = read("catalogs/Pumps.xml").getChild("Library").getChildren("Library_Group");
        assertEquals("Electric", groups.get(2).getAttributeValue("name"));
        assertEquals("Electric.Motors", groups.get(2).getChild("Group_Motors").getAttributeValue("path"));
        assertTrue(Files.exists(dir.resolve("libs/Pumps/Electric/Electric.xml")));
        assertTrue(Files.exists(dir.resolve("libs/Pumps/Electric/Motors/Motors.xml")));
    }

    @Test
    void deleteRemovesNamedContent() throws Exception {
        // Before any update Valves.xml does not exist, so the delete fails and its message names
        // the missing file.
        LibraryImporterResponse missing = xmlParser.deleteLibraryContentFromXml("CheckValve", "Pumps",
                catalogData("Hydraulic", "Valves"));
        assertFalse(missing.isSuccess());
        assertTrue(missing.getMessage().endsWith("Valves.xml is missing."), missing.getMessage());
        assertTrue(update("Hydraulic", "Valves", "CheckValve.xml").isSuccess());
        LibraryImporterResponse response = xmlParser.deleteLibraryContentFromXml("CheckValve", "Pumps",
                catalogData("Hydraulic", "Valves"));
        assertTrue(response.isSuccess(), response.getMessage());
        assertTrue(read("libs/Pumps/Hydraulic/Valves/Valves.xml").getChildren().isEmpty());
    }

    @Test
    void errorsComeBackInTheResponse() throws Exception {
        LibraryImporterResponse response = xmlParser.updateExistingLibraryGroup(path("CheckValve.xml"), "Motors",
                catalogData("Hydraulic", "Valves"));
        assertFalse(response.isSuccess());
        assertEquals("Motors is missing in catalog", response.getMessage());
        response = update("Nope", "Valves", "CheckValve.xml");
        assertFalse(response.isSuccess());
        assertEquals("No library Found for Library Group: Nope", response.getMessage());
        // Fitting is a group under both Valves and Pipes, so naming it alone is ambiguous and is
        // rejected.
        response = update("Hydraulic", "Fitting", "CheckValve.xml");
        assertFalse(response.isSuccess());
        assertTrue(response.getMessage().contains("present in 2 places"), response.getMessage());
        write("Plain.sqx", "<Model><Block Name=\"Plain\"><DataObjects/></Block></Model>");
        // Unlike Pump.sqx, this model has its block at the top with no SubSystems, which the
        // parser reports as a missing Block node.
        assertEquals("Block node missing in given input library", update("Hydraulic", "Valves", "Plain.sqx").getMessage());
        response = xmlParser.addNewLibraryGroupFromXml(path("catalog.xml"), "Pumps", "Hydraulic.Lip", path("Nope.xml"));
        assertEquals("No Files present in given input path", response.getMessage());
        // After all these failures a normal update still succeeds on the same parser instance.
        assertTrue(update("Hydraulic", "Valves", "CheckValve.xml").isSuccess());
    }

    private LibraryImporterResponse update(String libraryGroupName, String groupName, String input) {
        return xmlParser.updateExistingLibraryGroup(path(input), "Pumps", catalogData(libraryGroupName, groupName));
    }

    private CatalogData catalogData(String libraryGroupName, String groupName) {
        CatalogData catalogData = new CatalogData();
        catalogData.setCatalogPath(path("catalog.xml"));
        catalogData.setLibraryGroupName(libraryGroupName);
        catalogData.setGroupName(groupName);
        return catalogData;
    }

    private String path(String name) {
        return dir.resolve(name).toString();
    }

    private void write(String name, String xml) throws IOException {
        Files.createDirectories(dir.resolve(name).getParent());
        Files.writeString(dir.resolve(name), name.endsWith(".txt") ? xml : HEADER + xml);
    }

    private Element read(String name) throws Exception {
        return new SAXBuilder().build(dir.resolve(name).toFile()).getRootElement();
    }
}
