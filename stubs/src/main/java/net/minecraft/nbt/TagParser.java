// Stand-in (stubs/) for Minecraft's TagParser: SNBT of compounds, lists and strings; each "id" value is also
// parsed as a ResourceLocation and handed to ids.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

public final class TagParser {
    private final String text;
    private int pos;

    private TagParser(String text) { this.text = text; }

    public static CompoundTag parseTag(String text, Consumer<String> ids) { return (CompoundTag) new TagParser(text).read(ids); }

    private Tag read(Consumer<String> ids) {
        if (skip('{')) {
            Map<String, Tag> tags = new HashMap<>();
            while (!skip('}')) {
                String key = string();
                // A missing colon is passed over in this stub, whereas Minecraft's TagParser
                // throws a syntax error.
                skip(':');
                Tag value = read(ids);
                if (key.equals("id") && value instanceof StringTag id) {
                    ResourceLocation.parse(id.getAsString());
                    ids.accept(id.getAsString());
                }
                tags.put(key, value);
                skip(',');
            }
            return new CompoundTag(tags);
        }
        // Every unquoted value becomes a StringTag here, while Minecraft's parser reads numbers
        // such as 3 or 1b as numeric tags.
        if (!skip('[')) return StringTag.valueOf(string());
        List<Tag> list = new ArrayList<>();
        while (!skip(']')) {
            list.add(read(ids));
            skip(',');
        }
        Tag first = list.isEmpty() ? null : list.get(0);
        return new ListTag(list, (byte) (first == null ? 0 : first instanceof StringTag ? 8 : first instanceof ListTag ? 9 : 10));
    }

    private boolean skip(char expected) {
        while (Character.isWhitespace(text.charAt(pos))) pos++;
        if (text.charAt(pos) != expected) return false;
        pos++;
        return true;
    }

    private String string() {
        skip(' '); // skips the whitespace
        char quote = text.charAt(pos);
        StringBuilder out = new StringBuilder();
        if (quote == '"' || quote == '\'') {
            while (text.charAt(++pos) != quote) out.append(text.charAt(pos) == '\\' ? text.charAt(++pos) : text.charAt(pos));
            pos++;
        } else {
            while ("{}[]:,\"' \t\r\n".indexOf(text.charAt(pos)) < 0) out.append(text.charAt(pos++));
        }
        return out.toString();
    }
}
