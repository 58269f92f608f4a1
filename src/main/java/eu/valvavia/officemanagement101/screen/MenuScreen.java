/*
 * Builds the title menu each time the screen is shown: a background image and logo stacked over a
 * footer bar, a second copy of the footer in a top layer, the system menu, title music and an
 * optional startup message dialog. Two stages share one viewport and the screen's batch; uiStage
 * holds the menu and receives input, and hoverStage draws tooltips over it each frame. The top
 * footer stays invisible and untouchable until the pointer enters the lower footer, and fades out
 * when the pointer leaves it. render, resize and dispose rely on objects that show() creates, so
 * it must run first.
 */
package eu.valvavia.officemanagement101.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.Version;
import eu.valvavia.officemanagement101.cursor.CursorClickListener;
import eu.valvavia.officemanagement101.cursor.MouseCursor;
import eu.valvavia.officemanagement101.discord.DiscordManager;
import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.menu.Hover;
import eu.valvavia.officemanagement101.menu.MenuInputProcessor;
import eu.valvavia.officemanagement101.menu.SystemMenu;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.MusicPlayer;
import eu.valvavia.officemanagement101.sound.SoundPlayer;

public class MenuScreen extends AbstractScreen {
    private ScreenViewport viewport;
    private Stage uiStage;
    private Stage hoverStage;
    private Table uiTable;
    private Table topTable;
    private Table footer;
    private Table topFooter;
    private Stack backgroundStack;
    private MusicPlayer musicPlayer;
    private SystemMenu systemMenu;
    /**
     * When non-null, show() opens a message dialog with this title; initMessage becomes its body
     * only when the title is also set.
     */
    private String initMessageTitle;
    private String initMessage;

    public MenuScreen(OfficeManagement101 game) {
        this(game, null, null);
    }

    public MenuScreen(OfficeManagement101 game, String initMessageTitle, String initMessage) {
        super(game);
        this.initMessageTitle = initMessageTitle;
        this.initMessage = initMessage;
    }

    @Override
    public void show() {
        super.show();

        //Set up discord RPC presence
        DiscordManager.setState(T.get("DISCORD_STATE_MAIN_MENU"));
        DiscordManager.setDetails("");

        viewport = new ScreenViewport();

        //Dynamic viewport zoom
        float widthRatio = 1f / ((float) Math.floor(Gdx.graphics.getWidth() / 512f) + 1);
        float heightRatio = 1f / ((float) Math.floor(Gdx.graphics.getHeight() / 288f) + 1);

        // With a base of 512x288, a 1280x720 window gives floor(2.5)+1 = 3 on both axes, so the
        // scale is 1/3 and each UI unit spans three pixels.
        float viewportScale = Math.min(widthRatio, heightRatio);

        viewport.setUnitsPerPixel(viewportScale);

        //Initialize hover stage with viewport and sprite batch
        hoverStage = new Stage(viewport, batch.getBatch());
        new Hover(hoverStage, null);

        //Initialize stage with viewport and sprite batch
        //Add MainMenu ui components on the stage
        uiStage = new Stage(viewport, batch.getBatch());

        //Set initial cursor
        MouseCursor.setCursor(MathUtils.ceil(1f / viewportScale), 0);

        //Load textures into memory
        if(IconCategoryLoader.needsLoading()) {
            // Icons must be in memory before generateFooter requests its drawables from
            // IconCategoryLoader.
            IconCategoryLoader.loadTexture();
        }

        uiTable = new Table();
        uiTable.setPosition(0, 0);
        // Sized to the stage by hand instead of filling its parent, so resize() must repeat this
        // and lay the table out again.
        uiTable.setSize(uiStage.getWidth(), uiStage.getHeight());
        uiStage.addActor(uiTable);

        Table gradientTable = new Table(UiSkin.skin);

        Image bgImage = new Image(FileManager.get("data/titlescreen/title_background.png", Texture.class));
        // Scaling.none keeps the background at its texture size, and bottom alignment anchors it
        // to the lower edge whatever the cell size.
        bgImage.setScaling(Scaling.none);
        bgImage.setAlign(Align.bottom);

        gradientTable.add(bgImage);

        Table foregroundTable = new Table();
        foregroundTable.row();
        foregroundTable.add().prefHeight(5).maxHeight(5);

        Image headerImage = new Image(FileManager.get("data/titlescreen/title_logo.png", Texture.class));
        headerImage.setScaling(Scaling.none);
        foregroundTable.row();
        foregroundTable.add(headerImage).minHeight(66);


        foregroundTable.row();
        // This expanding empty row pushes the footer added next down to the bottom edge.
        foregroundTable.add().fillY().expandY();
        foregroundTable.row();

        footer = generateFooter();
        footer.setTouchable(Touchable.enabled);

        // Entering the lower footer makes the top footer touchable and fades it in over 0.2
        // seconds. topFooter is only assigned later in show(), which works because this listener
        // fires on later pointer events.
        footer.addListener(new ClickListener(){
            @Override
            public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor){
                super.enter(event, x, y, pointer, fromActor);
                topFooter.setTouchable(Touchable.enabled);
                topFooter.addAction(Actions.alpha(1, 0.2f));
                event.handle();
            }
        });

