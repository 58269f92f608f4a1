package eu.valvavia.officemanagement101.scripting;

import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.markup.Markup;
import eu.valvavia.officemanagement101.menu.ButtonListener;

import org.luaj.vm2.Varargs;

/**
 * Base for objects that own an optional script index and four typed maps of global variables. Both
 * are saved and restored through Kryo in one fixed order.
 */
public abstract class ScriptIndexImplementer implements KryoSerializable, Markup {

  private String defaultScriptKey = null;
  private ScriptIndex scriptIndex = null;
  
	private ObjectMap<String, Boolean> booleanVariables = new ObjectMap<String, Boolean>();
	private ObjectMap<String, Integer> intVariables = new ObjectMap<String, Integer>();
	private ObjectMap<String, Float> floatVariables = new ObjectMap<String, Float>();
	private ObjectMap<String, String> stringVariables = new ObjectMap<String, String>();

  protected ScriptIndexImplementer() {
  }

  /**
   * Does nothing when no script index is set.
   */
  protected void load(int mapLevel) {
    if (scriptIndex != null) {
      scriptIndex.addToScriptManager(mapLevel);
    }
  }
  
  public void setScriptIndex(ScriptIndex scriptIndex) {
    this.scriptIndex = scriptIndex;
  }
  
  public ScriptIndex getScriptIndex() {
    return scriptIndex;
  }
  
  public void setDefaultScriptKey(String scriptKey) {
    this.defaultScriptKey = scriptKey;
  }
  
  public String getDefaultScriptKey() {
    return this.defaultScriptKey;
  }
  
  /**
   * Executes the function through the script index using parameters as arguments.
   */
  public void executeFunction(String function, Object... args) {
    // Silently does nothing when no script index is set.
    if (scriptIndex != null) {
      scriptIndex.executeFunctionParamsAsArray(function, args);
    }
  }
  
  /**
   * Get results of all the scripts.
   * 
   * @return Varargs or null
   */
  public Varargs getScriptResults() {
    // Null, not an empty Varargs, when no script index is set.
    if (scriptIndex != null) {
      return scriptIndex.getScriptResults();
    }
    return null;
  }
  
  /**
   * Get results for a specific script.
   * 
   * @param key Script key
   * @return Varargs or null
   */
  public Varargs getScriptResults(String key) {
    if (scriptIndex != null) {
      return scriptIndex.getScriptResults(key);
    }
    return null;
  }
  
  /**
   * Sets a global boolean.
   * 
   * @param key It's key that other scripts could use to access the value
   * @param value Boolean value to store
   */
  public void setBoolean(String key, boolean value) {
    // Each type has its own map, so the same key can hold a boolean, an int, a float and a string
    // at once without clashing.
    booleanVariables.put(key, value);
  }
  
  /**
   * Gets a value of global boolean. Returns {@code false} if there is no boolean with the key saved.
   * 
   * @param key Variable key
   * @return Value of the boolean
   */
  public boolean getBoolean(String key) {
    return getBoolean(key, false);
  }
  
  /**
   * Gets a value of global boolean. Returns {@code default} if there is no boolean with the key saved.
   *
   * @param key Variable key
   * @param defaultValue If there is no boolean with the key, return this
   * @return Value of the boolean
   */
  public boolean getBoolean(String key, boolean defaultValue) {
    // The default is returned only when the key is absent. A stored false is returned as false.
    return booleanVariables.get(key, defaultValue);
  }

  /**
   * Sets a global integer.
   * 
   * @param key It's key that other scripts could use to access the value
   * @param value Integer value to store
   */
  public void setInt(String key, int value) {
    intVariables.put(key, value);
  }
  
  /**
   * Gets a value of global integer. Returns {@code 0} if there is no integer with the key saved.
   * 
   * @param key Variable key
   * @return Value of the integer
   */
  public int getInt(String key) {
    return getInt(key, 0);
  }
  
  /**
   * Gets a value of global integer. Returns {@code default} if there is no integer with the key saved.
   *
   * @param key Variable key
   * @param defaultValue If there is no integer with the key, return this
   * @return Value of the integer
   */
  public int getInt(String key, int defaultValue) {
    return intVariables.get(key, defaultValue);
  }

  /**
   * Sets a global float.
   * 
   * @param key It's key that other scripts could use to access the value
   * @param value Float value to store
   */
  public void setFloat(String key, float value) {
    floatVariables.put(key, value);
  }
  
  /**
   * Gets a value of global float. Returns {@code 0} if there is no float with the key saved.
   * 
   * @param key Variable key
   * @return Value of the float
   */
  public float getFloat(String key) {
    return getFloat(key, 0.0f);
  }
  
