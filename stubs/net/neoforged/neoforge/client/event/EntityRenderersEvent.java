// Plain stand-in for the loader's EntityRenderersEvent.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;

public abstract class EntityRenderersEvent extends Event {
	/** Collects the model layers, by location. */
	public static class RegisterLayerDefinitions extends EntityRenderersEvent {
		private final Map<ModelLayerLocation, LayerDefinition> layers = new HashMap<>();

		public void registerLayerDefinition(ModelLayerLocation layer, Supplier<LayerDefinition> definition) {
			layers.put(layer, definition.get());
		}

		public Map<ModelLayerLocation, LayerDefinition> layers() { return layers; }
	}

	/** Collects the renderer providers, by entity and block entity type. */
	public static class RegisterRenderers extends EntityRenderersEvent {
		private final Map<EntityType<?>, EntityRendererProvider<?>> entities = new HashMap<>();
		private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntities = new HashMap<>();

		public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
			entities.put(type, provider);
		}

		public <T extends BlockEntity, S extends BlockEntityRenderState> void registerBlockEntityRenderer(
				BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
			blockEntities.put(type, provider);
		}

		public Map<EntityType<?>, EntityRendererProvider<?>> entities() { return entities; }

		public Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntities() { return blockEntities; }
	}
}
