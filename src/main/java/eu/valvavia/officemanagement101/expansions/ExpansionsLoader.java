/*
 * Finds expansions as subfolders of the expansions directory that contain an index.json, reads
 * each index into an Expansion and keeps them in a static map keyed by folder name. An expansion
 * counts as enabled when its minimum game version does not exceed the running Version.versionCode
 * and its stored setting reads "true" or "1". load() should run before getAll, getEnabled or
 * canEnableExpansion, because those read the map without creating it.
 */
package eu.valvavia.officemanagement101.expansions;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.Version;
import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.settings.Settings;

public final class ExpansionsLoader
{
	public static final String DEFAULT_EXPANSIONS_DIRECTORY = "expansions/";
	public static final String DEFAULT_EXPANSIONS_INDEX_FILENAME = "index.json";
	
	private static ObjectMap<String, Expansion> expansions;
	
	public static void load()
	{
		if(expansions == null)
			expansions = new ObjectMap<String, Expansion>();
		
		FileHandle expansionsDirFileHandle = FileManager.getFileHandle(DEFAULT_EXPANSIONS_DIRECTORY);
		
		// Each of these early exits leaves the map empty, or as an earlier load left it, so
		// expansionsExist() reports false on a first run with no folder.
		if(expansionsDirFileHandle == null)
			return;
		
		if(!expansionsDirFileHandle.exists())
			return;
		
		if(!expansionsDirFileHandle.isDirectory())
			return;
		
		for(FileHandle expansionFileHandle : expansionsDirFileHandle.list())
		{
			if(expansionFileHandle.isDirectory())
			{
				FileHandle expansionIndexFileHandle = expansionFileHandle.child(DEFAULT_EXPANSIONS_INDEX_FILENAME);
				if(expansionIndexFileHandle.exists())
				{
					// Only folder names made of ASCII letters, digits and underscores become ids:
					// "city_pack" loads, while "city-pack" is skipped silently.
					if(expansionFileHandle.name().matches("^[a-zA-Z0-9_]+$"))
					{
						// Passes the folder path and the index file's name; loadExpansion joins
						// them with "/" and checks that the file exists again.
						Expansion expansion = loadExpansion(expansionFileHandle.name(), expansionFileHandle.path(), expansionIndexFileHandle.name());
						if(expansion != null)
							expansions.put(expansion.getId(), expansion);
					}
				}
			}
		}
	}
	
	public static Expansion loadExpansion(String id, String directory, String indexFile)
	{
		FileHandle expansionIndexFileHandle = FileManager.getFileHandle(directory + "/" + indexFile);
		if(expansionIndexFileHandle.exists())
		{
			JsonValue json = new JsonReader().parse(expansionIndexFileHandle);
			// Missing keys fall back: the name to the id, the description to empty, and the
			// minimum version to the running code, which always passes canEnableExpansion.
			Expansion expansion = new Expansion(id, directory, indexFile, json.getString("name", id), json.getString("description", ""), json.getInt("min_game_version_code", Version.versionCode));
			expansion.setVersion(json.getString("version", "1.0.0"));
			return expansion;
		}
		
		return null;
	}
	
	public static boolean canEnableExpansion(String id)
	{
		Expansion expansion = expansions.get(id);
		if(expansion != null)
		{
			// Equal codes pass: with versionCode 10, a minimum of 10 is allowed and a minimum of
			// 11 is refused.
			if(expansion.getMinGameVersion() > Version.versionCode)
				return false;
			else
				return true;
		}
		
		return false;
	}
	
	public static void enableExpansion(String id)
	{
		// An id that is unknown or needs a newer game is stored as disabled rather than enabled.
		if(!canEnableExpansion(id))
			Settings.setExpansionSetting(id, "enabled", "false");
		else
			Settings.setExpansionSetting(id, "enabled", "true");
	}
	
	public static void disableExpansion(String id)
	{
		Settings.setExpansionSetting(id, "enabled", "false");
	}
	
	public static boolean isExpansionEnabled(String id)
	{
		if(expansions == null)
			expansions = new ObjectMap<String, Expansion>();
		
		if(expansions.containsKey(id))
		{
			if(!canEnableExpansion(id))
				return false;
			// With no stored setting the default "true" applies, so a newly found expansion counts
			// as enabled; the stored text is trimmed and compared case-insensitively, so " TRUE "
			// and "1" both match.
			return (Settings.getExpansionSetting(id, "enabled", "true").trim().equalsIgnoreCase("true") || Settings.getExpansionSetting(id, "enabled", "true").trim().equalsIgnoreCase("1"));
		}
		
		return false;
	}
	
	public static Expansion getExpansion(String id)
	{
		if(expansions == null)
			expansions = new ObjectMap<String, Expansion>();
		
		if(expansions.containsKey(id))
			return expansions.get(id);
		
		return null;
	}
	
	public static boolean expansionsExist()
	{
		if(expansions == null)
			expansions = new ObjectMap<String, Expansion>();
		
		return expansions.size > 0;
	}
	
	public static Array<Expansion> getAll()
	{
		Array<Expansion> expansionsArray = new Array<Expansion>(Expansion.class);
		for(String id : expansions.keys())
			if(expansions.containsKey(id))
				expansionsArray.add(expansions.get(id));
		return expansionsArray;
	}
	
	public static Array<Expansion> getEnabled()
	{
		Array<Expansion> expansionsArray = new Array<Expansion>(Expansion.class);
		for(String id : expansions.keys())
			if(isExpansionEnabled(id))
				expansionsArray.add(expansions.get(id));
		return expansionsArray;
	}
}
