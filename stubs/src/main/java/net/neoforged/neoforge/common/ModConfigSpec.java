// Stand-in (stubs/) for NeoForge's ModConfigSpec, on night-config; a missing file is written with the defaults.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModConfigSpec {
    static {
        // The file keeps the order of the definitions.
        Config.setInsertionOrderPreserved(true);
    }

    private final ConfigSpec spec = new ConfigSpec();
    private final Map<List<String>, String> comments = new HashMap<>();
    private CommentedConfig config = CommentedConfig.inMemory();

    public void load(Path file) throws IOException {
        boolean missing = Files.notExists(file);
        CommentedConfig read = missing ? CommentedConfig.inMemory() : new TomlParser().parse(Files.readString(file));
        // An existing file is corrected only in memory and not written back, whereas NeoForge
        // saves the corrected config to its file.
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

        public Builder comment(String comment) { this.comment = comment; return this; }

        public Builder push(String name) { group.add(name); path(null); return this; }

        public Builder pop() { group.remove(group.size() - 1); return this; }

        public BooleanValue define(String name, boolean defaultValue) {
            built.spec.define(path(name), defaultValue);
            return new BooleanValue(built, path(name));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            built.spec.defineInRange(path(name), defaultValue, min, max);
            return new IntValue(built, path(name));
        }

        public ModConfigSpec build() {
            built.spec.correct(built.config);
            return built;
        }

        /** The path of name, or of the group for null, which takes the pending comment. */
        private List<String> path(String name) {
            List<String> path = new ArrayList<>(group);
            if (name != null) path.add(name);
            if (comment != null) built.comments.put(path, comment);
            comment = null;
            return path;
        }
    }

    public record BooleanValue(ModConfigSpec spec, List<String> path) {
        /**
         * Before load, this gives the default that build filled in, while NeoForge's
         * ConfigValue.get throws an IllegalStateException until the config is loaded.
         */
        public Boolean get() { return spec.config.get(path); }
    }

    public record IntValue(ModConfigSpec spec, List<String> path) {
        public Integer get() { return spec.config.get(path); }
    }
}
