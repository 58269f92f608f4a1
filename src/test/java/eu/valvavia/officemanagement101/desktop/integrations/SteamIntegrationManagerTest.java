/*
 * Tests the desktop Steam integration with no Steam client running, and tests how the save code
 * uses the cloud integration that the global integration manager returns. The first test runs
 * init, update and dispose through GameHarness and expects no cloud integration and no player
 * name. The second test puts a recording proxy into OfficeManagement101.integrationManager. It
 * then saves and deletes one save through SaveLoad and compares the recorded cloud calls. A
 * finally block puts the previous manager back, so later tests do not inherit the replacement.
 */
package eu.valvavia.officemanagement101.desktop.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.badlogic.gdx.files.FileHandle;

import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.integration.CloudIntegration;
import eu.valvavia.officemanagement101.integration.IntegrationManager;
import eu.valvavia.officemanagement101.saving.SaveLoad;
import eu.valvavia.officemanagement101.settings.Settings;

public class SteamIntegrationManagerTest {
	/** No Steam client runs here: the manager starts, offers no cloud and the base player name. */
	@Test
	public void withoutSteamClientItFallsBack() throws Exception {
		GameHarness.start();
		final SteamIntegrationManager steam = new SteamIntegrationManager();
		GameHarness.run(() -> {
			// init runs before update inside one harness call, so update runs only after init has
			// finished.
			steam.init();
			steam.update();
		});
		assertNull(steam.getCloudIntegration());
		assertNull(steam.getPlayerName());
		// dispose also goes through the harness, and only after the assertions have read the
		// manager.
		GameHarness.run(() -> steam.dispose());
	}

	/** With a cloud integration present, saving uploads the written file and deleting removes it. */
	@Test
	public void savesAreWrittenAndDeletedThroughTheCloud() throws Exception {
		GameHarness.start();
		final List<String> calls = new ArrayList<String>();
		// The proxy answers isCloudEnabled with true and records every other call as its method
		// name plus its first argument. A FileHandle argument is recorded as its name and whether
		// the file exists at that moment, so "cloudtest.sav true" means the file was already on
		// disk when the upload was asked for.
		final CloudIntegration cloud = (CloudIntegration) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {CloudIntegration.class}, (proxy, method, args) -> {
					if (method.getName().equals("isCloudEnabled")) {
						return true;
					}
					Object file = args[0] instanceof FileHandle ? ((FileHandle) args[0]).name() + " " + ((FileHandle) args[0]).exists() : args[0];
					calls.add(method.getName() + " " + file);
					return true;
				});
		// Kept so the finally block can restore the shared global even if an assertion fails.
		IntegrationManager previous = OfficeManagement101.integrationManager;
		// Only getCloudIntegration is overridden, so SaveLoad sees the recording proxy as its
		// cloud.
		OfficeManagement101.integrationManager = new IntegrationManager() {
			@Override
			public CloudIntegration getCloudIntegration() {
				return cloud;
			}
		};
		try {
			assertTrue(GameHarness.call(() -> SaveLoad.save("state", "cloudtest", "Cloud test")));
			assertTrue(GameHarness.call(() -> SaveLoad.delete("cloudtest")));
		} finally {
			OfficeManagement101.integrationManager = previous;
		}
		// Exactly two calls are expected, in this order. The delete call's first argument is not a
		// FileHandle, so it is recorded as it prints, with no existence flag.
		assertEquals(Arrays.asList("writeFileToCloud cloudtest.sav true", "deleteFileFromCloud cloudtest.sav"), calls);
		// Deleting also removes the local copy from the saves directory.
		assertTrue(!Settings.getSavesDir().child("cloudtest.sav").exists());
	}
}
