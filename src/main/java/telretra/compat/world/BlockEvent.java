package telretra.compat.world;

/** A block change a bot reports. */
public enum BlockEvent {
    /**
     * Compat.blockEvent reports this as GameEvent.BLOCK_DESTROY, and PLACE as BLOCK_PLACE.
     */
    DESTROY,
    PLACE
}