  /**
   * Gets a value of global float. Returns {@code default} if there is no float with the key saved.
   *
   * @param key Variable key
   * @param defaultValue If there is no float with the key, return this
   * @return Value of the float
   */
  public float getFloat(String key, float defaultValue) {
    return floatVariables.get(key, defaultValue);
  }

  /**
   * Sets a global String.
   * 
   * @param key It's key that other scripts could use to access the value
   * @param value String value to store
   */
  public void setString(String key, String value) {
    // This is the one setter that can store null. A null stored here is returned as null by both
    // getters, not replaced by the default.
    stringVariables.put(key, value);
  }
  
  /**
   * Gets a value of global String. Returns {@code ""} if there is no String with the key saved.
   * 
   * @param key Variable key
   * @return Value of the String
   */
  public String getString(String key) {
    return getString(key, "");
  }
	
  /**
   * Gets a value of global String. Returns {@code default} if there is no String with the key saved.
   *
   * @param key Variable key
   * @param defaultValue If there is no String with the key, return this
   * @return Value of the String
   */
  public String getString(String key, String defaultValue) {
    return stringVariables.get(key, defaultValue);
  }

  /**
   * Returns the {@link Runnable} that will call the function in the script.
   * 
   * <p>This method will run through the given script only.
   *
   * @param key Script key
   * @param function Function
   * @param parameters Parameters for the function as object array
   * @return The {@link Runnable}
   */
  public Runnable scriptRunnable(String key, final String function, final Object[] parameters) {
    // Runs the function in this one script only. Whether the script had the function is ignored.
    return new Runnable() {
      public void run() {
        ScriptManager.executeFunction(key, function, parameters);
      }
    };
  }

  /**
   * Returns the {@link Runnable} that will call the function in the scripts.
   * 
   * <p>This method will search through all the scripts that were managed by this instance by priority, until the function is found.
   *
   * @param keys A list of script keys
   * @param function Function
   * @param parameters Parameters for the function as object array
   * @return The {@link Runnable}
   */
  public Runnable scriptRunnable(Array<String> keys, final String function, final Object[] parameters) {
	  // Copies the keys so that later changes to the caller's array do not change which scripts
	  // the runnable tries.
	  final Array<String> scriptKeys = new Array<String>(keys);

		return new Runnable() {
      public void run() {
        if (scriptKeys.size > 0) {
          // Walks from the last key to the first, so later keys win. It stops at the first script
          // whose executeFunction returns true. An empty list runs nothing.
          for (int i = scriptKeys.size - 1; i >= 0 ; i--) {
            if (ScriptManager.executeFunction(scriptKeys.get(i), function, parameters)) {
              break;
            }
          }  
        }
      }
    };
  }

  /**
   * Returns the {@link ButtonListener} that will call the function in the script.
   * 
   * <p>This method will search through all the scripts that were managed by this instance by priority, until the function is found.
   *
   * @param function Function
   * @param parameters Parameters for the function as object array
   * @return The {@link ButtonListener}
   */
  public ButtonListener generateButtonListener(String function, Object[] parameters) {
    // The key list is taken now, when the listener is built, not when it fires.
    return generateButtonListener(getScriptKeys(), function, parameters);
  }

  /**
   * Returns the {@link ButtonListener} that will call the function in the script.
   * 
   * <p>This method will run through the given script only.
   *
   * @param key Script key
   * @param function Function
   * @param parameters Parameters for the function as object array
   * @return The {@link ButtonListener}
   */
  public ButtonListener generateButtonListener(final String key, final String function, final Object[] parameters) {
    return new ButtonListener() {
      @Override
      public void activate() {
        ScriptManager.executeFunction(key, function, parameters);
      };
    };
  }
  
  /**
   * Returns the {@link ButtonListener} that will call the function in the script.
   * 
   * <p>This method will search through all the scripts that were managed by this instance by priority, until the function is found.
   *
   * @param keys A list of script keys
   * @param function Function
   * @param parameters Parameters for the function as object array
   * @return The {@link ButtonListener}
   */
  public ButtonListener generateButtonListener(Array<String> keys, final String function, final Object[] parameters) {
	  // Copied for the same reason as in scriptRunnable: the listener keeps its own snapshot of
	  // the keys.
	  final Array<String> scriptKeys = new Array<String>(keys);

		return new ButtonListener() {
      public void activate() {
        if (scriptKeys.size > 0) {
          for (int i = scriptKeys.size - 1; i >= 0 ; i--) {
            if (ScriptManager.executeFunction(scriptKeys.get(i), function, parameters)) {
              break;
            }
          }  
        }
      }
    };
  }

