/*
 * Computes fixed static-area addresses for the module's strings and globals in the constructor,
 * then serves lookups and resolves relocations against them. Strings are placed first, starting at
 * PAGE_SIZE; globals follow them. Function relocations take their base from FunctionAddress
 * instead of this layout.
 */
package telretra.lang.emit;

import java.util.List;

import telretra.lang.bytecode.FunctionAddress;
import telretra.lang.ir.IrGlobal;
import telretra.lang.ir.IrModule;
import telretra.lang.ir.IrRelocation;
import telretra.lang.ir.IrString;

/**
 * Assigns static-area addresses: string constants first, starting at PAGE_SIZE,
 * then globals from the next 16-byte boundary, each aligned to its own alignment.
 */
public final class StaticLayout {
    public static final int PAGE_SIZE = 4096;

    /**
     * Indexed by string.index(); every index must be below the string count or the constructor
     * throws.
     */
    private final long[] stringAddresses;
    private final long[] globalAddresses;

    public StaticLayout(IrModule module) {
        List<IrString> strings = module.strings();
        List<IrGlobal> globals = module.globals();
        stringAddresses = new long[strings.size()];
        globalAddresses = new long[globals.size()];
        long cursor = PAGE_SIZE;
        for (IrString string : strings) {
            // Rounds the cursor up to the string's alignment, e.g. 4101 with alignment 4 becomes
            // 4104.
            cursor = align(cursor, string.alignment());
            stringAddresses[string.index()] = cursor;
            cursor += string.size();
        }
        // Globals start on a 16-byte boundary even when the last string ends mid-way, e.g. 4109
        // becomes 4112.
        cursor = align(cursor, 16);
        for (IrGlobal global : globals) {
            cursor = align(cursor, global.alignment());
            globalAddresses[global.index()] = cursor;
            cursor += global.size();
        }
    }

    public long stringAddress(int index) {
        return stringAddresses[index];
    }

    public long globalAddress(int index) {
        return globalAddresses[index];
    }

    /** The absolute address a relocation refers to: its base plus the addend. */
    public long resolve(IrRelocation relocation) {
        long base = switch (relocation.kind()) {
            case GLOBAL -> globalAddress(relocation.index());
            case STRING -> stringAddress(relocation.index());
            case FUNCTION -> FunctionAddress.of(relocation.index());
        };
        // The addend is added to the base, so a global at 8192 with addend 12 resolves to 8204.
        return base + relocation.addend();
    }

    /**
     * Rounds up to a multiple of alignment, e.g. align(4097, 16) gives 4112; an alignment of zero
     * divides by zero.
     */
    private static long align(long value, long alignment) {
        return ((value + alignment - 1) / alignment) * alignment;
    }
}
