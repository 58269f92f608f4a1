/*
 * Runs Lua functions through ScriptManager against the scripts listed in test_index.json under
 * scripting/, which are added once for the class and removed afterwards, along with the headless
 * application. A successful call leaves its return values readable by script name; a missing
 * script or function makes the call return false and leaves no results.
 */
package eu.valvavia.officemanagement101.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.headless.HeadlessApplication;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.luaj.vm2.Varargs;

public class ScriptManagerTest {

	private static HeadlessApplication application;

	@BeforeClass
	public static void setUp() {
		application = new HeadlessApplication(new ApplicationAdapter() {
		});
		ScriptManager.addScriptIndexReference("test_index.json", "scripting/", 10);
	}

	@AfterClass
	public static void tearDown() {
		ScriptManager.removeScriptIndexReference("test_index.json", "scripting/");
		application.exit();
	}

	@Test
	public void functionRunsWithArgumentsAndResultsAreReadBack() {
		assertTrue(ScriptManager.executeFunction("Sum", "sum", 2, 3));
		Varargs results = ScriptManager.getScriptResults("Sum");
		// Sum's sum returns 2 + 3 = 5 and then "done", read as the first and second Varargs.
		assertEquals(5, results.arg1().toint());
		assertEquals("done", results.arg(2).tojstring());
	}

	@Test
	public void missingScriptOrFunctionAnswersFalse() {
		assertFalse(ScriptManager.executeFunction("Missing", "sum", 2, 3));
		assertNull(ScriptManager.getScriptResults("Missing"));
		// Even for the known script Sum, a missing function must leave getScriptResults null,
		// whichever test ran first.
		assertFalse(ScriptManager.executeFunction("Sum", "missing", 2, 3));
		assertNull(ScriptManager.getScriptResults("Sum"));
	}

}
