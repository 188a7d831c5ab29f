// Stand-in for a Minecraft server running the Bukkit API (not a game server): it loads plug-in jars through their
// plugin.yml, runs the scheduler at 20 ticks a second and takes console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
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
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.out.println("Console closed: " + e.getMessage());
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
    public JavaPlugin load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        Class<?> main = loader.loadClass((String) description.get("main"));
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.get("name")), loader);
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    /** Handles one console line; false once it was stop, which disables the plug-ins. */
    public boolean console(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].equals("stop")) {
                plugins.forEach(JavaPlugin::onDisable);
                return false;
            } else if (!line.isBlank() && !command(console, words)) {
                out.println("Unknown line: " + line);
            }
        } catch (Exception e) {
            out.println("Could not run '" + line + "': " + e);
        }
        return true;
    }

    /** Runs a plug-in command, with or without its slash; false when no plug-in declares it. */
    private boolean command(CommandSender sender, String[] words) {
        String label = words[0].replaceFirst("^/", "");
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label);
            if (command != null) {
                command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
                return true;
            }
        }
        return false;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    public Player getPlayer(String name) {
        return players.get(name);
    }
}
