/*
 * Test methods moves and movesBy(int), used by the test-method checks.
 */
package x;

import org.junit.jupiter.api.Test;

public class PointTests {
	@Test
	public void moves() {
	}

	@Test
	public void movesBy(int dx) {
	}
}
