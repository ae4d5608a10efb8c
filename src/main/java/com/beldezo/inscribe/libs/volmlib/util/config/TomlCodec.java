/*
 * Turns a settings object into commented TOML and reads TOML back into a new default instance.
 * Both directions work by reflection over the same public, non-static, non-final, non-transient
 * fields. Writing goes from toToml through members to table, which prints plain keys and then
 * recurses into sections, with comment adding ConfigDoc text. Reading goes from fromToml through
 * fill to read, which converts each raw value by its declared generic type and recurses into
 * lists, maps, records and nested objects.
 */
package com.beldezo.inscribe.libs.volmlib.util.config;

import com.beldezo.inscribe.libs.tomlj.Toml;
import com.beldezo.inscribe.libs.tomlj.TomlArray;
import com.beldezo.inscribe.libs.tomlj.TomlParseError;
import com.beldezo.inscribe.libs.tomlj.TomlParseResult;
import com.beldezo.inscribe.libs.tomlj.TomlTable;
import com.beldezo.inscribe.libs.volmlib.util.localization.TomlLanguageWriter;

import java.io.IOException;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

/**
 * Writes a settings object as commented TOML and reads it back onto a fresh default instance.
 * Public fields holding objects or maps become sections; records and compact map entries are
 * inline tables.
 */
public final class TomlCodec {
    private TomlCodec() {
    }

    /**
     * name only labels the header; it is not a table, so paths start at the sections.
     */
    public static String toToml(Object settings, String name) {
        StringBuilder out = new StringBuilder("# ").append(name).append('\n');
        ConfigDescription description = settings.getClass().getAnnotation(ConfigDescription.class);
        if (description != null) out.append("# ").append(description.value()).append('\n');
        // The root is written at the empty path, so top-level sections get headers without any
        // prefix.
        table(out, "", members(settings, false));
        return out.toString();
    }

    /**
     * A missing section or setting keeps its default; a wrong type, unknown enum constant or
     * syntax error throws with the offending path.
     */
    public static <T> T fromToml(String source, Class<T> type) throws IOException {
        TomlParseResult parsed = Toml.parse(source);
        if (parsed.hasErrors()) {
            TomlParseError error = parsed.errors().getFirst();
            throw new IOException("invalid TOML at line " + error.position().line() + ": " + error.getMessage());
        }
        try {
            // The type needs a no-argument constructor. Its field values are the defaults that
            // every key absent from the TOML keeps.
            T settings = type.getDeclaredConstructor().newInstance();
            fill(settings, parsed, "");
            return settings;
        } catch (InvocationTargetException exception) {
            throw new IOException(String.valueOf(exception.getCause().getMessage()), exception.getCause());
        } catch (ReflectiveOperationException exception) {
            throw new IOException("cannot build " + type.getSimpleName() + ": " + exception, exception);
        }
    }

    /**
     * For map entries, source and type are null, so they carry no ConfigDoc. inline is always true
     * for record components, and true for map entries only under compactEntries.
     */
    private record Member(String name, AnnotatedElement source, Type type, Object value, boolean inline) {
    }

