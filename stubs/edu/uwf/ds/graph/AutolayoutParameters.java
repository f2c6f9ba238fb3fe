package edu.uwf.ds.graph;

/**
 * Stand-in for the graph library's automatic layout parameters: only the four fields CXLMod sets.
 * The program's own layout (nlk.AutolayoutMod) reads the spacings.
 */
public class AutolayoutParameters {
	public int _lineShape;

	public int _minSpacingX;

	public int _minSpacingY;

	public boolean _hierarchicalMethod;
}
