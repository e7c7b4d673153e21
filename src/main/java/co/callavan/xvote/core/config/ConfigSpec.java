package co.callavan.xvote.core.config;

import co.callavan.xvote.core.text.Message;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.NodeId;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.resolver.Resolver;

/**
 * A config file made from a tree of records: each record component is a key, in kebab-case, with
 * its {@link Comment} lines above it.
 *
 * <p>Reading never fails over a value: one of the wrong type, outside its {@link Range} or refused
 * by its codec takes its default, with one warning naming the path and the value.
 */
public final class ConfigSpec<C extends Record> {

  /** The key the file's format version is written under. */
  private static final String VERSION = "config-version";

  /** No key holds it, so keys are never split: a map key may hold dots. */
  private static final char SEPARATOR = '\u0000';

  /** Text that YAML reads back as the same text without quotes, if the resolver agrees. */
  private static final Pattern PLAIN = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_./-]*");

  private static final Resolver RESOLVER = new Resolver();

  private final Class<C> type;
  private final C defaults;
  private final List<String> header;
  private final int version;
  private final Map<Class<?>, Record> templates;

  private ConfigSpec(final Builder<C> builder) {
    this.type = builder.type;
    this.defaults = builder.defaults;
    this.header = builder.header;
    this.version = builder.version;
    this.templates = Map.copyOf(builder.templates);
  }

  public static <C extends Record> Builder<C> builder(final Class<C> type, final C defaults) {
    return new Builder<>(type, defaults);
  }

  public C defaults() {
    return defaults;
  }

  /**
   * Reads the file, writing it from the defaults when it is absent. Keys it lacks are added to it
   * with their defaults; the values the user wrote stay as written.
   *
   * @throws IOException when the file can't be read or written, or isn't valid YAML
   */
  public C load(final Path file, final Logger log) throws IOException {
    if (!Files.exists(file)) {
      save(file, defaults);
      return defaults;
    }
    final YamlConfiguration yaml = new YamlConfiguration();
    yaml.options().pathSeparator(SEPARATOR);
    try {
      yaml.loadFromString(Files.readString(file));
    } catch (final InvalidConfigurationException e) {
      throw new IOException(file.getFileName() + " isn't valid YAML: " + e.getMessage(), e);
    }
    final C config = read(yaml, warning -> log.warning(file.getFileName() + ": " + warning));

    final List<String> missing = new ArrayList<>();
    if (!yaml.contains(VERSION)) missing.add(VERSION);
    final Map<String, Object> merged = merge(type, encodeRecord(defaults), yaml, "", missing);
    if (!missing.isEmpty()) Files.writeString(file, text(merged));
    return config;
  }

  /** The config in the YAML, warning about each bad value; no file is touched. */
  public C read(final ConfigurationSection yaml, final Consumer<String> warn) {
    return type.cast(record(type, defaults, yaml, "", warn));
  }

  /** The whole file's text for the config. */
  public String write(final C config) {
    return text(encodeRecord(config));
  }

  public void save(final Path file, final C config) throws IOException {
    final Path folder = file.toAbsolutePath().getParent();
    if (folder != null) Files.createDirectories(folder);
    Files.writeString(file, write(config));
  }

  // Reading.

  private Record record(final Class<?> kind, final Record base, final ConfigurationSection section,
      final String path, final Consumer<String> warn) {
    final RecordComponent[] parts = kind.getRecordComponents();
    final Object[] values = new Object[parts.length];
    for (int i = 0; i < parts.length; i++) {
      final String key = kebab(parts[i].getName());
      values[i] = value(parts[i].getGenericType(), section.get(key), component(parts[i], base),
          join(path, key), parts[i].getAnnotation(Range.class), warn);
    }
    try {
      final Constructor<?> canonical = kind.getDeclaredConstructor(
          Arrays.stream(parts).map(RecordComponent::getType).toArray(Class<?>[]::new));
      canonical.setAccessible(true);
      return (Record) canonical.newInstance(values);
    } catch (final ReflectiveOperationException e) {
      throw new IllegalStateException("Can't make a " + kind.getName(), e);
    }
  }

  /** The value at {@code path}; {@code def} when it is missing, or bad (with a warning). */
  private Object value(final Type type, final Object raw, final Object def, final String path,
      final Range range, final Consumer<String> warn) {
    if (raw == null) return def;
    try {
      return decode(type, raw, def, path, range, warn);
    } catch (final IllegalArgumentException bad) {
      warn.accept(path + " (" + show(plain(raw)) + ") " + bad.getMessage() + "; "
          + (def == null ? "leaving it out." : "using " + shown(type, def) + "."));
      return def;
    }
  }

  /** Throws IllegalArgumentException, saying what is wrong, for a bad value. */
  private Object decode(final Type type, final Object raw, final Object def, final String path,
      final Range range, final Consumer<String> warn) {
    final Class<?> kind = rawClass(type);
    if (kind.isRecord()) return record(kind, (Record) def, section(raw), path, warn);
    if (kind == Map.class) return map((ParameterizedType) type, section(raw), (Map<?, ?>) def, path, warn);
    if (kind == List.class) {
      if (!(raw instanceof final List<?> list) || !list.stream().allMatch(ConfigSpec::scalar)) {
        throw new IllegalArgumentException("isn't a list of text");
      }
      return list.stream().map(Object::toString).toList();
    }
    if (kind == Message.class) return Message.of(text(raw));
    final Codec<Object> codec = codec(kind);
    if (codec != null) return codec.decode(raw);
    if (kind.isEnum()) {
      for (final Object constant : kind.getEnumConstants()) {
        if (scalar(raw) && ((Enum<?>) constant).name().equalsIgnoreCase(raw.toString())) return constant;
      }
      throw new IllegalArgumentException("isn't one of " + Arrays.stream(kind.getEnumConstants())
          .map(ConfigSpec::lower).collect(Collectors.joining(", ")));
    }
    if (kind == boolean.class || kind == Boolean.class) {
      if (raw instanceof Boolean) return raw;
      throw new IllegalArgumentException("isn't true or false");
    }
    if (kind == int.class || kind == Integer.class) {
      return (int) whole(raw, range, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }
    if (kind == long.class || kind == Long.class) return whole(raw, range, Long.MIN_VALUE, Long.MAX_VALUE);
    if (kind == double.class || kind == Double.class) {
      if (!(raw instanceof final Number number)) throw new IllegalArgumentException("isn't a number");
      final double value = number.doubleValue();
      if (range != null && !(value >= range.min() && value <= range.max())) {
        throw new IllegalArgumentException(outside(range.min(), range.max(), Long.MIN_VALUE, Long.MAX_VALUE));
      }
      return value;
    }
    if (kind == String.class) return text(raw);
    throw new IllegalStateException("A config can't hold a " + kind.getName());
  }

  /**
   * The user's entries, keys as written. A record entry takes what it leaves out from its
   * template, or from the first default entry when there is none.
   */
  private Map<String, Object> map(final ParameterizedType type, final ConfigurationSection section,
      final Map<?, ?> def, final String path, final Consumer<String> warn) {
    final Type valueType = type.getActualTypeArguments()[1];
    final Class<?> valueKind = rawClass(valueType);
    final Object base = !valueKind.isRecord() ? null
        : templates.containsKey(valueKind) ? templates.get(valueKind)
        : def.values().stream().findFirst().orElse(null);
    final Map<String, Object> out = new LinkedHashMap<>();
    for (final String key : section.getKeys(false)) {
      final Object entry = value(valueType, section.get(key), base != null ? base : def.get(key),
          join(path, key), null, warn);
      if (entry != null) out.put(key, entry);
    }
    return Collections.unmodifiableMap(out);
  }

  private static long whole(final Object raw, final Range range, final long low, final long high) {
    final long min = range == null ? low : Math.max(low, range.min());
    final long max = range == null ? high : Math.min(high, range.max());
    // Whole numbers too big for a long are read as BigInteger.
    if (raw instanceof BigInteger) throw new IllegalArgumentException(outside(min, max, low, high));
    if (!(raw instanceof Integer || raw instanceof Long || raw instanceof Short || raw instanceof Byte)) {
      throw new IllegalArgumentException("isn't a whole number");
    }
    final long value = ((Number) raw).longValue();
    if (value < min || value > max) throw new IllegalArgumentException(outside(min, max, low, high));
    return value;
  }

  private static String outside(final long min, final long max, final long low, final long high) {
    if (min == low) return "isn't " + max + " or less";
    if (max == high) return "isn't " + min + " or more";
    return "isn't between " + min + " and " + max;
  }

  private static ConfigurationSection section(final Object raw) {
    if (raw instanceof final ConfigurationSection section) return section;
    throw new IllegalArgumentException("isn't a section of settings");
  }

  private static String text(final Object raw) {
    if (scalar(raw)) return raw.toString();
    throw new IllegalArgumentException("isn't text");
  }

  private static boolean scalar(final Object raw) {
    return raw instanceof String || raw instanceof Number || raw instanceof Boolean;
  }

  @SuppressWarnings("unchecked")
  private static Codec<Object> codec(final Class<?> kind) {
    try {
      final Field field = kind.getField("CODEC");
      return Modifier.isStatic(field.getModifiers()) && field.get(null) instanceof final Codec<?> codec
          ? (Codec<Object>) codec : null;
    } catch (final NoSuchFieldException none) {
      return null;
    } catch (final IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  // Writing.

  private Map<String, Object> encodeRecord(final Record record) {
    @SuppressWarnings("unchecked")
    final Map<String, Object> tree = (Map<String, Object>) encode(record.getClass(), record);
    return tree;
  }

  /** The value as YAML holds it: maps, lists, text, numbers and booleans. */
  private static Object encode(final Type type, final Object value) {
    final Class<?> kind = rawClass(type);
    if (kind.isRecord()) {
      final Map<String, Object> out = new LinkedHashMap<>();
      for (final RecordComponent part : kind.getRecordComponents()) {
        out.put(kebab(part.getName()), encode(part.getGenericType(), component(part, value)));
      }
      return out;
    }
    if (kind == Map.class) {
      final Type valueType = ((ParameterizedType) type).getActualTypeArguments()[1];
      final Map<String, Object> out = new LinkedHashMap<>();
      ((Map<?, ?>) value).forEach((key, entry) -> out.put(key.toString(), encode(valueType, entry)));
      return out;
    }
    if (kind == List.class) return new ArrayList<>((List<?>) value);
    if (kind == Message.class) return ((Message) value).template();
    final Codec<Object> codec = codec(kind);
    if (codec != null) return codec.encode(value);
    if (kind.isEnum()) return lower(value);
    return value;
  }

  /**
   * The record's keys in order, each the user's value where the file has one, else the default;
   * a nested record is merged the same way. Each key the file lacks is added to {@code missing}.
   */
  @SuppressWarnings("unchecked")
  private static Map<String, Object> merge(final Class<?> kind, final Map<String, Object> defaults,
      final ConfigurationSection user, final String path, final List<String> missing) {
    final Map<String, Object> out = new LinkedHashMap<>();
    for (final RecordComponent part : kind.getRecordComponents()) {
      final String key = kebab(part.getName());
      final Object raw = user.get(key);
      if (raw == null) {
        missing.add(join(path, key));
        out.put(key, defaults.get(key));
      } else if (part.getType().isRecord() && raw instanceof final ConfigurationSection section) {
        out.put(key, merge(part.getType(), (Map<String, Object>) defaults.get(key), section,
            join(path, key), missing));
      } else {
        out.put(key, plain(raw));
      }
    }
    return out;
  }

  /** The header, the version, then the tree with each key's comment above it. */
  private String text(final Map<String, Object> tree) {
    final StringBuilder out = new StringBuilder();
    header.forEach(line -> out.append(comment(line)));
    if (!header.isEmpty()) out.append('\n');
    out.append(VERSION).append(": ").append(version).append('\n');
    emit(out, tree, type, 0);
    return out.toString();
  }

  /** Writes a map's entries; {@code type} (null when unknown) gives the comments of a record's keys. */
  private static void emit(final StringBuilder out, final Map<?, ?> map, final Type type, final int depth) {
    final Class<?> kind = type == null ? null : rawClass(type);
    final String indent = "  ".repeat(depth);
    map.forEach((key, value) -> {
      Type child = null;
      if (depth == 0) out.append('\n');
      if (kind != null && kind.isRecord()) {
        for (final RecordComponent part : kind.getRecordComponents()) {
          if (!kebab(part.getName()).equals(key)) continue;
          child = part.getGenericType();
          final Comment comment = part.getAnnotation(Comment.class);
          if (comment != null) {
            for (final String line : comment.value()) out.append(indent).append(comment(line));
          }
        }
      } else if (kind == Map.class) {
        child = ((ParameterizedType) type).getActualTypeArguments()[1];
      }
      out.append(indent).append(scalarText(key.toString())).append(':');
      if (value instanceof final Map<?, ?> nested && !nested.isEmpty()) {
        out.append('\n');
        emit(out, nested, child, depth + 1);
      } else if (value instanceof final List<?> list && !list.isEmpty()) {
        out.append('\n');
        for (final Object item : list) out.append(indent).append("  - ").append(scalarText(item)).append('\n');
      } else {
        out.append(' ').append(scalarText(value)).append('\n');
      }
    });
  }

  private static String comment(final String line) {
    return (line.isEmpty() ? "#" : "# " + line) + '\n';
  }

  /**
   * A value on one line: text plain when YAML reads it back as the same text, else double-quoted;
   * an empty or nested map or list in flow style.
   */
  private static String scalarText(final Object value) {
    if (value instanceof final String text) {
      final boolean plain = PLAIN.matcher(text).matches()
          && RESOLVER.resolve(NodeId.scalar, text, true).equals(Tag.STR);
      return plain ? text : quote(text);
    }
    if (value instanceof Map || value instanceof List) {
      final DumperOptions flow = new DumperOptions();
      flow.setDefaultFlowStyle(DumperOptions.FlowStyle.FLOW);
      flow.setWidth(Integer.MAX_VALUE);
      return new Yaml(flow).dump(value).strip();
    }
    return String.valueOf(value);
  }

  private static String quote(final String text) {
    final StringBuilder out = new StringBuilder("\"");
    for (final char c : text.toCharArray()) {
      switch (c) {
        case '"' -> out.append("\\\"");
        case '\\' -> out.append("\\\\");
        case '\n' -> out.append("\\n");
        case '\t' -> out.append("\\t");
        default -> {
          // Control characters, and what YAML takes as line breaks, are written as escapes.
          if (c < 0x20 || (c >= 0x7F && c <= 0x9F) || c == '\u2028' || c == '\u2029' || c == '\uFEFF'
              || c >= '\uFFFE') {
            out.append(String.format("\\u%04X", (int) c));
          } else {
            out.append(c);
          }
        }
      }
    }
    return out.append('"').toString();
  }

  // Shared.

  /** A value as a warning shows it: text in quotes. */
  private static String show(final Object value) {
    return value instanceof String ? '"' + value.toString() + '"' : String.valueOf(value);
  }

  private static String shown(final Type type, final Object def) {
    final Object encoded = encode(type, def);
    return encoded instanceof Map ? "the defaults" : show(encoded);
  }

  /** A section as plain maps, with its lists; any other value as it is. */
  private static Object plain(final Object raw) {
    if (raw instanceof final ConfigurationSection section) {
      final Map<String, Object> out = new LinkedHashMap<>();
      for (final String key : section.getKeys(false)) out.put(key, plain(section.get(key)));
      return out;
    }
    if (raw instanceof final List<?> list) return list.stream().map(ConfigSpec::plain).toList();
    return raw;
  }

  private static Object component(final RecordComponent part, final Object record) {
    try {
      final Method accessor = part.getAccessor();
      accessor.setAccessible(true);
      return accessor.invoke(record);
    } catch (final ReflectiveOperationException e) {
      throw new IllegalStateException("Can't read " + part, e);
    }
  }

  private static Class<?> rawClass(final Type type) {
    return (Class<?>) (type instanceof final ParameterizedType parameterized ? parameterized.getRawType() : type);
  }

  /** {@code perIpPerMinute} as {@code per-ip-per-minute}. */
  private static String kebab(final String name) {
    return name.replaceAll("([A-Z])", "-$1").toLowerCase(Locale.ROOT);
  }

  private static String lower(final Object constant) {
    return ((Enum<?>) constant).name().toLowerCase(Locale.ROOT);
  }

  private static String join(final String path, final String key) {
    return path.isEmpty() ? key : path + '.' + key;
  }

  /** Builds a {@link ConfigSpec}. */
  public static final class Builder<C extends Record> {

    private final Class<C> type;
    private final C defaults;
    private List<String> header = List.of();
    private int version = 1;
    private final Map<Class<?>, Record> templates = new HashMap<>();

    private Builder(final Class<C> type, final C defaults) {
      this.type = type;
      this.defaults = defaults;
    }

    /** Lines written as comments at the top of the file. */
    public Builder<C> header(final String... lines) {
      this.header = List.of(lines);
      return this;
    }

    /** The number written as {@code config-version}. */
    public Builder<C> version(final int version) {
      this.version = version;
      return this;
    }

    /** What a map entry of this record type takes for the keys it leaves out. */
    public <T extends Record> Builder<C> template(final Class<T> type, final T template) {
      templates.put(type, template);
      return this;
    }

    public ConfigSpec<C> build() {
      return new ConfigSpec<>(this);
    }
  }
}
