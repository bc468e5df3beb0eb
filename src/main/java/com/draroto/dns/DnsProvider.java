package com.draroto.dns;

import java.util.ArrayList;

public interface DnsProvider {

    final public static String DNS_TXT_TYPE = "TXT";
    final public static String DNS_A_TYPE = "A";
    final public static String DNS_CNAME_TYPE = "CNAME";

    // init() Initializes and log on
    public void init() throws Exception;

    /**
     * Callers put add, change and delete between startTransaction and endTransaction. A provider
     * may apply the changes only at the end.
     */
    public void startTransaction() throws Exception;

    public void endTransaction() throws Exception;

    // list all DNS records of type dnsType (any among DNS_TXT_TYPE, DNS_A_TYPE, DNS_CNAME_TYPE)
    public ArrayList<DnsEntry> getAllRecords(String dnsType) throws Exception;

    public void addRecord(DnsEntry record) throws Exception;

    public void changeRecord(DnsEntry record) throws Exception;

    public void deleteRecord(DnsEntry record) throws Exception;

    public String getDomainName();

    public String getProviderName();

    /**
     * May be null for providers that keep no status.
     */
    public String getLastStatus();
}
