// Stands in for org.bukkit.configuration.file.YamlConfiguration: top-level keys only (what bStats uses).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    // A missing or broken file yields an empty configuration, as in Bukkit.
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (new Yaml().load(Files.readString(file.toPath())) instanceof Map<?, ?> map) {
                map.forEach((k, v) -> config.values.put(String.valueOf(k), v));
            }
        } catch (IOException | RuntimeException ignored) {
            // Keeps the empty configuration.
        }
        return config;
    }

    public YamlConfigurationOptions options() { return options; }
    public void addDefault(String path, Object value) { defaults.put(path, value); }
    public void set(String path, Object value) { values.put(path, value); }
    public boolean isSet(String path) { return values.containsKey(path) || options.copyDefaults && defaults.containsKey(path); }
    public Object get(String path) { return values.containsKey(path) ? values.get(path) : defaults.get(path); }
    public String getString(String path) { Object v = get(path); return v == null ? null : String.valueOf(v); }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    public void save(File file) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        if (options.copyDefaults) out.putAll(defaults);
        out.putAll(values);
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        StringBuilder text = new StringBuilder();
        if (options.header != null) options.header.lines().forEach(line -> text.append("# ").append(line).append('\n'));
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), text.append(new Yaml(dump).dump(out)).toString(), StandardCharsets.UTF_8);
    }
}
