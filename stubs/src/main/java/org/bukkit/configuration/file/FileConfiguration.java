// Stand-in for the Bukkit API, written for this project (see README).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {
    String header;

    protected FileConfiguration(Map<String, Object> map) { super(map); }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String text = new Yaml(options).dump(plain(map));
        if (header != null) text = "# " + header.replace("\n", "\n# ") + "\n" + text;
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    private static Object plain(Object value) {
        // Only type and amount are written, so any item meta is lost on save; Bukkit serializes
        // the whole stack, meta included.
        if (value instanceof ItemStack item) return Map.of("type", item.getType().name(), "amount", item.getAmount());
        if (!(value instanceof Map<?, ?> m)) return value;
        Map<String, Object> copy = new LinkedHashMap<>();
        m.forEach((key, child) -> copy.put(key.toString(), plain(child)));
        return copy;
    }
}
