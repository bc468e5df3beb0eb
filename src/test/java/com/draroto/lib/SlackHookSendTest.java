/*
 * Posts messages with SlackHookSend to a local hook server loaded from stubs/slack-hook.json,
 * started once on a free port for the whole class and stopped after all tests. Checks link
 * formatting, the answer to each post, and which texts the server kept.
 */
package com.draroto.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.SlackHook;

class SlackHookSendTest {

    static SlackHook hook;

    @BeforeAll
    static void start() throws Exception {
        hook = new SlackHook(0, new File("stubs/slack-hook.json"));
    }

    @AfterAll
    static void stop() {
        hook.server.stop(0);
    }

    @Test
    void postsTextsToTheHook() throws Exception {
        String url = hook.url("/services/T0001/B0001/hookkey1");
        String link = SlackHookSend.formatSlackMessage("https://x.example/a", "A page");
        assertEquals("<https://x.example/a|A page>", link);

        assertEquals("ok", SlackHookSend.sendSimpleMessageToHook(url, "Build done: " + link));
        assertEquals("ok", SlackHookSend.sendSimpleMessageToHook(url, "Second"));
        assertEquals("no_text", SlackHookSend.sendSimpleMessageToHook(url, ""));
        assertEquals("no_service", SlackHookSend.sendSimpleMessageToHook(hook.url("/services/none"), "lost"));
        // Only accepted posts are recorded: the empty text and the unknown hook path got error
        // answers and were left out.
        assertEquals(List.of("Build done: <https://x.example/a|A page>", "Second"), hook.texts);
    }
}
