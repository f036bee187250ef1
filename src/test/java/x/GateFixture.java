/*
 * Nine tests run in a fixed order so JUnitRunTest can see how CheckThat's gates react to the
 * checks run before them. Gated tests before the failing field check at order 7 pass, and the same
 * gates after it are skipped. RequiresField runs or skips a test depending on whether Point has
 * the named field.
 */
package x;

import static check.CheckThat.theClass;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.condition.DisabledIf;

import check.CheckThat;

/**
 * A course's test class in small, run by JUnitRunTest through the JUnit engine.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class GateFixture {
	@Test
	@Order(1)
	@DisabledIf(value = CheckThat.notApplicable, disabledReason = "no type")
	public void beforeAnyType() {
	}

	@Test
	@Order(2)
	public void structure() {
		theClass("x.Point").hasField("x: int");
	}

	@Test
	@Order(3)
	@DisabledIf(value = CheckThat.functionalTest, disabledReason = CheckThat.onlyRunsWhenAllStructuralTestsSucceed)
	public void functionalBefore() {
	}

	@Test
	@Order(4)
	@DisabledIf(value = CheckThat.structuralTestsFailed, disabledReason = CheckThat.onlyRunsWhenAllStructuralTestsSucceed)
	public void gatedBefore() {
	}

	@Test
	@Order(5)
	@CheckThat.RequiresField("x: int")
	public void knownField() {
	}

	@Test
	@Order(6)
	@CheckThat.RequiresField("zz: int")
	public void unknownField() {
	}

	@Test
	@Order(7)
	public void failingStructure() {
		// Point has no field y, so this fails and turns the later gates to skip.
		theClass("x.Point").hasField("y: int");
	}

	@Test
	@Order(8)
	@DisabledIf(value = CheckThat.functionalTest, disabledReason = CheckThat.onlyRunsWhenAllStructuralTestsSucceed)
	public void functionalAfter() {
	}

	@Test
	@Order(9)
	@DisabledIf(value = CheckThat.structuralTestsFailed, disabledReason = CheckThat.onlyRunsWhenAllStructuralTestsSucceed)
	public void gatedAfter() {
	}
}
