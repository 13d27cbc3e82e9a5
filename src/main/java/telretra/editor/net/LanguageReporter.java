package telretra.editor.net;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

import org.jspecify.annotations.Nullable;

import telretra.common.net.Payloads;
import telretra.compat.locale.ClientLocale;
import telretra.compat.mc.Mc;

/**
 * Sends the client's language to the server when it needs to know. The report is
 * sent once per connection, and again whenever the client's language changes.
 */
public final class LanguageReporter {

    /**
     * Null until a report reaches a server; compared by equals so a new connection object reports
     * again even when the language is unchanged.
     */
    private static @Nullable ClientPacketListener connection;
    private static String sent = "";

    private LanguageReporter() {}

    /** Reports the language to the current server, once per connection and language. */
    public static void tick(Minecraft client) {
        if (!ClientLocale.needsReport()) return;
        var listener = client.getConnection();
        if (listener == null) {
            // No server to tell; the next one starts fresh.
            connection = null;
            return;
        }
        String code = Mc.language(client);
        // Nothing new to report: the same connection already received this exact code.
        if (listener.equals(connection) && code.equals(sent)) return;
        if (ClientNet.canSend(Payloads.LanguageReport.TYPE)) {
            ClientNet.send(new Payloads.LanguageReport(code));
            // Recorded only after a send, so a server that cannot receive the payload yet is
            // retried on a later tick.
            connection = listener;
            sent = code;
        }
    }
}
