/*
 * Circle subclass declaring nothing, so it inherits area and its constructor.
 */
package x;

public class Ring extends Circle {
}
