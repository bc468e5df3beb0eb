package com.draroto.client.matrixrestclient.struct;

/**
 * Result of a word conversion request.
 */
public class ConvertWordAck {

    /**
     * html and nbImages come from one word conversion. nbImages is primitive, so a missing count
     * reads as 0.
     */
    protected String html;
    protected int nbImages;

    /**
     * Gets the value of the html property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getHtml() {
        return html;
    }

    /**
     * Sets the value of the html property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setHtml(String value) {
        this.html = value;
    }

    /**
     * Gets the value of the nbImages property.
     *
     */
    public int getNbImages() {
        return nbImages;
    }

    /**
     * Sets the value of the nbImages property.
     *
     */
    public void setNbImages(int value) {
        this.nbImages = value;
    }

}
