// Stand-in (stubs/) for NeoForge's ModConfigSpec: values defined in code and read from a TOML file by
// night-config. A missing file is written with the defaults and comments; a value of the wrong type or
// out of its range falls back to its default.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public record ModConfigSpec(CommentedConfig defaults, List<ConfigValue<?>> values) {

    public void load(Path file) throws IOException {
        if (Files.notExists(file)) {
            Files.createDirectories(file.toAbsolutePath().getParent());
            new TomlWriter().write(defaults, file, WritingMode.REPLACE);
        }
        CommentedConfig read = new TomlParser().parse(Files.readString(file));
        for (ConfigValue<?> value : values) value.set(read.get(value.path));
    }

    public static class Builder {
        static {
            // The file is written in the order the values are defined.
            Config.setInsertionOrderPreserved(true);
        }

        private final CommentedConfig defaults = CommentedConfig.inMemory();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> group = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String name) {
            group.add(name);
            defaults.setComment(group, comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            group.remove(group.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) { return add(new BooleanValue(path(name), defaultValue)); }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) { return add(new IntValue(path(name), defaultValue, min, max)); }

        public ModConfigSpec build() { return new ModConfigSpec(defaults, values); }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(group);
            path.add(name);
            return path;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            defaults.set(value.path, value.defaultValue);
            defaults.setComment(value.path, comment);
            comment = null;
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final T defaultValue;
        private final Predicate<Object> valid;
        private T value;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> valid) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.valid = valid;
            this.value = defaultValue;
        }

        @SuppressWarnings("unchecked")
        void set(Object read) { value = valid.test(read) ? (T) read : defaultValue; }

        public T get() { return value; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) { super(path, defaultValue, read -> read instanceof Boolean); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue, read -> read instanceof Integer i && i >= min && i <= max);
        }
    }
}
