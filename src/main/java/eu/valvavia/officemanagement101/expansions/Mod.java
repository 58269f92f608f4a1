/*
 * Holds the metadata read from one mod's index file. It also records whether the mod is a zip
 * archive rather than a folder, plus two flags from the index about save games and asset
 * reloading. ModsLoader sets the version and these values after construction; until then the
 * version is "1.0.0" and all three booleans are false.
 */
package eu.valvavia.officemanagement101.expansions;

public class Mod
{
	private String id;
	private String directory;
	private String indexFile;
	private String name;
	private String description;
	private String version;
	private int minGameVersion;
	private boolean isArchive;
	private boolean affectsSavegames;
	private boolean requiresAssetReload;
	
	public Mod(String id, String directory, String indexFile, String name, String description, int minGameVersion)
	{
		this.id = id;
		this.directory = directory;
		this.indexFile = indexFile;
		this.name = name;
		this.description = description;
		this.version = "1.0.0";
		this.minGameVersion = minGameVersion;
		this.setArchive(false);
		this.affectsSavegames = false;
		this.requiresAssetReload = false;
	}
	
	public String getId()
	{
		return id;
	}
	
	public String getDirectory()
	{
		return directory;
	}
	
	/**
	 * Appends the separator loadMod uses to reach the index: ":" for an archive and "/" for a
	 * folder, so "mods/tools.zip" becomes "mods/tools.zip:".
	 */
	public String getDirectoryPath()
	{
		return directory + (isArchive() ? ":" : "/");
	}
	
	public String getIndexFile()
	{
		return indexFile;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setVersion(String version)
	{
		this.version = version;
	}
	
	public String getVersion()
	{
		return version;
	}
	
	public int getMinGameVersion()
	{
		return minGameVersion;
	}

	public boolean isArchive()
	{
		return isArchive;
	}

	public void setArchive(boolean isArchive)
	{
		this.isArchive = isArchive;
	}
	
	public boolean affectsSavegames()
	{
		return affectsSavegames;
	}
	
	public void setAffectsSavegames(boolean affectsSavegames)
	{
		this.affectsSavegames = affectsSavegames;
	}
	
	public boolean needsAssetReload()
	{
		return requiresAssetReload;
	}
	
	public void setRequiresAssetReload(boolean requiresAssetReload)
	{
		this.requiresAssetReload = requiresAssetReload;
	}
}
