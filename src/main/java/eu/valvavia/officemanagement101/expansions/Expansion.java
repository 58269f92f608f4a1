/*
 * Holds the metadata that one expansion's index file supplies; ExpansionsLoader uses the
 * expansion's folder name as the id. Only the version can change after construction, and it starts
 * at "1.0.0".
 */
package eu.valvavia.officemanagement101.expansions;

public class Expansion
{
	private String id;
	private String directory;
	private String indexFile;
	private String name;
	private String description;
	private String version;
	/**
	 * Version code the game must reach; ExpansionsLoader refuses to enable the expansion when this
	 * exceeds Version.versionCode.
	 */
	private int minGameVersion;
	
	public Expansion(String id, String directory, String indexFile, String name, String description, int minGameVersion)
	{
		this.id = id;
		this.directory = directory;
		this.indexFile = indexFile;
		this.name = name;
		this.description = description;
		this.version = "1.0.0";
		this.minGameVersion = minGameVersion;
	}
	
	public String getId()
	{
		return id;
	}
	
	public String getDirectory()
	{
		return directory;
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
}
