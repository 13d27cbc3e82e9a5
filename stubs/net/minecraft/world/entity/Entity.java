// Plain stand-in for the host's Entity.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;

import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/** Anything in a level that is not a block: a position, a rotation, saved data, and a tick. */
public abstract class Entity {
	private static final AtomicInteger IDS = new AtomicInteger(1);
	private static final Codec<List<Double>> POS = Codec.DOUBLE.listOf(3, 3);
	private static final Codec<List<Float>> ROTATION = Codec.FLOAT.listOf(2, 2);
	/** Attachments with a codec are saved under their registry ids. */
	private static final Codec<Map<String, Dynamic<?>>> ATTACHMENTS = Codec.unboundedMap(Codec.STRING, Codec.PASSTHROUGH);

	private final EntityType<?> type;
	private final int id = IDS.getAndIncrement();
	protected final SynchedEntityData entityData;
	private final Set<String> tags = new LinkedHashSet<>();
	private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
	protected final Random random = new Random();
	private UUID uuid = UUID.randomUUID();
	private Level level;
	private double x, y, z;
	private float yRot, xRot, yRotO;
	/** The position at the start of the current tick. */
	public double xo, yo, zo;
	private boolean removed, glowing;
	public int tickCount;

	protected Entity(EntityType<?> type, Level level) {
		this.type = type;
		this.level = level;
		SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
		defineSynchedData(builder);
		entityData = builder.build();
	}

	protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

	protected abstract void readAdditionalSaveData(ValueInput input);

	protected abstract void addAdditionalSaveData(ValueOutput output);

	/** Whether a hit hurt this entity. */
	public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

	/**
	 * Empty here, where the game's Entity.tick runs baseTick for fire, water and portal handling.
	 */
	public void tick() {}

