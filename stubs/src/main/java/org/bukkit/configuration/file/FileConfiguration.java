// Stand-in for the Bukkit API: a YAML file's settings under dotted paths, with defaults.
// Reading and writing YAML hands on to snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

    private final Map<String, Object> values;
    private final Map<String, Object> defaults;
    private boolean copyDefaults;

    private FileConfiguration(Map<String, Object> values, Map<String, Object> defaults) {
        this.values = values;
        this.defaults = defaults;
    }

    /** Reads the file, when it exists, over the defaults that the given resource holds. */
    public static FileConfiguration load(File file, URL defaults) {
        try {
            return new FileConfiguration(file.exists() ? read(Files.newInputStream(file.toPath())) : new LinkedHashMap<>(),
                    read(defaults.openStream()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Map<String, Object> read(InputStream in) throws IOException {
        try (in) {
            Map<String, Object> map = new Yaml().load(in);
            return map == null ? new LinkedHashMap<>() : map;
        }
    }

    /** Writes the settings; with copyDefaults, the defaults that the settings lack are written too. */
    public void save(File file) {
        if (copyDefaults) {
            merge(defaults, values);
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = Files.newBufferedWriter(file.toPath())) {
            new Yaml(options).dump(values, writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> from, Map<String, Object> into) {
        from.forEach((key, value) -> {
            Object present = into.putIfAbsent(key, value);
            if (present instanceof Map && value instanceof Map) {
                merge((Map<String, Object>) value, (Map<String, Object>) present);
            }
        });
    }

    public FileConfiguration options() { return this; }

    public void copyDefaults(boolean copyDefaults) { this.copyDefaults = copyDefaults; }

    public void addDefault(String path, Object value) { put(defaults, path, value); }

    public void set(String path, Object value) { put(values, path, value); }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> map, String path, Object value) {
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            map = (Map<String, Object>) map.computeIfAbsent(keys[i], key -> new LinkedHashMap<>());
        }
        map.put(keys[keys.length - 1], value);
    }

    /** The setting, else its default, else null. */
    private Object get(String path) {
        Object value = find(values, path);
        return value != null ? value : find(defaults, path);
    }

    private static Object find(Object node, String path) {
        for (String key : path.split("\\.")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    public boolean contains(String path) { return get(path) != null; }

    /** Any number YAML gives, converted by the getter; 0 for none. */
    private Number number(String path) { return get(path) instanceof Number ? (Number) get(path) : 0; }

    public double getDouble(String path) { return number(path).doubleValue(); }

    public int getInt(String path) { return number(path).intValue(); }

    /**
     * A value that is present but not a boolean gives false here, where Bukkit would return the
     * default's boolean.
     */
    public boolean getBoolean(String path) { return Boolean.TRUE.equals(get(path)); }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof Map ? new ConfigurationSection((Map<String, Object>) value) : null;
    }
}
