// Stand-in (stubs/) for Minecraft's MutableComponent: plain text, as the console shows it.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final StringBuilder text;

    MutableComponent(String text) { this.text = new StringBuilder(text); }

    public MutableComponent withStyle(ChatFormatting... formats) { return this; }

    public MutableComponent append(Component sibling) {
        text.append(sibling.getString());
        return this;
    }

    public String getString() { return text.toString(); }
}