	public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
		return InteractionResult.PASS;
	}

	public boolean isPushable() { return false; }

	public boolean isPickable() { return false; }

	/** True when a hit by {@code attacker} should do nothing. */
	public boolean skipAttackInteraction(Entity attacker) { return false; }

	public EntityType<?> getType() { return type; }

	public int getId() { return id; }

	public UUID getUUID() { return uuid; }

	public void setUUID(UUID uuid) { this.uuid = uuid; }

	public Level level() { return level; }

	public void setLevel(Level level) { this.level = level; }

	public Random getRandom() { return random; }

	public double getX() { return x; }

	public double getY() { return y; }

	public double getZ() { return z; }

	public Vec3 position() { return new Vec3(x, y, z); }

	public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

	public void setPos(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void setPos(Vec3 pos) { setPos(pos.x(), pos.y(), pos.z()); }

	/** Moves the entity at once, with its rotation, as if it had always been there. */
	public void snapTo(double x, double y, double z, float yRot, float xRot) {
		setPos(x, y, z);
		setYRot(yRot);
		setXRot(xRot);
		setOldPosAndRot();
	}

	public float getYRot() { return yRot; }

	/**
	 * Keeps any float, where the game's Entity ignores a yaw that is NaN or infinite.
	 */
	public void setYRot(float yRot) { this.yRot = yRot; }

	/** The yaw between the last tick's and this one's. */
	public float getYRot(float partialTick) { return yRotO + partialTick * (yRot - yRotO); }

	public void setOldPosAndRot() {
		xo = x;
		yo = y;
		zo = z;
		yRotO = yRot;
	}

	public float getXRot() { return xRot; }

	/**
	 * Keeps any float, where the game's Entity ignores a pitch that is NaN or infinite.
	 */
	public void setXRot(float xRot) { this.xRot = xRot; }

	/** The horizontal direction of the yaw: 0 faces south, 90 west. */
	public Direction getDirection() {
		return switch (Math.floorMod(Math.round(yRot / 90f), 4)) {
			case 0 -> Direction.SOUTH;
			case 1 -> Direction.WEST;
			case 2 -> Direction.NORTH;
			default -> Direction.EAST;
		};
	}

	/** A point within the box, {@code spread} box widths around the centre. */
	public double getRandomX(double spread) { return x + getBbWidth() * (2 * random.nextDouble() - 1) * spread; }

	public double getRandomY() { return y + getBbHeight() * random.nextDouble(); }

	public double getRandomZ(double spread) { return z + getBbWidth() * (2 * random.nextDouble() - 1) * spread; }

	/** Entities in the stand-in do not fall. */
	public void setNoGravity(boolean noGravity) {}

	public float getBbWidth() { return type.getWidth(); }

	public float getBbHeight() { return type.getHeight(); }

	/** The box of the type's size standing on the position. */
	public AABB getBoundingBox() {
		double half = getBbWidth() / 2;
		return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
	}

	public double distanceToSqr(Vec3 point) { return position().distanceToSqr(point); }

	public double distanceToSqr(Entity other) { return position().distanceToSqr(other.position()); }

	public boolean isAlive() { return !removed; }

	public boolean isRemoved() { return removed; }

	/** Removes this entity from its level for good. */
	public void discard() {
		removed = true;
		level.removeEntity(this);
	}

	public boolean addTag(String tag) { return tags.add(tag); }

	public Set<String> entityTags() { return tags; }

	public void setGlowingTag(boolean glowing) { this.glowing = glowing; }

	/**
	 * Always the type's name; the game's Entity gives its custom name first when one is set.
	 */
	public Component getName() { return Component.translatable(type.getDescriptionId()); }

	public Component getDisplayName() { return getName(); }

	/** Writes the position, rotation, id, tags and then the subclass's own data. */
	public void saveWithoutId(ValueOutput output) {
		// Saves fewer fields than the game's Entity, which also writes motion, fall distance,
		// fire, air and on-ground state.
		output.store("Pos", POS, List.of(x, y, z));
		output.store("Rotation", ROTATION, List.of(yRot, xRot));
		// Written as text, where the game stores the UUID as an array of four ints.
		output.putString("UUID", uuid.toString());
		output.store("Tags", Codec.STRING.listOf(), List.copyOf(tags));
		output.putBoolean("Glowing", glowing);
		Map<String, Dynamic<?>> saved = new LinkedHashMap<>();
		attachments.forEach((type, value) -> {
			Identifier id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
			if (id != null && type.codec() != null) encode(type, value).ifPresent(tag -> saved.put(id.toString(), tag));
		});
		output.store("neoforge:attachments", ATTACHMENTS, saved);
		addAdditionalSaveData(output);
	}

	public void load(ValueInput input) {
		input.read("Pos", POS).ifPresent(p -> setPos(p.get(0), p.get(1), p.get(2)));
		input.read("Rotation", ROTATION).ifPresent(r -> {
			yRot = r.get(0);
			xRot = r.get(1);
		});
		input.getString("UUID").ifPresent(text -> uuid = UUID.fromString(text));
		input.read("Tags", Codec.STRING.listOf()).ifPresent(saved -> {
			tags.clear();
			tags.addAll(saved);
		});
		glowing = input.getBooleanOr("Glowing", false);
		input.read("neoforge:attachments", ATTACHMENTS).ifPresent(saved -> saved.forEach((id, data) ->
			NeoForgeRegistries.ATTACHMENT_TYPES.getOptional(Identifier.parse(id)).ifPresent(type -> decode(type, data))));
		readAdditionalSaveData(input);
	}

	@SuppressWarnings("unchecked")
	private static <T> Optional<Dynamic<?>> encode(AttachmentType<T> type, Object value) {
		return type.codec().codec().encodeStart(NbtOps.INSTANCE, (T) value).result().map(tag -> new Dynamic<>(NbtOps.INSTANCE, tag));
	}

	private <T> void decode(AttachmentType<T> type, Dynamic<?> data) {
		if (type.codec() != null) type.codec().codec().parse(data).result().ifPresent(value -> setData(type, value));
	}

	@SuppressWarnings("unchecked")
	public <T> @Nullable T getExistingDataOrNull(AttachmentType<T> type) { return (T) attachments.get(type); }

	public <T> void setData(AttachmentType<T> type, T value) { attachments.put(type, value); }
}
