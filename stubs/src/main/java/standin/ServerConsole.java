// The stand-in server's start and console: loads the plug-in jars named on the command line as a server does,
// then takes typed lines: server commands as the console, and verbs that play the players' part.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;

public final class ServerConsole {

    private final Server server;

    public ServerConsole(Server server) {
        this.server = server;
    }

    /** Usage: java -jar &lt;stand-in&gt;.jar &lt;plug-in&gt;.jar... ; -Dstandin.version sets the Bukkit version reported. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.getProperty("standin.version", "26.1-R0.1-SNAPSHOT"),
                System.out::println);
        for (String jar : args) {
            server.load(new File(jar));
        }
        server.enablePlugins();
        ServerConsole console = new ServerConsole(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && console.handle(line)) {
            // one line at a time
        }
        server.stop();
    }

    /** Runs one typed line; false once it is stop. */
    public boolean handle(String line) {
        String[] words = line.stripLeading().split(" +", 3);
        String verb = words[0];
        try {
            switch (verb) {
                case "" -> { }
                case "stop" -> {
                    return false;
                }
                case "join" -> {
                    Player player = server.getPlayer(words[1]);
                    player.setOnline(true);
                    server.getPluginManager().callEvent(new PlayerJoinEvent(player));
                }
                case "quit" -> {
                    Player player = online(words[1]);
                    server.getPluginManager().callEvent(new PlayerQuitEvent(player));
                    player.setOnline(false);
                }
                case "op", "deop" -> server.getPlayer(words[1]).setOp(verb.equals("op"));
                case "grant", "revoke" -> server.getPlayer(words[1]).setPermission(words[2].strip(), verb.equals("grant"));
                case "as" -> server.dispatch(online(words[1]), words[2]);
                case "write", "sign" -> edit(online(words[1]), words.length > 2 ? words[2] : "", verb.equals("sign"));
                case "hold" -> hold(online(words[1]), Integer.parseInt(words[2].strip()));
                case "fill" -> fill(online(words[1]));
                case "tab" -> server.print("[" + words[1] + "] tab: "
                        + String.join(", ", server.complete(online(words[1]), words.length > 2 ? words[2] : "")));
                case "inv" -> show(online(words[1]));
                case "tick" -> server.getScheduler().advance(Long.parseLong(words[1].strip()));
                default -> server.dispatch(server.getConsoleSender(), line);
            }
        } catch (RuntimeException ex) {
            server.print("error: " + ex);
        }
        return true;
    }

    private Player online(String name) {
        Player player = server.getPlayer(name);
        if (!player.isOnline()) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** Done (or Sign) clicked in the held book and quill, holding these pages, separated by '|'. */
    private void edit(Player player, String pages, boolean signing) {
        PlayerInventory inventory = player.getInventory();
        ItemStack held = inventory.getItemInMainHand();
        if (held == null || held.getType() != Material.WRITABLE_BOOK) {
            throw new IllegalArgumentException(player.getName() + " holds no book and quill");
        }
        BookMeta meta = (BookMeta) held.getItemMeta();
        meta.setPages(List.of(pages.split("\\|", -1)));
        PlayerEditBookEvent event = new PlayerEditBookEvent(player, inventory.getHeldItemSlot(), meta, signing);
        server.getPluginManager().callEvent(event);
        if (event.isSigning()) {
            held.setType(Material.WRITTEN_BOOK);
            event.getNewBookMeta().author(Component.text(player.getName()));
        }
        held.setItemMeta(event.getNewBookMeta());
    }

    private void hold(Player player, int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("hotbar slots are 0 to 8");
        }
        player.getInventory().setHeldItemSlot(slot);
    }

    private void fill(Player player) {
        PlayerInventory inventory = player.getInventory();
        for (int slot = inventory.firstEmpty(); slot >= 0; slot = inventory.firstEmpty()) {
            inventory.setItem(slot, new ItemStack(Material.DIRT));
        }
    }

    /** Each book in the player's inventory, and each item dropped for them. */
    private void show(Player player) {
        PlayerInventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && item.getType() != Material.DIRT) {
                server.print(player.getName() + " slot " + slot
                        + (slot == inventory.getHeldItemSlot() ? " (held): " : ": ") + describe(item));
            }
        }
        for (Item item : server.getWorld().getItems()) {
            if (player.getUniqueId().equals(item.getOwner())) {
                server.print(player.getName() + " dropped: " + describe(item.getItemStack()));
            }
        }
    }

    private static String describe(ItemStack item) {
        BookMeta meta = (BookMeta) item.getItemMeta();
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        String book = meta.title() == null ? "" : " \"" + plain.serialize(meta.title()) + "\" by " + plain.serialize(meta.author());
        return item.getType() + book + " pages: " + String.join(" | ", meta.getPages()).replace("\n", "\\n");
    }
}
