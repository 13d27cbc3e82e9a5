// Plain stand-in for the host's CreativeModeTab.
package net.minecraft.world.item;

/** A creative inventory tab; the stand-in has no creative inventory, so a tab is only its key. */
public final class CreativeModeTab {}
