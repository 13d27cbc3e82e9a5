// Plain stand-in for the host's SavedData.
package net.minecraft.world.level.saveddata;

/** A level's store that is saved with the world when marked dirty. */
public abstract class SavedData {
	private boolean dirty;

	public void setDirty() { setDirty(true); }

	public void setDirty(boolean dirty) { this.dirty = dirty; }

	public boolean isDirty() { return dirty; }
}
