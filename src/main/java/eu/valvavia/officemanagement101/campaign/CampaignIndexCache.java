/*
 * Holds where one campaign can be found: its id, directory, file and location type. It also
 * records whether the campaign belongs to an expansion or a mod, and setExpansion and setMod keep
 * those two links mutually exclusive.
 */
package eu.valvavia.officemanagement101.campaign;

public class CampaignIndexCache {

	public String id;
	public String directory;
	public String file;
	public String expansionId;
	public String modId;
	private CampaignLocationType campaignLocationType;

	public CampaignIndexCache(String id, String directory, String file) {
		// Campaigns indexed without a location type use the default location.
		this(id, directory, file, CampaignLocationType.CAMPAIGN_LOCATION_DEFAULT);
	}

	public CampaignIndexCache(String id, String directory, String file, CampaignLocationType campaignLocationType) {
		this.id = id;
		this.directory = directory;
		this.file = file;
		this.campaignLocationType = campaignLocationType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public CampaignLocationType getCampaignLocationType() {
		return campaignLocationType;
	}

	public void setCampaignLocationType(CampaignLocationType campaignLocationType) {
		this.campaignLocationType = campaignLocationType;
	}

	public void setExpansion(String id) {
		// A non-null expansion id clears the mod link; null only clears the expansion.
		if (id != null) {
			this.modId = null;
		}
		this.expansionId = id;
	}

	public String getExpansionId() {
		return expansionId;
	}

	public void setMod(String id) {
		// Same rule in reverse: a non-null mod id clears the expansion link.
		if (id != null) {
			this.expansionId = null;
		}
		this.modId = id;
	}

	public String getModId() {
		return modId;
	}

}
