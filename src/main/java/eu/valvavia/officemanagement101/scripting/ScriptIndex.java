/*
 * Maps class names to ordered lists of script keys and picks which ScriptManager script to run, or
 * read results from, for a parent class. The last key in a list has priority, and lookups fall
 * back toward the first key when ScriptManager reports failure or no results. A class with no
 * entry uses its own name as its key. A non-empty index file name is registered with ScriptManager
 * by addToScriptManager and removed by dispose. Kryo write and read persist the state, and read
 * accepts older save layouts by version.
 */
package eu.valvavia.officemanagement101.scripting;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonValue.JsonIterator;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.saving.SaveLoad;

import org.luaj.vm2.Varargs;

public class ScriptIndex implements KryoSerializable {

	private String directory;
	private String scriptIndexFileName;
	/*
	 * Script keys per class name; the last key of each array has the highest
	 * priority.
	 */
	private ObjectMap<String, Array<String>> scriptKeys;
	/**
	 * The class within which this scriptIndex is used.
	 */
	private String parentClass;

	public ScriptIndex() {
		// NOP
	}

	/**
	 * Copies every array, so later changes to the caller's map do not reach this index.
	 */
	public ScriptIndex(String parentClass, String directory, ObjectMap<String, Array<String>> scriptKeys) {
		this.parentClass = parentClass;
		this.directory = directory;
		// An empty name makes addToScriptManager and removeFromScriptManager do nothing, unless
		// the JSON constructor sets a name.
		this.scriptIndexFileName = "";
		if (scriptKeys == null) {
			this.scriptKeys = new ObjectMap<String, Array<String>>();
		} else {
			this.scriptKeys = new ObjectMap<String, Array<String>>();
			for (String className : scriptKeys.keys()) {
				Array<String> keys = new Array<String>(String.class);
				for (String key : scriptKeys.get(className)) {
					keys.add(new String(key));
				}
				this.scriptKeys.put(className, keys);
			}
		}
	}

	public ScriptIndex(String parentClass, String directory, JsonValue json, String defaultIndexFileName, ObjectMap<String, Array<String>> scriptKeys) {
		this(parentClass, directory, scriptKeys);
		// The "index_file" entry falls back to the given default name.
		scriptIndexFileName = json.getString("index_file", defaultIndexFileName);
		// Use parentClass only when not in scriptKeys file.
		if (json.hasChild("script_keys")) {
			for (JsonIterator scriptKeysIterator = json.get("script_keys").iterator(); scriptKeysIterator.hasNext();) {
				JsonValue scriptKeyJson = scriptKeysIterator.next();
				// A value may be an array or a single string. For example, {"Worker": ["a","b"]}
				// appends a then b, so b wins, and {"Worker": "c"} appends c. JSON keys go after
				// any keys passed in, so they take priority over them.
				if (scriptKeyJson.isArray()) {
					for (JsonIterator scriptKeyChildIterator = scriptKeyJson.iterator(); scriptKeyChildIterator.hasNext();) {
						JsonValue scriptKeyJsonChild = scriptKeyChildIterator.next();
						if (this.scriptKeys.containsKey(scriptKeyJson.name)) {
							this.scriptKeys.get(scriptKeyJson.name).add(scriptKeyJsonChild.asString());
						} else {
							Array<String> keys = new Array<String>(String.class);
							keys.add(new String(scriptKeyJsonChild.asString()));
							this.scriptKeys.put(scriptKeyJson.name, keys);
						}
					}
				} else {
					if (this.scriptKeys.containsKey(scriptKeyJson.name)) {
						this.scriptKeys.get(scriptKeyJson.name).add(scriptKeyJson.asString());
					} else {
						Array<String> keys = new Array<String>(String.class);
						keys.add(new String(scriptKeyJson.asString()));
						this.scriptKeys.put(scriptKeyJson.name, keys);
					}
				}
			}
		}
	}

	public void addToScriptManager(int weight) {
		if (!scriptIndexFileName.equals("")) {
			ScriptManager.addScriptIndexReference(scriptIndexFileName, directory, weight);
		}
	}

	public void removeFromScriptManager() {
		if (!scriptIndexFileName.equals("")) {
			ScriptManager.removeScriptIndexReference(scriptIndexFileName, directory);
		}
	}

	public void executeFunctionParamsAsArray(String functionName, Object[] objects) {
		// Tries the highest-priority (last) key first, then walks down from the second-to-last to
		// index 0 and stops at the first success. For example, keys [base, mod1, mod2] try mod2,
		// then mod1, then base. With a single key there is no fallback.
		if (!ScriptManager.executeFunctionParamsAsArray(getScriptKey(), functionName, objects)) {
			/*
			 * go from highest priority down to lowest to find the script(s)
			 */
			Array<String> keys = getScriptKeys();
			if (keys.size > 1) {
				for (int i = keys.size - 2; i >= 0; i--) {
					if (ScriptManager.executeFunctionParamsAsArray(keys.get(i), functionName, objects)) {
						break;
					}
				}
			}
		}
	}

