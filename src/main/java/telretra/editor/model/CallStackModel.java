package telretra.editor.model;

import java.util.ArrayList;
import java.util.List;

/** The call stack of a stop, innermost frame first, one frame selected. */
public final class CallStackModel {

    /** One frame: the function, where it stands (a 1-based line), and its variables. */
    public record Frame(String function, String file, int line, VariablesModel variables) {}

    /** A frame as a row of the black box. */
    public record Row(boolean selected, String function, String file, int line) {}

    private final List<Frame> frames;
    private final int selected;

    /** The frames with one selected, the index kept inside the stack. */
    public CallStackModel(List<Frame> frames, int selected) {
        // The frames are copied, so the caller's list may change afterwards without effect.
        this.frames = List.copyOf(frames);
        // An empty stack keeps index 0 though no frame exists; readers check for frames before
        // indexing.
        this.selected = frames.isEmpty() ? 0 : Math.clamp(selected, 0, frames.size() - 1);
    }

    public int selected() {
        return selected;
    }

    public CallStackModel select(int frame) {
        // The new selection is clamped by the constructor, so any index is accepted.
        return new CallStackModel(frames, frame);
    }

    public List<Frame> frames() {
        return frames;
    }

    /** The selected frame's variables; none without frames. */
    public VariablesModel variables() {
        // An empty stack gives an empty variables model instead of failing.
        return frames.isEmpty() ? new VariablesModel(List.of()) : frames.get(selected).variables();
    }

    public List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < frames.size(); i++) {
            Frame frame = frames.get(i);
            rows.add(new Row(i == selected, frame.function(), frame.file(), frame.line()));
        }
        return rows;
    }
}
