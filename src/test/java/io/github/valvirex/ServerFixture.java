package io.github.valvirex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.ServerConsole;

/** The plug-in loaded from its build output by the stand-in server, driven through the stand-in's console. */
abstract class ServerFixture {

    /**
     * This version meets the 26.1 minimum the plug-in checks.
     */
    static final String VERSION = "26.1-R0.1-SNAPSHOT";

    /**
     * A new folder for each test, so no file reaches another test.
     */
    @TempDir
    File root;
    final List<String> out = new ArrayList<>();
    Server server;
    ServerConsole console;

    @BeforeEach
    void start() throws Exception {
        start(VERSION);
    }

    /** Loads the other plug-in folders given, then this plug-in, and enables them as a server does. */
    void start(String version, File... others) throws Exception {
        // Cleared so out holds only what this start prints.
        out.clear();
        server = new Server(root, version, out::add);
        for (File other : others) {
            server.load(other);
        }
        // Loaded from the compiled classes after the other plug-ins, so the main classes must be
        // built before tests run.
        server.load(new File("target/classes"));
        server.enablePlugins();
        // The console belongs to this server, so every start or restart makes a new one.
        console = new ServerConsole(server);
    }

    void restart() throws Exception {
        server.stop();
        start(VERSION);
    }

    /** Types the lines into the stand-in's console and returns what it printed. */
    String run(String... lines) {
        // Cleared each call, so the result holds only these lines' output.
        out.clear();
        for (String line : lines) {
            console.handle(line);
        }
        return String.join("\n", out);
    }

    File data(String name) {
        return new File(root, "plugins/Newsletter/" + name);
    }

    String read(String name) throws IOException {
        return Files.readString(data(name).toPath());
    }

    /** Replaces config.yml and runs /newsletter reload. */
    String config(String yaml) throws IOException {
        // The whole file is overwritten with only the keys given.
        Files.writeString(data("config.yml").toPath(), yaml);
        return run("newsletter reload");
    }

    String id(String player) {
        return server.getPlayer(player).getUniqueId().toString();
    }

    static void has(String output, String... parts) {
        for (String part : parts) {
            // Each part is searched for by itself; their order is not checked.
            assertTrue(output.contains(part), () -> "expected \"" + part + "\" in:\n" + output);
        }
    }

    static void lacks(String output, String... parts) {
        for (String part : parts) {
            assertFalse(output.contains(part), () -> "did not expect \"" + part + "\" in:\n" + output);
        }
    }
}
