/*
 * Resolves campaign ids to their index JSON and builds Campaign objects from it. The sources are
 * the bundled data index, enabled expansions and mods, and a local campaigns folder that may hold
 * zip archives. getAll walks those sources in that order and calls get for each id; get calls
 * getCampaignJson to find and parse the file, then getDirectory for the folder. A static
 * id-to-location cache links these calls: getCampaignJson and getDirectory fill it, getAll tags
 * entries with their expansion or mod, and getCampaignJson drops entries whose expansion or mod is
 * no longer enabled.
 */
package eu.valvavia.officemanagement101.campaign;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.expansions.Expansion;
import eu.valvavia.officemanagement101.expansions.ExpansionsLoader;
import eu.valvavia.officemanagement101.expansions.Mod;
import eu.valvavia.officemanagement101.expansions.ModsLoader;
import eu.valvavia.officemanagement101.file.ArchiveFileHandle;
import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.scripting.ScriptIndex;

public final class CampaignLoader {
	public static final String DEFAULT_CAMPAIGNS_DIRECTORY = "data/campaigns/",
			CAMPAIGN_INDEX_EXTENSION = ".campaign.json",
			EXTERNAL_CAMPAIGNS_DIRECTORY = "campaigns/";
	
	/**
	 * Shared by all lookups and created lazily on first use. It is keyed by campaign id, so one id
	 * maps to one location at a time, and a later source offering the same id reuses the cached
	 * location until the entry is dropped.
	 */
	private static ObjectMap<String, CampaignIndexCache> campaignIndexCache;
	
