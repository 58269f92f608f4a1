package eu.valvavia.officemanagement101.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.GL20;

import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.cache.SpriteBatchWrapper;

/**
 * Base of every screen. The batch is built in show(), not in the constructor, because a game
 * screen read from a save is built without running its constructor.
 */
public abstract class AbstractScreen extends ScreenAdapter {

	public OfficeManagement101 program;
	protected SpriteBatchWrapper batch;

	public AbstractScreen(OfficeManagement101 program) {
		this.program = program;
	}

	@Override
	public void show() {
		if (batch == null) {
			batch = new SpriteBatchWrapper();
		}
	}

	/**
	 * Clears the frame to black.
	 */
	@Override
	public void render(float delta) {
		Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
	}

	@Override
	public void dispose() {
		if (batch != null) {
			batch.dispose();
			batch = null;
		}
	}
}
