package com.draroto.client.matrixrestclient.struct;

/**
 * one item of the audit trail (called on creation but items only on changes).
 *
 * <p>
 * Java class for itemHistoryArgType complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="itemHistoryArgType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="title" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="version" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="createdByUserId" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="createdByUserLogin" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="createdAt" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="createdAtUserFormat" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="reason" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="auditAction" type="  action
 *         &lt;element name="deltaChange" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="numChange" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="numCap" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="numHighlight" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="auditId" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
public class ItemHistory {
  public String title;

  /**
   * version, createdByUserId and auditId are primitive ints, so absent values read as 0, even
   * though the schema marks auditId as optional.
   */
  public int version;
  public int createdByUserId;
  public String createdByUserLogin;
  /**
   * Both timestamps are kept as strings and are not parsed here.
   */
  public String createdAt;
  public String createdAtUserFormat;
  public String reason;
  /**
   * A plain string rather than an enum, so any action value from the server is accepted.
   */
  public String auditAction;
  public int auditId;
}
