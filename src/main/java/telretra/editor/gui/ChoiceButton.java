/*
 * A button that steps through a fixed list of values. Static factories return a Builder that
 * collects the values, the value text, an optional tooltip and whether the label is shown, and
 * build turns that Builder into the button. The button copies the list and shows the initial
 * value. Each press finds the current value's index, steps one place with wraparound, shows the
 * new value and then reports it to the listener.
 */
package telretra.editor.gui;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

import telretra.compat.text.Texts;

/**
 * A button that cycles through values, modelled on vanilla's {@code CycleButton}: a press moves to
 * the next value (Shift to the previous one) and reports it. The message reads "label: value", or
 * the value alone.
 */
public final class ChoiceButton<T> extends PushButton {

    private final Component label;
    private final List<T> values;
    private final Function<T, Component> valueText;
    private final @Nullable Function<T, Component> tooltip;
    private final boolean valueOnly;
    private final BiConsumer<ChoiceButton<T>, T> changed;
    private T value;

    private ChoiceButton(int x, int y, int width, int height, Component label, Builder<T> builder,
            BiConsumer<ChoiceButton<T>, T> changed) {
        super(x, y, width, height, label);
        this.label = label;
        // List.copyOf fixes the list, so later changes to the caller's list do not reach the
        // button, and it throws on null elements.
        this.values = List.copyOf(builder.values);
        this.valueText = builder.valueText;
        this.tooltip = builder.tooltip;
        this.valueOnly = builder.valueOnly;
        this.changed = changed;
        // The initial value is shown at once; it need not appear in the list.
        setValue(builder.initial);
    }

    public static <T> Builder<T> builder(Function<T, Component> valueText, T initial) {
        return new Builder<>(valueText, initial);
    }

    /** A switch between on and off, shown with the game's own words. */
    public static Builder<Boolean> onOff(boolean initial) {
        // True comes first and false second, so a press from either value flips it.
        return new Builder<Boolean>(on -> Texts.translatable(on ? "options.on" : "options.off"), initial)
                .values(List.of(true, false));
    }

    public T getValue() {
        return value;
    }

    /** Shows the value without reporting it. */
    public void setValue(T value) {
        this.value = value;
        Component shown = valueText.apply(value);
        setMessage(valueOnly ? shown : CommonComponents.optionNameValue(label, shown));
        // Without a tooltip function, any tooltip already set is left in place.
        if (tooltip != null) {
            setTooltip(tooltip.apply(value));
        }
    }

    @Override
    protected void onPress(boolean reverse) {
        // A value missing from the list gives -1, so a forward press lands on index 0.
        int at = values.indexOf(value);
        // With 3 values, a forward press at index 2 gives floorMod(3, 3) = 0, and a backward press
        // at 0 gives 2. An empty list makes floorMod divide by zero.
        setValue(values.get(Math.floorMod(at + (reverse ? -1 : 1), values.size())));
        // The listener runs after the new value is shown.
        changed.accept(this, value);
    }

    public static final class Builder<T> {

        private final Function<T, Component> valueText;
        private final T initial;
        private List<T> values;
        private @Nullable Function<T, Component> tooltip;
        private boolean valueOnly;

        private Builder(Function<T, Component> valueText, T initial) {
            this.valueText = valueText;
            this.initial = initial;
            // By default the list holds only the initial value, so a press keeps that value but
            // still reports it.
            this.values = List.of(initial);
        }

        public Builder<T> values(List<T> values) {
            this.values = values;
            return this;
        }

        public Builder<T> tooltip(Function<T, Component> tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        /** The message shows the value without the label. */
        public Builder<T> valueOnly() {
            this.valueOnly = true;
            return this;
        }

        public ChoiceButton<T> build(int x, int y, int width, int height, Component label,
                BiConsumer<ChoiceButton<T>, T> changed) {
            return new ChoiceButton<>(x, y, width, height, label, this, changed);
        }
    }
}
