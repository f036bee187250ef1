/*
 * Generic class with a field whose type is T.
 */
package x;

public class Box<T> {
	private T value;
}
