package telretra.common.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.ByteBuffer;

import telretra.content.runtime.AutomatonModel;

/**
 * A saved execution unit: its snapshot bytes, the ticks its blocked action had left, and the
 * seed it ran with.
 */
public record VmSnapshotData(int version, ByteBuffer unit, int pendingTicks, long seed) {

    /** Room a snapshot has beside the guest memory: the console and the machine state. */
    private static final long OVERHEAD_BYTES = 128 * 1024;

    private static final VmSnapshotData EMPTY = new VmSnapshotData(2, ByteBuffer.allocate(0), 0, 0L);

    public static final Codec<VmSnapshotData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("version").forGetter(VmSnapshotData::version),
            Codec.BYTE_BUFFER.fieldOf("unit").forGetter(VmSnapshotData::unit),
            Codec.INT.fieldOf("pending_ticks").forGetter(VmSnapshotData::pendingTicks),
            Codec.LONG.fieldOf("seed").forGetter(VmSnapshotData::seed)).apply(i, VmSnapshotData::new));

    public VmSnapshotData {
        // Kept read-only so nothing that holds this record can write into the saved snapshot.
        unit = unit.asReadOnlyBuffer();
    }

    public static VmSnapshotData empty() {
        return EMPTY;
    }

    /** The largest snapshot a unit with {@code ramBytes} of memory may save. */
    public static long maxBytes(long ramBytes) {
        // For example, 1 MiB of memory allows 1,048,576 + 131,072 = 1,179,648 bytes.
        return ramBytes + OVERHEAD_BYTES;
    }

    /** Whether the snapshot is within the size the hardware's memory allows. */
    public boolean fits(AutomatonModel.Hardware hardware) {
        // Only the bytes between position and limit count, so the check reads a view's remaining
        // bytes.
        return unit.remaining() <= maxBytes(hardware.ramBytes());
    }

    @Override
    public ByteBuffer unit() {
        // Each call gets its own position and limit, so reading one copy never moves another or
        // the stored buffer.
        return unit.duplicate();
    }
}
