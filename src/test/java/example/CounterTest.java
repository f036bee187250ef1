/*
 * A course test in two ordered steps. structure checks Counter's parent, field, getter, int
 * constructor and increment's return type. incrementAddsOne then exercises behaviour, but
 * CheckThat's functionalTest condition can disable it, with the reason that it only runs when all
 * structural tests succeed.
 */
package example;

import static check.CheckThat.*;
import static check.CheckThat.Condition.GETTER;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.condition.DisabledIf;

import check.CheckThat;

/**
 * The example: a course's test of a submitted class, structure first, then behaviour.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class CounterTest {
	@Test
	@Order(1)
	public void structure() {
		theClass("example.Counter", withParent("Object"))
			.hasField("count: int").thatIs(madeWithUsualModifiers()).thatHas(GETTER)
			.hasConstructor(withArgs("int"))
			.hasMethodWithNoParams("increment").thatReturns("int");
	}

	@Test
	@Order(2)
	@DisabledIf(value = CheckThat.functionalTest, disabledReason = CheckThat.onlyRunsWhenAllStructuralTestsSucceed)
	public void incrementAddsOne() {
		Counter counter = new Counter(1);
		assertEquals(2, counter.increment());
		assertEquals(2, counter.getCount());
	}
}
