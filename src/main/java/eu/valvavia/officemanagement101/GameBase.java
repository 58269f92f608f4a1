package eu.valvavia.officemanagement101;

import eu.valvavia.officemanagement101.screen.AbstractScreen;

/**
 * Base of the in-game screen (map/MapScreen). OfficeManagement101.game holds the running one, and
 * saves write it with its own class (SaveLoad registers this class as Kryo id 101).
 */
public abstract class GameBase extends AbstractScreen {

	public GameBase(OfficeManagement101 program) {
		super(program);
	}
}
