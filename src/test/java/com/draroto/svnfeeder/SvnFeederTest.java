/*
 * Runs SvnFeeder in a separate JVM against a three-revision Subversion repository, built with
 * svnadmin and svn in a temporary directory, and a local HTTP gateway seeded from JSON. The svn
 * and svnadmin commands must be on the path. sh runs these tools and fails on a non-zero exit; run
 * starts the program and returns its exit code and output; config writes a fresh configuration
 * file, putting the repository URL in place of URL. The tests check the commit XML sent per
 * repository key, resuming from the stored revision, reset, the command-line mode and the loop.
 * They also check argument errors, and the pre-commit issue check with its exit codes.
 */
package com.draroto.svnfeeder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.SvnGateway;

/**
 * Runs the program as svn runs it, in a JVM of its own, against a repository made with svnadmin
 * and the gateway stand-in.
 */
class SvnFeederTest {

    /**
     * JUnit makes a new directory for each test and deletes it afterwards, so each test gets its
     * own repository, working copy and configuration files.
     */
    @TempDir
    Path dir;
    SvnGateway gateway;
    String repoUrl;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 takes a free port. gateway.repos holds what the program sent for each key; the
        // tests read it directly and, in the reset test, seed it.
        gateway = new SvnGateway(0, new File("stubs/svn-gateway.json"));
        // Creates the repository in a format that clients from Subversion 1.8 on can read.
        sh(dir, "svnadmin", "create", "--compatible-version", "1.8", "repo");
        repoUrl = dir.resolve("repo").toUri().toString().replace("file:/", "file:///");
        sh(dir, "svn", "checkout", "-q", repoUrl, "wc");
        Path wc = dir.resolve("wc");
        Files.createDirectories(wc.resolve("trunk"));
        Files.writeString(wc.resolve("trunk/a.txt"), "a");
        Files.writeString(wc.resolve("trunk/b.txt"), "b");
        // Adding trunk adds its two files with it, so revision 1 lists three added paths.
        sh(wc, "svn", "add", "-q", "trunk");
        // The three commits make revisions 1 to 3: alice adds trunk with a and b, bob modifies a,
        // alice deletes b. The expected XML below follows them.
        commit("Initial import PROJ-1", "alice");
        Files.writeString(wc.resolve("trunk/a.txt"), "a2");
        commit("Change a", "bob");
        sh(wc, "svn", "rm", "-q", "trunk/b.txt");
        commit("Remove b", "alice");
    }

    @AfterEach
    void tearDown() {
        gateway.server.stop(0);
    }

    private void commit(String message, String author) throws Exception {
        // Over a file URL no authentication takes place, so --username alone sets the recorded
        // author.
        sh(dir.resolve("wc"), "svn", "commit", "-q", "-m", message, "--username", author);
    }

    /**
     * Merging stderr into stdout puts the tool's error text into the failure message, and reading
     * all output before waitFor keeps a full pipe from blocking the child.
     */
    private static String sh(Path where, String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(where.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), String.join(" ", command) + ": " + out);
        return out;
    }

    private Process start(String... args) throws Exception {
        // The program runs with the same Java binary and class path as the tests, so it uses the
        // freshly compiled classes.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), SvnFeeder.class.getName()));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** Exit code, then everything the program wrote. */
    private String[] run(String... args) throws Exception {
        Process p = start(args);
        String out = new String(p.getInputStream().readAllBytes());
        return new String[] {"" + p.waitFor(), out};
    }

    private String config(String repositories) throws Exception {
        // nanoTime keeps the file names distinct when one test writes several configurations.
        Path conf = dir.resolve("conf" + System.nanoTime() + ".xml");
        Files.writeString(conf, "<svn_feeder_configuration>" + repositories.replace("URL", repoUrl)
            + "</svn_feeder_configuration>");
        return conf.toString();
    }

    private List<String> revs(String key) {
        List<String> ret = new ArrayList<>();
        for (String commit : gateway.repos.get(key).commits) {
            // The date element is removed because it depends on when each commit was made; its
            // format is checked once on its own.
            ret.add(commit.replaceAll("<date>[^<]*</date>", ""));
        }
        return ret;
    }

    @Test
    void synchronisesEveryRevisionThenOnlyTheNewOnes() throws Exception {
        String conf = config("<svn_repository key='key1'><url>URL</url><nick_name>Dev</nick_name>"
            + "<svn_viewer>http://viewer.example/rev/</svn_viewer><svn_viewer_suffix>/p1</svn_viewer_suffix></svn_repository>"
            + "<svn_repository key='key2' first_rev='2'><url>URL</url></svn_repository>");
        String files = dir.resolve("files.txt").toString();
        // key2 has first_rev='2', so its pass begins at revision 2 and skips the initial import.
        run("-c", conf, "-s", gateway.url(), "-files", files);

        assertEquals(List.of(
            "<commit rev=\"1\"><message>Initial import PROJ-1</message><author>alice</author>"
                + "<path action=\"A\">/trunk</path><path action=\"A\">/trunk/a.txt</path><path action=\"A\">/trunk/b.txt</path></commit>",
            "<commit rev=\"2\"><message>Change a</message><author>bob</author><path action=\"M\">/trunk/a.txt</path></commit>",
            "<commit rev=\"3\"><message>Remove b</message><author>alice</author><path action=\"D\">/trunk/b.txt</path></commit>"),
            revs("key1"));
        // Dates are sent to the minute, as yyyy-MM-dd HH:mm.
        assertTrue(gateway.repos.get("key1").commits.get(0).matches(".*<date>\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d</date>.*"));
        // nick_name, svn_viewer and svn_viewer_suffix reach the gateway as repoLabel, repoViewer
        // and repoViewerSuffix.
        assertEquals("{repoLabel=Dev, repoViewer=http://viewer.example/rev/, repoViewerSuffix=/p1}",
            gateway.repos.get("key1").details.toString());
        // Revisions 2 and 3 touched a.txt and b.txt, which is why the file list below holds
        // exactly those two paths.
        assertEquals(List.of(revs("key1").get(1), revs("key1").get(2)), revs("key2"));
        // the list of the last key's pass
        assertEquals(List.of("/trunk/a.txt", "/trunk/b.txt"), Files.readAllLines(Path.of(files)));

        Files.writeString(dir.resolve("wc/trunk/c.txt"), "c");
        sh(dir.resolve("wc"), "svn", "add", "-q", "trunk/c.txt");
        commit("Add c", "carol");
        // The second run resumes after the revision the gateway holds as stored, so it sends only
        // revision 4, and dbRev then becomes 4.
        run("-c", conf, "-s", gateway.url());
        assertEquals(4, revs("key1").size());
        assertEquals("<commit rev=\"4\"><message>Add c</message><author>carol</author><path action=\"A\">/trunk/c.txt</path></commit>",
            revs("key1").get(3));
        assertEquals(4, gateway.repos.get("key1").dbRev);
    }

    @Test
    void resetEmptiesTheGatewayThenSendsAllAgain() throws Exception {
        String conf = config("<svn_repository key='key1'><url>URL</url></svn_repository>");
        // Seeding dbRev 3 with one commit means a plain run finds nothing newer, so the list keeps
        // only the seeded entry.
        gateway.repos.get("key1").commits.add("<commit rev=\"3\"><message>wrong</message></commit>");
        gateway.repos.get("key1").dbRev = 3;
        run("-c", conf, "-s", gateway.url());
        assertEquals(1, revs("key1").size());

        // -reset deletes the stored commits and sends revisions 1 to 3 again from the start,
        // replacing the seeded entry.
        String out = run("-c", conf, "-s", gateway.url(), "-reset")[1];
        assertTrue(out.contains("DELETED all commit in the DB for key key1"), out);
        assertEquals(3, revs("key1").size());
        assertTrue(revs("key1").get(0).startsWith("<commit rev=\"1\">"));
    }

    @Test
    void commandLineToolGivesTheSameRevisions() throws Exception {
        run("-c", config("<svn_repository key='key1'><url>URL</url></svn_repository>"), "-s", gateway.url());
        // key2 is filled in -cmdLine mode from the same repository, and its XML must equal what
        // the default mode sent for key1.
        run("-c", config("<svn_repository key='key2'><url>URL</url></svn_repository>"), "-s", gateway.url(), "-cmdLine");
        assertEquals(3, revs("key2").size());
        assertEquals(revs("key1"), revs("key2"));
    }

    @Test
    void loopSendsACommitMadeAfterItStarted() throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), SvnFeeder.class.getName(), "-c",
            config("<svn_repository key='key1'><url>URL</url></svn_repository>"), "-s", gateway.url(), "-loop"));
        // Output goes to a file rather than a pipe nobody reads, so the looping process cannot
        // block on a full buffer; the log is shown if the last check fails.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("loop.log").toFile()).start();
        try {
            long end = System.currentTimeMillis() + 20000;
            // Allows up to 20 seconds for the first pass to send the three existing revisions.
            while (revs("key1").size() < 3 && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertEquals(3, revs("key1").size());
            Files.writeString(dir.resolve("wc/trunk/a.txt"), "a3");
            commit("After start", "dave");
            end = System.currentTimeMillis() + 90000;
            // Allows up to 90 seconds for a later pass to pick up the new commit, stopping early
            // if the process has died.
            while (revs("key1").size() < 4 && System.currentTimeMillis() < end && p.isAlive()) {
                Thread.sleep(500);
            }
            assertEquals(4, revs("key1").size(), Files.readString(dir.resolve("loop.log")));
            assertTrue(revs("key1").get(3).contains("<message>After start</message><author>dave</author>"));
        } finally {
            // destroy ends the looping process, and waiting up to 10 seconds lets it exit before
            // the temporary directory is removed.
            p.destroy();
            p.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void argumentErrorsShowTheUsage() throws Exception {
        String conf = config("<svn_repository key='key1'><url>URL</url></svn_repository>");
        String[][] cases = {
            {"-h"}, {"-reset"}, {"-c", conf, "-unknown"}, {"-c", conf, "-files"}, {"-c", conf, "-files", "f", "-loop"}};
        String[] errors = {null, "No -c parameter", "Unknown argument: -unknown", "-files must be followed by a filename",
            "-files cannot be used with -loop"};
        for (int i = 0; i < cases.length; i++) {
            String out = run(cases[i])[1];
            assertTrue(out.contains("USAGE:") && out.contains("<nick_name>Dev</nick_name>"), out);
            assertEquals(errors[i] != null, out.contains("Argument error: " + errors[i]), out);
        }
        // None of these runs sent anything to the gateway.
        assertTrue(revs("key1").isEmpty());

        // A key the gateway doesn't know is reported with the gateway's own message.
        String out = run("-c", config("<svn_repository key='nokey'><url>URL</url></svn_repository>"), "-s", gateway.url())[1];
        assertTrue(out.contains("REST: Unknown key nokey"), out);
        // a pass that fails is not reported as a normal end
        out = run("-c", config("<svn_repository key='key1'><url>file:///nowhere</url></svn_repository>"), "-s", gateway.url(), "-cmdLine")[1];
        assertTrue(out.contains("Exception java.lang.RuntimeException") && !out.contains("Normal end"), out);
    }

    private String[] check(String conf, String localRepo, String message) throws Exception {
        // The message reaches the program through a file, passed after the local repository path.
        Path hook = dir.resolve("message.txt");
        Files.writeString(hook, message);
        return run("-c", conf, "-s", gateway.url(), "-checkjira", localRepo, hook.toString());
    }

    @Test
    void preCommitHookAcceptsAValidIssue() throws Exception {
        // status lists the accepted issue states, projects lists project keys with an optional
        // required component after a colon, and local_svn gives the repository path the rule
        // applies to.
        String conf = config("<svn_repository key='key1'><url>URL</url>"
            + "<pre_commit status='In Progress,Open' projects='PROJ:core,OTHER' local_svn='/srv/repo'/></svn_repository>");
        // Issue keys match regardless of case: proj-1 is checked as PROJ-1.
        String[] ret = check(conf, "/srv/repo", "Fix proj-1 now");
        assertEquals("0", ret[0], ret[1]);
        assertTrue(ret[1].contains("Commit message accepted : Fix proj-1 now"), ret[1]);
        // OTHER names no component, so its issue passes on state alone.
        assertEquals("0", check(conf, "/srv/repo", "See OTHER-7")[0]);
        // a configuration whose key the gateway doesn't know (no JSON answer) is passed over
        String twoKeys = config("<svn_repository key='nokey'><url>URL</url><pre_commit projects='PROJ'/></svn_repository>"
            + "<svn_repository key='key1'><url>URL</url><pre_commit projects='PROJ'/></svn_repository>");
        assertEquals("0", check(twoKeys, "/srv/repo", "Fix PROJ-1")[0]);
    }

    @Test
    void preCommitHookRefusals() throws Exception {
        String conf = config("<svn_repository key='key1'><url>URL</url>"
            + "<pre_commit status='In Progress,Open' projects='PROJ:core' local_svn='/srv/repo'/></svn_repository>");
        // Each message is refused with exit code 1: no issue key, an unknown issue, a state not in
        // the list, a missing core component, and a project not configured.
        String[][] cases = {
            {"no issue here", "No JIRA issue found in the commit message"},
            {"Fix PROJ-99", "JIRA issue doesn't exist: PROJ-99"},
            {"Fix PROJ-2", "This issue (PROJ-2) is in a wrong state (Done). Accepted states are In Progress, Open"},
            {"Fix PROJ-3", "This issue (PROJ-3) cannot be commited within this folder: it does not have the right component  core"},
            {"Fix OTHER-7", "No project matching any of the JIRA issues found in the commit message."}};
        for (String[] c : cases) {
            String[] ret = check(conf, "/srv/repo", c[0]);
            assertEquals("1", ret[0], ret[1]);
            assertTrue(ret[1].contains(c[1]), ret[1]);
        }
        // A path matching no local_svn is refused as a configuration error.
        String[] ret = check(conf, "/srv/other", "Fix PROJ-1");
        assertEquals("1", ret[0]);
        assertTrue(ret[1].contains("Configuration error: no repository is configured to match svn path: /srv/other"), ret[1]);

        // lists of the whole configuration, for the repositories that have none
        String global = config("<pre_commit status='Open' projects='OTHER'/><svn_repository key='key1'><url>URL</url></svn_repository>");
        // Without local_svn, any local path is accepted and only the project and state rules
        // decide.
        assertEquals("0", check(global, "/any", "OTHER-7")[0]);
        assertEquals("1", check(global, "/any", "PROJ-1")[0]);
        // and of the root of a single-repository configuration
        Path single = dir.resolve("single.xml");
        // In this layout, key is an element of the root and pre_commit is a sibling of
        // svn_repository.
        Files.writeString(single, "<root><key>key1</key><svn_repository><url>" + repoUrl
            + "</url></svn_repository><pre_commit status='In Progress' projects='PROJ:core'/></root>");
        assertEquals("0", check(single.toString(), "/any", "Fix PROJ-1")[0]);
        ret = check(single.toString(), "/any", "Fix PROJ-2");
        assertEquals("1", ret[0]);
        assertTrue(ret[1].contains("wrong state (Done)"), ret[1]);
        ret = check(single.toString(), "/any", "Fix OTHER-7");
        assertEquals("1", ret[0]);
        assertTrue(ret[1].contains("No project matching"), ret[1]);

        // A missing message file and a missing configuration file each end with exit code 1.
        ret = run("-c", conf, "-s", gateway.url(), "-checkjira", "/srv/repo", dir.resolve("none").toString());
        assertEquals("1", ret[0]);
        assertTrue(ret[1].contains("Unable to read content of hook file"), ret[1]);
        ret = check(dir.resolve("none.xml").toString(), "/srv/repo", "Fix PROJ-1");
        assertEquals("1", ret[0]);
        assertTrue(ret[1].contains("Unable to read content of config file"), ret[1]);
    }
}
