package telretra.compat.canvas;

import net.minecraft.network.chat.Component;

/** Where a widget puts what the narrator says about it. */
public interface Narration {
    void add(Kind kind, Component text);

    /** The sink for entries nested inside this one. */
    Narration nest();

    /**
     * The role an entry plays in what the narrator reads.
     */
    enum Kind {
        TITLE,
        POSITION,
        HINT,
        USAGE
    }
}
