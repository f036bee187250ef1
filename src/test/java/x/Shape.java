/*
 * Abstract parent whose abstract area the subclasses override.
 */
package x;

public abstract class Shape {
	public abstract double area();
}
