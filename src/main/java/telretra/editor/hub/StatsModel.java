package telretra.editor.hub;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import telretra.common.progression.ProgressSyncData;
import telretra.content.model.CodexEntry;
import telretra.content.model.Mission;
import telretra.content.model.SkillTreeNode;
import telretra.editor.codex.CodexIndexModel;
import telretra.editor.progress.SkillTreeModel;

/** The player's figures for the statistics tab, each as a count out of a total. */
public final class StatsModel {

    /** One figure: its lang key, which formats the count and the total. */
    public record Figure(String key, int count, int total) {}

    private final List<Figure> figures;

    private StatsModel(List<Figure> figures) {
        this.figures = figures;
    }

    /**
     * Missions completed, stars held of all the missions' stars, codex entries open, skills
     * unlocked and quests done.
     */
    public static StatsModel of(ProgressSyncData progress, Collection<Mission> missions, Collection<CodexEntry> codex,
            Collection<SkillTreeNode> skills, Predicate<String> codexSeen, int questsDone, int questsTotal) {
        // A mission counts as completed when its id, as a string, is in the progress set; ids
        // matching no listed mission are not counted.
        int completed = (int) missions.stream().filter(mission -> progress.completed().contains(mission.id().toString()))
                .count();
        // The total is every star the listed missions offer, while the count is the synced
        // progress.stars() and is not recounted from these missions.
        int stars = missions.stream().mapToInt(mission -> mission.stars().size()).sum();
        int open = (int) codex.stream().filter(entry -> CodexIndexModel.open(entry, codexSeen)).count();
        // The tree is built only to read node statuses, so its text function returns empty
        // strings.
        int unlocked = (int) SkillTreeModel.of(List.copyOf(skills), progress, key -> "").columns().values().stream()
                .flatMap(List::stream)
                .filter(node -> node.status() == SkillTreeModel.Status.UNLOCKED)
                .count();
        return new StatsModel(List.of(
                new Figure("ui.telretra.stats.missions", completed, missions.size()),
                new Figure("ui.telretra.stats.stars", progress.stars(), stars),
                new Figure("ui.telretra.stats.codex", open, codex.size()),
                new Figure("ui.telretra.stats.skills", unlocked, skills.size()),
                new Figure("ui.telretra.stats.quests", questsDone, questsTotal)));
    }

    public List<Figure> figures() {
        return figures;
    }
}
