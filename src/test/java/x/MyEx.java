/*
 * A checked exception, since it extends Exception and not RuntimeException.
 */
package x;

public class MyEx extends Exception {
}
