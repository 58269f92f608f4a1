package eu.valvavia.officemanagement101.scripting;

import com.badlogic.gdx.files.FileHandle;

import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.log.Log;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;

/**
 * A Lua script file run in its own environment. Names the script defines stay in that environment,
 * so every script may define init, update and so on; names it does not define are looked up in the
 * shared globals.
 */
public class LuaScript implements Script {

	private String key;
	private Globals globals;
	private LuaTable environment;
	private boolean loaded;
	/**
	 * Results of the last call; null when the last call did not run.
	 */
	private Varargs results;

	/**
	 * Loads and runs the file the key resolves to through the script index references. A key that
	 * no index knows is used as the file path itself.
	 */
	public LuaScript(String key, Globals globals) {
		this.key = key;
		this.globals = globals;
		reload();
	}

	@Override
	public boolean executeInit(Object... objects) {
		return executeFunction("init", objects);
	}

	/**
	 * Calls the function the script itself defines. Arguments that are LuaValues are passed as they
	 * are, the others are coerced. False when the script is not loaded, has no such function or the
	 * call raised a Lua error.
	 */
	@Override
	public boolean executeFunction(String functionName, Object... objects) {
		results = null;
		if (!hasFunction(functionName)) {
			return false;
		}
		LuaValue[] args = new LuaValue[objects.length];
		for (int i = 0; i < objects.length; i++) {
			args[i] = objects[i] instanceof LuaValue ? (LuaValue) objects[i] : CoerceJavaToLua.coerce(objects[i]);
		}
		try {
			results = environment.rawget(functionName).invoke(args);
		} catch (LuaError e) {
			Log.error("LUA ERROR! " + key + "." + functionName + ": " + e.getMessage());
			return false;
		}
		return true;
	}

	public boolean hasFunction(String functionName) {
		return loaded && environment.rawget(functionName).isfunction();
	}

	public Varargs getResults() {
		return results;
	}

	@Override
	public boolean canExecute() {
		return loaded;
	}

	/**
	 * Reads the file again and runs it in a fresh environment.
	 */
	@Override
	public boolean reload() {
		loaded = false;
		results = null;
		String path = ScriptManager.getScriptPath(key);
		if (path == null) {
			path = key;
		}
		FileHandle file = FileManager.getFileHandle(path);
		if (!file.exists()) {
			return false;
		}
		environment = new LuaTable();
		LuaTable metatable = new LuaTable();
		metatable.set(LuaValue.INDEX, globals);
		environment.setmetatable(metatable);
		try {
			globals.load(file.readString(), path, environment).call();
		} catch (LuaError e) {
			Log.error("LUA ERROR! " + path + ": " + e.getMessage());
			return false;
		}
		loaded = true;
		return true;
	}

}
