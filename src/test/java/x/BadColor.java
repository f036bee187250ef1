/*
 * Enum whose only constant, Red, breaks the all-caps rule.
 */
package x;

public enum BadColor {
	Red
}
