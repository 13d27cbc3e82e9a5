package telretra.lang.sema;

import java.util.List;

import telretra.lang.types.CType;

/**
 * How an object is initialized: its completed type and size, whether the whole object is zeroed
 * before the writes, and the writes in bit-position order, none overlapping.
 */
public record Initialization(CType type, long size, boolean zeroFilled, List<InitialWrite> writes) {

    public Initialization {
        // Unmodifiable copy; List.copyOf throws on a null list or null element.
        writes = List.copyOf(writes);
    }
}
