/*
 * Shows a centered, localized loading label and runs a supplied task once, on the frame after the
 * first one has been drawn, so the label is on screen before the task starts. The viewport's units
 * per pixel shrink in whole steps as the window grows past multiples of 640x480, enlarging the UI.
 */
package eu.valvavia.officemanagement101.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.skin.UiSkin;

public class LoadingScreen extends AbstractScreen{

    public OfficeManagement101 program;
    private Runnable runnable;
    /**
     * Becomes true after the first render, so the runnable waits until the label has been drawn
     * once.
     */
    private boolean rendered;
    /**
     * Set before run() so the runnable executes at most once, even if it causes another render.
     */
    private boolean runnableActivated;
    private ScreenViewport viewport;
    private Stage stage;

    public LoadingScreen(OfficeManagement101 program, Runnable runnable) {
        super(program);

        this.program = program;
        this.runnable = runnable;

        rendered = false;
        runnableActivated = false;

        viewport = new ScreenViewport();

        stage = new Stage(viewport);

        Table contentTable = new Table(UiSkin.skin);
        contentTable.setFillParent(true);

        Label loadingLabel = new Label(T.get("LOADING_SCREEN_LABEL_TEXT"), UiSkin.skin);
        loadingLabel.setAlignment(Align.center);
        contentTable.add(loadingLabel).expand().fill();

        stage.addActor(contentTable);

        //Dynamic viewport zoom
        float widthRatio = 1f / ((float) Math.floor(Gdx.graphics.getWidth() / 640) + 1);
        float heightRatio = 1f / ((float) Math.floor(Gdx.graphics.getHeight() / 480) + 1);

        // Integer division floors first: a 1920x1080 window gives 1/(3+1) = 0.25 and 1/(2+1) ≈
        // 0.33, and the smaller, 0.25, makes each UI unit four pixels.
        float viewportScale = Math.min(widthRatio, heightRatio);

        viewport.setUnitsPerPixel(viewportScale);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void render(float delta) {
        super.render(delta);

        stage.draw();

        // The first frame only draws; the second frame draws again and then runs the task.
        if(rendered && !runnableActivated && runnable != null){
            runnableActivated = true;
            runnable.run();
        }

        rendered = true;
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);

        //Dynamic viewport zoom
        float widthRatio = 1f / ((float) Math.floor(width / 640) + 1);
        float heightRatio = 1f / ((float) Math.floor(height / 480) + 1);

        float viewportScale = Math.min(widthRatio, heightRatio);

        // The new scale is applied before the viewport update so it takes effect now; true
        // recenters the camera.
        viewport.setUnitsPerPixel(viewportScale);

        stage.getViewport().update(width, height, true);
    }

    @Override
    public void dispose() {
        super.dispose();

        stage.dispose();

        Log.debug("Disposing loading screen");
    }
}
