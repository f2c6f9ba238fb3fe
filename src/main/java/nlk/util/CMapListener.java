package nlk.util;

import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/** Drives a map component from the mouse, the keys and drops; the edit module installs one. */
public interface CMapListener extends MouseListener, MouseMotionListener, KeyListener, DropTargetListener {
}
