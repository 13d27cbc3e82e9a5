package telretra.compat.locale;

import net.minecraft.server.level.ServerPlayer;

/**
 * Reading a player's client language. NeoForge syncs client information
 * automatically, so the report hook does nothing.
 */
public final class ClientLocale {
  private ClientLocale() {
  }

  /**
   * Always false: the client's language already arrives with its client information.
   */
  public static boolean needsReport() {
    return false;
  }

  public static String of(ServerPlayer player) {
    // Reads the language the client last sent; nothing here overrides it.
    return player.clientInformation().language();
  }

  /** No server-side store to update. */
  public static void reported(ServerPlayer player, String code) {
  }

  /** No server-side store to clean up. */
  public static void left(ServerPlayer player) {
  }
}