	/**
	 * Returns the parsed index JSON for id, or null when it cannot be located. The cache is tried
	 * first. Otherwise, for the three external types the given handle supplies the location, and
	 * for the default type the bundled index is consulted. The handle is ignored whenever the id
	 * is already cached.
	 */
	public static JsonValue getCampaignJson(String id, CampaignLocationType campaignLocationType, FileHandle campaignIndexFileHandle) {
		String directory = "";
		String file = "";
		boolean campaignFound = false;

		if(campaignIndexCache==null){
			campaignIndexCache = new ObjectMap<>();
		}

		// An expansion id is checked before a mod id; an entry tagged with a disabled one is
		// removed, so the lookup below falls through to the handle or the bundled index.
		if(campaignIndexCache.containsKey(id)) {
			CampaignIndexCache cache = campaignIndexCache.get(id);
			if(cache != null) {
				if(cache.getExpansionId() != null) {
					if(!ExpansionsLoader.isExpansionEnabled(cache.getExpansionId())) {
						campaignIndexCache.remove(id);
					}
				} else if(cache.getModId() != null) {
					if(!ModsLoader.isModEnabled(cache.getModId())) {
						campaignIndexCache.remove(id);
					}
				}
			}
		}

		if(campaignIndexCache.containsKey(id)) {
			directory = campaignIndexCache.get(id).directory;
			file = campaignIndexCache.get(id).file;
			campaignFound = true;
		} else if(campaignIndexFileHandle != null) {
			if(campaignLocationType == CampaignLocationType.CAMPAIGN_LOCATION_EXTERNAL_CAMPAIGNS_DIRECTORY) {
				if(campaignIndexFileHandle.exists()){
					file = campaignIndexFileHandle.name();
					directory = "";

					// The directory is everything before the last separator. For
					// "campaigns/heist/heist.campaign.json" the last colon index is -1 and the
					// last slash is 15, giving "campaigns/heist". When a colon comes after the
					// last slash, as in "a/b:c.json", the colon is kept, giving "a/b:".
					if(campaignIndexFileHandle.path().lastIndexOf(":") > campaignIndexFileHandle.path().lastIndexOf("/")){
						directory = campaignIndexFileHandle.path().substring(0, campaignIndexFileHandle.path().lastIndexOf(":") + 1);
					} else if(campaignIndexFileHandle.path().contains("/")){
						directory = campaignIndexFileHandle.path().substring(0, campaignIndexFileHandle.path().lastIndexOf("/"));
					}

					// Lets the directory be joined directly with the file name; a path with no
					// slash or colon leaves an empty directory, which becomes "/".
					if (!directory.endsWith("/") && !directory.endsWith(":")) {
						directory += "/";
					}

					campaignIndexCache.put(id, new CampaignIndexCache(id, directory, file, campaignLocationType));

					campaignFound = true;
				}
			} else if(campaignLocationType == CampaignLocationType.CAMPAIGN_LOCATION_EXTERNAL_EXPANSIONS_DIRECTORY) {
				if(campaignIndexFileHandle.exists()){
					file = campaignIndexFileHandle.name();
					directory = "";

					if(campaignIndexFileHandle.path().lastIndexOf(":") > campaignIndexFileHandle.path().lastIndexOf("/")){
						directory = campaignIndexFileHandle.path().substring(0, campaignIndexFileHandle.path().lastIndexOf(":") + 1);
					} else if(campaignIndexFileHandle.path().contains("/")){
						directory = campaignIndexFileHandle.path().substring(0, campaignIndexFileHandle.path().lastIndexOf("/"));
					}

					if (!directory.endsWith("/") && !directory.endsWith(":")) {
						directory += "/";
					}

					campaignIndexCache.put(id, new CampaignIndexCache(id, directory, file, campaignLocationType));

					campaignFound = true;
				}
			} else if(campaignLocationType == CampaignLocationType.CAMPAIGN_LOCATION_EXTERNAL_MODS_DIRECTORY) {
				if(campaignIndexFileHandle.exists()){
					file = campaignIndexFileHandle.name();
					directory = "";

					if(campaignIndexFileHandle.path().lastIndexOf(":") > campaignIndexFileHandle.path().lastIndexOf("/")){
						directory = campaignIndexFileHandle.path().substring(0, campaignIndexFileHandle.path().lastIndexOf(":") + 1);
					} else if(campaignIndexFileHandle.path().contains("/")){
						directory = campaignIndexFileHandle.path().substring(0, campaignIndexFileHandle.path().lastIndexOf("/"));
					}

					if (!directory.endsWith("/") && !directory.endsWith(":")) {
						directory += "/";
					}

					campaignIndexCache.put(id, new CampaignIndexCache(id, directory, file, campaignLocationType));

					campaignFound = true;
				}
			}
		}

		// Only the default type has a fallback here; for other types an unresolved id leaves
		// directory and file empty, which the check below turns into null.
		if(!campaignFound) {
			if(campaignLocationType == CampaignLocationType.CAMPAIGN_LOCATION_DEFAULT) {
				JsonValue json = new JsonReader().parse(FileManager.getFileHandle(DEFAULT_CAMPAIGNS_DIRECTORY + "index.json"));

				if(json.hasChild(id)) {
					// Missing fields default to the "default" folder and "<id>.campaign.json": an
					// empty entry for id "tutorial" resolves to "data/campaigns/default/" and
					// "tutorial.campaign.json".
					directory = json.get(id).getString("directory", "default");
					if (!directory.substring(directory.length() - 1).equals("/")) {
						directory += "/";
					}
					file = json.get(id).getString("file", id + CAMPAIGN_INDEX_EXTENSION);
					directory = DEFAULT_CAMPAIGNS_DIRECTORY + directory;
					campaignIndexCache.put(id, new CampaignIndexCache(id, directory, file, campaignLocationType));
				}
				else {
					Log.error("Campaign not found1: " + id);
					return null;
				}
			}
		}
		
		// The empty-path test rejects an unresolved external lookup whatever the empty path itself
		// resolves to.
		if(!FileManager.getFileHandle(directory+file).exists() || (file.equals("") && directory.equals(""))) {
			Log.error("Campaign not found2: " + id + " in " + directory + file);
			return null;
		}

		JsonValue campaignJson = new JsonReader().parse(FileManager.getFileHandle(directory+file));

		return campaignJson;
	}
		
