// Stand-in for the Bukkit API: a plug-in's base, set up by the stand-in server that loads it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;

public class JavaPlugin {

    private final Map<String, PluginCommand> commands = new HashMap<>();
    /** Prints what the plug-in logs on the server's console. */
    private final Logger logger = new Logger(null, null) {
        @Override
        public void log(LogRecord record) {
            server.getConsoleSender().sendMessage("[" + record.getLevel() + "] " + record.getMessage());
        }
    };
    private Server server;
    private File dataFolder;
    private URLClassLoader loader;
    private FileConfiguration config;

    /** Called by the server that loads the plug-in, with its plugin.yml, before onEnable. */
    public void init(Server server, Map<String, Object> description, File dataFolder, URLClassLoader loader) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.loader = loader;
        Object declared = description.getOrDefault("commands", Map.of());
        for (Object name : ((Map<?, ?>) declared).keySet()) {
            commands.put((String) name, new PluginCommand());
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() { return server; }

    public File getDataFolder() { return dataFolder; }

    public Logger getLogger() { return logger; }

    /** The command that plugin.yml declares under this name, else null. */
    public PluginCommand getCommand(String name) { return commands.get(name); }

    private File configFile() { return new File(dataFolder, "config.yml"); }

    /** Copies the jar's config.yml into the data folder, unless one is there already. */
    public void saveDefaultConfig() {
        if (configFile().exists()) {
            return;
        }
        dataFolder.mkdirs();
        try (InputStream in = loader.findResource("config.yml").openStream()) {
            Files.copy(in, configFile().toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml again, with the jar's config.yml as its defaults. */
    public void reloadConfig() { config = FileConfiguration.load(configFile(), loader.findResource("config.yml")); }

    public void saveConfig() { getConfig().save(configFile()); }
}
