// Plain stand-in for the loader's Dist.
package net.neoforged.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
