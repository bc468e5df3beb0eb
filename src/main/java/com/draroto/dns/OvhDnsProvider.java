/*
 * Implements DnsProvider over an OvhApi client that init creates from AK, AS, the canada flag and
 * CK, so init must run before any other call. Adds and deletes go to the API one call at a time.
 * endTransaction then calls updateAllDnsRecordForDomain for the domain, and startTransaction does
 * nothing. Only A and CNAME records can be added.
 */
package com.draroto.dns;

import com.draroto.lib.LoggerConfig;
import com.draroto.lib.StringUtil;
import com.draroto.ovh.OvhApi;

import java.util.ArrayList;
import java.util.Collections;

public class OvhDnsProvider implements DnsProvider {

    protected String domain;
    protected String AK;
    protected String AS;
    protected String CK;
    protected boolean canada;
    protected OvhApi ovhApi;

    public OvhDnsProvider(String domain, String AK, String AS, String CK, boolean canada) {
        this.domain = domain;
        this.AK = AK;
        this.AS = AS;
        this.CK = CK;
        this.canada = canada;
    }

    @Override
    public void init() throws Exception {
        ovhApi = new OvhApi(canada, AK, AS);
        ovhApi.setCK(CK);
    }

    @Override
    public void startTransaction() throws Exception {
    }

    @Override
    public void endTransaction() throws Exception {
        ovhApi.updateAllDnsRecordForDomain(domain);
    }

    @Override
    public ArrayList<DnsEntry> getAllRecords(String dnsType) throws Exception {
        ArrayList<DnsEntry> ovh = new ArrayList<DnsEntry>();
        ArrayList<String[]> ovhDnsRecords = ovhApi.listDnsRecords(domain, dnsType);
        for (String[] record : ovhDnsRecords) {
            // ttl stays null unless the name field also carries a ttl after a space. For example,
            // "www 300" gives subDomain www and ttl 300.
            Integer ttl = null;
            String subDomain = record[0];
            if (subDomain.contains(" ")) {
                String[] sp = StringUtil.splitOnAnySpace(subDomain);
                subDomain = sp[0];
                ttl = StringUtil.stringToIntZero(sp[1]);
            }
            String target = record[1];
            // A TXT value wrapped in backslashes, such as \abc\, is returned wrapped in double
            // quotes instead: "abc".
            if (dnsType.equals(DNS_TXT_TYPE) && target.startsWith("\\") && target.endsWith("\\")) {
                target = "\"" // put in quotes
                        + target.substring(1, target.length() - 1)
                        + "\"";
            }
            DnsEntry dns = new DnsEntry();
            dns.subDomain = subDomain;
            dns.type = dnsType;
            dns.ttl = ttl;
            dns.target = target;
            ovh.add(dns);
        }
        Collections.sort(ovh);
        return ovh;
    }

    @Override
    public void addRecord(DnsEntry record) throws Exception {
        String res;
        // Only A and CNAME are handled, and the entry's ttl is not passed. Any other type throws
        // UnsupportedOperationException.
        switch (record.type) {
            case DNS_A_TYPE:
                res = ovhApi.addDnsARecordForDomain(domain, record.subDomain, record.target);
                break;
            case DNS_CNAME_TYPE:
                res = ovhApi.addDnsCNameRecordForDomain(domain, record.subDomain, record.target);
                break;
            default:
                throw new UnsupportedOperationException("Not supported yet.");
        }
        LoggerConfig.getLogger().info("OVH DNS add " + record.subDomain + " -> " + record.target + " : " + res);
    }

    @Override
    public void changeRecord(DnsEntry record) throws Exception {
        // The delete by subdomain and type runs first, so the old record is gone before the new
        // one is added.
        deleteRecord(record);
        addRecord(record);
    }

    @Override
    public void deleteRecord(DnsEntry record) throws Exception {
        // Matches on subdomain and type only; the entry's target and ttl are not used.
        ovhApi.deleteDnsRecordForDomain(domain, record.subDomain, record.type);
    }

    @Override
    public String getDomainName() {
        return domain;
    }

    @Override
    public String getProviderName() {
        return "OVH";
    }

    @Override
    public String getLastStatus() {
        // No status is kept; callers get null.
        return null;
    }

}
