// Stand-in for the Bukkit API, written for this project (see README).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private YamlConfiguration(Map<String, Object> map) { super(map); }

    /** A missing or unreadable file gives an empty configuration, as on the server. */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return new YamlConfiguration(stringKeys(new Yaml().load(reader)));
        } catch (IOException | RuntimeException e) {
            return new YamlConfiguration(new LinkedHashMap<>());
        }
    }

    public YamlConfigurationOptions options() { return new YamlConfigurationOptions(this); }

    // YAML keys such as 11 load as numbers; the API speaks of them as strings.
    private static Map<String, Object> stringKeys(Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> m) {
            m.forEach((key, child) -> map.put(String.valueOf(key), child instanceof Map ? stringKeys(child) : child));
        }
        return map;
    }
}
