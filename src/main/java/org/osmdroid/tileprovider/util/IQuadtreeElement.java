package org.osmdroid.tileprovider.util;

/**
 * An element of a {@link Quadtree}: its position on the tree's axes.
 */
public interface IQuadtreeElement {
	int getX();

	int getY();
}
