/*
 * A luaj library function: when Globals.load calls it, it installs four Lua functions into the
 * environment it is given. ExecuteScript, GetScriptResults and GetScriptResult delegate to
 * ScriptManager, and Run builds a LuaScript with the static globals, so setGlobals must be called
 * before Run is used. Each function checks its argument types first, logs an error and returns Lua
 * false on a mismatch.
 */
package eu.valvavia.officemanagement101.scripting;

import eu.valvavia.officemanagement101.log.Log;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

public final class ExecuteScript extends TwoArgFunction {

	/**
	 * A single shared instance; globals is static, so it is shared by every instance.
	 */
	private static ExecuteScript instance = new ExecuteScript();
	private static Globals globals;

	public ExecuteScript() {
	}

	@Override
	public LuaValue call(LuaValue modname, LuaValue env) {
		// Globals.load passes the environment here; registering on it makes the functions visible
		// to all scripts run in those Globals.
		env.set("ExecuteScript", new ExecuteScriptImplementation());
		env.set("GetScriptResults", new GetScriptResultsImplementation());
		env.set("GetScriptResult", new GetScriptResultImplementation());
		env.set("Run", new RunImplementation());
		return env;
	}

	public static ExecuteScript getInstance() {
		return instance;
	}

	public void setGlobals(Globals newGlobals) {
		globals = newGlobals;
	}

	static class ExecuteScriptImplementation extends ThreeArgFunction {

		@Override
		public LuaValue call(LuaValue key, LuaValue functionName, LuaValue objects) {
			if (!key.isstring()) {
				Log.error("The first parameter of ExecuteScript has to be a string");
				return LuaValue.valueOf(false);
			}
			if (!functionName.isstring()) {
				Log.error("The second parameter of ExecuteScript has to be a string");
				return LuaValue.valueOf(false);
			}
			if (!objects.istable()) {
				Log.error("The third parameter of ExecuteScript has to be a table");
				return LuaValue.valueOf(false);
			}
			// convert the objects LuaTable into Object array
			LuaTable luaTable = objects.checktable();
			// Lua tables are 1-based, so entries 1..length go to indices 0..length-1. For example,
			// {a, b} becomes [a, b]. The entries stay LuaValues and are not converted to Java
			// types.
			Object objectArray[] = new Object[luaTable.length()];
			for (int i = 0; i < luaTable.length(); i++) {
				objectArray[i] = luaTable.get(i + 1);
			}

			return LuaValue.valueOf(ScriptManager.executeFunctionParamsAsArray(
					key.toString(),
					functionName.toString(),
					objectArray));
		}
	}

	static class GetScriptResultsImplementation extends OneArgFunction {

		@Override
		public LuaValue call(LuaValue key) {
			if (!key.isstring()) {
				Log.error("The first parameter of GetScriptResults has to be a string");
				return LuaValue.valueOf(false);
			}
			// Packs every result value into an array table starting at index 1.
			return LuaValue.tableOf(ScriptManager.getScriptResults(key.toString()), 1);
		}

	}

	static class GetScriptResultImplementation extends OneArgFunction {

		@Override
		public LuaValue call(LuaValue key) {
			if (!key.isstring()) {
				Log.error("The first parameter of GetScriptResult has to be a string");
				return LuaValue.valueOf(false);
			}
			// Only the first result value is returned.
			return ScriptManager.getScriptResults(key.toString()).arg1();
		}

	}

	static class RunImplementation extends OneArgFunction {

		@Override
		public LuaValue call(LuaValue key) {
			if (!key.isstring()) {
				Log.error("The first parameter of Run has to be a string");
				return LuaValue.valueOf(false);
			}
			// Builds a script for the key with the shared globals and reports canExecute() as a
			// Lua boolean.
			LuaScript script = new LuaScript(key.toString(), globals);
			return LuaValue.valueOf(script.canExecute());
		}
	}

}
