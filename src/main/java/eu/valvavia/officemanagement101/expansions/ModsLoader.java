/*
 * Finds mods in the mods directory, either as subfolders or as .zip archives that contain an
 * index.json, and reads each index into a Mod. The mods are kept in a static map keyed by the name
 * without its extension. Unlike expansions, a mod is enabled only after a stored setting of "true"
 * or "1", and never when its minimum game version exceeds Version.versionCode. When a folder and
 * an archive share a name, whichever the directory listing returns first is kept.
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

public final class ModsLoader
{
	public static final String DEFAULT_MODS_DIRECTORY = "mods/";
	public static final String DEFAULT_MODS_INDEX_FILENAME = "index.json";
	
	/**
	 * Filled by load(), or created empty by the first lookup; the first mod found under an id is
	 * kept and later ones with that id are skipped.
	 */
	private static ObjectMap<String, Mod> mods;
	
	public static void load()
	{
		if(mods == null)
			mods = new ObjectMap<String, Mod>();
		
		FileHandle modsDirFileHandle = FileManager.getFileHandle(DEFAULT_MODS_DIRECTORY);
		
		if(modsDirFileHandle == null)
			return;
		
		if(!modsDirFileHandle.exists())
			return;
		
		if(!modsDirFileHandle.isDirectory())
			return;
		
		for(FileHandle modFileHandle : modsDirFileHandle.list())
		{
			if(modFileHandle.isDirectory())
			{
				FileHandle modIndexFileHandle = modFileHandle.child(DEFAULT_MODS_INDEX_FILENAME);
				if(modIndexFileHandle.exists())
				{
					// A folder is skipped if its name has characters other than letters, digits
					// and underscores, repeats an id already loaded, or is "data" in any case.
					if(modFileHandle.name().matches("^[a-zA-Z0-9_]+$") && !mods.containsKey(modFileHandle.name()) && !modFileHandle.nameWithoutExtension().equalsIgnoreCase("data"))
					{
						Mod mod = loadMod(modFileHandle.name(), modFileHandle.path(), modIndexFileHandle.name());
						if(mod != null)
							mods.put(mod.getId(), mod);
					}
				}
			}
			else if(modFileHandle.extension().equalsIgnoreCase("zip"))
			{
				FileHandle modIndexFileHandle = FileManager.getFileHandle(DEFAULT_MODS_INDEX_FILENAME, modFileHandle.pathWithoutExtension(), "zip");
				if(modIndexFileHandle.exists())
				{
					// The id drops the extension, so "tools.zip" registers as "tools", and
					// "data.zip" is skipped just like a "data" folder.
					if(modFileHandle.nameWithoutExtension().matches("^[a-zA-Z0-9_]+$") && !mods.containsKey(modFileHandle.nameWithoutExtension()) && !modFileHandle.nameWithoutExtension().equalsIgnoreCase("data"))
					{
						// The full archive path, extension included, is passed so that loadMod
						// recognizes the archive by its ".zip" extension.
						Mod mod = loadMod(modFileHandle.nameWithoutExtension(), modFileHandle.path(), modIndexFileHandle.name());
						if(mod != null)
							mods.put(mod.getId(), mod);
					}
				}
			}
		}
	}
	
	public static Mod loadMod(String id, String directory, String indexFile)
	{
		// Null or empty arguments return null before any file is touched, and load() treats that
		// as a mod to skip.
		if(id == null) return null;
		if(id.equals("")) return null;
		if(directory == null) return null;
		if(directory.equals("")) return null;
		if(indexFile == null) return null;
		if(indexFile.equals("")) return null;
		
		FileHandle modFileHandle = FileManager.getFileHandle(directory);
		
		FileHandle modIndexFileHandle = null;
		boolean isArchive = false;
		// A directory whose name ends in .zip is still read as a folder; only a non-directory .zip
		// gets the ":" form, such as "mods/tools.zip:index.json", which matches
		// Mod.getDirectoryPath().
		if(!modFileHandle.isDirectory() && modFileHandle.extension().equalsIgnoreCase("zip"))
		{
			modIndexFileHandle = FileManager.getFileHandle(directory + ":" + indexFile);
			isArchive = true;
		}
		else
			modIndexFileHandle = FileManager.getFileHandle(directory + "/" + indexFile);
		
		if(modIndexFileHandle.exists())
		{
			JsonValue json = new JsonReader().parse(modIndexFileHandle);
			// Missing keys fall back to the id as the name, an empty description and the running
			// version code as the minimum.
			Mod mod = new Mod(id, directory, indexFile, json.getString("name", id), json.getString("description", ""), json.getInt("min_game_version_code", Version.versionCode));
			mod.setVersion(json.getString("version", "1.0.0"));
			mod.setArchive(isArchive);
			mod.setAffectsSavegames(json.getBoolean("affects_savegames", false));
			mod.setRequiresAssetReload(json.getBoolean("requires_asset_reload", false));
			return mod;
		}
		
		return null;
	}
	
	public static boolean canEnableMod(String id)
	{
		if(mods == null)
			mods = new ObjectMap<String, Mod>();
		
		Mod mod = mods.get(id);
		if(mod != null)
		{
			if(mod.getMinGameVersion() > Version.versionCode)
				return false;
			else
				return true;
		}
		
		return false;
	}
	
	public static void enableMod(String id)
	{
		// An id that is unknown or needs a newer game is stored as disabled.
		if(!canEnableMod(id))
			Settings.setModSetting(id, "enabled", "false");
		else
			Settings.setModSetting(id, "enabled", "true");
	}
	
	public static void disableMod(String id)
	{
		Settings.setModSetting(id, "enabled", "false");
	}
	
	public static boolean isModEnabled(String id)
	{
		if(mods == null)
			mods = new ObjectMap<String, Mod>();
		
		if(mods.containsKey(id))
		{
			if(!canEnableMod(id))
				return false;
			// The default here is "false", so a mod with no stored setting stays off until
			// enableMod stores "true"; the text is trimmed and compared case-insensitively, and
			// "1" is also accepted.
			return (Settings.getModSetting(id, "enabled", "false").trim().equalsIgnoreCase("true") || Settings.getModSetting(id, "enabled", "false").trim().equalsIgnoreCase("1"));
		}
		
		return false;
	}
	
	public static Mod getMod(String id)
	{
		if(mods == null)
			mods = new ObjectMap<String, Mod>();
		
		if(mods.containsKey(id))
			return mods.get(id);
		
		return null;
	}
	
	public static boolean modsExist()
	{
		if(mods == null)
			mods = new ObjectMap<String, Mod>();
		
		return mods.size > 0;
	}
	
	public static Array<Mod> getAll()
	{
		Array<Mod> modsArray = new Array<Mod>(Mod.class);
		if(mods == null)
			mods = new ObjectMap<String, Mod>();
		for(String id : mods.keys())
			if(mods.containsKey(id))
				modsArray.add(mods.get(id));
		return modsArray;
	}
	
	public static Array<Mod> getEnabled()
	{
		Array<Mod> modsArray = new Array<Mod>(Mod.class);
		if(mods == null)
			mods = new ObjectMap<String, Mod>();
		for(String id : mods.keys())
			if(isModEnabled(id))
				modsArray.add(mods.get(id));
		return modsArray;
	}
}
