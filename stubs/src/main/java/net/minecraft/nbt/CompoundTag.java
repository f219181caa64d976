// Stand-in (stubs/) for Minecraft's CompoundTag.
package net.minecraft.nbt;

import java.util.Map;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    CompoundTag(Map<String, Tag> tags) { this.tags = tags; }
}
