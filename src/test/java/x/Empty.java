/*
 * Declares no members, so only the implicit constructor exists.
 */
package x;

public class Empty {
}
