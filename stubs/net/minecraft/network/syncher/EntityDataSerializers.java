// Plain stand-in for the host's EntityDataSerializers.
package net.minecraft.network.syncher;

/**
 * Name-only serializers here; the game's carry stream codecs.
 */
public final class EntityDataSerializers {
	public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>("boolean");
	public static final EntityDataSerializer<Byte> BYTE = new EntityDataSerializer<>("byte");
	public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>("int");
	public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>("string");

	private EntityDataSerializers() {}
}
