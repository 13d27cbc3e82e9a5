package telretra.editor.model;

import java.util.List;

/** The variables of one stack frame as the black box lists them. */
public record VariablesModel(List<Row> rows) {

    /** One variable: its name, its type as C spells it, and its value. */
    public record Row(String name, String type, String value) {

        /** What a screen reader says for the row; {@code tr} makes a message from a key and its arguments. */
        public <T> T narration(Translator<T> tr) {
            // The arguments go in the order name, type, value.
            return tr.translate("ui.telretra.debug.variable", name, type, value);
        }
    }

    public VariablesModel {
        // A copy, so later changes to the caller's list do not reach the model. List.copyOf throws
        // on a null row.
        rows = List.copyOf(rows);
    }
}
