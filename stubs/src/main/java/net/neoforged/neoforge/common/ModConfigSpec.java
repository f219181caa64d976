// Stand-in (stubs/) for NeoForge's ModConfigSpec, on night-config's ConfigSpec: a TOML file whose values
// of the wrong type or out of their range fall back to their defaults; a missing file is written with the
// defaults and comments.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.ConfigSpec;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModConfigSpec {
    static {
        // The file is written in the order the values are defined.
        Config.setInsertionOrderPreserved(true);
    }

    private final ConfigSpec spec = new ConfigSpec();
    private final Map<List<String>, String> comments = new LinkedHashMap<>();
    private CommentedConfig config = CommentedConfig.inMemory();

    public void load(Path file) throws IOException {
        boolean missing = Files.notExists(file);
        CommentedConfig read = missing ? CommentedConfig.inMemory() : new TomlParser().parse(Files.readString(file));
        spec.correct(read);
        if (missing) {
            comments.forEach(read::setComment);
            Files.createDirectories(file.toAbsolutePath().getParent());
            new TomlWriter().write(read, file, WritingMode.REPLACE);
        }
        config = read;
    }

    public static class Builder {
        private final ModConfigSpec built = new ModConfigSpec();
        private final List<String> group = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String name) {
            group.add(name);
            path(null);
            return this;
        }

        public Builder pop() {
            group.remove(group.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            List<String> path = path(name);
            built.spec.define(path, defaultValue);
            return new BooleanValue(built, path);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            List<String> path = path(name);
            built.spec.defineInRange(path, defaultValue, min, max);
            return new IntValue(built, path);
        }

        public ModConfigSpec build() {
            built.spec.correct(built.config);
            return built;
        }

        /** The path of name in the current group (of the group itself for null), which takes the pending comment. */
        private List<String> path(String name) {
            List<String> path = new ArrayList<>(group);
            if (name != null) path.add(name);
            if (comment != null) built.comments.put(path, comment);
            comment = null;
            return path;
        }
    }

    public static class ConfigValue<T> {
        private final ModConfigSpec spec;
        private final List<String> path;

        ConfigValue(ModConfigSpec spec, List<String> path) {
            this.spec = spec;
            this.path = path;
        }

        public T get() { return spec.config.get(path); }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(ModConfigSpec spec, List<String> path) { super(spec, path); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(ModConfigSpec spec, List<String> path) { super(spec, path); }
    }
}
