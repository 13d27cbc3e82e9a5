// Plain stand-in for the host's BaseFireBlock.
package net.minecraft.world.level.block;

public class BaseFireBlock extends Block {
	public BaseFireBlock(Properties properties) { super(properties); }
}
