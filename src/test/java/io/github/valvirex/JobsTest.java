/*
 * Drives each player-facing job end to end by typing console lines through run, which clears the
 * captured output and returns what the lines printed. The tests then check that text and the files
 * under the plugin's data folder. The fixture starts a fresh server in a new temporary folder
 * before each test, so newsletters, drafts and reader records never carry over between tests.
 * draftWeekly is the shared starting point for the edit, amend, discard, plugins and list tests:
 * alice, an operator, has a saved draft of weekly in her hands.
 */
package io.github.valvirex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** One test a job, each run as a server and its players would run it. */
class JobsTest extends ServerFixture {

    /** An operator with a newsletter "weekly" holding one draft page. */
    void draftWeekly(String page) {
        // The console creates weekly, alice asks for its book, and write fills that book so the
        // plugin saves a draft. A '|' separates pages: "first|second" is saved as two draft
        // entries.
        run("join alice", "op alice", "newsletter new weekly", "as alice newsletter edit weekly", "write alice " + page);
    }

    @Test
    void startWritesConfigRegistersCommandAndSavesReadersOnTimerAndStop() throws Exception {
        // config.yml must already exist after enable, before any command has run.
        assertTrue(data("config.yml").exists());
        // The name, both aliases and a leading slash must all reach the command, so none of them
        // may answer Unknown.
        String said = run("newsletter list", "news list", "/nl list", "join alice");
        lacks(said, "Unknown");
        // A join alone writes no reader file; it appears only once the timer or a stop saves.
        assertFalse(data("readers.yml").exists());
        // 1200 ticks is one minute at Minecraft's 20 ticks a second, and by then the timed save
        // must hold alice's record.
        run("tick 1200");
        has(read("readers.yml"), id("alice"));
        run("join bob");
        // bob joined after the timed save, so his record can only come from the save that runs on
        // stop.
        server.stop();
        has(read("readers.yml"), id("bob"));
    }

    @Test
    void refusesServerOlderThan26() throws Exception {
        server.stop();
        start("1.21.4-R0.1-SNAPSHOT");
        // start clears out and fills it again during enable, so the refusal must be logged while
        // the plugin enables.
        has(String.join("\n", out), "requires Minecraft 26.1 or newer");
        has(run("newsletter list"), "Unknown or incomplete command");
    }

    @Test
    void createsDefaultAndNamedNewsletters() {
        // With no name, new makes the default newsletter. 'Weekly' is folded to 'weekly', so the
        // third line finds that newsletter already made.
        String said = run("join alice", "op alice", "as alice newsletter new", "as alice newsletter new Weekly",
                "as alice newsletter new weekly");
        has(said, "Created the default newsletter.", "Created newsletter 'weekly'.",
                "That newsletter already exists. Use /newsletter edit weekly instead.");
        assertTrue(data("newsletters/weekly.yml").exists());
    }

    @Test
    void editHandsTaggedBookWithDraftElsePublishedPages() {
        draftWeekly("one|two");
        // Publishing the draft leaves weekly with published pages and no draft.
        run("as alice newsletter amend weekly");
        // With no draft left, the new book carries the published pages; the test expects it in
        // slot 1, which hold then selects.
        has(run("as alice newsletter edit weekly", "hold alice 1", "inv alice"),
                "alice slot 1 (held): WRITABLE_BOOK pages: one | two");
        // A new draft, 'three', now exists, so the next book must carry it rather than the
        // published pages, and it lands in slot 2.
        run("write alice three");
        has(run("as alice newsletter edit weekly", "inv alice"), "alice slot 2: WRITABLE_BOOK pages: three");
    }

    @Test
    void doneSavesPagesAsDraft() throws Exception {
        draftWeekly("first|second");
        has(String.join("\n", out), "Draft saved (2 page(s)). Run /newsletter amend weekly to publish it.");
        // The draft is stored as a YAML list, and its writer is stored by UUID.
        has(read("newsletters/weekly.yml"), "draft:\n- first\n- second", "draft-owner: " + id("alice"));
    }

    @Test
    void amendPublishesDraftAsNextVersionAndMarksPublisherRead() throws Exception {
        draftWeekly("hello");
        // The first publish of a newsletter becomes version 1.
        has(run("as alice newsletter amend weekly"), "Published version 1 of 'weekly'.");
        has(read("newsletters/weekly.yml"), "pages:\n- hello\nversion: 1");
        // Publishing removes every draft key from the file.
        lacks(read("newsletters/weekly.yml"), "draft");
        // alice published it, so she counts as having read version 1. The 40 ticks let the delayed
        // join messages fire, and none may be an update notice.
        lacks(run("quit alice", "join alice", "tick 40"), "has been updated");
    }

