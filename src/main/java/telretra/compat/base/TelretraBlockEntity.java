package telretra.compat.base;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

import telretra.compat.data.Data;

/**
 * Telretra's block entity base. Saved state goes through {@link telretra.compat.data.Data}; implement {@link BlockEntityHooks}
 * for the fields themselves. When {@code carries()} is set, the carried state is collected as the item's custom data
 * and loaded back from it when the item's components are applied to a block entity.
 */
public abstract class TelretraBlockEntity extends BlockEntity implements BlockEntityHooks {
    protected TelretraBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected final void loadAdditional(ValueInput input) {
        // The superclass reads its own fields before the hook reads Telretra data from the same
        // input.
        super.loadAdditional(input);
        loadData(Data.of(input));
    }

    @Override
    protected final void saveAdditional(ValueOutput output) {
        // The superclass writes first, keeping the save layout consistent with loading.
        super.saveAdditional(output);
        saveData(Data.of(output));
    }

    @Override
    protected final void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // Only the carried state goes into the item's custom data, not everything saveData writes.
        if (carries()) components.set(DataComponents.CUSTOM_DATA, CustomData.of(Data.toTag(this::saveCarried)));
    }

    @Override
    protected final void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        CustomData data = components.get(DataComponents.CUSTOM_DATA);
        // Loading carried data needs the level's registries, so with no level yet the custom data
        // is ignored.
        Level at = getLevel();
        // A copy of the tag is read, leaving the item's component untouched.
        if (data != null && at != null) loadCarried(Data.fromTag(at.registryAccess(), data.copyTag()));
    }

    @Override
    public final CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // When syncing, the full saved state without metadata goes to the client; otherwise the
        // vanilla tag is used.
        return syncsToClient() ? saveWithoutMetadata(registries) : super.getUpdateTag(registries);
    }

    public final @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        // A null packet means no block entity update is sent for this entity.
        return syncsToClient() ? ClientboundBlockEntityDataPacket.create(this) : null;
    }
}
