package telretra.compat.data;

import net.minecraft.core.RegistryAccess;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

/**
 * A {@link DataTree} over the value-IO carrier. Its input reads back what its
 * output has written so far.
 */
final class ValueTree implements DataTree {
    private final RegistryAccess registries;
    private final TagValueOutput output;
    private final DataOut out;

    ValueTree(final RegistryAccess registries) {
        this.registries = registries;
        // Always built with the registry context, even for the empty registries passed by
        // Data.tree().
        this.output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        this.out = new ValueOut(this.output);
    }

    @Override
    public DataOut out() {
        return this.out;
    }

    @Override
    public DataIn in() {
        // The result is built anew on each call, so each reader sees everything written up to that
        // moment.
        return new ValueIn(TagValueInput.create(ProblemReporter.DISCARDING, this.registries, this.output.buildResult()));
    }
}
