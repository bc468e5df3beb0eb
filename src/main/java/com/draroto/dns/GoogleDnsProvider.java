/*
 * Drives record changes for one managed zone through GCloudCmdLine commands. init activates the
 * service account from the key file and resets lastStatus. startTransaction opens the transaction
 * file, addRecord and deleteRecord stage changes in it, and endTransaction executes it, so edits
 * are applied only between those calls. The output lines of each transaction step are appended to
 * lastStatus. getAllRecords turns the zone listing into sorted DnsEntry objects.
 */
package com.draroto.dns;

import com.draroto.google.GCloudCmdLine;
import com.draroto.lib.StringUtil;

import java.util.ArrayList;
import java.util.Collections;

public class GoogleDnsProvider implements DnsProvider {

    protected String keyFilePath;
    protected String project;
    protected String domain;
    protected String googleDomainId;
    /**
     * Passed to every transaction command, so the start, the staged adds and deletes, and the
     * execute all work on one file.
     */
    protected String transactionFilePath;
    protected String lastStatus;

    public GoogleDnsProvider(String keyFilePath, String project, String domain, String googleDomainId, String transactionFilePath) {
        this.keyFilePath = keyFilePath;
        this.project = project;
        this.domain = domain;
        this.googleDomainId = googleDomainId;
        this.transactionFilePath = transactionFilePath;
    }

    @Override
    public void init() throws Exception {
        GCloudCmdLine.authActivateServiceAccount(keyFilePath);
        lastStatus = "";
    }

    /**
     * Appends the lines, joined by newlines, to lastStatus, which init resets to empty.
     */
    public void putStatus(ArrayList<String> logs) {
        lastStatus += StringUtil.joinArrayWith(logs, "\n");
    }

    @Override
    public void startTransaction() throws Exception {
        putStatus(GCloudCmdLine.dnsRecordSetsTransactionStart(project, googleDomainId, transactionFilePath));
    }

    @Override
    public void endTransaction() throws Exception {
        ArrayList<String> lines = GCloudCmdLine.dnsRecordSetsTransactionExecute(project, googleDomainId, transactionFilePath);
        // The execute output is echoed to standard output as well as kept in the status.
        System.out.println(StringUtil.joinArrayWith(lines, "\n"));
        putStatus(lines);
    }

    @Override
    public ArrayList<DnsEntry> getAllRecords(String dnsType) throws Exception {
        // Listed names are fully qualified with a trailing dot. For domain example.com this suffix
        // is .example.com., and it is stripped to leave the subdomain.
        String domainEnd = "." + domain + ".";
        ArrayList<DnsEntry> google = new ArrayList<DnsEntry>();
        ArrayList<String> googleDnsRecords = GCloudCmdLine.dnsRecordSetsList(project, googleDomainId);
        for (String s : googleDnsRecords) {
            // Each line is read as name, type, ttl, then data columns. Lines with fewer than three
            // columns, or with another type, are skipped.
            String[] split = StringUtil.splitOnAnySpace(s);
            DnsEntry dns = new DnsEntry();
            if (split.length >= 3 && dnsType.equals(split[1])) {
                if (split[0].contains(domainEnd)) {
                    dns.subDomain = split[0].replace(domainEnd, "");
                } else {
                    if (split[0].equals(domain + ".")) {
                        dns.subDomain = ""; // the domain itself maps to an empty subdomain
                    } else {
                        dns.subDomain = null;
                    }
                }
                if (dns.subDomain != null) {
                    dns.type = split[1];
                    dns.ttl = StringUtil.stringToIntZero(split[2]);
                    // TXT data can span several columns, so those columns are rejoined with single
                    // spaces. Other types keep only the fourth column.
                    if (dnsType.equals(DNS_TXT_TYPE)) {
                        ArrayList<String> target = new ArrayList<>();
                        for (int last = 3; last < split.length; ++last) {
                            target.add(split[last]);
                        }
                        dns.target = StringUtil.joinArrayWith(target, " ");
                    } else {
                        dns.target = split[3];
                    }
                    google.add(dns);
                }
            }
        }
        Collections.sort(google);
        return google;
    }

    @Override
    public void addRecord(DnsEntry record) throws Exception {
        putStatus(GCloudCmdLine.dnsRecordSetsTransactionAdd(project, googleDomainId,
                record.subDomain + "." + domain, record.ttl, record.type, record.target, transactionFilePath));
    }

    @Override
    public void changeRecord(DnsEntry record) throws Exception {
        // The published record set is removed and the new one added, both staged in the open
        // transaction. The delete must match the published ttl and target, not the new ones.
        for (DnsEntry published : getAllRecords(record.type)) {
            // Each published record of this type with the same subdomain is staged for deletion.
            // When none exists, only the add is staged.
            if (published.subDomain.equals(record.subDomain)) {
                deleteRecord(published);
            }
        }
        addRecord(record);
    }

    @Override
    public void deleteRecord(DnsEntry record) throws Exception {
        // Sends ttl, type and target along with the name, which is why changeRecord deletes the
        // published entries rather than the new one.
        putStatus(GCloudCmdLine.dnsRecordSetsTransactionDelete(project, googleDomainId,
                record.subDomain + "." + domain, record.ttl, record.type, record.target, transactionFilePath));
    }

    @Override
    public String getDomainName() {
        return domain;
    }

    @Override
    public String getProviderName() {
        return "Google";
    }

    @Override
    public String getLastStatus() {
        return lastStatus;
    }

}
