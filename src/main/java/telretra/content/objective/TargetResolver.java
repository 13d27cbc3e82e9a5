package telretra.content.objective;

import java.util.Map;
import java.util.Optional;

import telretra.content.ContentId;
import telretra.content.world.BlockPattern;

/** Resolves the target of a {@code RegionMatches} objective to its block pattern. */
public final class TargetResolver {

    private final Map<ContentId, BlockPattern> targets;

    private TargetResolver(Map<ContentId, BlockPattern> targets) {
        // Copied, so targets added to the pack's map later are not seen; a null key or value
        // throws here.
        this.targets = Map.copyOf(targets);
    }

    /** The targets of a pack. */
    public static TargetResolver fromPack(Map<ContentId, BlockPattern> targets) {
        return new TargetResolver(targets);
    }

    /** The target's pattern; empty for an unknown target. */
    public Optional<BlockPattern> resolve(ContentId target) {
        return Optional.ofNullable(targets.get(target));
    }
}