    @Test
    void discardDropsDraftAndKeepsPublishedPages() throws Exception {
        draftWeekly("one");
        // After 'one' is published, 'two' exists only as a draft.
        run("as alice newsletter amend weekly", "write alice two");
        // The second discard finds nothing, so both messages must appear in the output.
        has(run("as alice newsletter discard weekly", "as alice newsletter discard weekly"),
                "Draft discarded.", "There is no draft to discard.");
        has(read("newsletters/weekly.yml"), "- one");
        lacks(read("newsletters/weekly.yml"), "two");
    }

    @Test
    void pluginsAppendsPluginListToHeldBookAndDraft() throws Exception {
        draftWeekly("intro");
        // The expected page in the plugin's tag markup. The \\n in the source is a backslash
        // followed by n, placed between the heading and the one line for Newsletter at its
        // version, 1.0.
        String page = "<bold>Server Plugins</bold>\\n<dark_gray>- </dark_gray>Newsletter <gray>1.0</gray>";
        // The plugin page goes after the draft page in the held book and is also saved into the
        // draft.
        has(run("as alice newsletter plugins", "inv alice"), "Appended 1 page(s)", "pages: intro | " + page);
        has(read("newsletters/weekly.yml"), "draft:\n- intro\n", "<dark_gray>- </dark_gray>Newsletter <gray>1.0</gray>");
    }

    @Test
    void readGivesSignedBookAndMarksItRead() {
        run("join bob", "join alice", "op alice", "newsletter new", "as alice newsletter edit", "write alice <bold>Hi</bold>",
                "as alice newsletter amend");
        // bob is not an operator and gets a signed book with the default title and author. The
        // tags are turned into formatting, so the page text is just 'Hi'.
        has(run("as bob newsletter", "inv bob"), "bob slot 0 (held): WRITTEN_BOOK \"Server Newsletter\" by Server Staff pages: Hi");
        // Reading the book marks bob as up to date, so his rejoin brings no notice.
        lacks(run("quit bob", "join bob", "tick 40"), "has been updated");
    }

    @Test
    void listShowsDraftsToEditorsOnly() {
        draftWeekly("x");
        // alice can edit weekly, so her list also shows the draft mark.
        has(run("as alice newsletter list"), "weekly — never published [unpublished draft]");
        String bob = run("join bob", "as bob newsletter list");
        has(bob, "weekly — never published");
        lacks(bob, "[unpublished draft]");
    }

    @Test
    void deleteRemovesNewsletterAndFile() {
        // __default__ is the name the default newsletter answers to, and that name may not be
        // deleted.
        run("newsletter new weekly");
        has(run("newsletter delete weekly", "newsletter delete weekly", "newsletter delete __default__"),
                "Deleted newsletter 'weekly'.", "There is no newsletter called 'weekly'.",
                "The default newsletter cannot be deleted.");
        assertFalse(data("newsletters/weekly.yml").exists());
    }

    @Test
    void reloadRereadsConfigAndNewslettersAndClearsSessions() throws Exception {
        // alice is left with an open editing session on weekly.
        draftWeekly("x");
        run("newsletter new");
        // A newsletter file written outside the plugin; after reload it must be counted with
        // weekly and the default, making 3.
        Files.writeString(data("newsletters/extra.yml").toPath(), "pages: [hi]\nversion: 1\n");
        // config rewrites config.yml and runs reload. named-title fills <name> with the
        // newsletter's name.
        has(config("book:\n  named-title: <name> News\n"), "Loaded 3 newsletter(s).", "Newsletter reloaded.");
        // A bare edit that says 'Editing the default newsletter.' instead of warning about weekly
        // shows that reload cleared alice's session. The book for extra carries the new title.
        has(run("as alice newsletter extra", "as alice newsletter edit", "inv alice"),
                "Editing the default newsletter.", "WRITTEN_BOOK \"extra News\"");
    }

    @Test
    void joinGreetsAfterDelayAndNoticesUnreadNewsletters() {
        run("join alice", "op alice", "newsletter new", "join bob");
        // bob rejoins after version 1 has been published without him reading it.
        run("as alice newsletter edit", "write alice v1", "as alice newsletter amend", "quit bob", "join bob");
        // Nothing reaches bob after 39 ticks; the greeting and the notice both arrive on the 40th.
        lacks(run("tick 39"), "[bob]");
        has(run("tick 1"), "[bob] Welcome! Read the server newsletter with /newsletter.",
                "[bob] The server newsletter has been updated: read it with /newsletter.");
    }

    @Test
    void tabCompletesNewsletterNames() {
        run("newsletter new weekly", "newsletter new wiki", "newsletter new monthly", "join alice", "op alice");
        // The typed 'W' must match the lower-case names weekly and wiki, but not monthly.
        has(run("tab alice newsletter edit W"), "[alice] tab: weekly, wiki");
    }
}
