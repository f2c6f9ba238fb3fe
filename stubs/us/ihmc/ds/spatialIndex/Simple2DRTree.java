package us.ihmc.ds.spatialIndex;

/**
 * Stand-in for the spatial index library's 2D R-tree. The map component only declares a field
 * of this type and never uses it, so no member is needed.
 */
public class Simple2DRTree {
}
