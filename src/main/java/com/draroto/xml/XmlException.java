package com.draroto.xml;

/**
 * Every message is prefixed with "XmlException".
 */
public class XmlException extends Exception {

    private static final long serialVersionUID = -7550267515488430869L;

    /**
     * Create an xml exception with a generic message.
     */
    public XmlException() {
	super("XmlException");
    }

    /**
     * Create an xml exception with a custom message.
     * 
     * @param s The custom message to include in the exception.
     */
    public XmlException(String s) {
	super("XmlException: " + s);
    }

    /**
     * Create an xml exception, including the message of the original
     * exception.
     * 
     * @param e The exception that caused this one.
     */
    XmlException(Exception e) {
	super("XmlException: " + e.getMessage());
    }
}
