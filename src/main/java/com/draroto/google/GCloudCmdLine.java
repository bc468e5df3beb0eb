/*
 * Runs gcloud command lines through ExecUtil and returns their output lines, covering
 * service-account login and DNS record-set edits. DNS changes follow gcloud's transaction flow:
 * start a transaction file, add or remove changes in it, then execute it. All of these calls
 * therefore need the same file path, project and zone, in that order. gCloudRun logs every command
 * and each output line.
 */
package com.draroto.google;

import com.draroto.lib.ExecUtil;
import com.draroto.lib.FileUtil;
import com.draroto.lib.LoggerConfig;
import com.draroto.lib.StringUtil;

import java.io.File;
import java.util.ArrayList;

public class GCloudCmdLine {
	private static String getGcloud() {
		// On Windows the CLI is launched through its gcloud.cmd wrapper; elsewhere the plain
		// gcloud name is used.
		if (FileUtil.runOnWindows())
			return "gcloud.cmd";
		else
			return "gcloud";
	}

	//
	// AUTH
	//

	// gcloud auth activate-service-account --key-file=./keys.json
	public static void authActivateServiceAccount(String keyFile) throws ExecUtil.ExecException {
		String[] cmd = { getGcloud(), "auth", "activate-service-account", "--key-file=" + keyFile };
		gCloudRun(cmd);
	}

	//
	// DNS
	//

	// gcloud dns record-sets transaction start \
	// --transaction-file=path/to/transaction.yaml \
	// --project=example-project \
	// --zone=example-zone

	public static ArrayList<String> dnsRecordSetsTransactionStart(String project, String zone, String transactionFilePath) throws ExecUtil.ExecException {
		// Deletes any file already at the path before starting; File.delete just returns false
		// when nothing is there, so a first run still proceeds.
		new File(transactionFilePath).delete();

		String[] cmd = { getGcloud(), "dns", "record-sets", "transaction", "start", "--transaction-file=" + transactionFilePath, "--project=" + project,
				"--zone=" + zone };
		return gCloudRun(cmd);
	}

	// gcloud dns record-sets transaction add \
	// --transaction-file=path/to/transaction.yaml \
	// --name=www.example.com \
	// --ttl=300 \
	// --type=A \
	// "203.0.113.4"

	public static ArrayList<String> dnsRecordSetsTransactionAdd(String project, String zone, String fullDomain, int ttl, String type, String target,
			String transactionFilePath) throws ExecUtil.ExecException {

		String[] cmd = { getGcloud(), "dns", "record-sets", "transaction", "add", "--transaction-file=" + transactionFilePath, "--project=" + project,
				"--zone=" + zone, "--name", fullDomain, "--ttl=" + ttl, "--type", type, target };
		return gCloudRun(cmd);
	}

	public static ArrayList<String> dnsRecordSetsTransactionDelete(String project, String zone, String fullDomain, Integer ttl, String type, String target,
			String transactionFilePath) throws ExecUtil.ExecException {

		// Mirrors the add command with the remove action, so pass the same name, ttl, type and
		// target the record was added with.
		String[] cmd = { getGcloud(), "dns", "record-sets", "transaction", "remove", "--transaction-file=" + transactionFilePath, "--project=" + project,
				"--zone=" + zone, "--name", fullDomain, "--ttl=" + ttl, "--type", type, target };
		return gCloudRun(cmd);
	}

	public static ArrayList<String> dnsRecordSetsTransactionExecute(String project, String zone, String transactionFilePath) throws ExecUtil.ExecException {
		String[] cmd = { getGcloud(), "dns", "record-sets", "transaction", "execute", "--transaction-file=" + transactionFilePath, "--project=" + project,
				"--zone=" + zone };
		return gCloudRun(cmd);
	}

	public static ArrayList<String> dnsRecordSetsList(String project, String zone) throws ExecUtil.ExecException {
		String[] cmd = { getGcloud(), "dns", "record-sets", "list", "--project=" + project, "--zone=" + zone };
		return gCloudRun(cmd);
	}

	//
	// COMMON
	//

	private static ArrayList<String> gCloudRun(String[] cmd) throws ExecUtil.ExecException {
		// Logs the command joined with spaces, runs it, then logs each returned line. An
		// ExecUtil.ExecException from the run reaches the caller with no output logged.
		LoggerConfig.getLogger().info("GC in|" + StringUtil.joinArrayWith(cmd, " "));
		ArrayList<String> ret = ExecUtil.exec(cmd);
		for (String s : ret) {
			LoggerConfig.getLogger().info("GC out|" + s);
		}
		return ret;
	}

}
