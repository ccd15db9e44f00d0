package com.zenrorel.xmlParser;

/*
* This Class is used as a DTO
* holding the catalog path and group names
* of a library group
* */
public class CatalogData {

    /**
     * All three fields start as null, and the setters accept any value, including null or empty,
     * so callers must check them before use.
     */
    private String catalogPath;
    private String libraryGroupName;
    private String groupName;

    public String getCatalogPath() {
        return catalogPath;
    }

    public void setCatalogPath(String catalogPath) {
        this.catalogPath = catalogPath;
    }

    public String getLibraryGroupName() {
        return libraryGroupName;
    }

    public void setLibraryGroupName(String libraryGroupName) {
        this.libraryGroupName = libraryGroupName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }


}