	/**
	 * Builds a Campaign from the located JSON. "game_version" is the only required key; name,
	 * version, default level, description and translation path fall back to the id, "1.0.0",
	 * "level1", "" and "i18n/<id>".
	 */
	public static Campaign get(String id, CampaignLocationType campaignLocationType, FileHandle campaignIndexFileHandle){
		JsonValue campaignJson = getCampaignJson(id, campaignLocationType, campaignIndexFileHandle);
		
		if(campaignJson == null){
			return null;
		}

		if(!campaignJson.has("game_version")) {
			Log.error("Game version undefined for campaign: " + id);
			return null;
		}
		
		Campaign campaign = new Campaign(
			id,
			campaignJson.getString("name", id),
			campaignJson.getString("version", "1.0.0"),
			campaignJson.getString("game_version"),
			campaignJson.getString("default_level", "level1"),
			campaignJson.getString("description", "")
		);

		// getCampaignJson has already cached this id, so getDirectory normally returns the cached
		// directory, which ends in a slash or colon.
		campaign.setDirectory(campaignLocationType, getDirectory(campaignLocationType, id));

		campaign.setLocalizationFilename(campaignJson.getString("translation", "i18n/" + id));

		// A campaign without a "script" child still receives a ScriptIndex, built without script
		// JSON.
		if(campaignJson.hasChild("script")) {				
			JsonValue scriptJson = campaignJson.get("script");
			campaign.setScriptIndex(new ScriptIndex("Campaign", "", scriptJson, "", null));			
		} else {
			campaign.setScriptIndex(new ScriptIndex("Campaign", "", null));
		}
		
		return campaign;
	}

	/**
	 * Depth-first walk that turns every "*.campaign.json" file into a campaign whose id is the
	 * file name minus the extension ("heist.campaign.json" gives "heist"). Zip files are wrapped
	 * as archive handles and walked the same way, other files are skipped, and campaigns that fail
	 * to load are left out.
	 */
	private static void recursiveCampaignBrowser(FileHandle fileHandle, Array<Campaign> campaigns){
		if(fileHandle.isDirectory()){
			for(FileHandle childFileHandle : fileHandle.list()){
				recursiveCampaignBrowser(childFileHandle, campaigns);
			}
		} else if(fileHandle.path().endsWith(CAMPAIGN_INDEX_EXTENSION)){
			Campaign campaign = CampaignLoader.get(
					fileHandle.name().substring(0, fileHandle.name().length()-CAMPAIGN_INDEX_EXTENSION.length()),
					CampaignLocationType.CAMPAIGN_LOCATION_EXTERNAL_CAMPAIGNS_DIRECTORY, fileHandle);
			if(campaign != null){
				campaigns.add(campaign);
			}
		} else if(fileHandle.path().endsWith(".zip")){
			ArchiveFileHandle childFileHandle = new ArchiveFileHandle(fileHandle, "");
			recursiveCampaignBrowser(childFileHandle, campaigns);
		}
	}

	/**
	 * Collects campaigns from the bundled index, then each enabled expansion, then each enabled
	 * mod, then the local campaigns folder; this order decides which source claims an id first in
	 * the cache.
	 */
	public static Campaign[] getAll(){
		Array<Campaign> campaigns = new Array<>();

		JsonValue json = new JsonReader().parse(FileManager.getFileHandle(DEFAULT_CAMPAIGNS_DIRECTORY + "index.json"));

		for(JsonValue campaignJson : json) {
			Campaign campaign = CampaignLoader.get(campaignJson.name, CampaignLocationType.CAMPAIGN_LOCATION_DEFAULT, null);

			if(campaign != null) {
				campaigns.add(campaign);
			}
		}

		// Looking for campaigns between the enabled expansions
		for(Expansion expansion : ExpansionsLoader.getEnabled()) {
			// Each expansion entry is looked up at <expansion
			// dir>/campaigns/<id>/<id>.campaign.json; an expansion without an index file
			// contributes nothing.
			FileHandle expansionFileHandle = FileManager.getFileHandle(expansion.getDirectory() + "/campaigns/" + "index.json");

			if(expansionFileHandle.exists()){
				JsonValue expansionJson = new JsonReader().parse(expansionFileHandle);

				for(JsonValue campaignJson : expansionJson) {
					Campaign campaign = CampaignLoader.get(campaignJson.name, CampaignLocationType.CAMPAIGN_LOCATION_EXTERNAL_EXPANSIONS_DIRECTORY,
							FileManager.getFileHandle(expansion.getDirectory() + "/campaigns/" + campaignJson.name + "/" + campaignJson.name + CampaignLoader.CAMPAIGN_INDEX_EXTENSION));

					if(campaign != null) {
						campaign.setExpansionId(expansion.getId());

						// The cache exists here because get has already run; tagging the entry
						// lets getCampaignJson drop it once the expansion is disabled.
						CampaignIndexCache cache = campaignIndexCache.get(campaign.getId());
						if(cache != null) {
							cache.setExpansion(expansion.getId());
						}
						campaigns.add(campaign);
					}
				}
			}
		}

		// Looking for campaigns between the enabled mods
		for(Mod mod : ModsLoader.getEnabled()) {
			// Mod paths are joined with no added slash, unlike the expansion directories above.
			FileHandle modFileHandle = FileManager.getFileHandle(mod.getDirectoryPath() + "campaigns/" + "index.json");

			if(modFileHandle.exists()){
				JsonValue modJson = new JsonReader().parse(modFileHandle);

				for(JsonValue campaignJson : modJson) {
					Campaign campaign = CampaignLoader.get(campaignJson.name, CampaignLocationType.CAMPAIGN_LOCATION_EXTERNAL_MODS_DIRECTORY,
							FileManager.getFileHandle(mod.getDirectoryPath() + "campaigns/" + campaignJson.name + "/" + campaignJson.name + CampaignLoader.CAMPAIGN_INDEX_EXTENSION));

					if(campaign != null) {
						campaign.setModId(mod.getId());

						// Tagging with the mod id lets getCampaignJson drop the entry once the mod
						// is disabled.
						CampaignIndexCache cache = campaignIndexCache.get(campaign.getId());
						if(cache != null) {
							cache.setMod(mod.getId());
						}
						campaigns.add(campaign);
					}
				}
			}
		}

		// Looking for campaigns in the campaigns folder
		if(Gdx.files.local(EXTERNAL_CAMPAIGNS_DIRECTORY).exists()){
			FileHandle campaignsDirectoryFileHandle = Gdx.files.local(EXTERNAL_CAMPAIGNS_DIRECTORY);

			if(campaignsDirectoryFileHandle.isDirectory()){
				CampaignLoader.recursiveCampaignBrowser(campaignsDirectoryFileHandle, campaigns);
			}
		}

		return (Campaign[]) campaigns.toArray(Campaign.class);
	}

