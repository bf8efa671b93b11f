/*
 * Checks the rules the jobs rest on. These cover name checks, per-newsletter and per-command
 * permissions, clamping of drafts to book limits, which books may still save a draft, update
 * notices across restarts, pruning of old reader records, book delivery, and the filters for the
 * plugin-list page. Each test gets the fixture's fresh server; some stop it and start it again,
 * either with extra plug-in folders or after a readers.yml has been written by hand. plugin builds
 * those folders for the Idle and Broken classes, and publish creates a newsletter and publishes
 * one version through alice.
 */
package io.github.valvirex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

/** The rules and error paths the jobs rest on. */
class RulesTest extends ServerFixture {

    /** A plug-in that does nothing. */
    public static class Idle extends JavaPlugin {
    }

    /** A plug-in that disables itself on start. */
    public static class Broken extends JavaPlugin {
        @Override
        public void onEnable() {
            // This plug-in disables itself while enabling, so the plugin list must treat it as a
            // disabled plug-in.
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    File plugin(String name, Class<?> main) throws Exception {
        // Each folder holds only a plugin.yml naming the class. Every plug-in made here has
        // version 2.0, so its lines can be told from Newsletter's 1.0.
        File folder = new File(root, "jars/" + name);
        folder.mkdirs();
        Files.writeString(new File(folder, "plugin.yml").toPath(),
                "name: " + name + "\nversion: '2.0'\nmain: " + main.getName() + "\n");
        return folder;
    }

    void publish(String name, String pages) {
        // With an empty name, each command ends in a space and names no newsletter, so publish("",
        // ...) works on the default newsletter, as noticesFollowPublishedVersionsAndSurviveRestart
        // expects.
        run("join alice", "op alice", "newsletter new " + name, "as alice newsletter edit " + name,
                "write alice " + pages, "as alice newsletter amend " + name);
    }

    @Test
    void namesAreCheckedAndFoldedToLowerCase() {
        // 33 'A's are one over the limit. A '.' is outside letters, digits, '-' and '_'. list is a
        // subcommand, and __default__ is kept for the default newsletter.
        has(run("newsletter new " + "A".repeat(33), "newsletter new bad.name", "newsletter new list",
                        "newsletter new __default__"),
                "at most 32 characters", "may only use letters, numbers, hyphens and underscores",
                "'list' is a reserved subcommand", "That name is reserved.");
    }

    @Test
    void perNewsletterNodeLetsItsHolderEditThatNewsletterAlone() {
        // bob gets the edit node for weekly and no other editing right.
        run("newsletter new weekly", "newsletter new monthly", "join bob", "grant bob newsletter.edit.weekly");
        // That node lets bob edit weekly only; it gives no right to create a newsletter or to edit
        // monthly.
        has(run("as bob newsletter new other", "as bob newsletter edit monthly", "as bob newsletter edit weekly"),
                "You do not have permission to create that newsletter.",
                "You do not have permission to edit that newsletter.", "Editing 'weekly'.");
    }

    @Test
    void commandsHideWithoutTheirPermission() {
        run("newsletter new weekly", "join bob");
        // With reading rights only, bob must not see new at all: the line is unknown, and
        // completion offers only list and the newsletter name.
        String reader = run("as bob newsletter new x", "tab bob newsletter ");
        has(reader, "Unknown or incomplete command: newsletter new x", "[bob] tab: list, weekly");
        // Edit rights alone still hide delete and reload.
        String editor = run("grant bob newsletter.edit", "as bob newsletter delete weekly", "as bob newsletter reload");
        // split gives one more piece than there are matches, so two unknown-command lines make 3
        // pieces, and 3 - 1 = 2.
        assertEquals(2, editor.split("Unknown or incomplete command").length - 1, editor);
        // Without newsletter.read, even list disappears.
        has(run("revoke bob newsletter.read", "as bob newsletter list"), "Unknown or incomplete command");
    }

    @Test
    void draftIsClampedToBookLimitsWithLossReported() throws Exception {
        run("join alice", "op alice", "newsletter new weekly", "as alice newsletter edit weekly");
        // One page of 1100 characters followed by 129 one-letter pages, 130 pages in all.
        String pages = "x".repeat(1100) + "|" + String.join("|", Collections.nCopies(129, "p"));
        // The book keeps 100 pages, so 130 - 100 = 30 are dropped, and the long first page is cut,
        // which counts as one truncated page.
        has(run("write alice " + pages), "Draft saved (100 page(s))", "30 page(s) dropped, 1 page(s) truncated.");
        String saved = read("newsletters/weekly.yml");
        // The cut page keeps exactly 1024 characters before its line ends.
        has(saved, "x".repeat(1024) + "\n");
        // Of the 100 kept pages, one is the long page and 99 are 'p', each saved as a '- p' list
        // line.
        assertEquals(99, saved.split("\n- p").length - 1);
    }

    @Test
    void signingIsSuppressedAndTheBookStaysTagged() {
        run("join alice", "op alice", "newsletter new weekly", "as alice newsletter edit weekly");
        // Signing the tagged book is refused with a message. The book stays writable with its page
        // 'a', and a later write still saves a draft.
        has(run("sign alice a", "inv alice", "write alice b"), "Signing is handled for you",
                "alice slot 0 (held): WRITABLE_BOOK pages: a", "Draft saved (1 page(s))");
    }

    @Test
    void untaggedOrOrphanedBooksAndLostRightsSaveNoDraft() throws Exception {
        run("newsletter new weekly", "newsletter new monthly", "join bob", "grant bob newsletter.edit.weekly",
                "grant bob newsletter.edit.monthly", "as bob newsletter edit weekly", "as bob newsletter edit monthly");
        // An untagged writable book is placed in slot 2.
        server.getPlayer("bob").getInventory().setItem(2, new ItemStack(Material.WRITABLE_BOOK));
        // Three cases in turn: the plain book in slot 2 signs normally, weekly's book is written
        // after weekly is deleted, and monthly's book is written after bob loses monthly's node.
        String said = run("hold bob 2", "sign bob plain", "newsletter delete weekly", "hold bob 0", "write bob gone",
                "hold bob 1", "revoke bob newsletter.edit.monthly", "write bob lost", "inv bob");
        has(said, "That newsletter no longer exists; this book is now just a book.",
                "You no longer have permission to edit that newsletter.", "bob slot 2: WRITTEN_BOOK pages: plain");
        // None of the three may save a draft, and the plain book must end up as an ordinary signed
        // book.
        lacks(said, "Draft saved");
        lacks(read("newsletters/monthly.yml"), "draft");
    }

    @Test
    void noticesFollowPublishedVersionsAndSurviveRestart() throws Exception {
        // The default newsletter, with version 1 published by alice.
        publish("", "v1");
        run("join bob", "write alice only a draft");
        // Only a draft has changed, so bob's rejoin brings no update notice.
        lacks(run("quit bob", "join bob", "tick 40"), "has been updated");
        // Publishing the draft makes a new version, so the notice becomes due.
        run("as alice newsletter amend");
        restart();
        // The notice still comes after a restart, so the published version is kept on disk.
        has(run("join bob", "tick 40"), "[bob] The server newsletter has been updated");
        run("as bob newsletter");
        // That bob read the newsletter is also kept across a restart, so no notice follows.
        restart();
        lacks(run("join bob", "tick 40"), "has been updated");
    }

    @Test
    void firstTimePlayersAndNotifyPermission() throws Exception {
        publish("weekly", "v1");
        // With notify-first-time-players on, carol's very first join already gets the notice.
        config("join:\n  notify-first-time-players: true\n");
        has(run("join carol", "tick 40"), "[carol] The weekly newsletter has been updated");
        // Without newsletter.notify, dave is greeted but never told about the update.
        String dave = run("revoke dave newsletter.notify", "join dave", "tick 40");
        has(dave, "[dave] Welcome!");
        lacks(dave, "has been updated");
    }

    @Test
    void staleReadersArePruned() throws Exception {
        String dave = id("dave");
        server.stop();
        // A record for dave with a last-seen of 1000, which the next start must count as stale.
        Files.writeString(data("readers.yml").toPath(), "players:\n  " + dave + ":\n    last-seen: 1000\n    seen:\n      weekly: 1\n");
        start(VERSION);
        has(String.join("\n", out), "Pruned 1 stale reader record(s).");
        server.stop();
        // The pruned record leaves the file only when the stop saves.
        lacks(read("readers.yml"), dave);
    }

    @Test
    void readingRules() throws Exception {
        // 26 letters plus ' Newsl' gives the 32 characters a book title may hold, so the expected
        // title is the longer title cut to that length.
        String name = "abcdefghijklmnopqrstuvwxyz";
        run("newsletter new", "newsletter new " + name, "join alice");
        // Nothing is published yet, so the default newsletter and the named one each give their
        // own message.
        has(run("as alice newsletter", "as alice newsletter " + name), "No newsletter has been published yet.",
                "There is no published newsletter called '" + name + "'.");
        publish(name, "<bold>Hi</bold>");
        has(run("hold alice 1", "as alice newsletter " + name, "inv alice"),
                "WRITTEN_BOOK \"abcdefghijklmnopqrstuvwxyz Newsl\" by Server Staff pages: Hi");
        // With page-format plain, the tags go into the book as written.
        config("book:\n  page-format: plain\n");
        // fill leaves alice no free slot, so the book must be dropped instead of given.
        has(run("fill alice", "as alice newsletter " + name, "inv alice"),
                "Your inventory was full, so the book was dropped in front of you.",
                "alice dropped: WRITTEN_BOOK \"abcdefghijklmnopqrstuvwxyz Newsl\" by Server Staff pages: <bold>Hi</bold>");
    }

    @Test
    void pluginPagesFollowTheFilters() throws Exception {
        server.stop();
        // Alpha and Beta stay enabled and Gamma disables itself; all three load before this
        // plugin.
        start(VERSION, plugin("Alpha", Idle.class), plugin("Beta", Idle.class), plugin("Gamma", Broken.class));
        run("join alice", "op alice", "newsletter new weekly", "as alice newsletter edit weekly");
        // With the defaults, only enabled plug-ins are listed, Newsletter included, and all fit on
        // one page.
        has(run("as alice newsletter plugins", "inv alice"), "pages: <bold>Server Plugins</bold>\\n"
                + "<dark_gray>- </dark_gray>Alpha <gray>2.0</gray>\\n<dark_gray>- </dark_gray>Beta <gray>2.0</gray>\\n"
                + "<dark_gray>- </dark_gray>Newsletter <gray>1.0</gray>");
        // alpha excludes 'Alpha' in a different case. Disabled plug-ins are added, Newsletter
        // itself is left out, and each page holds one line.
        config("plugins-command:\n  exclude: [alpha]\n  include-disabled: true\n  include-self: false\n"
                + "  lines-per-page: 1\n");
        String said = run("as alice newsletter edit weekly", "hold alice 1", "as alice newsletter plugins", "inv alice");
        has(said, "Appended 2 page(s)");
        // Beta and Gamma, one per page, make the 2 appended pages; only the first page carries the
        // heading.
        assertTrue(said.endsWith("<gray>1.0</gray> | <bold>Server Plugins</bold>\\n<dark_gray>- </dark_gray>Beta"
                + " <gray>2.0</gray> | <dark_gray>- </dark_gray>Gamma <gray>2.0</gray>"), said);
    }

    @Test
    void openSessionGuardsBareCommandsAndOtherEditorsAreWarned() {
        run("join alice", "op alice", "join carol", "op carol", "newsletter new", "newsletter new weekly",
                "as alice newsletter edit weekly");
        // While weekly is open, a bare edit or amend is stopped with a reminder that no name means
        // the default, and carol is told that alice is editing weekly too.
        has(run("as alice newsletter edit", "as alice newsletter amend", "as carol newsletter edit weekly"),
                "You are currently editing 'weekly', but /newsletter edit with no name means the default newsletter.",
                "/newsletter amend with no name", "Heads up: alice is also editing this newsletter.");
        // Once alice quits, her session ends and carol gets no warning.
        lacks(run("quit alice", "as carol newsletter edit weekly"), "Heads up");
    }
}
