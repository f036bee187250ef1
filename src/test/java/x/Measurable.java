/*
 * Functional interface whose single method, perimeter, is annotated as such.
 */
package x;

@FunctionalInterface
public interface Measurable {
	double perimeter();
}
