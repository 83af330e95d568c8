/*
 * Only setters exist because Gson reads the private fields directly, so the JSON keys are status,
 * message and results.
 */
package com.renvalor.entity;

/**
 * The JSON answer of the report servlets, serialised by Gson: whether the call succeeded, a message
 * for the reader and the results (JSON text of their own).
 */
public class Response {

    /**
     * A Boolean rather than a boolean, so an unset status is left out of Gson's default output
     * instead of being printed as false.
     */
    private Boolean status;
    private String message;
    /**
     * Held as a string, so Gson writes it as one escaped JSON string and not as a nested object.
     */
    private String results;

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResults(String results) {
        this.results = results;
    }
}
