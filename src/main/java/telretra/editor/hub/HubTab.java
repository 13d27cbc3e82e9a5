package telretra.editor.hub;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/** The hub's modes, in the order of the tab bar and of their key bindings. */
public enum HubTab {
    /**
     * The declaration order is both the tab bar's order and the key bindings' order, so reordering
     * moves both.
     */
    STORY,
    SKILLS,
    CODEX,
    STATS,
    QUESTS;

    private String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The tab's title. */
    public String titleKey() {
        return "ui.telretra.hub.tab." + id();
    }

    /** The name of the key binding that opens the tab. */
    public String keyName() {
        return "ui.telretra.hub.key." + id();
    }

    /** The tabs on offer; the story tab only while the story is on. */
    public static List<HubTab> shown(boolean storyEnabled) {
        // Filtering keeps the declaration order, so the story tab stays first when shown.
        return Arrays.stream(values()).filter(tab -> storyEnabled || tab != STORY).toList();
    }

    /**
     * The tab the hub opens on: the requested one, else the one shown last, else the quests until
     * the tutorial is done and the story after it (the quests when the story is off). Never a tab
     * outside {@code shown}.
     */
    public static HubTab pick(@Nullable HubTab requested, @Nullable HubTab last, List<HubTab> shown,
            boolean tutorialFinished) {
        if (requested != null && shown.contains(requested)) {
            return requested;
        }
        if (last != null && shown.contains(last)) {
            return last;
        }
        HubTab fallback = tutorialFinished && shown.contains(STORY) ? STORY : QUESTS;
        // With the fallback hidden, the first shown tab is used; an empty list still yields the
        // fallback, since there is no first tab.
        return shown.contains(fallback) || shown.isEmpty() ? fallback : shown.getFirst();
    }
}
