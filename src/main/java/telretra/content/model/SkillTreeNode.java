package telretra.content.model;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.content.ContentId;
import telretra.i18n.MessageKey;

/**
 * One node of the skill tree. It unlocks once its prerequisite nodes are unlocked, its mission
 * is completed and the player holds enough stars.
 *
 * @param order    its place in its tree's column
 * @param requires the prerequisite nodes
 * @param mission  the mission to complete; null when none
 * @param stars    the stars the player must hold over all missions
 */
public record SkillTreeNode(
        ContentId id,
        Tree tree,
        int order,
        MessageKey title,
        MessageKey text,
        List<ContentId> requires,
        @Nullable ContentId mission,
        int stars) {

    /** The three branches of the tree. */
    public enum Tree {
        LANGUAGE,
        HARDWARE,
        AUTOMATION
    }

    public SkillTreeNode {
        // Copied so the node cannot change after loading; a null element throws here.
        requires = List.copyOf(requires);
    }
}
