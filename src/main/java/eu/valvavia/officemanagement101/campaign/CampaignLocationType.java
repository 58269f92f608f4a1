/*
 * Names the sources a campaign can come from; CampaignLoader branches on these to resolve paths.
 */
package eu.valvavia.officemanagement101.campaign;

public enum CampaignLocationType {
	CAMPAIGN_LOCATION_DEFAULT,
	CAMPAIGN_LOCATION_EXTERNAL_DATA_PACKAGE,
	CAMPAIGN_LOCATION_EXTERNAL_CAMPAIGNS_DIRECTORY,
	CAMPAIGN_LOCATION_EXTERNAL_MODS_DIRECTORY,
	CAMPAIGN_LOCATION_EXTERNAL_EXPANSIONS_DIRECTORY,
}
