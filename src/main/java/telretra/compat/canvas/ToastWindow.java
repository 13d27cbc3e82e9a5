/*
 * Shows a ToastView as a vanilla toast; show queues a new instance with the client's toast
 * manager, which renders it through a canvas and polls update to decide when it hides.
 */
package telretra.compat.canvas;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;

public final class ToastWindow implements Toast {
    private final ToastView view;
    private Visibility visibility = Visibility.HIDE;

    private ToastWindow(ToastView view) {
        this.view = view;
    }

    public static void show(Minecraft client, ToastView view) {
        client.gui.toastManager().addToast(new ToastWindow(view));
    }

    @Override
    public Visibility getWantedVisibility() {
        return visibility;
    }

    @Override
    public void update(ToastManager manager, long visibleMs) {
        // For example, with displayMillis 5000 and a multiplier of 2 the toast stays shown until
        // it has been visible for 10000 ms.
        visibility = visibleMs >= view.displayMillis() * manager.getNotificationDisplayTimeMultiplier()
                ? Visibility.HIDE : Visibility.SHOW;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, long visibleMs) {
        view.render(new GuiCanvas(graphics));
    }
}
