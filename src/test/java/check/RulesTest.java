package check;

import static check.CheckThat.*;
import static check.CheckThat.Condition.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The rules and error paths that the jobs rest on.
 */
public class RulesTest extends CheckTestBase {
	@Test
	public void forbiddenMethodsFailOnlyWhenPresent() {
		theClass("x.Point").hasField("label: String").thatHasNo(GETTER, SETTER);
		theClass("x.Empty").hasNo(EQUALITY_CHECK);
		assertEquals("A GETTER method was found for field in class Point: field Point.x",
			failure(() -> theClass("x.Point").hasField("x: int").thatHasNo(GETTER)));
		assertEquals("A EQUALITY_CHECK method was found for field in class Point: class Point",
			failure(() -> theClass("x.Point").hasNo(EQUALITY_CHECK)));
		assertEquals("x.Empty does not have a default constructor", failure(() -> theClass("x.Empty").hasNo(DEFAULT_CONSTRUCTOR)));
	}
}
