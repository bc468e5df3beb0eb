/*
 * Adapts DnsProvider to a DnsMadeEasy client that the constructor builds from the api and secret
 * keys. Each record call passes straight through with the configured domainId, so init and the
 * transaction methods do nothing and every change is sent as its own call. Changes and deletes
 * address the record by recordId, so the entry passed in must carry one.
 */
package com.draroto.dns;

import com.draroto.dnsmadeeasy.DnsMadeEasy;

import java.util.ArrayList;

public class DnsMadeEasyProvider implements DnsProvider {

    protected String domain;
    protected String domainId;
    protected DnsMadeEasy dns;

    public DnsMadeEasyProvider(String apiKey, String secretKey, String domain, String domainId) {
        this.domain = domain;
        this.domainId = domainId;
        dns = new DnsMadeEasy(apiKey, secretKey);
    }

    @Override
    public void init() throws Exception {
    }

    @Override
    public void startTransaction() throws Exception {
    }

    @Override
    public void endTransaction() throws Exception {
    }

    @Override
    public ArrayList<DnsEntry> getAllRecords(String recordType) throws Exception {
        return dns.listRecords(domainId, recordType);
    }

    @Override
    public void addRecord(DnsEntry record) throws Exception {
        dns.addRecord(domainId, record.type, record.subDomain, record.target, record.ttl);
    }

    @Override
    public void changeRecord(DnsEntry record) throws Exception {
        dns.updateRecord(domainId, record.recordId, record.subDomain, record.type, record.target, record.ttl);
    }

    @Override
    public void deleteRecord(DnsEntry record) throws Exception {
        dns.deleteRecord(domainId, record.recordId);
    }

    @Override
    public String getDomainName() {
        return domain;
    }

    @Override
    public String getProviderName() {
        return "DnsMadeEasy";
    }

    /**
     * This provider keeps no status, so callers always get null.
     */
    @Override
    public String getLastStatus() {
        return null;
    }

}
