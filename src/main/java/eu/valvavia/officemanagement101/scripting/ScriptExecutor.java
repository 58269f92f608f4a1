/*
 * Runs Lua source strings in one shared standard-library Globals. The constructor loads the
 * LuaGlobals and ExecuteScript libraries into it and hands it to ExecuteScript, so it must run
 * before scripts use those functions. execute compiles and then calls the chunk, logging and
 * returning false on a LuaError in either step.
 */
package eu.valvavia.officemanagement101.scripting;

import eu.valvavia.officemanagement101.log.Log;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.JsePlatform;

public final class ScriptExecutor {

	private static Globals globals = JsePlatform.standardGlobals();
	private static LuaValue chunk;

	public ScriptExecutor() {
		globals.load(LuaGlobals.getInstance());
		globals.load(ExecuteScript.getInstance());
		ExecuteScript.getInstance().setGlobals(globals);
	}

	public static boolean execute(String code) {
		try {
			// A compile error stops execution here, before any code runs.
			chunk = globals.load(code);
		} catch (LuaError e) {
			Log.error("LUA ERROR! " + e.getMessage());
			return false;
		}
		try {
			chunk.call();
		} catch (LuaError e) {
			Log.error("LUA ERROR! " + e.getMessage());
			return false;
		}
		return true;
	}

}
