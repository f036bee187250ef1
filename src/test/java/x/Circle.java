/*
 * Concrete Shape implementing Measurable, with fixed area and perimeter values.
 */
package x;

public class Circle extends Shape implements Measurable {
	@Override
	public double area() {
		return 3;
	}

	@Override
	public double perimeter() {
		return 6;
	}
}
