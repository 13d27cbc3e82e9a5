package telretra.editor.blocks;

import java.util.List;

import telretra.editor.model.KeyCommand;

/**
 * The in-place editor of one block field: its text with a caret, and the choices a dropdown
 * offers for it, one of which may be highlighted. Choosing a choice writes it into the text.
 */
public final class FieldEditor {

    private final StringBuilder text;
    private final List<String> choices;
    private int caret;
    /**
     * -1 means no choice is highlighted. Typing or deleting clears the highlight, since the text
     * no longer matches the choice.
     */
    private int choice = -1;

    public FieldEditor(String text, List<String> choices) {
        this.text = new StringBuilder(text);
        this.choices = List.copyOf(choices);
        // The caret starts after the last character.
        this.caret = text.length();
    }

    public String text() {
        return text.toString();
    }

    /** Where the caret stands, in characters from the start. */
    public int caret() {
        return caret;
    }

    public List<String> choices() {
        return choices;
    }

    /** The highlighted choice; -1 when none is. */
    public int choice() {
        return choice;
    }

    /** Highlights the choice and writes it into the field, the caret at its end. */
    public void choose(int index) {
        // An index out of range changes nothing. So UP on the first choice and DOWN on the last
        // stay put, and with no choices UP and DOWN do nothing.
        if (index < 0 || index >= choices.size()) {
            return;
        }
        choice = index;
        text.setLength(0);
        text.append(choices.get(index));
        caret = text.length();
    }

    public void type(char c) {
        // The character goes in at the caret, and the caret then moves past it.
        text.insert(caret++, c);
        choice = -1;
    }

    /** Moves the caret, deletes, or steps through the choices with the up and down keys. */
    public void key(KeyCommand command) {
        switch (command) {
            case LEFT -> caret = Math.max(0, caret - 1);
            case RIGHT -> caret = Math.min(text.length(), caret + 1);
            case HOME -> caret = 0;
            case END -> caret = text.length();
            case BACKSPACE -> {
                if (caret > 0) {
                    // The pre-decrement deletes the character before the caret and leaves the
                    // caret where it was.
                    text.deleteCharAt(--caret);
                    choice = -1;
                }
            }
            case DELETE -> {
                if (caret < text.length()) {
                    text.deleteCharAt(caret);
                    choice = -1;
                }
            }
            case UP -> choose(choice < 0 ? choices.size() - 1 : choice - 1);
            case DOWN -> choose(choice + 1);
            // Other keys are ignored.
            default -> {
            }
        }
    }
}
