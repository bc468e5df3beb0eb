package com.draroto.client.matrixrestclient.struct;

/**
 * Input for the compareHtml REST call.
 */
public class HtmlCompareRequest {
    /**
     * The versions to compare. The CSS class names mark added, deleted and format-changed parts.
     */
    public String[] versions;
    public String spanElement;
    public String cssClassAdded;
    public String cssClassDeleted;
    public String cssClassFormatChange;
}
