// Plain stand-in for the host's PackSource.
package net.minecraft.server.packs.repository;

public enum PackSource { DEFAULT, BUILT_IN, WORLD }
