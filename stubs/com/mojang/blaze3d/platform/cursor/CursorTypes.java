// Plain stand-in for the host library's CursorTypes.
package com.mojang.blaze3d.platform.cursor;

/** Mouse cursor shapes a GUI may request for a frame. */
public enum CursorTypes { POINTING_HAND, NOT_ALLOWED, RESIZE_NS, RESIZE_EW }
