/*
 * Main subject of the checks: a Comparable Shape with private fields x and label, accessors only
 * for x, and a constructor declaring IOException. It also has a deprecated move and overrides of
 * area, compareTo, equals, hashCode and toString.
 */
package x;

public class Point extends Shape implements Comparable<Point> {
	@Deprecated
	private int x;
	private String label;

	public Point(int x, String label) throws java.io.IOException {
		this.x = x;
		this.label = label;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	@Deprecated
	public void move(int dx) throws CloneNotSupportedException {
		x += dx;
	}

	@Override
	public double area() {
		return 0;
	}

	@Override
	public int compareTo(Point other) {
		return Integer.compare(x, other.x);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Point p && p.x == x;
	}

	@Override
	public int hashCode() {
		return x;
	}

	@Override
	public String toString() {
		return label;
	}
}
