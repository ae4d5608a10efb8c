/*
 * Describes a language repository: owner, name, branch, a folder path and the offered locales,
 * usually read from a bundled properties resource by load. The compact constructor validates every
 * part, so direct construction and load get the same checks. repository and filePath build strings
 * from the parts, and contains and canonical match locales with sameLocale.
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Where the language repository lives and which locales it offers, read from a bundled resource. */
public record LanguageSourceManifest(String owner, String name, String branch, String path, List<String> locales) {
    private static final java.util.regex.Pattern PART = java.util.regex.Pattern.compile("[A-Za-z0-9_.-]+");

    public LanguageSourceManifest {
        // List.of rejects nulls, so a null owner, name or branch throws NullPointerException
        // before the pattern check runs.
        for (String part : List.of(owner, name, branch)) {
            if (!PART.matcher(part).matches()) throw new IllegalArgumentException("Invalid language source part: " + part);
        }
        // The path is joined into raw URLs as given, so it is limited to plain segments.
        if (!path.matches("[A-Za-z0-9_.-]+(/[A-Za-z0-9_.-]+)*") || path.contains("..")) {
            throw new IllegalArgumentException("Invalid language source path: " + path);
        }
        // Each locale must pass requireLocale, or construction throws IllegalArgumentException.
        locales.forEach(LanguageDirectory::requireLocale);
        locales = List.copyOf(locales);
    }

    public static LanguageSourceManifest load(ClassLoader loader, String resource) {
        Properties properties = new Properties();
        try (InputStream input = loader.getResourceAsStream(resource)) {
            // A missing or unreadable resource throws IllegalStateException, while bad values
            // throw IllegalArgumentException.
            if (input == null) throw new IllegalStateException("Missing language source resource " + resource);
            properties.load(input);
        } catch (IOException exception) {
            throw new IllegalStateException("Unreadable language source resource " + resource, exception);
        }
        // The -1 limit keeps trailing empty parts, so "owner/" splits to two parts and then fails
        // PART on the empty name, and "a/b/c" is rejected for having three.
        String[] repository = required(properties, "repository").split("/", -1);
        if (repository.length != 2) throw new IllegalArgumentException("Language repository must be owner/name");
        List<String> locales = new ArrayList<>();
        // For example "en_us, de_de,,fr_fr" gives en_us, de_de and fr_fr, with the blank entry
        // skipped.
        for (String locale : required(properties, "locales").split(",")) {
            if (!locale.isBlank()) locales.add(locale.trim());
        }
        return new LanguageSourceManifest(repository[0], repository[1], required(properties, "branch"),
                required(properties, "path"), locales);
    }

    private static String required(Properties properties, String key) {
        // A missing key and a whitespace-only value are both treated as missing.
        String value = properties.getProperty(key, "").trim();
        if (value.isEmpty()) throw new IllegalArgumentException("Language source property " + key + " is missing");
        return value;
    }

    public String repository() {
        return owner + "/" + name;
    }

    public String filePath(String locale) {
        // The locale is not validated here. For example path "langs" and "de_de" give
        // "langs/de_de.toml".
        return path + "/" + locale + ".toml";
    }

    public boolean contains(String locale) {
        return locales.stream().anyMatch(known -> LanguageDirectory.sameLocale(known, locale));
    }

    /** The manifest's spelling of a matching locale, or the input when it offers none. */
    public String canonical(String locale) {
        // When several manifest locales match, the first in manifest order wins.
        return locales.stream().filter(known -> LanguageDirectory.sameLocale(known, locale)).findFirst().orElse(locale);
    }
}
