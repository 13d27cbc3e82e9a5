// Plain stand-in for the host's BlockEntityRenderState.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.core.BlockPos;

/** What a renderer took from a block entity for one frame. */
public class BlockEntityRenderState {
	public BlockPos blockPos = new BlockPos(0, 0, 0);
	public int lightCoords;
}
