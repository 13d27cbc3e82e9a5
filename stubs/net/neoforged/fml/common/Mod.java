// Plain stand-in for the loader's Mod annotation.
package net.neoforged.fml.common;

import java.lang.annotation.*;

import net.neoforged.api.distmarker.Dist;

/** Marks a mod's entry class; the host constructs it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
	String value();

	Dist[] dist() default {Dist.CLIENT, Dist.DEDICATED_SERVER};
}
