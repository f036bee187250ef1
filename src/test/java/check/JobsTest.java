/*
 * Exercises CheckThat's public checks against the small types in package x, one test per job. Each
 * test first runs checks that should pass, then uses failure from CheckTestBase to assert the
 * exact English message of a check that should fail. Messages are compared as whole strings, so
 * any change to report wording must be mirrored here.
 */
package check;

import static check.CheckThat.*;
import static check.CheckThat.Condition.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;
import java.util.Set;

import javax.lang.model.element.Modifier;

import org.junit.jupiter.api.Test;

/**
 * One test for each job in ../shared/JOBS.md, called as a course's test suite calls CheckThat. Job 11 is
 * tested in RulesTest, and jobs 15, 16 and 18, which JUnit's run of a test class shows, in JUnitRunTest.
 */
public class JobsTest extends CheckTestBase {
	@Test
	public void job1ClassWithParentAndInterfaces() throws ClassNotFoundException {
		theClass("x.Point", withParent("x.Shape"), withInterface("Comparable"));
		theClassWithParent("x.Point", "x.Shape");
		// Point's parent is Shape, not Empty, so this parent check fails.
		assertEquals("Class x.Point should have x.Empty as the parent class", failure(() -> theClass("x.Point", withParent("x.Empty"))));
		assertEquals("class x.Nope does not exist", failure(() -> theClass("x.Nope")));
		// Color exists but is an enum, which gives "not a class" rather than "does not exist".
		assertEquals("x.Color is not a class", failure(() -> theClass("x.Color")));
	}

	@Test
	public void job2CheckedAndUncheckedExceptions() {
		theCheckedException("x.MyEx");
		// MyEx extends Exception directly, so it is checked, and the unchecked check fails.
		assertEquals("x.MyEx is not an unchecked exception", failure(() -> theUncheckedException("x.MyEx")));
	}

	@Test
	public void job3Interface() {
		theInterface("x.Measurable");
		assertEquals("x.Point is not an interface", failure(() -> theInterface("x.Point")));
	}

	@Test
	public void job4EnumConstantsInCapsAndInOrder() {
		theEnum("x.Color").hasEnumElements("RED", "GREEN", "BLUE");
		// Color declares RED, GREEN, BLUE, so this swapped list fails on order. BadColor fails on
		// its constant Red with no element list given at all.
		assertEquals("enum x.Color contains its elements in the wrong order", failure(() -> theEnum("x.Color").hasEnumElements("GREEN", "RED", "BLUE")));
		assertEquals("Element 'Red' of enum x.BadColor is not in all caps", failure(() -> theEnum("x.BadColor")));
	}

	@Test
	public void job5Constructors() {
		// Point's only constructor takes (int, String), declares IOException, and matches the
		// types of fields x and label. Ring declares no constructor, so its implicit one matches
		// Circle's.
		theClass("x.Point").hasConstructor(withParams("int", "String")).thatThrows("java.io.IOException")
			.hasField("x: int").hasField("label: String").hasConstructor(withArgsSimilarToFields());
		theClass("x.Ring").hasConstructor(withArgsAsInParent());
		// Declaring the two-parameter constructor removes Point's implicit no-arg one.
		assertEquals("Class x.Point needs a constructor with the parameters ()", failure(() -> theClass("x.Point").hasNoArgConstructor()));
	}

	@Test
	public void job6FieldWithGetterAndSetter() {
		theClass("x.Point").hasField("x: int").thatIs(madeWithUsualModifiers()).thatHas(GETTER, SETTER);
		assertEquals("class x.Point is missing field Point.y", failure(() -> theClass("x.Point").hasField("y: int")));
	}