        foregroundTable.add(footer).expandX().fillX();

        backgroundStack = new Stack();
        // Stack children are drawn in insertion order, so the foreground with logo and footer lies
        // over the background image.
        backgroundStack.add(gradientTable);
        backgroundStack.add(foregroundTable);

        uiTable.row();
        uiTable.add(backgroundStack).fill().expand();

        //Add inputs
        InputMultiplexer multiplexer = new InputMultiplexer();

        musicPlayer = new MusicPlayer("title");
        musicPlayer.playRepeat(0);

        systemMenu = new SystemMenu(uiStage, program, musicPlayer);
        // InputMultiplexer offers each event to uiStage first, and MenuInputProcessor only sees
        // events the stage does not handle.
        multiplexer.addProcessor(uiStage);
        multiplexer.addProcessor(new MenuInputProcessor(systemMenu));

        Gdx.input.setInputProcessor(multiplexer);

        systemMenu.mainMenu();

        if(initMessageTitle != null) {
            Dialog dialog = systemMenu.messageDialog(initMessageTitle, T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"), null);

            if(initMessage != null){
                // The message body is added to the dialog's actor named contentTable only when
                // that actor exists and is a Table; otherwise the dialog shows its title and
                // button alone.
                Actor actor = dialog.findActor("contentTable");

                if(actor != null && actor instanceof Table){
                    Label messageLabel = new Label(initMessage, UiSkin.skin, "title_row");
                    messageLabel.setWrap(true);
                    messageLabel.setAlignment(Align.center);

                    ((Table)actor).add(messageLabel).expand().fill().minWidth(200);
                }
            }
        }

        // A second full-stage layer whose empty expanding row puts its own footer copy at the
        // bottom, over the lower footer.
        topTable = new Table();
        topTable.setPosition(0, 0);
        topTable.setSize(uiStage.getWidth(), uiStage.getHeight());
        topTable.add().fill().expand();
        topTable.row();

        topFooter = generateFooter();

        topTable.add(topFooter).fillX().expandX();

        //Add the Actor to the Stage
        uiStage.addActor(topTable);

        //Top footer starts hidden and shows up when the pointer enters the footer
        topFooter.addAction(Actions.alpha(0));
        // Turning touch off along with alpha keeps the invisible copy from catching clicks meant
        // for the lower footer and its icons.
        topFooter.setTouchable(Touchable.disabled);
        topFooter.addListener(new ClickListener(){
            @Override
            public void exit(InputEvent event, float x, float y, int pointer, Actor toActor){
                super.exit(event, x, y, pointer, toActor);
                // A null toActor, such as when the pointer leaves the window, keeps the footer
                // shown, and moving onto its own icons does not count as leaving. clearActions
                // stops an unfinished fade-in before the fade-out starts.
                if(toActor != null && topFooter != null){
                    if(!toActor.isDescendantOf(topFooter)) {
                        topFooter.clearActions();
                        topFooter.addAction(Actions.alpha(0, 0.2f));
                        topFooter.setTouchable(Touchable.disabled);
                        event.handle();
                    }
                }
            }
        });

        // Raising topTable here places it above everything added to uiStage so far, including the
        // system menu and any startup dialog.
        topTable.toFront();
    }

