package telretra.compat.registry;

/** How an entity type is built: its size and how often it is sent to clients, in ticks. */
public record EntitySettings(float width, float height, int updateInterval) {
}
