/*
 * Enum with three all-caps constants in the order RED, GREEN, BLUE.
 */
package x;

public enum Color {
	RED, GREEN, BLUE
}
