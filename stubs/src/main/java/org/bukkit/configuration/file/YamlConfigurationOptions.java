// Stands in for org.bukkit.configuration.file.YamlConfigurationOptions.
package org.bukkit.configuration.file;

public final class YamlConfigurationOptions {
    boolean copyDefaults;
    String header;

    public YamlConfigurationOptions copyDefaults(boolean value) { copyDefaults = value; return this; }
    public YamlConfigurationOptions header(String value) { header = value; return this; }
}
