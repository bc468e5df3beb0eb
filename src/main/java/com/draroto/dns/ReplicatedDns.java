/*
 * Applies one DNS change to every provider configured for a domain, in the order OvhDnsProvider,
 * GoogleDnsProvider, then DnsMadeEasyProvider. Each public call reloads the XML config file,
 * builds the three providers from its ovh, google and dns_made_easy elements, and runs the change
 * on each one independently. It returns how many providers succeeded. A provider missing from the
 * config is logged and skipped, and a failure in one provider is logged without stopping the
 * others.
 */
package com.draroto.dns;

import com.draroto.lib.LoggerConfig;
import com.draroto.lib.StringUtil;
import com.draroto.lib.XmlUtil;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReplicatedDns {

    protected String dnsConfigFile;
    /**
     * Parsed config, loaded by each public method before the factory methods read it.
     */
    protected Document config;
    /**
     * Success count for the current call. It is reset to zero at the start of addRecord and
     * deleteSubDomainRecord and rises by one per provider that finishes.
     */
    protected int nbOk;

    public ReplicatedDns(String dnsConfigFile) {
        this.dnsConfigFile = dnsConfigFile;
    }

    /**
     * Runs the full init, startTransaction, addRecord, endTransaction sequence on one provider.
     * nbOk grows only after endTransaction returns, and any exception is logged here rather than
     * passed on.
     */
    protected void addOne(DnsProvider provider, DnsEntry entry) {
        if (provider == null) {
            return;
        }
        try {
            provider.init();
            provider.startTransaction();
            provider.addRecord(entry);
            provider.endTransaction();
            ++nbOk;
        } catch (Exception ex) {
            LoggerConfig.getLogger().error("Exception while adding " + entry.subDomain + " to " + provider.getProviderName() + ": " + ex.getMessage());
        }
    }

    public int addRecord(String domain, String type, String subDomain, String target, Integer ttl) throws Exception {
        nbOk = 0;
        try {
            // Targets are checked before the config is read or any provider is contacted. Types
            // other than A and CNAME, TXT included, are refused.
            switch (type) {
                case DnsProvider.DNS_CNAME_TYPE:
                    // CNAME targets must be fully qualified with the trailing dot, as in
                    // host.example.com.
                    if (!target.endsWith(".")) {
                        throw new Exception("Syntax error: CNAME targets must end with a dot");
                    }
                    break;

                case DnsProvider.DNS_A_TYPE:
                    if (StringUtil.nbOfSubString(target, ".") != 3) {
                        throw new Exception("Syntax error: A targets needs 4 parts, dot separated");
                    }
                    break;

                default:
                    throw new Exception("Unknown DNS record type "+ type + " in ReplicatedDns.addRecord");
            }


            // Read again on every call, so edits to the config file take effect on the next call.
            config = XmlUtil.loadXmlFile(dnsConfigFile);

            // One entry is shared by all three providers. recordId stays null because it describes
            // a new record.
            DnsEntry entry = new DnsEntry();
            entry.subDomain = subDomain;
            entry.target = target;
            entry.ttl = ttl;
            entry.type = type;

            DnsProvider dns;

            dns = factoryOvh(domain);
            try {
                addOne(dns, entry);
            } catch(Exception ex) {
                LoggerConfig.getLogger().error("Error adding " + subDomain + " in " + dns.getProviderName() + ": " + ex.getMessage());
            }

            dns = factoryGoogle(domain);
            try {
                addOne(dns, entry);
            } catch(Exception ex) {
                LoggerConfig.getLogger().error("Error adding " + subDomain + " in " + dns.getProviderName() + ": " + ex.getMessage());
            }

            dns = factoryDnsMadeEasy(domain);
            try {
                addOne(dns, entry);
            } catch(Exception ex) {
                LoggerConfig.getLogger().error("Error adding " + subDomain + " in " + dns.getProviderName() + ": " + ex.getMessage());
            }
            
            // Ranges from 0 to 3: one for each provider that was configured and finished without
            // error.
            return nbOk;
        } catch (XmlUtil.XmlUtilException ex) {
            // A config read failure ends the call before any provider is built.
            throw new Exception("Unable to read DNS config file");
        }
    }


    /**
     * Removes the A or CNAME record for subDomain from each configured provider and returns how
     * many succeeded. A config read failure is logged and rethrown as a plain Exception.
     */
    public int deleteSubDomainRecord(String domain, String subDomain) throws Exception {
        nbOk = 0;

        try {

            config = XmlUtil.loadXmlFile(dnsConfigFile);

            DnsProvider dns;

            dns = factoryOvh(domain);
            try {
                deleteOne(dns, subDomain);
            } catch(Exception ex) {
                // deleteOne logs before rethrowing, so a failing provider is logged twice, and the
                // sequence moves on to the next provider.
                LoggerConfig.getLogger().error("Error deleting " + subDomain + " in " + dns.getProviderName() + ": " + ex.getMessage());
            }

            dns = factoryGoogle(domain);
            try {
                deleteOne(dns, subDomain);
            } catch(Exception ex) {
                LoggerConfig.getLogger().error("Error deleting " + subDomain + " in " + dns.getProviderName() + ": " + ex.getMessage());
            }

            dns = factoryDnsMadeEasy(domain);
            try {
                deleteOne(dns, subDomain);
            } catch(Exception ex) {
                LoggerConfig.getLogger().error("Error deleting " + subDomain + " in " + dns.getProviderName() + ": " + ex.getMessage());
            }

            return nbOk;
        } catch (XmlUtil.XmlUtilException ex) {
            LoggerConfig.getLogger().error("Unable to read DNS config file");
            throw new Exception("Unable to read DNS config file");
        }
    }


    /**
     * Lists A records first, then CNAME. It deletes only the first entry whose subdomain matches,
     * in its own transaction, and then returns. When neither type matches, the error thrown is
     * logged and passed to the caller.
     */
    private void deleteOne(DnsProvider provider, String subDomain) throws Exception {
        // providers missing from the config are skipped, as when adding
        if (provider == null) {
            return;
        }
        try {
            provider.init();
            ArrayList<DnsEntry> allRecords = provider.getAllRecords(DnsProvider.DNS_A_TYPE);
            for (DnsEntry entry: allRecords) {
                if (entry.subDomain.equals(subDomain))   {
                    provider.startTransaction();
                    provider.deleteRecord(entry);
                    provider.endTransaction();
                    ++nbOk;
                    return;
                }
            }
            allRecords = provider.getAllRecords(DnsProvider.DNS_CNAME_TYPE);
            for (DnsEntry entry: allRecords) {
                if (entry.subDomain.equals(subDomain))   {
                    provider.startTransaction();
                    provider.deleteRecord(entry);
                    provider.endTransaction();
                    ++nbOk;
                    return;
                }
            }
            String error = "Couldn't find a " + DnsProvider.DNS_A_TYPE + " or " + DnsProvider.DNS_CNAME_TYPE + " record for " + subDomain + " in provider " + provider.getProviderName() + " to delete it";
            throw new Exception(error);
        } catch (Exception ex) {
            LoggerConfig.getLogger().error(ex.getMessage());
            throw ex;
        }
    }


    /**
     * Reads api_key and secret_key from the dns_made_easy element, then scans its domain children
     * for the first whose name equals domain and takes that child's id. It logs and returns null
     * when either element is missing.
     */
    private DnsProvider factoryDnsMadeEasy(String domain) {
        Element dnsMadeEasyX = XmlUtil.getFirstChildElement(config.getDocumentElement(), "dns_made_easy");
        if (dnsMadeEasyX == null) {
            LoggerConfig.getLogger().error("Unable to find dns_made_easy record in config file");
            return null;
        }
        String apiKey = dnsMadeEasyX.getAttribute("api_key");
        String secretKey = dnsMadeEasyX.getAttribute("secret_key");
        Element domainX = XmlUtil.getFirstChildElement(dnsMadeEasyX, "domain");
        while (domainX != null) {
            String oneDomain = domainX.getAttribute("name");
            if (domain.equals(oneDomain)) {
                String domainId = domainX.getAttribute("id");
                return new DnsMadeEasyProvider(apiKey, secretKey, domain, domainId);
            }
            domainX = XmlUtil.getNextTwinElement(domainX);
        }
        LoggerConfig.getLogger().error("Unable to find dns_made_easy record for " + domain + " in config file");
        return null;
    }

    /**
     * Works like factoryDnsMadeEasy, with key and project on the google element. The transaction
     * file is named after the domain id, so id z1 gives z1.yaml in a fixed directory.
     */
    private DnsProvider factoryGoogle(String domain) {
        Element dnsGoogleX = XmlUtil.getFirstChildElement(config.getDocumentElement(), "google");
        if (dnsGoogleX == null) {
            LoggerConfig.getLogger().error("Unable to find google record in config file");
            return null;
        }
        String googleKeyPath = dnsGoogleX.getAttribute("key");
        String project = dnsGoogleX.getAttribute("project");
        Element domainX = XmlUtil.getFirstChildElement(dnsGoogleX, "domain");
        while (domainX != null) {
            String oneDomain = domainX.getAttribute("name");
            if (domain.equals(oneDomain)) {
                String domainId = domainX.getAttribute("id");
                return new GoogleDnsProvider(googleKeyPath, project, domain, domainId, "/home/tomcat/" + domainId + ".yaml");
            }
            domainX = XmlUtil.getNextTwinElement(domainX);
        }
        LoggerConfig.getLogger().error("Unable to find Google record for " + domain + " in config file");
        return null;
    }

    private DnsProvider factoryOvh(String domain) {
        Element dnsOvhX = XmlUtil.getFirstChildElement(config.getDocumentElement(), "ovh");
        if (dnsOvhX == null) {
            LoggerConfig.getLogger().error("Unable to find ovh record in config file");
            return null;
        }
        String AK = dnsOvhX.getAttribute("AK");
        String AS = dnsOvhX.getAttribute("AS");
        String CK = dnsOvhX.getAttribute("CK");
        // Only the value 1 turns the canada flag on. Under DOM, an absent attribute reads as an
        // empty string and so gives false.
        String canada = dnsOvhX.getAttribute("canada");
        Element domainX = XmlUtil.getFirstChildElement(dnsOvhX, "domain");
        while (domainX != null) {
            String oneDomain = domainX.getAttribute("name");
            if (domain.equals(oneDomain)) {
                return new OvhDnsProvider(domain, AK, AS, CK, canada.equals("1"));
            }
            domainX = XmlUtil.getNextTwinElement(domainX);
        }
        LoggerConfig.getLogger().error("Unable to find OVH record for " + domain + " in config file");
        return null;
    }

}
