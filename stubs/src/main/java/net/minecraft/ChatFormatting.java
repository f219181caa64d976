// Stand-in (stubs/) for Minecraft's ChatFormatting.
package net.minecraft;

public enum ChatFormatting { GOLD, BOLD, AQUA, GRAY, WHITE, YELLOW, GREEN, DARK_GRAY }
