/*
 * Turns a vanilla Screen into overridable hooks that take Telretra input types. Each hook returns
 * false by default, and on false the event falls through to the default Screen handling, which
 * dispatches it to the child widgets. Widgets are registered through adapters kept in an identity
 * map, which clearWidgets empties together with the screen's own lists. While rendering, the
 * graphics target is held in a field so the default draw can render the children into it. While a
 * click is handled, the event is held so clickWidgets can forward it.
 */
package telretra.compat.canvas;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Bridges Telretra widgets into a vanilla screen; each added widget is wrapped in one WidgetAdapter,
 * keyed by identity so equal-but-distinct widgets keep separate adapters.
 */
public abstract class TelretraScreen extends Screen {
    /**
     * Lets remove, focus and setInitialFocus find the adapter for a widget; a widget not added
     * through add or addInputOnly has no entry, and those calls then do nothing.
     */
    private final IdentityHashMap<TelretraWidget, WidgetAdapter> adapters = new IdentityHashMap<>();
    private @Nullable GuiGraphicsExtractor frame;
    /**
     * Set only for the length of mouseClicked, together with pressTwice, so clickWidgets called
     * outside a click finds null and returns false.
     */
    private @Nullable MouseButtonEvent press;
    private boolean pressTwice;
    private boolean ignored;

    protected TelretraScreen(Component title) {
        super(title);
    }

    protected final void narrate(Component text) {
        minecraft.getNarrator().saySystemQueued(text);
    }

    protected final <T extends TelretraWidget> T add(T widget) {
        return add(widget, 0);
    }

    protected final <T extends TelretraWidget> T add(T widget, int tabGroup) {
        var adapter = new WidgetAdapter(widget, tabGroup);
        widget.attach(WidgetAdapter.HOST);
        adapters.put(widget, adapter);
        addRenderableWidget(adapter);
        return widget;
    }

    /**
     * Same as add with tab group 0, but the adapter is registered for input only, so the default
     * draw never renders it.
     */
    protected final <T extends TelretraWidget> T addInputOnly(T widget) {
        var adapter = new WidgetAdapter(widget, 0);
        widget.attach(WidgetAdapter.HOST);
        adapters.put(widget, adapter);
        addWidget(adapter);
        return widget;
    }

    protected final void remove(TelretraWidget widget) {
        var adapter = adapters.remove(widget);
        if (adapter != null) removeWidget(adapter);
    }

    /**
     * Text fields join as their raw EditBox rather than through an adapter, so they are absent
     * from the identity map and from widgets().
     */
    protected final TextField add(TextField field, int tabGroup) {
        var box = field.box();
        box.setTabOrderGroup(tabGroup);
        addRenderableWidget(box);
        return field;
    }

    protected final void focus(@Nullable TextField field) {
        setFocused(field == null ? null : field.box());
    }

    /**
     * Builds a new list on each call, in the order of the screen's children, skipping anything
     * that is not an adapter.
     */
    public final List<TelretraWidget> widgets() {
        var widgets = new ArrayList<TelretraWidget>();
        for (GuiEventListener child : children()) {
            if (child instanceof WidgetAdapter adapter) widgets.add(adapter.widget());
        }
        return widgets;
    }

    protected final void closeScreen() {
        onClose();
    }

    protected final void rebuild() {
        rebuildWidgets();
    }

    protected final void setInitialFocus(TelretraWidget widget) {
        var adapter = adapters.get(widget);
        if (adapter != null) setInitialFocus(adapter);
    }

    protected final void focus(TelretraWidget widget) {
        var adapter = adapters.get(widget);
        if (adapter != null) setFocused(adapter);
    }

    @Override
    protected void clearWidgets() {
        super.clearWidgets();
        adapters.clear();
    }

    /**
     * By default renders the registered children through the vanilla pass; an override that still
     * wants the widgets drawn calls super.draw at the point it chooses.
     */
    protected void draw(Canvas canvas, int mx, int my, float partialTick) {
        var graphics = frame;
        if (graphics != null) super.extractRenderState(graphics, mx, my, partialTick);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mx, int my, float partialTick) {
        // The previous target is saved and restored in finally, so a nested render or a thrown
        // exception leaves frame as it was.
        var outer = frame;
        frame = graphics;
        try {
            draw(new GuiCanvas(graphics), mx, my, partialTick);
        } finally {
            frame = outer;
        }
    }

    protected KeyInput readKey(KeyInput key) {
        return key;
    }

    protected boolean keyPressed(KeyInput key) {
        return false;
    }

    // Keeps the current key from falling through to the default screen handling.
    protected final boolean ignoreKey() {
        ignored = true;
        return false;
    }

    protected boolean charTyped(int codepoint, int mods) {
        return false;
    }

    protected boolean mouseClicked(MouseInput button) {
        return false;
    }

    // Forwards the click being handled to the child widgets; only valid during mouseClicked.
    protected final boolean clickWidgets() {
        var event = press;
        return event != null && super.mouseClicked(event, pressTwice);
    }

    protected boolean mouseReleased(MouseInput button) {
        return false;
    }

    protected boolean mouseDragged(MouseInput button, double dx, double dy) {
        return false;
    }

    protected boolean mouseWheel(double mx, double my, double dx, double dy) {
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        var key = readKey(Inputs.key(event));
        // Order matters: ignored is cleared after readKey and before the hook, so only an
        // ignoreKey call made by the hook stops the fallthrough, and the default handling gets the
        // rewritten key converted back into an event.
        ignored = false;
        return keyPressed(key) || !ignored && super.keyPressed(Inputs.event(key));
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // The hook is always given 0 as its modifier argument.
        return charTyped(event.codepoint(), 0) || super.charTyped(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A hook that calls clickWidgets should return true; otherwise the default handling
        // dispatches the same click to the children a second time.
        press = event;
        pressTwice = doubleClick;
        try {
            return mouseClicked(Inputs.mouse(event)) || super.mouseClicked(event, doubleClick);
        } finally {
            press = null;
        }
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return mouseReleased(Inputs.mouse(event)) || super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return mouseDragged(Inputs.mouse(event), dx, dy) || super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        return mouseWheel(mx, my, dx, dy) || super.mouseScrolled(mx, my, dx, dy);
    }
}
