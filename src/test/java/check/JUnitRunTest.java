/*
 * Runs GateFixture through the JUnit Jupiter engine test kit and checks which of its tests
 * succeed, fail or are skipped, and with what reason. It then inspects the stack trace of the
 * failure it reports, once as is and once with verbose traces. Finally it captures System.err to
 * see how an exception thrown in another thread is printed. runGateFixture sets up CheckThat's
 * statics before each engine run, and CheckTestBase restores the all-OK flag and the language
 * after each test.
 */
package check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.testkit.engine.EngineTestKit;
import org.junit.platform.testkit.engine.Event;
import org.junit.platform.testkit.engine.EventType;
import org.junit.platform.testkit.engine.Events;

import x.GateFixture;

/**
 * Jobs 15, 16 and 18: what JUnit makes of CheckThat's gates and reports when it runs a course's test class.
 */
public class JUnitRunTest extends CheckTestBase {
	/**
	 * Sets CheckThat.it to null and the all-OK flag to true so the fixture's gates start fresh.
	 * The finally restores the earlier it even if the engine throws. The flag itself is put back
	 * by CheckTestBase after the test.
	 */
	private static Events runGateFixture() {
		CheckThat previous = CheckThat.it;
		CheckThat.it = null;
		CheckThat.isAllPreviousTestsOK = true;
		try {
			return EngineTestKit.engine("junit-jupiter").selectors(selectClass(GateFixture.class)).execute().testEvents();
		} finally {
			CheckThat.it = previous;
		}
	}

	/**
	 * Builds "displayName STATUS". A skipped event carries no TestExecutionResult but a String
	 * reason, so it becomes, for example, "unknownField() SKIPPED Field zz of type int is
	 * unknown".
	 */
	private static String outcome(Event event) {
		return event.getTestDescriptor().getDisplayName() + " " + event.getPayload(TestExecutionResult.class)
			.map(result -> result.getStatus().toString())
			.orElseGet(() -> "SKIPPED " + event.getPayload(String.class).orElse(""));
	}

	@Test
	public void gatesAndRequiredFieldsDecideWhichTestsRun() {
		String skipped = "SKIPPED " + CheckThat.onlyRunsWhenAllStructuralTestsSucceed;
		// STARTED events are dropped so that each test adds one entry: its finished or skipped
		// event.
		List<String> outcomes = runGateFixture().stream().filter(e -> e.getType() != EventType.STARTED).map(JUnitRunTest::outcome).toList();
		// The gated tests at orders 3 and 4 pass because only structure() has run before them.
		// After failingStructure fails, the same gates at orders 8 and 9 skip with the shared
		// reason.
		assertEquals(List.of("beforeAnyType() SKIPPED no type", "structure() SUCCESSFUL", "functionalBefore() SUCCESSFUL",
			"gatedBefore() SUCCESSFUL", "knownField() SUCCESSFUL", "unknownField() SKIPPED Field zz of type int is unknown",
			"failingStructure() FAILED", "functionalAfter() " + skipped, "gatedAfter() " + skipped), outcomes);
	}

	private static List<String> frameClasses(Throwable report) {
		return Arrays.stream(report.getStackTrace()).map(StackTraceElement::getClassName).toList();
	}

	@Test
	public void reportsCarryNoFramesOfCheckThatOrJUnitUnlessVerbose() {
		// The first failed event here is failingStructure, whose throwable is the report examined
		// below.
		Throwable report = runGateFixture().failed().stream().findFirst().orElseThrow()
			.getRequiredPayload(TestExecutionResult.class).getThrowable().orElseThrow();
		assertEquals("class x.Point is missing field Point.y", report.getMessage());
		// The top frame must be the fixture's own method, and no frame may come from CheckThat,
		// its nested classes or JUnit. The supplier prints the frames if this fails.
		assertEquals(GateFixture.class.getName(), frameClasses(report).get(0));
		assertTrue(frameClasses(report).stream().noneMatch(c -> c.startsWith("check.CheckThat") || c.startsWith("org.junit.")), frameClasses(report)::toString);
		// The flag is saved and restored in finally so that a failing assertion cannot leave
		// verbose traces on for later tests.
		boolean verbose = CheckThat.verboseStackTrace;
		CheckThat.verboseStackTrace = true;
		try {
			// With verbose traces on, the same missing-field failure keeps CheckThat's frames.
			assertTrue(frameClasses(assertThrows(AssertionError.class, () -> CheckThat.theClass("x.Point").hasField("y: int"))).contains(CheckThat.class.getName()));
		} finally {
			CheckThat.verboseStackTrace = verbose;
		}
	}

	@Test
	public void exceptionsInOtherThreadsAreReportedWithTrimmedTraces() throws InterruptedException {
		// A check runs before the worker starts. The report below is then expected to show this
		// class's frame but no java.lang.Thread frame.
		CheckThat.theClass("x.Point");
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// The report is expected on System.err, so it is swapped for an autoflushing buffer and
		// restored in finally.
		System.setErr(new PrintStream(captured, true));
		try {
			Thread worker = new Thread(() -> {
				throw new IllegalStateException("boom in worker");
			}, "worker");
			worker.start();
			// join returns only after the worker, including its uncaught-exception report, has
			// finished, so the buffer is complete before it is read.
			worker.join();
		} finally {
			System.setErr(err);
		}
		String report = captured.toString();
		assertTrue(report.startsWith("Exception in thread \"worker\" java.lang.IllegalStateException: boom in worker"), report);
		assertTrue(report.contains("at check.JUnitRunTest"), report);
		assertFalse(report.contains("java.lang.Thread"), report);
	}
}