  /**
   * Returns the {@link ButtonListener} that will call the function in the script, passing this instance as the parameter.
   * 
   * <p>This method will run through the given script only.
   *
   * @param key Script key
   * @param function Function
   * @return The {@link ButtonListener}
   */
  public ButtonListener generateButtonListener(final String key, final String function) {
    // Passes this instance as the only argument to the function.
    return generateButtonListener(key, function, new Object[]{this});
  }
  
  /**
   * Returns the {@link ButtonListener} that will call the function in the script.
   * 
   * <p>This method will search through all the scripts that were managed by this instance by priority, until the function is found.
   *
   * @param function Function
   * @return The {@link ButtonListener}
   */
  public ButtonListener generateButtonListener(String function) {
    return generateButtonListener(getScriptKeys(), function, new Object[]{this});
  }

  /**
   * Returns the {@link Runnable} that will call the function in the script.
   * 
   * <p>This method will search through all the scripts that were managed by this instance by priority, until the function is found.
   *
   * @param function Function
   * @param parameters Parameters for the function as object array
   * @return The {@link Runnable}
   */
  public Runnable scriptRunnable(String function, Object[] parameters) {
    return scriptRunnable(getScriptKeys(), function, parameters);
  }

  /**
   * Returns the {@link Runnable} that will call the function in the script.
   * 
   * <p>This method will search through all the scripts that were managed by this instance by priority, until the function is found.
   *
   * @param function Function
   * @return The {@link Runnable}
   */
  public Runnable scriptRunnable(String function) {
    return scriptRunnable(getScriptKeys(), function, new Object[]{this});
  }
  
  /**
   * With a script index, returns that index's keys. Without one, returns a one-element list
   * holding the default key, which may be null.
   */
  private Array<String> getScriptKeys() {
    Array<String> keys = new Array<String>();
    if (getScriptIndex() != null) {
      keys = getScriptIndex().getScriptKeys();
    } else {
      keys.add(getDefaultScriptKey());
    }
    return keys;
  }
  
  /**
   * Disposes only the script index. The variable maps are kept.
   */
  protected void dispose() {
    if (scriptIndex != null) {
      scriptIndex.dispose();
    }
  }

  /**
   * Must mirror write exactly: the nullable script index first, then booleans, ints, floats and
   * strings. Each map is stored as a count followed by key/value pairs. Every map is replaced, not
   * merged.
   */
  @Override
  public void read(Kryo kryo, Input input) {
    // Script Index
    this.scriptIndex = kryo.readObjectOrNull(input, ScriptIndex.class);

		// Global booleans
		this.booleanVariables = new ObjectMap<String, Boolean>();
		// A count of zero leaves the new map empty.
		int booleansSize = input.readInt();
		for (int i = 0; i < booleansSize; i++) {
			String key = input.readString();
			Boolean val = input.readBoolean();

			booleanVariables.put(key, val);
		}

		// Global integers
    this.intVariables = new ObjectMap<String, Integer>();
		int integersSize = input.readInt();
		for (int i = 0; i < integersSize; i++) {
			String key = input.readString();
			Integer val = input.readInt();

			intVariables.put(key, val);
		}

		// Global floats
    this.floatVariables = new ObjectMap<String, Float>();
		int floatsSize = input.readInt();
		for (int i = 0; i < floatsSize; i++) {
			String key = input.readString();
			Float val = input.readFloat();

			floatVariables.put(key, val);
		}

		// Global strings
    this.stringVariables = new ObjectMap<String, String>();
		int stringsSize = input.readInt();
		for (int i = 0; i < stringsSize; i++) {
			String key = input.readString();
			String val = input.readString();

			stringVariables.put(key, val);
		}
  }

  /**
   * The order here must stay in step with read. Any change to one side breaks loading of the
   * other.
   */
  @Override
  public void write(Kryo kryo, Output output) {
    // Script Index
    kryo.writeObjectOrNull(output, scriptIndex, ScriptIndex.class);

		// Global booleans
		output.writeInt(booleanVariables.size);
		// Key order in the stream does not matter, because read puts every pair back by key.
		for (String key : booleanVariables.keys()) {
			output.writeString(key);
			output.writeBoolean(booleanVariables.get(key));
		}

		// Global integers
		output.writeInt(intVariables.size);
		for (String key : intVariables.keys()) {
			output.writeString(key);
			output.writeInt(intVariables.get(key));
		}

		// Global floats
		output.writeInt(floatVariables.size);
		for (String key : floatVariables.keys()) {
			output.writeString(key);
			output.writeFloat(floatVariables.get(key));
		}

		// Global strings
		output.writeInt(stringVariables.size);
		// Kryo's writeString accepts null and readString returns it as null, so null string values
		// survive a save.
		for (String key : stringVariables.keys()) {
			output.writeString(key);
			output.writeString(stringVariables.get(key));
		}
  }
}
