// Stand-in for the Bukkit API, written for this project (see README).
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private final FileConfiguration configuration;

    YamlConfigurationOptions(FileConfiguration configuration) { this.configuration = configuration; }

    public YamlConfigurationOptions header(String header) {
        configuration.header = header;
        return this;
    }

    /** Defaults are copied in as they are added, so this only keeps the chain. */
    public YamlConfigurationOptions copyDefaults(boolean copy) { return this; }
}
