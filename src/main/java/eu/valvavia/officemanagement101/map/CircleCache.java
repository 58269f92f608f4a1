/*
 * Computes the integer points on a circle's outline with the midpoint circle algorithm and caches
 * one array per radius in a lazily created static map. The constructor pre-fills radii 1 to 14.
 */
package eu.valvavia.officemanagement101.map;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.kryo.util.ObjectMap;

import java.util.Comparator;

public final class CircleCache {

	/**
	 * Shared by all instances and keyed by radius; getCircle hands out the cached array itself.
	 */
	private static ObjectMap<Integer, Vector2[]> circleCache;

	public CircleCache() {
		for (int r = 1; r < 15; ++r) {
			getCircle(r);
		}
	}

	/**
	 * Get circle outline points for radius, computed with the midpoint circle algorithm and cached
	 *
	 * @param radius Radius
	 * @return Unique outline points sorted by y, then x
	 */
	public static Vector2[] getCircle(final int radius) {
		if (circleCache == null) {
			circleCache = new ObjectMap<Integer, Vector2[]>();
		}

		if (circleCache.containsKey(radius)) {
			return circleCache.get(radius);
		}

		final Array<Vector2> circleArray = new Array<Vector2>(Vector2.class);

		// The integer division truncates toward zero: radius 1 gives 1/4 = 0, radius 3 gives -7/4
		// = -1.
		int m = 5 - 4 * radius;
		m /= 4;
		int x = 0;
		int y = radius;
		
		// Each step adds the eight octant reflections; when x is 0 or x equals y, some coincide.
		// Radius 1 yields eight points but only four unique ones.
		do {

			circleArray.add(new Vector2(x, y));
			circleArray.add(new Vector2(x, -y));
			circleArray.add(new Vector2(-x, y));
			circleArray.add(new Vector2(-x, -y));
			circleArray.add(new Vector2(y, x));
			circleArray.add(new Vector2(y, -x));
			circleArray.add(new Vector2(-y, x));
			circleArray.add(new Vector2(-y, -x));

			// A negative m keeps y; otherwise y steps inward.
			if (m < 0) {
				m = m + 2 * x + 1;
			} else {
				m = m + 2 * (x - y) + 1;
				--y;
			}

		} while (++x <= y);

		// Sorting puts equal points next to each other so the loop below can drop them.
		circleArray.sort(new Comparator<Vector2>() {
			@Override
			public int compare(final Vector2 a, final Vector2 b) {
				if (a.y < b.y) {
					return -1;
				} else if (a.y > b.y) {
					return 1;
				} else if (a.x < b.x) {
					return -1;
				} else if (a.x > b.x) {
					return 1;
				}
				return 0;
			}
		});

		final Array<Vector2> trimmedArray = new Array<Vector2>(false, circleArray.size, Vector2.class);

		// Drop duplicate points, which are adjacent after sorting
		Vector2 previousVector = null;
		for (final Vector2 vector : circleArray) {
			if (previousVector == null) {
				trimmedArray.add(vector);
			} else {
				if (vector.x != previousVector.x || vector.y != previousVector.y) {
					trimmedArray.add(vector);
				}
			}
			previousVector = vector;
		}
		final Vector2[] circle = trimmedArray.toArray();

		circleCache.put(radius, circle);

		return circle;
	}

}
