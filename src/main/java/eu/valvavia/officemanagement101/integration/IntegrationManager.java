/*
 * Empty integration: its lifecycle methods do nothing, and both getters return null, so callers
 * must handle their absence.
 */
package eu.valvavia.officemanagement101.integration;

public class IntegrationManager {

	public IntegrationManager() {}

	public void init() {}

	public void update() {}

	public String getPlayerName() {
		return null;
	}

	public CloudIntegration getCloudIntegration() {
		return null;
	}

	public void dispose() {}

}
