/*
 * Sends text to the client's narrator through its queued system-message call.
 */
package telretra.compat.canvas;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Queues text for the narrator. */
public final class Narrations {
    private Narrations() {
    }

    public static void say(Minecraft minecraft, Component text) {
        minecraft.getNarrator().saySystemQueued(text);
    }
}
