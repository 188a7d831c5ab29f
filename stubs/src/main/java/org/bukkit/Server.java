// Stand-in for a Minecraft server running the Bukkit API (not a game server): it loads plug-in jars through their
// plugin.yml, runs the scheduler at 20 ticks a second and takes console lines, through which a person also plays the
// players: the lines fire the events that game clients would bring.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final File folder;
    private final PrintStream out;
    private final CommandSender console;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    /** A server working in the given folder, printing on the given stream. */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.console = new CommandSender("CONSOLE", null, out);
        Bukkit.server = this;
    }

    /** Usage: java -jar bukkit-standin-1.0.jar PLUGIN.jar...; console lines come from standard input. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        for (String jar : args) {
            server.load(new File(jar));
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            Scanner in = new Scanner(System.in);
            while (in.hasNextLine()) {
                lines.add(in.nextLine());
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.currentTimeMillis();
        while (true) {
            String line = lines.poll(Math.max(0, nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (line == null) {
                server.getScheduler().tick();
                nextTick += 50;
            } else if (!server.console(line)) {
                return;
            }
        }
    }

    /** Loads a plug-in jar, or classes folder, through its plugin.yml as a server does, and enables it. */
    public void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        Class<?> main = loader.loadClass((String) description.get("main"));
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.get("name")), loader);
        plugins.add(plugin);
        // No onLoad is called before onEnable, unlike Bukkit, which calls onLoad first.
        plugin.onEnable();
    }

    /** Handles one console line; false once it was stop, which disables the plug-ins. */
    public boolean console(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "stop" -> {
                    // This only calls onDisable: the plug-in's listeners and scheduled tasks
                    // remain unless it removes them itself. Bukkit unregisters a disabled
                    // plug-in's listeners and cancels its tasks.
                    plugins.forEach(JavaPlugin::onDisable);
                    return false;
                }
                // A join adds the player without firing any event, unlike Bukkit, which fires
                // PlayerJoinEvent.
                case "join" -> players.put(words[1], new Player(words[1], Set.of(copy(words, 2)), out));
                case "quit" -> {
                    fire(line, new PlayerQuitEvent(player(words[1])));
                    players.remove(words[1]).online = false;
                }
                case "move" -> {
                    Player player = player(words[1]);
                    player.onGround = words[6].equals("ground");
                    Location to = new Location(number(words[2]), number(words[3]), number(words[4]),
                            (float) number(words[5]));
                    if (fire(line, new PlayerMoveEvent(player, player.location, to))) {
                        player.location = to;
                    }
                }
                case "velocity" -> player(words[1]).velocity = new Vector(number(words[2]), number(words[3]),
                        number(words[4]));
                case "set" -> set(player(words[1]), words[2], words[3]);
                case "hit" -> fire(line,
                        new EntityDamageByEntityEvent(player(words[1]), player(words[2]), DamageCause.ENTITY_ATTACK, 1));
                case "fall" -> fire(line, new EntityDamageEvent(player(words[1]), DamageCause.FALL, number(words[2])));
                case "totem" -> fire(line, new EntityResurrectEvent(player(words[1])));
                case "place" -> fire(line, new BlockPlaceEvent(player(words[1])));
                case "as" -> command(player(words[1]), copy(words, 2), line);
                case "" -> { }
                default -> command(console, words, line);
            }
        } catch (Exception e) {
            out.println("Could not run '" + line + "': " + e);
        }
        return true;
    }

    /** Runs a plug-in command, with or without its slash, as the sender. */
    private void command(CommandSender sender, String[] words, String line) {
        String label = words[0].replaceFirst("^/", "");
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label);
            if (command != null) {
                command.execute(sender, label, copy(words, 1));
                return;
            }
        }
        out.println("Unknown line: " + line);
    }

    private void set(Player player, String state, String value) {
        boolean on = Boolean.parseBoolean(value);
        switch (state) {
            case "flying" -> player.flying = on;
            case "allowflight" -> player.setAllowFlight(on);
            case "vehicle" -> player.insideVehicle = on;
            case "gamemode" -> player.gameMode = GameMode.valueOf(value.toUpperCase());
            default -> out.println("Unknown state: " + state);
        }
    }

    /** Fires the event through the plug-in manager; false, and a line saying so, when a handler cancelled it. */
    private boolean fire(String line, Event event) throws ReflectiveOperationException {
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            out.println("Cancelled: " + line);
        }
        return !event.isCancelled();
    }

    private Player player(String name) {
        if (!players.containsKey(name)) {
            throw new IllegalArgumentException("Unknown player: " + name);
        }
        return players.get(name);
    }

    private static double number(String word) {
        return Double.parseDouble(word);
    }

    private static String[] copy(String[] words, int from) {
        return Arrays.copyOfRange(words, from, words.length);
    }

    public CommandSender getConsoleSender() { return console; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public PluginManager getPluginManager() { return pluginManager; }

    public Collection<Player> getOnlinePlayers() { return players.values(); }

    /**
     * Matches only the exact, case-sensitive name. Bukkit's getPlayer also matches
     * case-insensitively and by name prefix.
     */
    public Player getPlayer(String name) { return players.get(name); }
}
