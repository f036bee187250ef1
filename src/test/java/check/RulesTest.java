/*
 * Covers the rules beneath the job checks, including forbidden members, abstractness reports,
 * where annotations are read, inherited implementations, large enum counts, gathered failures, and
 * language chosen by system property. Like JobsTest, it checks package x and compares whole
 * messages. It relies on CheckTestBase for English and restored statics.
 */
package check;

import static check.CheckThat.*;
import static check.CheckThat.Condition.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/**
 * The rules and error paths that the jobs rest on.
 */
public class RulesTest extends CheckTestBase {
	@Test
	public void forbiddenMethodsFailOnlyWhenPresent() {
		// label has no accessors, so forbidding GETTER and SETTER passes. x has getX, so
		// forbidding GETTER fails below.
		theClass("x.Point").hasField("label: String").thatHasNo(GETTER, SETTER);
		theClass("x.Empty").hasNo(EQUALITY_CHECK);
		assertEquals("A GETTER method was found for field in class Point: field Point.x",
			failure(() -> theClass("x.Point").hasField("x: int").thatHasNo(GETTER)));
		assertEquals("A EQUALITY_CHECK method was found for field in class Point: class Point",
			failure(() -> theClass("x.Point").hasNo(EQUALITY_CHECK)));
		// Empty's implicit no-arg constructor makes forbidding DEFAULT_CONSTRUCTOR fail.
		assertEquals("x.Empty does not have a default constructor", failure(() -> theClass("x.Empty").hasNo(DEFAULT_CONSTRUCTOR)));
	}

	@Test
	public void abstractnessReportsSayWhatIsExpected() {
		// Shape.area is abstract and Point.area has a body, so each expectation contradicts the
		// code, and the report states what was expected.
		assertEquals("method area must be implemented", failure(() -> theClass("x.Shape").hasMethodWithNoParams("area").thatIs(FULLY_IMPLEMENTED)));
		assertEquals("method area must not be implemented", failure(() -> theClass("x.Point").hasMethodWithNoParams("area").thatIs(NOT_IMPLEMENTED)));
		Lang.setLang("hu");
		assertEquals("A area metódus az elvárásokkal szemben nem rendelkezik megvalósítással",
			failure(() -> theClass("x.Shape").hasMethodWithNoParams("area").thatIs(FULLY_IMPLEMENTED)));
	}

	@Test
	public void defaultConstructorIsTheOnlyOneAndTakesNoArguments() {
		// Empty has only its implicit no-arg constructor, while Point's one constructor takes two
		// parameters.
		theClass("x.Empty").has(DEFAULT_CONSTRUCTOR);
		assertEquals("x.Point does not have a default constructor", failure(() -> theClass("x.Point").has(DEFAULT_CONSTRUCTOR)));
	}

	@Test
	public void annotationsAreReadOffTheMemberInspectedLast() {
		theInterface("x.Measurable").thatHasAnnotation("FunctionalInterface");
		theClass("x.Point").hasMethod("move", withParams("int")).thatHasAnnotation("Deprecated");
		theClass("x.Point").hasField("x: int").thatHasAnnotation("Deprecated");
		// hasField after hasMethod makes label the inspected member, so Deprecated is sought on
		// label, which lacks it, although move has it.
		assertEquals("The field Point.label has no annotation Deprecated",
			failure(() -> theClass("x.Point").hasMethod("move", withParams("int")).hasField("label: String").thatHasAnnotation("Deprecated")));
	}

	@Test
	public void implementedMethodsComeFromTheParents() {
		// Point overrides Shape's abstract area and Circle implements Measurable's perimeter,
		// while getX overrides nothing.
		theClass("x.Point").implementsMethod("area");
		theClass("x.Circle").implementsMethod("perimeter");
		assertEquals("Method getX not found in x.Point", failure(() -> theClass("x.Point").implementsMethod("getX")));
		// Ring declares no area of its own; it only inherits Circle's.
		assertEquals("Method area does not implement x.Ring", failure(() -> theClass("x.Ring", withParent("x.Circle")).implementsMethod("area")));
	}

	@Test
	public void enumCountsCompareByValueAtAnySize() {
		// 130 lies beyond the -128..127 range of cached boxed Integers, so a boxed count compared
		// by reference could not match.
		String[] constants = IntStream.range(0, 130).mapToObj(i -> "C" + i).toArray(String[]::new);
		theEnum("x.Big").hasEnumElements(constants);
		assertEquals("The element count of enum x.Big is wrong", failure(() -> theEnum("x.Big").hasEnumElements("C0", "C1")));
	}

	@Test
	public void shortReportsKeepEveryFailureAndHideTheCause() {
		// Point.x is neither final nor static, so both conditions fail, and both failures are kept
		// rather than only the first.
		ToThePoints both = assertThrows(ToThePoints.class, () -> theClass("x.Point").hasField("x: int").thatIs(NOT_MODIFIABLE, USABLE_WITHOUT_INSTANCE));
		assertEquals(2, both.getFailures().size());
		// The wrapped AssertionError becomes a ToThePoint whose message is the simple class name
		// plus message, with no cause attached.
		ToThePoint other = assertThrows(ToThePoint.class, () -> shortenFailMsg(() -> {
			throw new AssertionError("boom");
		}));
		assertEquals("AssertionError: boom", other.getMessage());
		assertNull(other.getCause());
	}

	/**
	 * The language is chosen once, when CheckThat loads, so it is read off a copy of the class loaded afresh.
	 */
	private static String languageLoadedWith(String property, String value) throws Exception {
		// setProperty returns the earlier value, which the finally puts back, or clears the
		// property if there was none.
		String previous = System.setProperty(property, value);
		URL classes = CheckThat.class.getProtectionDomain().getCodeSource().getLocation();
		// This child loader defines CheckThat and its nested classes itself from the same location
		// instead of asking its parent. Their static initialisation therefore runs again under the
		// new property, while all other classes still come from the parent.
		try (URLClassLoader fresh = new URLClassLoader(new URL[]{classes}, CheckThat.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.startsWith(CheckThat.class.getName())) {
					return super.loadClass(name, resolve);
				}
				// Reusing an already loaded class under the loading lock avoids defining the same
				// class twice.
				synchronized (getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					return loaded != null ? loaded : findClass(name);
				}
			}
		}) {
			// The fresh copy is a different class from this test's CheckThat, so usedLang is read
			// reflectively and its constant name is returned.
			return fresh.loadClass(CheckThat.class.getName()).getField("usedLang").get(null).toString();
		} finally {
			if (previous == null) {
				System.clearProperty(property);
			} else {
				System.setProperty(property, previous);
			}
		}
	}

	@Test
	public void languagePropertiesChooseHungarian() throws Exception {
		// Both a "checks" value containing lang-hu and a "lang" value in mixed case are expected
		// to select HU.
		assertEquals("HU", languageLoadedWith("checks", "x_and_lang-hu"));
		assertEquals("HU", languageLoadedWith("lang", "Hu"));
	}
}
