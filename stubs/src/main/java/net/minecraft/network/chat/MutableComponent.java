// Stand-in (stubs/) for Minecraft's MutableComponent: plain text, as the console shows it.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record MutableComponent(StringBuilder text) implements Component {
    public MutableComponent withStyle(ChatFormatting... formats) { return this; }

    public MutableComponent append(Component sibling) { return new MutableComponent(text.append(sibling.getString())); }

    public String getString() { return text.toString(); }
}
