package com.draroto.client.matrixrestclient.struct;

/**
 * This class is to manage external links on a node
 */
public class ExternalLink {
    // plugin is just a number here, should be used to limit actions like delete and deleteAll to matching
    // plugin only
    public Integer plugin;

    // this is a unique Id assigned by plugin manager, to be used to delete or re-add a link
    public String externalItemId;

    // a text that can eventually be seen / applied style
    public String externalItemTitle;

    // small text, similar to URL, that identified the type of external document but does not link
    public String externalItemUrl;
}
