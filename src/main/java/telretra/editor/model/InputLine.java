package telretra.editor.model;

import java.util.Optional;

/** The console's input row: the line being typed for a program that reads input. */
public final class InputLine {

    private final StringBuilder text = new StringBuilder();
    private boolean focused;

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean focused() {
        return focused;
    }

    public String text() {
        return text.toString();
    }

    public void type(char c) {
        text.append(c);
    }

    public void backspace() {
        // Backspace on an empty line does nothing.
        if (!text.isEmpty()) {
            text.setLength(text.length() - 1);
        }
    }

    /** The typed line, which is cleared; empty when nothing was typed. */
    public Optional<String> submit() {
        // submit never yields an empty string.
        if (text.isEmpty()) {
            return Optional.empty();
        }
        String line = text.toString();
        text.setLength(0);
        return Optional.of(line);
    }
}
