package telretra.editor.screen;

import java.util.ArrayList;
import java.util.List;

import telretra.lang.edit.SignatureHelp;

/** A signature's label cut into spans, the active parameter a span of its own. */
public final class SignatureText {

    /** A piece of the label; {@code active} for the parameter the caret is in. */
    public record Span(String text, boolean active) {}

    private SignatureText() {
    }

    public static List<Span> spans(SignatureHelp help) {
        String label = help.signature().label();
        List<SignatureHelp.Parameter> parameters = help.signature().parameters();
        int active = help.activeParameter();
        // A variadic function's last parameter takes every argument past it.
        if (active >= parameters.size() && !parameters.isEmpty() && parameters.getLast().label().equals("...")) {
            active = parameters.size() - 1;
        }
        // A negative or out-of-range index shows the whole label as one plain span.
        if (active < 0 || active >= parameters.size()) {
            return List.of(new Span(label, false));
        }
        SignatureHelp.Parameter parameter = parameters.get(active);
        List<Span> spans = new ArrayList<>();
        // start and end are char offsets into the label. An empty head or tail gets no span.
        if (parameter.start() > 0) {
            spans.add(new Span(label.substring(0, parameter.start()), false));
        }
        spans.add(new Span(label.substring(parameter.start(), parameter.end()), true));
        if (parameter.end() < label.length()) {
            spans.add(new Span(label.substring(parameter.end()), false));
        }
        return spans;
    }
}
