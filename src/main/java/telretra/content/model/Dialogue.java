package telretra.content.model;

import java.util.List;
import java.util.Locale;

import telretra.content.ContentId;
import telretra.i18n.MessageKey;

/** Scripted chat lines told by one speaker. */
public record Dialogue(ContentId id, Speaker speaker, List<MessageKey> lines) {

    /** Who tells the lines; each has a display key {@code dialogue.speaker.<jsonName>}. */
    public enum Speaker {
        ENGINEER,
        MINER,
        NARRATOR;

        /**
         * Forms the speaker's display key, so renaming a constant changes the key it needs.
         */
        public String jsonName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public Dialogue {
        lines = List.copyOf(lines);
    }

    /** The id of a mission's intro dialogue: {@code <ns>:intro/<path>}. */
    public static ContentId introOf(ContentId mission) {
        // For example, "telretra:mine" gives "telretra:intro/mine".
        return new ContentId(mission.namespace(), "intro/" + mission.path());
    }
}
