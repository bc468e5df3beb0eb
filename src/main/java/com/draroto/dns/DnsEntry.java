/*
 * Value object for one DNS record: its type, subdomain name, target, ttl and a provider record id.
 * Entries sort by subdomain name alone.
 */
package com.draroto.dns;

public class DnsEntry implements Comparable<DnsEntry> {

    public String type;
    public String subDomain;
    public String target;
    public Integer ttl;
    public String recordId;
    
    public DnsEntry() {
    }
    
    public DnsEntry(String type, String subDomain, String target, Integer ttl, String recordId) {
        this.type = type;
        this.subDomain = subDomain;
        this.target = target;
        this.ttl = ttl;
        this.recordId = recordId;
    }

    /**
     * Compares subDomain only, so two records with the same name compare as equal whatever their
     * type. A null subDomain on either side throws.
     */
    @Override
    public int compareTo(DnsEntry t) {
        return subDomain.compareTo(t.subDomain);
    }
    
    
}
