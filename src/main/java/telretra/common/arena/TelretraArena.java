package telretra.common.arena;

import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import telretra.common.TelretraMod;

/**
 * The arena level mission arenas are built in, with the arena of slot {@code i} standing at
 * {@link #slotOrigin(int) slotOrigin(i)}.
 *
 * <p>Slots are {@value #SLOT_PITCH} blocks on a side, laid out {@value #SLOTS_PER_ROW} to a row, so
 * a slot needs no record to locate it — its origin is arithmetic. There are at most
 * {@value #MAX_SLOTS} slots.
 */
public final class TelretraArena
{
    /** Blocks between slot origins, on both axes. */
    public static final int SLOT_PITCH = 256;

    /** The y of every slot origin. */
    public static final int SLOT_Y = 64;

    /** The number of slots. */
    public static final int MAX_SLOTS = 256;

    private static final int SLOTS_PER_ROW = 16;

    // Holder: the key is created on first use.
    private static final class Key
    {
        /**
         * The key is built when Key is first loaded, not when TelretraArena is.
         */
        static final ResourceKey<Level> VALUE =
                ResourceKey.create( Registries.DIMENSION, TelretraMod.id( "arena" ) );
    }

    private TelretraArena()
    { }

    /** The arena level's key. */
    public static ResourceKey<Level> key()
    {
        return Key.VALUE;
    }

    /** The level-absolute origin of an arena slot. */
    public static BlockPos slotOrigin( int slot )
    {
        if ( slot < 0 || slot >= MAX_SLOTS )
            throw new IllegalArgumentException( "Slot out of range: " + slot );

        // Slots fill rows of 16 along x: slot 17 is column 1, row 1, origin (256, 64, 256).
        int column = slot % SLOTS_PER_ROW;
        int row = slot / SLOTS_PER_ROW;

        return new BlockPos( column * SLOT_PITCH, SLOT_Y, row * SLOT_PITCH );
    }

    /** The slot whose origin is exactly {@code origin}, if any. */
    public static OptionalInt slotIndex( BlockPos origin )
    {
        // floorDiv keeps negative coordinates out of column 0; x = -1 gives -1 and is rejected.
        int column = Math.floorDiv( origin.getX(), SLOT_PITCH );
        int row = Math.floorDiv( origin.getZ(), SLOT_PITCH );

        // Rows run 0..15, since MAX_SLOTS / SLOTS_PER_ROW is 16.
        if ( column < 0 || column >= SLOTS_PER_ROW || row < 0 || row >= MAX_SLOTS / SLOTS_PER_ROW )
            return OptionalInt.empty();

        int slot = row * SLOTS_PER_ROW + column;

        // Only an exact origin matches; any position inside a slot that is not its origin gives
        // empty.
        return slotOrigin( slot ).equals( origin ) ? OptionalInt.of( slot ) : OptionalInt.empty();
    }

    /** The arena level, if the server has it. */
    public static Optional<ServerLevel> level( MinecraftServer server )
    {
        return Optional.ofNullable( server.getLevel( key() ) );
    }
}
