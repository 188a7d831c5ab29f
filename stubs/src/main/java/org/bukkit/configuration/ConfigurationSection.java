// Stand-in for the Bukkit API: one section of a configuration.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigurationSection {

    private final Map<String, Object> values;

    public ConfigurationSection(Map<String, Object> values) { this.values = values; }

    /** The section's direct keys; the stand-in has no deep listing. */
    public Map<String, Object> getValues(boolean deep) { return new LinkedHashMap<>(values); }
}
