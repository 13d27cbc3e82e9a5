/*
 * Bridges Minecraft's Entity callbacks to EntityHooks: synched data definitions, save and load,
 * damage and interaction each go to a hook method, and a few plain accessors are exposed. It also
 * owns an InterpolationHandler and a Glider that forwards both of its methods to that handler.
 * Callers holding the Glider therefore drive the same smoothing as Minecraft's own interpolation.
 */
package telretra.compat.base;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import telretra.compat.data.Data;

/**
 * Telretra's entity base, bridging to Minecraft's {@link Entity}. Implement {@link EntityHooks} for the behaviour; this carries the Interpolation/Glider delegates.
 */
public abstract class TelretraEntity extends Entity implements EntityHooks {
    private final InterpolationHandler interpolation;
    private final Glider glider;

    protected TelretraEntity(EntityType<?> type, Level level, int glideTicks) {
        super(type, level);
        // glideTicks sets the handler's starting interpolation length; the Glider's setLength can
        // change it later.
        this.interpolation = new InterpolationHandler(this, glideTicks);
        // This Glider keeps no target of its own and defers entirely to the handler, unlike Glide,
        // which sets position and rotation itself.
        this.glider = new Glider() {
            @Override
            public void setLength(int ticks) {
                interpolation.setInterpolationLength(ticks);
            }

            @Override
            public void interpolate() {
                interpolation.interpolate();
            }
        };
    }

    protected final Glider glider() {
        return glider;
    }

    public final boolean reaches(Player player, double buffer) {
        return player.isWithinEntityInteractionRange(this, buffer);
    }

    public final InterpolationHandler getInterpolation() {
        return interpolation;
    }

    protected final void defineSynchedData(SynchedEntityData.Builder builder) {
        // The hook sees only SyncedData, whose define forwards to this builder, so all definitions
        // have to be made during this call.
        defineData(new SyncedData() {
            @Override
            public <T> void define(EntityDataAccessor<T> accessor, T initial) {
                builder.define(accessor, initial);
            }
        });
    }

    protected final void readAdditionalSaveData(ValueInput input) {
        loadData(Data.of(input));
    }

    protected final void addAdditionalSaveData(ValueOutput output) {
        saveData(Data.of(output));
    }

    public final boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Whatever damaged returns is returned as is; no superclass damage handling runs.
        return damaged(source, amount);
    }

    @Override
    public final InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        InteractionResult result = interacted(player, hand);
        // As in the block and item bases, only PASS falls through to Entity's interact.
        return result.equals(InteractionResult.PASS) ? super.interact(player, hand, location) : result;
    }


    public final UUID uuid() {
        return getUUID();
    }

    public final int entityId() {
        return getId();
    }


    public final BlockPos blockPos() {
        return blockPosition();
    }
}
