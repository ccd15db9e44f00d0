/*
 * A console menu loop that drives the XML parser singleton from standard input. Choice 1 reads a
 * catalog path, library, library group, group name and new library XML path. It packs the catalog
 * fields into CatalogData and calls updateExistingLibraryGroup. Choice 2 reads a catalog path,
 * library, entry path and XML path and calls addNewLibraryGroupFromXml. Choice 3 exits. Each
 * response's message is printed, and the menu then repeats.
 */
package com.norlebex.tools.LibraryImporter;

import com.zenrorel.xmlParser.CatalogData;
import com.zenrorel.xmlParser.I_XmlParser;
import com.zenrorel.xmlParser.LibraryImporterResponse;
import com.zenrorel.xmlParser.XmlParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class UpdateTesterV1 {

	/**
	 * Holds the same singleton that main initializes, so init applies to the calls made through
	 * this field.
	 */
	static I_XmlParser xmlParser = XmlParser.getInstance();

	public static void main(String[] args) {
		// init is called once before any parser call in the loop.
		XmlParser.getInstance().init();
		while (true) {
			String newLibraryXmlPath = null;
			String library = null;
			String catalogPath = null;
			String libraryGroupName = null;
			String groupName = null;

			System.out.println("Choose your option:");
			System.out.println(" 1> Enter 1 to update Existing Library Group");
			System.out.println(" 2> Enter 2 to add new library group from catalog xml");
			System.out.println(" 3> Enter 3 to exit\n");

			int functionChoice = 0;
			// A new reader is wrapped around System.in on each pass through the menu.
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(System.in));
			try {
				// At end of input readLine returns null, and parseInt(null) throws
				// NumberFormatException, which the catch below handles.
				functionChoice = Integer.parseInt(bufferedReader.readLine());
				switch (functionChoice) {
				case 1:
					System.out.println("\nEnter Catalog path");
					catalogPath = bufferedReader.readLine();
					System.out.println("\nEnter library name");
					library = bufferedReader.readLine();
					System.out.println("\nEnter library group name");
					libraryGroupName = bufferedReader.readLine();
					System.out.println("\nEnter group name");
					groupName = bufferedReader.readLine();
					System.out.println("\nEnter new library xml path");
					newLibraryXmlPath = bufferedReader.readLine();

					CatalogData catalogData = new CatalogData();
					// Every input is trimmed, so stray spaces around a typed path or name are
					// dropped.
					catalogData.setCatalogPath(catalogPath.trim());
					catalogData.setLibraryGroupName(libraryGroupName.trim());
					catalogData.setGroupName(groupName.trim());
					LibraryImporterResponse libraryImporterResponse = xmlParser.updateExistingLibraryGroup(newLibraryXmlPath.trim(), library.trim(),
							catalogData);
					if (!libraryImporterResponse.isSuccess()) {
						System.out.println(libraryImporterResponse.getMessage());
					} else {
						System.out.println("File updated successfully");
						System.out.println(libraryImporterResponse.getMessage());
					}
					// continue skips the wrong-choice message printed after the switch.
					continue;
				case 2 :
					System.out.println("\nEnter Catalog path");
					catalogPath = bufferedReader.readLine();
					System.out.println("\nEnter library name");
					library = bufferedReader.readLine();
					
					String entryPath = null;
					System.out.println("\nEnter entry path");
					entryPath = bufferedReader.readLine();
					System.out.println("\nEnter new library xml path");
					newLibraryXmlPath = bufferedReader.readLine();
					
					libraryImporterResponse = xmlParser.addNewLibraryGroupFromXml(catalogPath.trim(), library.trim(), entryPath.trim(), newLibraryXmlPath.trim());
					if (!libraryImporterResponse.isSuccess()) {
						System.out.println(libraryImporterResponse.getMessage());
					} else {
						System.out.println("File updated successfully");
						System.out.println(libraryImporterResponse.getMessage());
					}
					continue;
				case 3:
					System.out.println("<<<<*** GOODBYE ***>>>>");
					System.exit(0);
					break;
				}
				// Reached for any number other than 1 to 3, for example 0 or 4.
				System.out.println("Sorry, this is a Wrong Choice.. Try again.");
			} catch (NumberFormatException | IOException e) {
				// Non-numeric input such as "abc" ends up here, and the menu is shown again.
				System.out.println("Invalid Format!.... Try Again.");
			}
		}

	}
}