	public void executeFunction(String functionName, Object... objects) {
		if (!ScriptManager.executeFunctionParamsAsArray(getScriptKey(), functionName, objects)) {
			/*
			 * go from highest priority down to lowest to find the script(s)
			 */
			Array<String> keys = getScriptKeys();
			if (keys.size > 1) {
				for (int i = keys.size - 2; i >= 0; i--) {
					if (ScriptManager.executeFunctionParamsAsArray(keys.get(i), functionName, objects)) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Uses the same order as the execute methods, but success here means non-null results. Returns
	 * null when no key has results.
	 */
	public Varargs getScriptResults(String className) {
		Varargs varargs = ScriptManager.getScriptResults(getScriptKey(className));
		if (varargs == null) {
			/*
			 * go from highest priority down to lowest to find the script(s)
			 */
			Array<String> keys = getScriptKeys(className);
			if (keys.size > 1) {
				for (int i = keys.size - 2; i >= 0; i--) {
					varargs = ScriptManager.getScriptResults(keys.get(i));
					if (varargs != null) {
						break;
					}
				}
			}
		}
		return varargs;
	}

	public Varargs getScriptResults() {
		Varargs varargs = ScriptManager.getScriptResults(getScriptKey());
		if (varargs == null) {
			/*
			 * go from highest priority down to lowest to find the script(s)
			 */
			Array<String> keys = getScriptKeys();
			if (keys.size > 1) {
				for (int i = keys.size - 2; i >= 0; i--) {
					varargs = ScriptManager.getScriptResults(keys.get(i));
					if (varargs != null) {
						break;
					}
				}
			}
		}
		return varargs;
	}

	public void setParentClass(String parentClass) {
		this.parentClass = parentClass;
	}

	public String getParentClass() {
		return parentClass;
	}

	public String getScriptKey() {
		return getScriptKey(parentClass);
	}

	public String getScriptKey(String className) {
		if (scriptKeys.containsKey(className)) {
			// The peek call returns the last element, which is the highest-priority key.
			return scriptKeys.get(className).peek();
		}
		return className;
	}

	public Array<String> getScriptKeys() {
		return getScriptKeys(parentClass);
	}

	public Array<String> getScriptKeys(String className) {
		if (scriptKeys.containsKey(className)) {
			// Returns the stored array itself, so changes to it alter this index.
			return scriptKeys.get(className);
		} else {
			// A new single-element array, so the class name serves as its own key without being
			// added to the map.
			return new Array<String>(new String[]{new String(className)});
		}
	}

	public ObjectMap<String, Array<String>> getAllScriptKeys() {
		// Returns the live map, not a copy.
		return scriptKeys;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getDirectory() {
		return directory;
	}

	@Override
	public String toString() {
		return directory + scriptIndexFileName + ": " + getScriptKey();
	}

	public void dispose() {
		this.removeFromScriptManager();
	}

	@Override
	public void write(Kryo kryo, Output output) {
		// The layout is: directory, file name, map size, then for each entry its key, its array
		// size and its values, and finally parentClass. read must consume the fields in exactly
		// this order.
		output.writeString(directory);
		output.writeString(scriptIndexFileName);
		output.writeInt(scriptKeys.size);
		for (String key : scriptKeys.keys()) {
			output.writeString(key);
			// write the array size to help reading.
			output.writeInt(scriptKeys.get(key).size);
			for (String keyValue : scriptKeys.get(key)) {
				output.writeString(keyValue);
			}
		}
		output.writeString(parentClass);
	}

	@Override
	public void read(Kryo kryo, Input input) {
		directory = input.readString();
		// older saves may contain the sandbox directory here; reset it
		if (SaveLoad.getVersion() < 1113 && directory.equals("data/campaigns/sandbox/")) {
			directory = "";
		}
		scriptIndexFileName = input.readString();
		int scriptKeysSize = input.readInt();
		scriptKeys = new ObjectMap<String, Array<String>>();
		for (int i = 0; i < scriptKeysSize; i++) {
			String key = input.readString();
			// From save version 920 each entry stores a count followed by its values; earlier
			// saves stored exactly one value per key.
			if (SaveLoad.getVersion() >= 920) {
				// read array size first
				int arraySize = input.readInt();
				Array<String> keys = new Array<String>(String.class);
				for (int j = 0; j < arraySize; j++) {
					String value = input.readString();
					keys.add(value);
				}
				scriptKeys.put(key, keys);
			} else {
				String value = input.readString();
				Array<String> keys = new Array<String>(String.class);
				keys.add(value);
				scriptKeys.put(key, keys);
			}

		}
		parentClass = input.readString();
	}

}
