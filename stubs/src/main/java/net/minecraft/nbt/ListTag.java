// Stand-in (stubs/) for Minecraft's ListTag.
package net.minecraft.nbt;

import java.util.List;

public class ListTag implements Tag {
    private final List<Tag> list;

    ListTag(List<Tag> list, byte type) { this.list = list; }
}
