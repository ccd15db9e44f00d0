package com.zenrorel.xmlParser;

/*
* This Class is used as a DTO
* holding the outcome of an importer request:
* success, message and, for a command, its exit code
* */
public class LibraryImporterResponse {

    private boolean success;
    /**
     * Starts empty rather than null, so callers can read or search the message even when none was
     * set.
     */
    private String message = "";
    /**
     * Exit code of a command. Stays 0 unless set.
     */
    private int result;

    /**
     * Success defaults to false.
     */
    public LibraryImporterResponse() {
    }

    public LibraryImporterResponse(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
