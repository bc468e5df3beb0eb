package com.draroto.client.matrixrestclient.struct;

/**
 * REST response for the RESTcompareHtml API when the 'output' parameter is 'json'. This struct is to be filled
 * from a Json returned string.
 *
 * <p>
 * Java class for restCompareHtmlArgType complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="restCompareHtmlResponseJsonArgType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="html" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="spanElement" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="addClass" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="removeClass" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * <p>
 * the html may be explicitly provided by the HTML browser diff provider (normal / simplified cases) or not
 * provided at all for the 'difflink' generation.
 */
public class HtmlCompareResponse {
    /**
     * Stays null when no html is sent, as in the difflink case. The schema allows any number of
     * strings, including none.
     */
    public String[] html;
    /**
     * spanElement, addClass and removeClass are optional in the schema and stay null when absent.
     */
    public String spanElement;
    public String addClass;
    public String removeClass;
}
