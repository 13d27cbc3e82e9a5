package telretra.compat.registry;

/** How a block is built: its map colour and how hard it is to break and to blow up. */
public record BlockSettings(Tint tint, float hardness, float resistance) {
}