    private static List<Member> members(Object value, boolean inlineEntries) {
        List<Member> members = new ArrayList<>();
        try {
            if (value instanceof Map<?, ?> map) {
                // Keys are stringified with String.valueOf and kept in the map's iteration order.
                // Null values stay here and are skipped later by table and value.
                map.forEach((key, entry) -> members.add(new Member(String.valueOf(key), null, null, entry, inlineEntries)));
            } else if (value instanceof Record) {
                for (RecordComponent component : value.getClass().getRecordComponents()) {
                    members.add(new Member(component.getName(), component, component.getGenericType(),
                            component.getAccessor().invoke(value), true));
                }
            } else {
                for (Field field : fields(value.getClass())) {
                    members.add(new Member(field.getName(), field, field.getGenericType(), field.get(value), false));
                }
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
        return members;
    }

    /**
     * Plain settings come first: TOML assigns every key after a [header] to that table.
     */
    private static void table(StringBuilder out, String path, List<Member> members) {
        List<Member> tables = new ArrayList<>();
        for (Member member : members) {
            // TOML has no null, so an unset value is left out and reads back as the default.
            if (member.value() == null) continue;
            // A non-inline value that is not a string, enum, boolean, number or collection becomes
            // a section. For example, a nested settings object or a map field is written as
            // [child] after all plain keys, while a record field stays inline.
            if (!member.inline() && !simple(member.value())) {
                tables.add(member);
                continue;
            }
            comment(out, member);
            out.append(TomlLanguageWriter.key(member.name())).append(" = ").append(value(member.value())).append('\n');
        }
        for (Member member : tables) {
            String name = TomlLanguageWriter.key(member.name());
            String child = path.isEmpty() ? name : path + '.' + name;
            out.append('\n');
            comment(out, member);
            out.append('[').append(child).append("]\n");
            ConfigDoc doc = member.source() == null ? null : member.source().getAnnotation(ConfigDoc.class);
            // Only the ConfigDoc on the field holding the map decides this. Without
            // compactEntries, each non-simple entry, records included, gets its own [parent.key]
            // section. With it, every entry is a single key = { ... } line.
            table(out, child, members(member.value(), doc != null && doc.compactEntries()));
        }
    }

    /**
     * Compact entries carry no comments of their own, so their record components' docs are listed
     * above the table.
     */
    private static void comment(StringBuilder out, Member member) {
        ConfigDoc doc = member.source() == null ? null : member.source().getAnnotation(ConfigDoc.class);
        if (doc == null) return;
        out.append("# ").append(doc.value()).append('\n');
        // Type argument 1 is the map's value type. Component docs are listed only when the field
        // is declared as a parameterized Map whose value type is a record class.
        if (doc.compactEntries() && member.type() instanceof ParameterizedType type
                && type.getActualTypeArguments()[1] instanceof Class<?> entry && entry.isRecord()) {
            for (RecordComponent component : entry.getRecordComponents()) {
                ConfigDoc part = component.getAnnotation(ConfigDoc.class);
                // Each documented component adds an indented line such as "#   cost: ..." under
                // the field's own comment.
                if (part != null) out.append("#   ").append(component.getName()).append(": ").append(part.value()).append('\n');
            }
        }
    }

    /**
     * Collections count as simple, so any list is written on one key line as an array. Record
     * items in that list become inline tables through value.
     */
    private static boolean simple(Object value) {
        return value instanceof String || value instanceof Enum<?> || value instanceof Boolean
                || value instanceof Number || value instanceof Collection<?>;
    }

    private static String value(Object value) {
        if (value instanceof String text) return TomlLanguageWriter.quote(text);
        if (value instanceof Enum<?> constant) return TomlLanguageWriter.quote(constant.name());
        if (value instanceof Boolean || value instanceof Number) return value.toString();
        if (value instanceof Collection<?> list) {
            StringJoiner items = new StringJoiner(", ", "[", "]");
            for (Object item : list) items.add(value(item));
            return items.toString();
        }
        // Records, maps and plain objects all end here and become an inline table of their
        // members. Null members are dropped, and an object left with no members becomes {}.
        StringJoiner entries = new StringJoiner(", ", "{ ", " }").setEmptyValue("{}");
        for (Member member : members(value, true)) {
            if (member.value() != null) entries.add(TomlLanguageWriter.key(member.name()) + " = " + value(member.value()));
        }
        return entries.toString();
    }

    /**
     * Only fields with a key in this table are assigned, so absent keys keep whatever the target
     * already holds.
     */
    private static void fill(Object target, TomlTable table, String path) throws IOException, ReflectiveOperationException {
        for (Field field : fields(target.getClass())) {
            // A list key keeps names like "minecraft:x" from being split as dotted paths.
            Object raw = table.get(List.of(field.getName()));
            if (raw != null) {
                // The field's current value is handed to read, so a nested settings object is
                // filled in place and its own absent keys keep their defaults.
                field.set(target, read(raw, field.getGenericType(), at(path, field.getName()), field.get(target)));
            }
        }
    }

    private static Object read(Object raw, Type type, String path, Object current)
            throws IOException, ReflectiveOperationException {
        Class<?> kind = type instanceof ParameterizedType parameterized
                ? (Class<?>) parameterized.getRawType() : (Class<?>) type;
        Type[] arguments = type instanceof ParameterizedType parameterized
                ? parameterized.getActualTypeArguments() : new Type[0];
        if (kind == boolean.class || kind == Boolean.class) return expect(raw, Boolean.class, path, "true or false");
        if (kind == int.class || kind == Integer.class) {
            // TOML integers arrive as Long, and the round trip through int rejects values out of
            // range. For example, 3000000000 casts to -1294967296, which differs, so it throws
            // instead of wrapping.
            long number = expect(raw, Long.class, path, "a whole number");
            if (number != (int) number) throw invalid(path, "a whole number from " + Integer.MIN_VALUE + " to " + Integer.MAX_VALUE);
            return (int) number;
        }
        if (kind == long.class || kind == Long.class) return expect(raw, Long.class, path, "a whole number");
        // Any Number is accepted, so an integer such as 2 reads as 2.0.
        if (kind == double.class || kind == Double.class) return expect(raw, Number.class, path, "a number").doubleValue();
        if (kind == String.class) return expect(raw, String.class, path, "text in quotes");
        if (kind.isEnum()) {
            // The list of allowed names is built first, so a non-string value and an unknown name
            // produce the same message.
            String constants = "one of " + String.join(", ", Arrays.stream(kind.getEnumConstants()).map(String::valueOf).toList());
            String name = expect(raw, String.class, path, constants);
            for (Object constant : kind.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(name)) return constant;
            }
            throw invalid(path, constants);
        }
        if (Collection.class.isAssignableFrom(kind)) {
            TomlArray array = expect(raw, TomlArray.class, path, "a list");
            List<Object> list = new ArrayList<>();
            for (int index = 0; index < array.size(); index++) {
                // Element paths carry the index, such as costs[2], for error messages. current is
                // null, so elements that are objects are built fresh.
                list.add(read(array.get(index), arguments[0], path + "[" + index + "]", null));
            }
            return list;
        }
        TomlTable table = expect(raw, TomlTable.class, path, "a table");
        if (Map.class.isAssignableFrom(kind)) {
            // The result is always a sorted TreeMap, so the file's key order is not kept in
            // memory.
            Map<String, Object> map = new TreeMap<>();
            for (String key : table.keySet()) map.put(key, read(table.get(List.of(key)), arguments[1], at(path, key), null));
            return map;
        }
        if (kind.isRecord()) {
            RecordComponent[] components = kind.getRecordComponents();
            Object[] values = new Object[components.length];
            Class<?>[] types = new Class<?>[components.length];
            for (int index = 0; index < components.length; index++) {
                RecordComponent component = components[index];
                Object value = table.get(List.of(component.getName()));
                // Unlike object fields, record components have no default. Each one must be
                // present, or the record is rejected with its path.
                if (value == null) throw new IOException(at(path, component.getName()) + " is missing");
                values[index] = read(value, component.getGenericType(), at(path, component.getName()), null);
                types[index] = component.getType();
            }
            return kind.getDeclaredConstructor(types).newInstance(values);
        }
        // An existing instance is reused so its defaults survive. List elements and map values
        // have none, so a no-argument constructor supplies them.
        Object target = current != null ? current : kind.getDeclaredConstructor().newInstance();
        fill(target, table, path);
        return target;
    }

    private static <V> V expect(Object raw, Class<V> type, String path, String expected) throws IOException {
        if (!type.isInstance(raw)) throw invalid(path, expected);
        return type.cast(raw);
    }

    private static IOException invalid(String path, String expected) {
        return new IOException(path + " must be " + expected);
    }

    private static String at(String path, String name) {
        // Joins names without quoting, so the result serves messages only: at("", "general") gives
        // general, and at("general", "cost") gives general.cost.
        return path.isEmpty() ? name : path + "." + name;
    }

    private static List<Field> fields(Class<?> type) {
        // Only fields declared on the class itself count, not inherited ones. Writing and reading
        // share this filter, so both see the same fields.
        return Arrays.stream(type.getDeclaredFields())
                .filter(field -> Modifier.isPublic(field.getModifiers())
                        && (field.getModifiers() & (Modifier.STATIC | Modifier.FINAL | Modifier.TRANSIENT)) == 0)
                .toList();
    }
}
