/*
 * Maps locale ids to `<locale>.toml` files under one absolute, normalized root, and file names
 * back to ids. Every instance path goes through languageFile, which runs requireLocale, so exists,
 * read and meta throw IllegalArgumentException for a bad id instead of touching the disk. read
 * decodes bytes with the strict decode, and meta parses that text into a LanguageMeta. scan
 * returns an empty list when the folder is missing, so prepare is needed only before writing.
 */
package com.beldezo.inscribe.libs.volmlib.util.localization;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** The folder of language files, one `<locale>.toml` per locale. */
public final class LanguageDirectory {
    /**
     * Allows 2 to 32 letters, digits, '_' or '-', with no '.', '/' or spaces, so a valid id cannot
     * leave the folder. For example "en_us" matches and "../x" does not.
     */
    public static final Pattern LOCALE_PATTERN = Pattern.compile("[A-Za-z0-9_-]{2,32}");
    private static final String SUFFIX = ".toml";

    private final Path root;

    public LanguageDirectory(Path root) {
        // Kept normalized and absolute so isLanguageFile can compare parent folders with equals.
        this.root = root.toAbsolutePath().normalize();
    }

    public static Optional<String> localeFromName(String fileName) {
        // A null or wrongly suffixed name gives empty. For example "de_de.toml" gives "de_de",
        // "de_de.toml.upstream" fails the suffix check, and ".toml" leaves "", which fails the
        // pattern.
        if (fileName == null || !fileName.endsWith(SUFFIX)) return Optional.empty();
        String locale = fileName.substring(0, fileName.length() - SUFFIX.length());
        return LOCALE_PATTERN.matcher(locale).matches() ? Optional.of(locale) : Optional.empty();
    }

    /** Rejects ids that could not name a file in the folder (paths, dots, blanks). */
    public static String requireLocale(String locale) {
        if (locale == null || !LOCALE_PATTERN.matcher(locale).matches()) {
            throw new IllegalArgumentException("Invalid locale: " + locale);
        }
        return locale;
    }

    /** Case and '-' versus '_' do not matter: "pt-BR" is "pt_br". */
    public static boolean sameLocale(String first, String second) {
        // A null on either side is never the same locale.
        return first != null && second != null && fold(first).equals(fold(second));
    }

    private static String fold(String locale) {
        // Locale.ROOT keeps the lowercasing the same whatever the JVM's default locale is.
        return locale.replace('-', '_').toLowerCase(Locale.ROOT);
    }

    /** Strict UTF-8: malformed bytes fail instead of turning into replacement characters. */
    public static String decode(byte[] bytes) throws IOException {
        // With REPORT, bad input throws CharacterCodingException, which is an IOException, so
        // callers handle it like a read failure.
        String text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
        // Drops a single leading byte-order mark so it does not end up inside the first key.
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    public void prepare() throws IOException {
        Files.createDirectories(root);
    }

    public Path root() {
        return root;
    }

    public Path languageFile(String locale) {
        return root.resolve(requireLocale(locale) + SUFFIX);
    }

    public boolean exists(String locale) {
        // NOFOLLOW_LINKS means a symlink named like a language file counts as absent.
        return Files.isRegularFile(languageFile(locale), LinkOption.NOFOLLOW_LINKS);
    }

    /** Installed locales, sorted; links and folders named like language files are skipped. */
    public List<String> scan() throws IOException {
        List<String> locales = new ArrayList<>();
        if (!Files.isDirectory(root)) return locales;
        try (Stream<Path> files = Files.list(root)) {
            // The list is taken inside the try so the directory stream is closed before the loop's
            // results are used.
            for (Path file : files.toList()) {
                if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    localeFromName(file.getFileName().toString()).ifPresent(locales::add);
                }
            }
        }
        // Sorts ignoring case, then by exact spelling so ties stay stable. For example "EN_us"
        // comes before "en_us" because uppercase sorts first.
        locales.sort(Comparator.comparing((String locale) -> locale.toLowerCase(Locale.ROOT))
                .thenComparing(Comparator.naturalOrder()));
        return locales;
    }

    public LanguageMeta meta(String locale) throws IOException {
        // read throws if the file is missing or not valid UTF-8, so meta does too.
        return LanguageMeta.parse(read(locale)).withoutSelfBase(locale);
    }

    public String read(String locale) throws IOException {
        return decode(Files.readAllBytes(languageFile(locale)));
    }

    /** True only for `<root>/<locale>.toml` directly inside the folder. */
    public boolean isLanguageFile(Path path) {
        Path file = path.toAbsolutePath().normalize();
        // Only the direct parent is compared, so a file in a subfolder such as .upstream never
        // matches; the file itself does not have to exist.
        return root.equals(file.getParent()) && localeFromName(file.getFileName().toString()).isPresent();
    }
}
