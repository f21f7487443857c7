/*
 * Maps annotated records to and from HOCON files by reflection over record components. load walks
 * the record tree and builds each record through its canonical constructor from values read per
 * key, applying @Default when a key is missing and @Min/@Max checks when it is present. save first
 * reads the existing file, then overwrites only the leaf values that differ and comments only keys
 * the file lacks. It rewrites the file only if something changed. Failures deep in the tree are
 * rewrapped at each record level, so the final error names the dotted key path.
 */
package net.pelbevo.got2.velocityDocker;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.ConfigurateException;
import org.spongepowered.configurate.hocon.HoconConfigurationLoader;
import org.spongepowered.configurate.serialize.SerializationException;

public class ConfigLoader {
    /**
     * The file is written back only when the recursive save reports a change, so an up-to-date
     * file is left untouched.
     */
    public static void save(@NotNull Object config, @NotNull File file) throws ConfigurateException {
        // Loading first keeps any keys the records don't name, and their comments, because only
        // the nodes for record components are modified before writing back.
        CommentedConfigurationNode node = HoconConfigurationLoader.builder().file(file).build().load();
        if (ConfigLoader.save(config, node)) {
            HoconConfigurationLoader.builder()
                    .file(file)
                    .emitComments(true)
                    .emitJsonCompatible(false)
                    .build()
                    .save(node);
        }
    }
    /**
     * Recurses through records and returns true if any leaf differed from the file and was
     * overwritten.
     */
    private static boolean save(@NotNull Object value, @NotNull CommentedConfigurationNode node) {
        boolean changed = false;
        if (value.getClass().isRecord()) {
            for (RecordComponent field : value.getClass().getRecordComponents()) {
                String name = field.isAnnotationPresent(SerialiseAs.class) ? field.getAnnotation(SerialiseAs.class).value() : field.getName();
                // Only keys the file lacks get the annotation's comment, and commentIfAbsent also
                // leaves any existing comment, so comments the user edited survive.
                if (node.node(name).virtual() && field.isAnnotationPresent(Comment.class)) {
                    node.node(name).commentIfAbsent(field.getAnnotation(Comment.class).value());
                }
                try {
                    // |= keeps an earlier true, so one changed leaf marks the whole tree as
                    // changed.
                    changed |= save(field.getAccessor().invoke(value), node.node(name));
                } catch (InvocationTargetException | IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            try {
                // A leaf counts as changed when it differs from the node's current value. For
                // example, an Integer 5 against a file value of 5 is unchanged. A value that can't
                // be read back is also treated as changed.
                changed |= !Objects.equals(value, node.get(Object.class));
            } catch (SerializationException e) {
                changed = true;
            }
            if (changed) {
                try {
                    node.set(value);
                } catch (SerializationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return changed;
    }
    @NotNull
    public static <T> T load(@NotNull Class<T> configClass, @NotNull File file) throws DeserialisationException {
        CommentedConfigurationNode node;
        try {
            node = HoconConfigurationLoader.builder().file(file).build().load();
        } catch (ConfigurateException e) {
            throw new DeserialisationException(e);
        }
        return ConfigLoader.load(configClass, node, null, null, null);
    }

    @NotNull
    private static <T> T load(@NotNull Class<T> configClass, @NotNull CommentedConfigurationNode node, @Nullable Default defaultAnnotation, @Nullable Min minAnnotation, @Nullable Max maxAnnotation) throws DeserialisationException {
        if (configClass.isRecord()) {
            List<Object> fields = new ArrayList<>(configClass.getRecordComponents().length);
            for (RecordComponent field : configClass.getRecordComponents()) {
                String name = field.isAnnotationPresent(SerialiseAs.class) ? field.getAnnotation(SerialiseAs.class).value() : field.getName();
                try {
                    // Each component's own @Default, @Min and @Max are passed down with its child
                    // node.
                    fields.add(ConfigLoader.load(field.getType(), node.node(name), field.getAnnotation(Default.class), field.getAnnotation(Min.class), field.getAnnotation(Max.class)));
                } catch (DeserialisationException e) {
                    // Prefixes the failing key. A polling-interval of 0 under servers fails with
                    // field null, becomes "polling-interval" at the Servers level, then
                    // "servers.polling-interval" at the root.
                    throw new DeserialisationException(name, e);
                }
            }
            // The canonical constructor is looked up by component types in declaration order. That
            // is the same order the values were added to fields, so arguments line up.
            try {
                //noinspection unchecked
                return configClass.getConstructor(
                        Arrays.stream(configClass.getRecordComponents()).map(RecordComponent::getType).toArray(Class[]::new)
                ).newInstance(fields.toArray());
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException |
                     NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        } else if (configClass.isAssignableFrom(String.class)) {
            // A virtual node means the key is absent from the file, so the default is used, or
            // "Missing required value" is thrown if there is none.
            if (node.virtual()) {
                if (defaultAnnotation == null) {
                    throw new DeserialisationException("Missing required value");
                }
                //noinspection unchecked
                return (T) defaultAnnotation.string();
            }
            //noinspection unchecked
            return (T) node.getString();
        } else if (configClass.isAssignableFrom(Integer.class)) {
            if (node.virtual()) {
                if (defaultAnnotation == null) {
                    throw new DeserialisationException("Missing required value");
                }
                //noinspection unchecked
                return (T) Integer.valueOf(defaultAnnotation.integer());
            }
            // @Min and @Max are inclusive and checked only for values read from the file. Defaults
            // are returned unchecked.
            Integer value = node.getInt();
            if (minAnnotation != null && value < minAnnotation.value()) {
                throw new DeserialisationException(String.format("Value %d is less than the minimum of %d", value, minAnnotation.value()));
            }
            if (maxAnnotation != null && value > maxAnnotation.value()) {
                throw new DeserialisationException(String.format("Value %d is greater than the maximum of %d", value, maxAnnotation.value()));
            }
            //noinspection unchecked
            return (T) value;
        } else if (configClass.isAssignableFrom(Boolean.class)) {
            if (node.virtual()) {
                if (defaultAnnotation == null) {
                    throw new DeserialisationException("Missing required value");
                }
                //noinspection unchecked
                return (T) Boolean.valueOf(defaultAnnotation.bool());
            }
            //noinspection unchecked
            return (T) Boolean.valueOf(node.getBoolean());
        } else if (configClass.isAssignableFrom(List.class)) {
            if (node.virtual()) {
                if (defaultAnnotation == null) {
                    throw new DeserialisationException("Missing required value");
                }
                //noinspection unchecked
                return (T) List.of(defaultAnnotation.strings());
            }
            // For lists the bounds apply to the number of entries, not their contents.
            if (minAnnotation != null && node.childrenList().size() < minAnnotation.value()) {
                throw new DeserialisationException(String.format("Array of length %d is shorter than the minimum length of %d", node.childrenList().size(), minAnnotation.value()));
            }
            if (maxAnnotation != null && node.childrenList().size() > maxAnnotation.value()) {
                throw new DeserialisationException(String.format("Array of length %d is longer than the maximum length of %d", node.childrenList().size(), maxAnnotation.value()));
            }
            //noinspection unchecked
            try {
                return (T) node.getList(String.class);
            } catch (SerializationException e) {
                throw new RuntimeException(e);
            }
        } else if (configClass.isAssignableFrom(Map.class)) {
            if (node.virtual()) {
                if (defaultAnnotation == null) {
                    throw new DeserialisationException("Missing required value");
                }
                //noinspection unchecked
                return (T) Arrays.stream(defaultAnnotation.stringMap()).collect(Collectors.toMap(Default.StringEntry::key, Default.StringEntry::value));
            }
            if (minAnnotation != null && node.childrenMap().size() < minAnnotation.value()) {
                throw new DeserialisationException(String.format("Map of size %d is smaller than the minimum size of %d", node.childrenMap().size(), minAnnotation.value()));
            }
            if (maxAnnotation != null && node.childrenMap().size() > maxAnnotation.value()) {
                throw new DeserialisationException(String.format("Map of size %d is larger than the maximum size of %d", node.childrenMap().size(), maxAnnotation.value()));
            }
            //noinspection unchecked
            return (T) node.childrenMap().entrySet().stream().collect(Collectors.toMap(
                entry -> entry.getKey().toString(),
                entry -> entry.getValue().getString("")
            ));
        } else {
            // Unsupported component types fail with IllegalArgumentException rather than
            // DeserialisationException, so callers catching only the latter won't catch it.
            throw new IllegalArgumentException(String.format("No deserialiser for %s", configClass.descriptorString()));
        }
    }

    /**
     * field holds the dotted key path of the failure, or null when the error is not tied to a key.
     */
    private static class ConfigException extends Exception {
        protected @Nullable String field;
        private ConfigException(String message) {
            super(message);
        }
        /**
         * Builds the path outward: key "servers" wrapping a base with field "polling-interval"
         * gives "servers.polling-interval"; a base with no field gives just "servers".
         */
        private ConfigException(@Nullable String field, ConfigException base) {
            super(base.getMessage(), base);
            if (base.field == null) {
                this.field = field;
            } else {
                this.field = String.format("%s.%s", field, base.field);
            }
        }
        /**
         * Wraps a non-config failure such as a file read error; field stays null.
         */
        private ConfigException(Exception base) {
            super(base.getMessage(), base);
        }
    }

    /**
     * The only public error type here. Its constructors are private, so only ConfigLoader creates
     * it.
     */
    public static final class DeserialisationException extends ConfigException {
        private DeserialisationException(String message) {
            super(message);
        }
        private DeserialisationException(@Nullable String field, DeserialisationException base) {
            super(field, base);
        }
        private DeserialisationException(Exception base) {
            super(base);
        }

        @Override
        public @NotNull String toString() {
            if (this.field == null) {
                return String.format("Unable to load config: %s", this.getMessage());
            }
            return String.format("Unable to load config: Error deserialising field %s: %s", this.field, this.getMessage());
        }
    }

    /**
     * Fallback for a missing key. Only the member matching the component's type is read, and
     * members left unset give "", 0, false or empty arrays.
     */
    @Target(ElementType.RECORD_COMPONENT)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Default {
        String string() default "";
        int integer() default 0;
        boolean bool() default false;
        String[] strings() default {};
        StringEntry[] stringMap() default {};

        /**
         * A key and value pair, since annotations cannot hold maps directly.
         */
        @interface StringEntry {
            String key();
            String value();
        }
    }

    /**
     * Written above a key only when save finds the key absent from the file.
     */
    @Target(ElementType.RECORD_COMPONENT)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Comment {
        String value();
    }

    /**
     * Inclusive lower bound: the value for Integer components, the entry count for lists and maps.
     */
    @Target(ElementType.RECORD_COMPONENT)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Min {
        int value();
    }

    /**
     * Inclusive upper bound, checked like Min.
     */
    @Target(ElementType.RECORD_COMPONENT)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Max {
        int value();
    }

    /**
     * Overrides the key name; both load and save use it, so the two stay in step.
     */
    @Target(ElementType.RECORD_COMPONENT)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface SerialiseAs {
        String value();
    }
}
