/*
 * Holds the settings for one Subversion repository and fills them from a DOM element.
 * decodeSingleXml reads a layout where a key element sits beside an svn_repository child that
 * holds the repository settings. decodeChildXml reads a repository element that carries key,
 * first_rev and stop_on_copy as attributes, plus an optional pre_commit child. Both methods
 * recreate the two Jira lists and reset firstRev to -1 and stopOnCopy to true before reading, so
 * each call replaces earlier list contents. The getters return the stored lists themselves, so
 * callers share them.
 */
package com.draroto.svnfeeder.data;

import com.draroto.svnfeeder.util.XmlUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public class OneConfig {
	private String key;
	private String svnUrl;
	private String svnUsername;
	private String svnPassword;
	private String repoLabel;
	private String svnViewer;
	private String svnViewerSuffix;

	private String localSvn;
	private int firstRev;
	private boolean stopOnCopy;
	private ArrayList<String> jiraStatus;
	private ArrayList<String> jiraProjects;

	public String getKey() {
		return key;
	}

	public String getSvnUrl() {
		return svnUrl;
	}

	public String getSvnUsername() {
		return svnUsername;
	}

	public String getSvnPassword() {
		return svnPassword;
	}

	public String getRepoLabel() {
		return repoLabel;
	}

	public String getSvnViewer() {
		return svnViewer;
	}

	public String getSvnViewerSuffix() {
		return svnViewerSuffix;
	}

	public int getFirstRev() {
		return firstRev;
	}

	public boolean isStopOnCopy() {
		return stopOnCopy;
	}

	public ArrayList<String> getJiraStatus() {
		return jiraStatus;
	}

	public ArrayList<String> getJiraProjects() {
		return jiraProjects;
	}

	public String getLocalSvn() {
		return localSvn;
	}

	public void setLocalSvn(String localSvn) {
		this.localSvn = localSvn;
	}

	/**
	 * Takes key from a key child of main and the repository fields from its svn_repository child.
	 * This layout has no first_rev, stop_on_copy or pre_commit, so those values keep their
	 * defaults and the Jira lists stay empty.
	 */
	public void decodeSingleXml(Element main) throws SvnFeederConfigException {
		try {
			jiraStatus = new ArrayList<String>();
			jiraProjects = new ArrayList<String>();
			key = XmlUtil.getChildElementText(main, "key");
			Element repo = XmlUtil.getFirstChildElement(main, "svn_repository");

			svnUrl = XmlUtil.getChildElementText(repo, "url");
			svnUsername = XmlUtil.getChildElementText(repo, "username");
			svnPassword = XmlUtil.getChildElementText(repo, "password");
			repoLabel = XmlUtil.getChildElementText(repo, "nick_name");
			svnViewer = XmlUtil.getChildElementText(repo, "svn_viewer");
			svnViewerSuffix = XmlUtil.getChildElementText(repo, "svn_viewer_suffix");
			firstRev = -1;
			stopOnCopy = true;
		} catch (NullPointerException ignore) {
			// A NullPointerException raised while reading becomes a config exception, so callers
			// handle one failure type for a malformed element.
			throw new SvnFeederConfigException("Unable to read config file (single)");

		}
	}

	public void decodeChildXml(Element repo) throws SvnFeederConfigException {
		try {
			jiraStatus = new ArrayList<String>();
			jiraProjects = new ArrayList<String>();
			key = repo.getAttribute("key");
			svnUrl = XmlUtil.getChildElementText(repo, "url");
			svnUsername = XmlUtil.getChildElementText(repo, "username");
			svnPassword = XmlUtil.getChildElementText(repo, "password");
			repoLabel = XmlUtil.getChildElementText(repo, "nick_name");
			svnViewer = XmlUtil.getChildElementText(repo, "svn_viewer");
			svnViewerSuffix = XmlUtil.getChildElementText(repo, "svn_viewer_suffix");
			firstRev = -1;
			stopOnCopy = true;
			// DOM getAttribute returns an empty string for an absent attribute, so a missing
			// first_rev keeps -1. A non-numeric value throws NumberFormatException, which the
			// NullPointerException catch does not convert.
			String firstRevT = repo.getAttribute("first_rev");
			if (!StringUtils.isEmpty(firstRevT)) {
				firstRev = Integer.parseInt(firstRevT);
			}
			String stopOnCopyT = repo.getAttribute("stop_on_copy");
			if (!StringUtils.isEmpty(stopOnCopyT)) {
				// Only the exact text "1" gives true: "0" and "true" both give false, while an
				// absent attribute keeps the default true.
				stopOnCopy = "1".equals(stopOnCopyT);
			}

			// pre_commit is optional; without it the Jira lists stay empty and localSvn keeps any
			// value it already had.
			Element preCommit = XmlUtil.getFirstChildElement(repo, "pre_commit");
			if (preCommit != null) {
				addList(jiraStatus, preCommit.getAttribute("status"));
				addList(jiraProjects, preCommit.getAttribute("projects"));

				String local = preCommit.getAttribute("local_svn");
				if (StringUtils.isNotEmpty(local)) {
					setLocalSvn(local);
				}

			}

		} catch (NullPointerException ignore) {
			throw new SvnFeederConfigException("Unable to read configuration file (multi)");
		}
	}

	/**
	 * Adds the values of a comma-separated list. Adjacent commas give no empty entry and values are
	 * not trimmed: "Open,,In Review" gives [Open, In Review], while "Open, Done" keeps " Done".
	 */
	static void addList(ArrayList<String> list, String commaSeparated) {
		if (StringUtils.isNotEmpty(commaSeparated)) {
			list.addAll(Arrays.asList(StringUtils.split(commaSeparated, ',')));
		}
	}

}