	@Test
	public void job7Methods() {
		// area is abstract in Shape and overridden in Point. move returns void and declares
		// CloneNotSupportedException, which is checked both by name and by class.
		theClass("x.Point").hasMethodWithNoParams("getX").thatReturns("int")
			.hasMethodWithNoParams("area").thatIsInheritedFrom("Shape")
			.hasMethod("move", withParams("int")).thatReturnsNothing().thatCanRaise("CloneNotSupportedException")
			.thatThrowsCheckedException(CloneNotSupportedException.class);
		assertEquals("class Point does not contain method Point.jump(int)", failure(() -> theClass("x.Point").hasMethod("jump", withParams("int"))));
		// getX declares no exception, so requiring IOException fails.
		assertEquals("method Point.getX() may not throw exception IOException",
			failure(() -> theClass("x.Point").hasMethodWithNoParams("getX").thatThrows("java.io.IOException")));
	}

	@Test
	public void job8Modifiers() {
		theClass("x.Point").thatIs(madeWithUsualModifiers()).hasMethodWithNoParams("getX").thatIs(INSTANCE_LEVEL, VISIBLE_TO_ALL);
		// A method with only ABSTRACT and no other options is expected to map first to
		// NOT_IMPLEMENTED.
		assertEquals(NOT_IMPLEMENTED, getStandardConditions(InspectedMemberType.METHOD, Optional.empty(), Optional.of(Set.of(Modifier.ABSTRACT)))[0]);
		// getX is not static, so this condition fails.
		assertEquals("method getX needs to be usable without an instance",
			failure(() -> theClass("x.Point").hasMethodWithNoParams("getX").thatIs(USABLE_WITHOUT_INSTANCE)));
	}

	@Test
	public void job9RequiredMethods() {
		// Point overrides toString, equals and compareTo, while Empty declares none of them.
		theClass("x.Point").has(TEXTUAL_REPRESENTATION, EQUALITY_CHECK, NATURAL_ORDERING);
		assertEquals("Missing method (TEXTUAL_REPRESENTATION) for class Empty", failure(() -> theClass("x.Empty").has(TEXTUAL_REPRESENTATION)));
	}

	@Test
	public void job10ParentClassAndInterface() {
		theClass("x.Point").thatHasParentClass("Shape").thatImplements("Comparable");
		assertEquals("Class x.Point does not implement interface Runnable", failure(() -> theClass("x.Point").thatImplements("Runnable")));
	}

	@Test
	public void job12TestClassHasItsTestMethods() {
		// PointTests declares moves() and movesBy(int), but not nope.
		theClass("x.PointTests").hasNoArgTestMethods("moves").hasTestMethodWithParams("movesBy", "int");
		assertEquals("Class PointTests is missing tester method nope", failure(() -> theClass("x.PointTests").hasNoArgTestMethods("nope")));
	}

	@Test
	public void job13GenericTypes() {
		// T resolves as a field type only after withTypeParameter declares it. Without that call
		// the same field check reports T as unknown.
		theClass("x.Box").withTypeParameter("T").hasField("value: T");
		assertEquals("Unknown type: T", failure(() -> theClass("x.Box").hasField("value: T")));
	}

	@Test
	public void job14OptionalChecksEndWithTheirType() {
		// Point has no jump method. After optionally() the check passes, but the same call without
		// it fails.
		theClass("x.Point").optionally().hasMethodWithNoParams("jump");
		assertEquals("class Point does not contain method Point.jump()", failure(() -> theClass("x.Point").hasMethodWithNoParams("jump")));
	}

	@Test
	public void job17ReportsInHungarian() {
		Lang.setLang("hu");
		// The language is switched for this test only, since CheckTestBase restores it.
		assertEquals("A x.Point osztály tartalmából hiányzik Point.y adattag", failure(() -> theClass("x.Point").hasField("y: int")));
		assertEquals("A %s osztály nem létezik", Msg.MISSING_CLASS.getFormat("hu"));
	}

	@Test
	public void job19ClassThatCannotBeLoaded() {
		// The error's slash-separated name a/b/C is reported with dots.
		assertEquals("class a.b.C does not exist", new NoClassFoundException(new NoClassDefFoundError("a/b/C")).toString());
	}
}
