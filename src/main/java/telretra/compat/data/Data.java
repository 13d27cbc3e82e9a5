package telretra.compat.data;

import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Entry points for reading and writing through the value-IO layer.
 */
public final class Data {
    private Data() {}

    /** A cursor that writes into {@code output}. */
    public static DataOut of(final ValueOutput output) {
        return new ValueOut(output);
    }

    /** A cursor that reads from {@code input}. */
    public static DataIn of(final ValueInput input) {
        return new ValueIn(input);
    }

    /** Writes through {@code body} into a fresh root tag and returns it. */
    public static CompoundTag toTag(final RegistryAccess registries, final Consumer<DataOut> body) {
        // Problems are discarded, so a value that fails to write is simply left out of the
        // returned tag.
        final TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        body.accept(of(output));
        // Build only after body has returned; writes made through the cursor later do not reach
        // this tag.
        return output.buildResult();
    }

    /** Writes through {@code body} into a fresh root tag and returns it, without a registry context. */
    public static CompoundTag toTag(final Consumer<DataOut> body) {
        // Without registries, values whose codecs need registry lookups may fail to write and are
        // dropped silently.
        final TagValueOutput output = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
        body.accept(of(output));
        return output.buildResult();
    }

    /** A reader over {@code tag}. */
    public static DataIn fromTag(final RegistryAccess registries, final CompoundTag tag) {
        // Read problems are discarded as well, so a bad field reads as absent rather than failing
        // the load.
        return of(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag));
    }

    /** A buffer whose output reads back as its input, without a registry context. */
    public static DataTree tree() {
        // The empty registry access is used, so registry-dependent values behave as on the
        // no-context path.
        return tree(RegistryAccess.EMPTY);
    }

    /** A buffer whose output reads back as its input. */
    public static DataTree tree(final RegistryAccess registries) {
        return new ValueTree(registries);
    }
}
