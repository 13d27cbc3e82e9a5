/*
 * Thin pass-throughs to the client's screen, options, font, world, player and clipboard, so other
 * code reaches client state through one class. Each method reads or writes the field or handler
 * directly, with no caching or checks of its own.
 */
package telretra.compat.mc;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import org.jspecify.annotations.Nullable;

/**
 * Accessors for the client fields and methods the mod uses, one call site each.
 */
public final class Mc {
  private Mc() {
  }

  public static @Nullable Screen screen(Minecraft client) {
    return client.gui.screen();
  }

  public static void setScreen(Minecraft client, @Nullable Screen screen) {
    client.gui.setScreen(screen);
  }

  public static String language(Minecraft client) {
    return client.options.languageCode;
  }

  public static Font font(Minecraft client) {
    return client.font;
  }

  /**
   * Null whenever the client has no world loaded, so callers must handle that case; the player
   * accessor below behaves the same way.
   */
  public static @Nullable ClientLevel level(Minecraft client) {
    return client.level;
  }

  public static @Nullable LocalPlayer player(Minecraft client) {
    return client.player;
  }

  public static void setClipboard(Minecraft client, String text) {
    client.keyboardHandler.setClipboard(text);
  }

  public static String clipboard(Minecraft client) {
    return client.keyboardHandler.getClipboard();
  }
}
