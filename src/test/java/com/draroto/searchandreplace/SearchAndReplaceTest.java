/*
 * Runs SearchAndReplace.main as a command-line call against a local HTTP server from stubs.Matrix,
 * rebuilt from stubs/matrix.json for each test, and compares the printed output with the data the
 * server then holds. Searches must list each match by category, item and field without saving
 * anything. Replaces must save each changed item once, with the comment as the history reason.
 * Argument errors must print the usage, and server errors their status.
 */
package com.draroto.searchandreplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.Matrix;

class SearchAndReplaceTest {

    Matrix matrix;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system choose a free port, which run reads back; a fresh server per test
        // keeps the saves of one test out of the next.
        matrix = new Matrix(0, new File("stubs/matrix.json"));
    }

    @AfterEach
    void stop() {
        matrix.server.stop(0);
    }

    /** What the program prints, run as from the command line against the stand-in. */
    private String run(String... args) {
        // Connection arguments come first, so a later argument such as --pwd=wrong replaces one of
        // them, as the 401 case shows.
        List<String> all = new ArrayList<>(List.of("--instance=test.company.example:" + matrix.server.getAddress().getPort(),
            "--user=admin", "--pwd=secret", "--project=PROJ"));
        all.addAll(Arrays.asList(args));
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush sends every print to the buffer, and the finally block restores the real
        // output even if main throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            SearchAndReplace.main(all.toArray(new String[0]));
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    /**
     * Returns the value of the entry in fieldValList.fieldVal whose id matches, or null when the
     * item lacks that field.
     */
    private String value(JsonObject item, int field) {
        for (var fieldVal : item.getAsJsonObject("fieldValList").getAsJsonArray("fieldVal")) {
            if (fieldVal.getAsJsonObject().get("id").getAsInt() == field) {
                return fieldVal.getAsJsonObject().get("value").getAsString();
            }
        }
        return null;
    }

    @Test
    void searchListsEveryMatchAndSavesNothing() {
        String out = run("--category=REQ,DOC", "--search=pump");
        // Positions are zero-based offsets into the stored field text, markup included: in "<p>The
        // pump" the match starts at 7. Items and matches are printed in order under their
        // category.
        assertEquals("Category: REQ\n\tREQ-1\n\t\tFound pos 7 in Description\n\t\tFound pos 3 in Rationale\n"
            + "\t\tFound pos 22 in Rationale\n\tREQ-2\n\t\tFound pos 20 in Description\n\tREQ-3\n"
            + "\t\tFound pos 20 in Description\nCategory: DOC\n\tDOC-1\n\t\tFound pos 20 in Content\n", out);
        // A search alone saves nothing, so the item gains no history list.
        assertFalse(matrix.item("PROJ", "REQ-1").has("itemHistoryList"));

        // With case ignored, the capitalised "Pump" also matches, at offset 40 of the same
        // description. REQ-2 is still listed, though none of its matches remain under these
        // options.
        out = run("--category=REQ", "--search=pump", "--ignorecase=1", "--wholeword=1");
        assertTrue(out.contains("\tREQ-1\n\t\tFound pos 7 in Description\n\t\tFound pos 40 in Description\n"), out);
        assertTrue(out.contains("\tREQ-2\n\tREQ-3\n"), out);

        assertEquals("Category: TC\n\tNo items found\n", run("--category=TC", "--search=pump"));
    }

    @Test
    void replaceSavesEachChangedItemOnceWithTheComment() {
        // The replace stays case-sensitive, so "The Pump" is left as it is; each changed field is
        // printed before and after the change.
        String out = run("--category=REQ,DOC", "--search=pump", "--replace=syringe", "--comment=Rename pump", "--wholeword=1");
        assertTrue(out.contains("original\n<p>The pump delivers 5 ml per hour. The Pump stops on alarm.</p>\n"
            + "replacement\n<p>The syringe delivers 5 ml per hour. The Pump stops on alarm.</p>\n"), out);
        assertTrue(out.contains("\t\tReplacing REQ-1: done\n"), out);
        // The server refuses the save of REQ-3 with 409; this is reported for that item while the
        // run goes on to DOC-1.
        assertTrue(out.contains("\t\tReplacing REQ-3: error PUT /PROJ/item/REQ-3 answered 409"), out);
        assertTrue(out.contains("\t\tReplacing DOC-1: done\n"), out);
        // REQ-2 has no whole-word match, so it is neither changed nor saved.
        assertFalse(out.contains("Replacing REQ-2"), out);

        JsonObject item = matrix.item("PROJ", "REQ-1");
        assertEquals("<p>The syringe delivers 5 ml per hour. The Pump stops on alarm.</p>", value(item, 1));
        // Field 2 holds a JSON string; the replace reaches the text inside its fieldValue and
        // keeps the other keys.
        assertEquals(JsonParser.parseString("{\"type\":\"richtext\",\"name\":\"Rationale\","
            + "\"fieldValue\":\"<p>syringe rate from the syringe study</p>\",\"fieldValueXML\":\"\"}"),
            JsonParser.parseString(value(item, 2)));
        assertEquals("high", value(item, 3));
        assertEquals("Pump rate", item.get("title").getAsString());
        assertEquals("[\"approved\"]", item.get("labels").toString());
        // A single history entry carrying the --comment text shows REQ-1 was saved once, although
        // two of its fields changed.
        assertEquals("[{\"version\":2,\"createdByUserLogin\":\"admin\",\"reason\":\"Rename pump\"}]",
            item.getAsJsonObject("itemHistoryList").get("itemHistory").toString());
        // The refused save left REQ-3 unchanged.
        assertEquals("<p>A light when the pump stops.</p>", value(matrix.item("PROJ", "REQ-3"), 1));
        assertEquals("<p>How to start the syringe.</p>", value(matrix.item("PROJ", "DOC-1"), 10));

        // the change is what the instance now answers
        assertTrue(run("--category=REQ", "--search=syringe").contains("\tREQ-1\n\t\tFound pos 7 in Description\n"));
    }

    @Test
    void argumentErrorsShowTheUsage() {
        // The three cases fail different checks: no search, an unknown option, and an argument
        // without leading dashes.
        String[][] cases = {{"--category=REQ"}, {"--category=REQ", "--search=x", "--color=red"}, {"--search=x", "bad"}};
        String[] errors = {"ERROR: Missing search", "ERROR: Unknown argument: --color=red", "ERROR: Wrong argument: bad"};
        for (int i = 0; i < cases.length; i++) {
            String out = run(cases[i]);
            assertTrue(out.startsWith(errors[i] + "\n\nUSAGE:\n"), out);
        }
        String out = run("--category=NOPE", "--search=x");
        // Server errors are reported with method, path and status instead of the usage.
        assertTrue(out.contains("Error: GET /PROJ/cat/NOPE answered 404"), out);
        out = run("--category=REQ", "--search=x", "--pwd=wrong");
        assertTrue(out.contains("Error: GET /PROJ/cat/REQ answered 401"), out);
    }
}
