package check;

import static check.CheckThat.*;
import static check.CheckThat.Condition.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * One test for each job in ../shared/JOBS.md, called as a course's test suite calls CheckThat.
 */
public class JobsTest extends CheckTestBase {
	@Test
	public void job12TestClassHasItsTestMethods() {
		theClass("x.PointTests").hasNoArgTestMethods("moves").hasTestMethodWithParams("movesBy", "int");
		assertEquals("Class PointTests is missing tester method nope", failure(() -> theClass("x.PointTests").hasNoArgTestMethods("nope")));
	}

	@Test
	public void job17ReportsInHungarian() {
		Lang.setLang("hu");
		assertEquals("A x.Point osztály tartalmából hiányzik Point.y adattag", failure(() -> theClass("x.Point").hasField("y: int")));
		assertEquals("A %s osztály nem létezik", Msg.MISSING_CLASS.getFormat("hu"));
	}

	@Test
	public void job14OptionalChecksEndWithTheirType() {
		theClass("x.Point").optionally().hasMethodWithNoParams("jump");
		assertEquals("class Point does not contain method Point.jump()", failure(() -> theClass("x.Point").hasMethodWithNoParams("jump")));
	}
}
