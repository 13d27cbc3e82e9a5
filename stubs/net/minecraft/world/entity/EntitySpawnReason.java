// Plain stand-in for the host's EntitySpawnReason.
package net.minecraft.world.entity;

public enum EntitySpawnReason { MOB_SUMMONED, SPAWN_ITEM_USE, COMMAND, LOAD }
