package telretra.editor.model;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import telretra.common.terminal.Marker;

/**
 * What the editor says about its panels and carets. {@code tr} makes a message from a key and its
 * arguments, as {@code Texts::translatable} does.
 */
public final class EditorNarration {

    private static final String PREFIX = "ui.telretra.editor.narration.";

    private EditorNarration() {
    }

    /** Says each new line of the program's error output. */
    public static <T> void stderr(Announcer<T> announcer, Translator<T> tr, List<String> lines) {
        for (String line : lines) {
            announcer.say(Announcer.Priority.INFO, tr.translate(PREFIX + "stderr", line));
        }
    }

    /** Says the diagnostic the panel shows: its line, counted from 1, and its message. */
    public static <T> void panelLine(Announcer<T> announcer, Translator<T> tr, Marker marker) {
        announcer.say(Announcer.Priority.FOCUS,
                tr.translate(PREFIX + (marker.error() ? "error" : "warning"), marker.line() + 1, marker.message()));
    }

    /** Says how many carets there are now, when the number of extra carets changed. */
    public static <T> void carets(Announcer<T> announcer, Translator<T> tr, int before, int after) {
        if (before != after) {
            // The spoken count includes the main caret. No extra carets gives the one-caret
            // message, and two extra carets are said as 3.
            announcer.say(Announcer.Priority.INFO, after == 0 ? tr.translate(PREFIX + "carets.one")
                    : tr.translate(PREFIX + "carets", after + 1));
        }
    }

    /** Says the console line the reading cursor reached. */
    public static <T> void consoleLine(Announcer<T> announcer, Translator<T> tr, String line) {
        announcer.say(Announcer.Priority.FOCUS, tr.translate(PREFIX + "console", line));
    }

    /** The nearest diagnostic above or below the caret's line, not on it. */
    public static Optional<Marker> neighbour(List<Marker> markers, int caretLine, boolean up) {
        // Ties on a line go by column. Up picks the last marker of the nearest line above, down
        // the first of the nearest line below. Markers on the caret's own line are never chosen.
        Comparator<Marker> byPlace = Comparator.comparingInt(Marker::line).thenComparingInt(Marker::column);
        return up
                ? markers.stream().filter(marker -> marker.line() < caretLine).max(byPlace)
                : markers.stream().filter(marker -> marker.line() > caretLine).min(byPlace);
    }
}
