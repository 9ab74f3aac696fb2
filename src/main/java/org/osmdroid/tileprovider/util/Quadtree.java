package org.osmdroid.tileprovider.util;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Point quadtree over a rectangle of integer coordinates. A node holds up to maxPerNode elements and
 * then splits into four quarters.
 */
public class Quadtree<T extends IQuadtreeElement> {

	/**
	 * Called for every element inside the queried rectangle; returning false ends the query.
	 */
	public interface IQuadQuery {
		boolean entryInBounds(Object e);
	}

	private final long left;
	private final long top;
	private final long width;
	private final long height;
	private final int maxPerNode;
	private List<T> elements = new ArrayList<T>();
	private Quadtree<T>[] children;
	private int count;

	public Quadtree(int left, int top, int width, int height, int maxPerNode) {
		this((long) left, (long) top, (long) width, (long) height, maxPerNode);
	}

	private Quadtree(long left, long top, long width, long height, int maxPerNode) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.maxPerNode = maxPerNode;
	}

	public void insert(T element) {
		count++;
		if (children == null) {
			elements.add(element);
			// a node whose quarters would be empty (width 1) keeps all its elements
			if (elements.size() > maxPerNode && width > 1 && height > 1)
				split();
		} else
			childFor(element).insert(element);
	}

	@SuppressWarnings("unchecked")
	private void split() {
		long halfWidth = width / 2;
		long halfHeight = height / 2;
		children = new Quadtree[] {
				new Quadtree<T>(left, top, halfWidth, halfHeight, maxPerNode),
				new Quadtree<T>(left + halfWidth, top, width - halfWidth, halfHeight, maxPerNode),
				new Quadtree<T>(left, top + halfHeight, halfWidth, height - halfHeight, maxPerNode),
				new Quadtree<T>(left + halfWidth, top + halfHeight, width - halfWidth, height - halfHeight, maxPerNode) };
		List<T> old = elements;
		elements = null;
		for (T element : old)
			childFor(element).count++;
		for (T element : old)
			childFor(element).elements.add(element);
		for (Quadtree<T> child : children)
			if (child.elements.size() > maxPerNode && child.width > 1 && child.height > 1)
				child.split();
	}

	private Quadtree<T> childFor(T element) {
		int index = (element.getX() >= left + width / 2 ? 1 : 0) + (element.getY() >= top + height / 2 ? 2 : 0);
		return children[index];
	}

	/**
	 * Hands every element with left &lt;= x &lt;= right and top &lt;= y &lt;= bottom to the query
	 * until it returns false.
	 */
	public void query(Rect r, IQuadQuery q) {
		queryNode(r, q);
	}

	private boolean queryNode(Rect r, IQuadQuery q) {
		if (r.right < left || r.left >= left + width || r.bottom < top || r.top >= top + height)
			return true;
		if (children == null) {
			for (T element : elements) {
				int x = element.getX();
				int y = element.getY();
				if (x >= r.left && x <= r.right && y >= r.top && y <= r.bottom && !q.entryInBounds(element))
					return false;
			}
			return true;
		}
		for (Quadtree<T> child : children)
			if (!child.queryNode(r, q))
				return false;
		return true;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " {left: " + left + " top: " + top + " width: " + width + " height: " + height + " count: " + count + "}";
	}
}
