package eu.valvavia.officemanagement101.scripting;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectIntMap;
import com.badlogic.gdx.utils.ObjectMap;

import eu.valvavia.officemanagement101.file.FileReference;

import org.luaj.vm2.Globals;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * Runs the functions of Lua scripts by script key. A key resolves through the registered script
 * index files, highest weight first; an index file is a JSON object of script key to script path,
 * e.g. {"Company": "scripts/company.lua"}, the path resolved through FileManager. Every call is
 * serialised, as the characters thread and the Twitch thread call in too.
 */
public final class ScriptManager {

	private static Globals globals = JsePlatform.standardGlobals();
	/**
	 * Registered index files, highest weight first; equal weights in order of registration.
	 */
	private static Array<FileReference> indexReferences = new Array<FileReference>(FileReference.class);
	/**
	 * Parsed index files and their registration counts, by directory + name.
	 */
	private static ObjectMap<String, JsonValue> indexes = new ObjectMap<String, JsonValue>();
	private static ObjectIntMap<String> referenceCounts = new ObjectIntMap<String>();
	/**
	 * One script per key, also for keys without a script; emptied whenever the index files change.
	 */
	private static ObjectMap<String, LuaScript> scripts = new ObjectMap<String, LuaScript>();

	static {
		globals.load(LuaGlobals.getInstance());
		globals.load(ExecuteScript.getInstance());
		ExecuteScript.getInstance().setGlobals(globals);
	}

	private ScriptManager() {
	}

	/**
	 * Registers an index file. A file already registered only counts one more registration and
	 * keeps its first weight.
	 */
	public static synchronized void addScriptIndexReference(String indexFileName, String directory, int weight) {
		String path = directory + indexFileName;
		if (referenceCounts.getAndIncrement(path, 0, 1) == 0) {
			FileReference reference = new FileReference(indexFileName, directory, weight);
			indexes.put(path, reference.getJson());
			indexReferences.add(reference);
			indexReferences.sort();
			scripts.clear();
		}
	}

	/**
	 * Takes back one registration; the index file is dropped with its last one.
	 */
	public static synchronized void removeScriptIndexReference(String indexFileName, String directory) {
		String path = directory + indexFileName;
		if (referenceCounts.getAndIncrement(path, 0, -1) <= 1) {
			referenceCounts.remove(path, 0);
			indexes.remove(path);
			for (int i = indexReferences.size - 1; i >= 0; i--) {
				if (indexReferences.get(i).toString().equals(path)) {
					indexReferences.removeIndex(i);
				}
			}
			scripts.clear();
		}
	}

	/**
	 * @return the script path of the key in the highest weighted index file that lists it, or null
	 */
	static synchronized String getScriptPath(String scriptKey) {
		for (FileReference reference : indexReferences) {
			JsonValue index = indexes.get(reference.toString());
			if (index != null && index.has(scriptKey)) {
				return index.getString(scriptKey);
			}
		}
		return null;
	}

	private static LuaScript getScript(String scriptKey) {
		LuaScript script = scripts.get(scriptKey);
		if (script == null) {
			script = new LuaScript(scriptKey, globals);
			scripts.put(scriptKey, script);
		}
		return script;
	}

	/**
	 * @return whether the script of the key exists and its function ran without error
	 */
	public static synchronized boolean executeFunction(String scriptKey, String function, Object... objects) {
		return getScript(scriptKey).executeFunction(function, objects);
	}

	public static synchronized boolean executeFunctionParamsAsArray(String scriptKey, String function, Object[] objects) {
		return getScript(scriptKey).executeFunction(function, objects);
	}

	public static synchronized boolean executeInit(String scriptKey, Object... objects) {
		return getScript(scriptKey).executeInit(objects);
	}

	public static synchronized boolean executeUpdate(String scriptKey, Object... objects) {
		return getScript(scriptKey).executeFunction("update", objects);
	}

	/**
	 * @return the results of the last call to the key's script, or null when that call did not run
	 */
	public static synchronized Varargs getScriptResults(String scriptKey) {
		return getScript(scriptKey).getResults();
	}

}