    /**
     * Each call builds a new footer bar: a version label on the left, an expanding gap, then three
     * social icons and the developer logo, each with a tooltip and each playing a click sound and
     * opening a web page. show() calls it twice, so the lower and top footers own separate actors
     * and listeners.
     */
    public Table generateFooter(){
        Table footerWindow = new Table(UiSkin.skin);

        footerWindow.setBackground("title_footer_bg");

        Label versionLabel = new Label(Version.get(), UiSkin.skin, "title_footer");

        footerWindow.add(versionLabel).padLeft(10);

        footerWindow.add().fillX().expandX();

        Image facebookImage = new Image(IconCategoryLoader.getTextureRegionDrawable("facebook"));
        footerWindow.add(facebookImage).top();

        facebookImage.addListener(new CursorClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y){
                SoundPlayer.play("button_click");
                Gdx.net.openURI("https://www.facebook.com/examplestudio/");
            }
        });

        Hover.tooltip(facebookImage, T.get("TITLE_SCREEN_TOOLTIP_FACEBOOK"));

        Image twitterImage = new Image(IconCategoryLoader.getTextureRegionDrawable("twitter"));
        footerWindow.add(twitterImage).top();

        twitterImage.addListener(new CursorClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y){
                SoundPlayer.play("button_click");
                Gdx.net.openURI("https://twitter.com/examplestudio");
            }
        });

        Hover.tooltip(twitterImage, T.get("TITLE_SCREEN_TOOLTIP_TWITTER"));

        Image discordImage = new Image(IconCategoryLoader.getTextureRegionDrawable("discord"));
        footerWindow.add(discordImage).top();

        discordImage.addListener(new CursorClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y){
                SoundPlayer.play("button_click");
                Gdx.net.openURI("http://discord.studio.example/game");
            }
        });

        Hover.tooltip(discordImage, T.get("TITLE_SCREEN_TOOLTIP_DISCORD"));

        Image footerLogoImage = new Image(UiSkin.skin, "valvaviaEU");
        footerLogoImage.setScaling(Scaling.none);
        footerWindow.add(footerLogoImage).spaceLeft(5).padRight(10);

        footerLogoImage.addListener(new CursorClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y){
                SoundPlayer.play("button_click");
                Gdx.net.openURI("http://studio.example");
            }
        });

        Hover.tooltip(footerLogoImage, T.get("TITLE_SCREEN_TOOLTIP_DEVELOPER"));

        return footerWindow;
    }

    @Override
    public void render(float delta) {
        super.render(delta);

        //Render content
        topTable.toFront();

        // topTable was moved to the front just above, every frame, so actors the system menu adds
        // later still end up beneath the top footer layer.
        uiStage.act(delta);
        uiStage.draw();

        //Update hover
        Hover.update(delta);
        // hoverStage acts and draws after uiStage, so tooltips appear on top of the menu.
        hoverStage.act(delta);
        hoverStage.draw();
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);

        //Dynamic viewport zoom
        float widthRatio = 1f / ((float) Math.floor(Gdx.graphics.getWidth() / 512) + 1);
        float heightRatio = 1f / ((float) Math.floor(Gdx.graphics.getHeight() / 288) + 1);

        // Same formula as in show(); integer division here floors exactly as Math.floor does there
        // for positive sizes.
        float viewportScale = Math.min(widthRatio, heightRatio);

        viewport.setUnitsPerPixel(viewportScale);

        // Cursor zoom is the inverse scale rounded up, so a scale of 1/3 gives zoom 3, matching
        // the value show() passed to setCursor.
        MouseCursor.setZoom(MathUtils.ceil(1 / viewportScale));

        uiStage.getViewport().update(width, height, true);
        hoverStage.getViewport().update(width, height, true);

        // Both tables were sized by hand, so they are fitted to the updated stage size and laid
        // out again.
        uiTable.setPosition(0, 0);
        uiTable.setSize(uiStage.getWidth(), uiStage.getHeight());
        uiTable.layout();

        topTable.setPosition(0, 0);
        topTable.setSize(uiStage.getWidth(), uiStage.getHeight());
        topTable.layout();

        systemMenu.resize(width, height);
    }

    @Override
    public void dispose() {
        super.dispose();
        uiStage.dispose();
        hoverStage.dispose();

        // Music started in show() is released here along with both stages.
        musicPlayer.dispose();
    }
}
