/*
 * Describes a campaign by its id, texts and versions, plus where it is stored and whether it
 * belongs to an expansion or a mod. It holds one current level, loaded on first access through
 * LevelLoader, and runs the campaign script hooks around that level's lifecycle. init needs this
 * order: load, script init, level init, script postInit, level postInit, activate. Kryo reading
 * and writing keep a fixed field order. The reader skips fields that older save versions lack, and
 * the superclass state comes last.
 */
package eu.valvavia.officemanagement101.campaign;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.saving.SaveLoad;
import eu.valvavia.officemanagement101.scripting.ScriptIndexImplementer;

/**
 * Campaign has levels.
 * 
 */
public class Campaign extends ScriptIndexImplementer implements KryoSerializable {

	private String id;
	private String name;
	/**
	 * name and description hold translation keys; the getters pass them through T.get.
	 */
	private String description;
	private String version;
	private String gameVersion;
	private String defaultLevelId;

	/**
	 * Created lazily by getCurrentLevel from defaultLevelId and replaced by loadLevel(String).
	 */
	private Level currentLevel;

	private CampaignLocationType campaignLocationType;
	private String directory;

	private String localizationFilename;

	/**
	 * expansionId and modId are kept mutually exclusive by their setters.
	 */
	private String expansionId;
	private String modId;

	public Campaign() {

	}

	public Campaign(String id, String name, String version, String gameVersion, String defaultLevelId,
			String description) {
		this.id = id;
		this.name = name;
		this.version = version;
		this.gameVersion = gameVersion;
		this.defaultLevelId = defaultLevelId;
		this.description = description;
		this.expansionId = null;
		this.modId = null;
		this.campaignLocationType = CampaignLocationType.CAMPAIGN_LOCATION_DEFAULT;
		this.directory = "";
	}

	public void init() {
		load();
		executeFunction("init", this);
		// Each getCurrentLevel call loads the default level only if none is loaded yet.
		getCurrentLevel().init();
		executeFunction("postInit", this);
		getCurrentLevel().postInit();
		activate();
	}

	public void load() {
		// After the superclass load, touching getCurrentLevel makes sure a level is loaded too.
		super.load(10);
		getCurrentLevel();
	}

	public void activate() {
		getCurrentLevel().activate();
	}

	public void setDirectory(CampaignLocationType campaignLocationType, String directory) {
		this.campaignLocationType = campaignLocationType;
		this.directory = directory;
	}

	public String getDirectory() {
		return directory;
	}

	public void setCampaignLocationType(CampaignLocationType campaignLocationType) {
		this.campaignLocationType = campaignLocationType;
	}

	public CampaignLocationType getCampaignLocationType() {
		return campaignLocationType;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return T.get(name);
	}

	public String getDescription() {
		return T.get(description);
	}

	public String getVersion() {
		return version;
	}

	public String getGameVersion() {
		return gameVersion;
	}

	public void setExpansionId(String id) {
		// A non-null id clears the mod link, while null just clears the expansion without touching
		// modId.
		if (id != null) {
			modId = null;
		}
		expansionId = id;
	}

	public String getExpansionId() {
		return expansionId;
	}

	public void setModId(String id) {
		// Same rule in reverse: a non-null mod id clears the expansion link.
		if (id != null) {
			expansionId = null;
		}
		modId = id;
	}

	public String getModId() {
		return modId;
	}

	public String getDefaultLevelId() {
		return defaultLevelId;
	}

	public Level getDefaultLevel() {
		return getLevel(defaultLevelId);
	}

	public Level getLevel(String levelId) {
		return LevelLoader.get(this, levelId);
	}

	public Level loadLevel() {
		loadLevel(defaultLevelId);
		return currentLevel;
	}

	public Level loadLevel(String levelId) {
		// The previous level is disposed before the new one replaces it, so only one level stays
		// loaded.
		if (currentLevel != null) {
			currentLevel.dispose();
		}
		currentLevel = getLevel(levelId);
		currentLevel.load();
		return currentLevel;
	}

	public Level getCurrentLevel() {
		if (currentLevel == null) {
			loadLevel();
		}
		return currentLevel;
	}

	public String getLocalizationFilename() {
		// A null or blank name falls back to the campaign id, for example id "tutorial" gives
		// "i18n/tutorial".
		if ((this.localizationFilename == null) || this.localizationFilename.trim().equals("")) {
			return "i18n/" + id;
		} else {
			return this.localizationFilename;
		}

	}

	public void setLocalizationFilename(String localizationFilename) {
		this.localizationFilename = localizationFilename;
	}

	public void update(float delta) {
		// The campaign script runs before the level update on each frame.
		executeFunction("update", this, delta);
		Level level = getCurrentLevel();
		if (level != null) {
			level.update(delta);
		}
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public String getMarkup() {
		return "<CAMPAIGN>";
	}

	@Override
	public void dispose() {
		super.dispose();
		if (currentLevel != null) {
			currentLevel.dispose();
		}
	}

	@Override
	public void read(Kryo kryo, Input input) {
		id = input.readString();
		name = input.readString();
		description = input.readString();
		version = input.readString();
		gameVersion = input.readString();
		defaultLevelId = input.readString();

		// The level is written nullable. When present, it is linked back to this campaign and
		// loaded before use.
		currentLevel = kryo.readObjectOrNull(input, Level.class);
		if (currentLevel != null) {
			currentLevel.setCampaign(this);
			currentLevel.load();
		}

		this.campaignLocationType = CampaignLocationType.CAMPAIGN_LOCATION_DEFAULT;
		// Saves from version 912 on store the location type ordinal. Ordinal 0 and out-of-range
		// values keep the default set just above.
		if (SaveLoad.getVersion() >= 912) {
			int campaignLocationTypeOrdinal = input.readInt();
			if ((campaignLocationTypeOrdinal > 0)
					&& (campaignLocationTypeOrdinal < CampaignLocationType.values().length)) {
				this.campaignLocationType = CampaignLocationType.values()[campaignLocationTypeOrdinal];
			}
		}
		directory = input.readString();
		// Only saves after version 842 contain the localization filename.
		if (SaveLoad.getVersion() > 842) {
			localizationFilename = input.readString();
		}
		super.read(kryo, input);
	}

	@Override
	public void write(Kryo kryo, Output output) {
		output.writeString(id);
		output.writeString(name);
		output.writeString(description);
		output.writeString(version);
		output.writeString(gameVersion);
		output.writeString(defaultLevelId);
		kryo.writeObjectOrNull(output, currentLevel, Level.class);
		// write always emits every field, so it matches the newest read path and not the older
		// save formats.
		output.writeInt(this.campaignLocationType.ordinal());
		output.writeString(this.directory);
		// The resolved name is stored, so the "i18n/" fallback is saved as an explicit value.
		output.writeString(this.getLocalizationFilename());
		super.write(kryo, output);
	}

}