	/**
	 * Returns the folder holding a campaign's index. It uses the cached directory if any, else the
	 * bundled index entry, caching it as getCampaignJson does. For the campaigns-directory type it
	 * returns "campaigns/<id>", without a trailing slash, when campaigns/<id>/<id>.campaign.json
	 * exists locally. Otherwise it logs and returns null.
	 */
	private static String getDirectory(CampaignLocationType campaignLocationType, String id){
		if(campaignIndexCache == null){
			campaignIndexCache = new ObjectMap<>();
		}

		if(campaignIndexCache.containsKey(id)){
			return campaignIndexCache.get(id).directory;
		}

		if(campaignLocationType == CampaignLocationType.CAMPAIGN_LOCATION_DEFAULT) {
			JsonValue json = new JsonReader().parse(FileManager.getFileHandle(DEFAULT_CAMPAIGNS_DIRECTORY + "index.json"));

			if(json.hasChild(id)) {
				String directory = json.get(id).getString("directory", "default");
				if (!directory.substring(directory.length() - 1).equals("/")) {
					directory += "/";
				}
				String file = json.get(id).getString("file", id + CAMPAIGN_INDEX_EXTENSION);
				campaignIndexCache.put(id, new CampaignIndexCache(id, DEFAULT_CAMPAIGNS_DIRECTORY + directory, file, campaignLocationType));
				return DEFAULT_CAMPAIGNS_DIRECTORY+directory;
			}
		}

		if(campaignLocationType == CampaignLocationType.CAMPAIGN_LOCATION_EXTERNAL_CAMPAIGNS_DIRECTORY) {
			if(Gdx.files.local(EXTERNAL_CAMPAIGNS_DIRECTORY).exists()){
				FileHandle campaignsDirectoryFileHandle = Gdx.files.local(EXTERNAL_CAMPAIGNS_DIRECTORY);

				if(campaignsDirectoryFileHandle.isDirectory()){
					FileHandle fileHandle = campaignsDirectoryFileHandle.child(id);

					if(fileHandle.isDirectory() && fileHandle.child(fileHandle.name()+CAMPAIGN_INDEX_EXTENSION).exists()){
						return EXTERNAL_CAMPAIGNS_DIRECTORY+fileHandle.name();
					}
				}
			}
		}

		Log.error("Campaign not found3: " + id);

		return null;
	}
}
