// Stand-in (stubs/) for Minecraft's Component: a chat text.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static MutableComponent literal(String text) { return new MutableComponent(new StringBuilder(text)); }
}
