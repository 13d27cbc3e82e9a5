// Plain stand-in for the host's FocusNavigationEvent.
package net.minecraft.client.gui.navigation;

/** Why focus moves: Tab (forward unless shifted) or an arrow key. */
public sealed interface FocusNavigationEvent {
	record TabNavigation(boolean forward) implements FocusNavigationEvent {}

	record ArrowNavigation(ScreenDirection direction) implements FocusNavigationEvent {}
}
