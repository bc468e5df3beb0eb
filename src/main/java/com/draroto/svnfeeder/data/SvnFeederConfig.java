package com.draroto.svnfeeder.data;

import com.draroto.svnfeeder.util.XmlUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * The configuration file: either one repository (a root with a &lt;key&gt; child), or a
 * &lt;svn_feeder_configuration&gt; root with one &lt;svn_repository key="..."&gt; child per
 * repository. In both, an optional root &lt;pre_commit status="..." projects="..."/&gt; child
 * holds the lists that apply to the repositories that have none of their own.
 */
public class SvnFeederConfig {
	private final ArrayList<OneConfig> configs = new ArrayList<>();
	private final ArrayList<String> jiraStatus = new ArrayList<>();
	private final ArrayList<String> jiraProjects = new ArrayList<>();

	public ArrayList<OneConfig> getConfigs() {
		return configs;
	}

	public ArrayList<String> getJiraStatus() {
		return jiraStatus;
	}

	public ArrayList<String> getJiraProjects() {
		return jiraProjects;
	}

	public void load(String file) throws SvnFeederConfigException {
		Element main;
		try {
			String content = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
			main = XmlUtil.stringToXmlDoc(content).getDocumentElement();
		} catch (IOException | XmlUtil.XmlUtilException ex) {
			throw new SvnFeederConfigException("Unable to read config file " + file + ": " + ex.getMessage());
		}
		Element preCommit = XmlUtil.getFirstChildElement(main, "pre_commit");
		if (preCommit != null) {
			OneConfig.addList(jiraStatus, preCommit.getAttribute("status"));
			OneConfig.addList(jiraProjects, preCommit.getAttribute("projects"));
		}
		if (XmlUtil.getFirstChildElement(main, "key") != null) {
			OneConfig one = new OneConfig();
			one.decodeSingleXml(main);
			configs.add(one);
			return;
		}
		Element repo = XmlUtil.getFirstChildElement(main, "svn_repository");
		while (repo != null) {
			OneConfig one = new OneConfig();
			one.decodeChildXml(repo);
			configs.add(one);
			repo = XmlUtil.getNextSiblingElement(repo, "svn_repository");
		}
		if (configs.isEmpty()) {
			throw new SvnFeederConfigException("No repository in config file " + file);
		}
	}
}
