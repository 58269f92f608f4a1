package eu.valvavia.officemanagement101.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.skin.UiSkin;

/**
 * Shows the logo with a fade in and out, then switches to the menu screen.
 */
public class SplashScreen extends AbstractScreen {

	private ScreenViewport viewport;
	private Stage uiStage;

	public SplashScreen(OfficeManagement101 program) {
		super(program);
	}

	@Override
	public void show() {
		super.show();

		// setup the UI camera
		this.viewport = new ScreenViewport();

		this.uiStage = new Stage(this.viewport, batch.getBatch());

		// calculate units per pixel for ui viewport
		// (for higher resolutions, we need to have this value smaller)
		float unitsPerPixel = 0;
		int heightLimit = 240;
		int widthLimit = 320;
		// At 1920x1080, integer division gives 1920/320 = 6 and 1080/240 = 4, so the result is
		// min(1/7, 1/5) = 1/7 and one UI unit spans 7 pixels. The floor has nothing left to round.
		unitsPerPixel = Math.min(
				1 / ((float) Math.floor(Gdx.graphics.getWidth() / widthLimit) + 1),
				1 / ((float) Math.floor(Gdx.graphics.getHeight() / heightLimit) + 1));
		this.viewport.setUnitsPerPixel(unitsPerPixel);

		Container<Image> container = new Container<Image>(new Image(UiSkin.skin.getRegion("valvavia_eu_bbg_logo")));
		container.setPosition(0, 0);
		container.setFillParent(true);
		uiStage.addActor(container);

		// Alpha is set to 0 first so the logo is not drawn at full opacity before the fade. In
		// total that is 1 s in, 2 s hold and 1 s out, then the menu screen.
		container.addAction(Actions.sequence(Actions.alpha(0.0f), Actions.fadeIn(1), Actions.delay(2.0f), Actions.fadeOut(1), Actions.run(new Runnable() {

			@Override
			public void run() {
				program.setScreen(program.getMenuScreen());
			}
		})));
	}

	@Override
	public void resize(int width, int height) {
		super.resize(width, height);

		// calculate units per pixel for ui viewport
		// (for higher resolutions, we need to have this value smaller)
		float unitsPerPixel = 0;
		int heightLimit = 240;
		int widthLimit = 320;
		unitsPerPixel = Math.min(
				1 / ((float) Math.floor(Gdx.graphics.getWidth() / widthLimit) + 1),
				1 / ((float) Math.floor(Gdx.graphics.getHeight() / heightLimit) + 1));
		this.viewport.setUnitsPerPixel(unitsPerPixel);
		// Passing true re-centres the camera, so the new units per pixel apply to this size.
		uiStage.getViewport().update(width, height, true);
	}

	@Override
	public void render(float delta) {
		// Capped at 1/30 s so one long frame cannot skip most of the fade.
		uiStage.act(Math.min(delta, 1 / 30f));
		super.render(delta);
		Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		uiStage.draw();
	}

	@Override
	public void dispose() {
		super.dispose();
		uiStage.dispose();
	}
}
