package check;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.function.Executable;

/**
 * Runs each test in English and puts back the statics that checks change, so test order does not matter.
 */
abstract class CheckTestBase {
	private boolean wasAllOk;
	private CheckThat.Lang lang;

	@BeforeEach
	void inEnglish() {
		wasAllOk = CheckThat.isAllPreviousTestsOK;
		lang = CheckThat.usedLang;
		CheckThat.usedLang = CheckThat.Lang.EN;
	}

	@AfterEach
	void restore() {
		CheckThat.isAllPreviousTestsOK = wasAllOk;
		CheckThat.usedLang = lang;
	}

	static String failure(Executable check) {
		return assertThrows(AssertionError.class, check).getMessage();
	}
}
