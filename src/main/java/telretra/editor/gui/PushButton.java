package telretra.editor.gui;

import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.KeyInput;
import telretra.compat.canvas.MouseInput;
import telretra.compat.canvas.Narration;
import telretra.compat.text.Texts;

/**
 * A button modelled on vanilla's {@code Button}, drawing through Telretra's {@link Canvas}.
 *
 * <p>Not final: subclasses can lay their own contents over the button sprite through
 * {@link #renderContents} and {@link #renderSprite}.
 */
public class PushButton extends AbstractTelretraWidget {

    public static final int DEFAULT_HEIGHT = 20;

    private static final int DEFAULT_WIDTH = 150;
    /** Keeps label text off the sprite edge, which is why scrolled text is inset from the bounds. */
    private static final int TEXT_MARGIN = 2;
    /** Grey for the message of an inactive button. */
    private static final int DISABLED_COLOUR = 0xFFA0A0A0;

    private static final Identifier SPRITE = Identifier.withDefaultNamespace("widget/button");
    private static final Identifier SPRITE_DISABLED = Identifier.withDefaultNamespace("widget/button_disabled");
    private static final Identifier SPRITE_HIGHLIGHTED = Identifier.withDefaultNamespace("widget/button_highlighted");

    private Runnable onPress = () -> {};
    private Component message;
    private Component disabledMessage;

    /** Appended to the narrated title. */
    private @Nullable Component narrationSuffix;

    private PushButton(int x, int y, int width, int height, Component message, Runnable onPress) {
        this(x, y, width, height, message);
        this.onPress = onPress;
    }

    protected PushButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height);
        this.message = message;
        // The greyed copy is cached here, and setMessage rebuilds it whenever the message changes.
        this.disabledMessage = grey(message);
    }

    public static Builder builder(Component message, Runnable onPress) {
        return new Builder(message, onPress);
    }

    private static Component grey(Component message) {
        // The message is copied first, so the original component keeps its own style. Grey is
        // merged in, so its other formatting stays.
        return ComponentUtils.mergeStyles(message.copy(), Style.EMPTY.withColor(DISABLED_COLOUR));
    }

    /** The message, greyed while the button is inactive. */
    public Component getMessage() {
        return isActive() ? message : disabledMessage;
    }

    public void setMessage(Component message) {
        this.message = message;
        this.disabledMessage = grey(message);
    }

    @Override
    public boolean isFocusable() {
        return true;
    }

    @Override
    protected final void renderWidget(Canvas canvas, int mouseX, int mouseY, float partialTick) {
        renderContents(canvas);
        if (isHovered()) {
            // An inactive button still shows a cursor, the not-allowed one, so the user can tell
            // it cannot be pressed.
            canvas.cursor(isActive() ? Canvas.Cursor.HAND : Canvas.Cursor.NOT_ALLOWED);
        }
    }

    /**
     * The button itself, without the cursor. Subclasses override this rather than
     * {@link #renderWidget}, so the cursor check runs once in the one place it belongs.
     */
    protected void renderContents(Canvas canvas) {
        renderSprite(canvas, isHoveredOrFocused());
        canvas.scrollingText(getMessage(), x() + TEXT_MARGIN, right() - TEXT_MARGIN, y(), bottom());
    }

    /**
     * The nine-slice background on its own, so a subclass can lay different content over it -- an
     * icon instead of text -- without reimplementing which sprite a given state uses.
     */
    protected final void renderSprite(Canvas canvas, boolean highlighted) {
        // An inactive button uses the disabled sprite no matter what highlighted says.
        canvas.sprite(isActive() ? highlighted ? SPRITE_HIGHLIGHTED : SPRITE : SPRITE_DISABLED,
                x(), y(), width(), height());
    }

    @Override
    public boolean mouseClicked(MouseInput input) {
        // Only a left click inside the bounds of an active button counts. Anything else returns
        // false, so the click passes on to other widgets.
        if (!isActive() || !input.isLeft() || !isMouseOver(input.x(), input.y())) {
            return false;
        }
        press(input.hasShiftDown());
        return true;
    }

    @Override
    public boolean keyPressed(KeyInput input) {
        // The selection keys press a focused button just as a click does, and shift reverses the
        // press the same way.
        if (!isActive() || !input.isSelection()) {
            return false;
        }
        press(input.hasShiftDown());
        return true;
    }

    private void press(boolean reverse) {
        // The click plays before the action runs, so it still sounds if the action closes the
        // screen.
        host().playClick();
        onPress(reverse);
    }

    /**
     * @param reverse whether shift was held
     */
    protected void onPress(boolean reverse) {
        onPress.run();
    }

    @Override
    protected void narrateWidget(Narration out) {
        Component title = Texts.translatable("gui.narrate.button", getMessage());
        if (narrationSuffix != null) {
            // The suffix goes after a narration separator, so it is read as a separate phrase
            // after the title.
            title = Texts.empty().append(title).append(CommonComponents.NARRATION_SEPARATOR).append(narrationSuffix);
        }
        out.add(Narration.Kind.TITLE, title);
        // Usage hints are only narrated for an active button.
        if (isActive()) {
            out.add(Narration.Kind.USAGE, Texts.translatable(
                    isFocused() ? "narration.button.usage.focused" : "narration.button.usage.hovered"));
        }
    }

    public static final class Builder {

        private final Component message;
        private final Runnable onPress;
        private int x;
        private int y;
        private int width = DEFAULT_WIDTH;
        private int height = DEFAULT_HEIGHT;
        private @Nullable Component tooltip;
        private @Nullable Component narrationSuffix;

        private Builder(Component message, Runnable onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** Position and size; the size defaults to {@code 150x20}. */
        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder tooltip(@Nullable Component tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Builder narrationSuffix(@Nullable Component narrationSuffix) {
            this.narrationSuffix = narrationSuffix;
            return this;
        }

        public PushButton build() {
            PushButton button = new PushButton(x, y, width, height, message, onPress);
            // Passing a null tooltip leaves the button without one.
            button.setTooltip(tooltip);
            button.narrationSuffix = narrationSuffix;
            return button;
        }
    }
}
