/*
 * Runs one game session on screen. Each frame, render first advances the shared clock from real
 * time, then updates the map, campaign, trends, issues, weather and smoke with a delta scaled by
 * the time state, and finally draws the map batch and three UI stages. Input arrives from the
 * multiplexer, gestures and controllers through processInput, tileCursorPosition and the public
 * start and place methods, which switch mapState between modes; mapState is assigned only in
 * setMapState, which also puts lifted furniture back and clears selections. setup must run before
 * buildUI, because the stages borrow the batch and the HUD reads the player's UiVariables. Kryo
 * write and read must keep the same order, and read restores only data, leaving setupLoadedGame to
 * rebuild renderer, camera and interface.
 */
package eu.valvavia.officemanagement101.map;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.ai.msg.MessageDispatcher;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;
import eu.valvavia.officemanagement101.GameBase;
import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.ai.MessageType;
import eu.valvavia.officemanagement101.cache.SpriteBatchWrapper;
import eu.valvavia.officemanagement101.campaign.Campaign;
import eu.valvavia.officemanagement101.campaign.Level;
import eu.valvavia.officemanagement101.campaign.LevelState;
import eu.valvavia.officemanagement101.character.CVCharacter;
import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.company.FinancePeriod;
import eu.valvavia.officemanagement101.cursor.CursorClickListener;
import eu.valvavia.officemanagement101.cursor.MouseCursor;
import eu.valvavia.officemanagement101.cursor.TileCursor;
import eu.valvavia.officemanagement101.datetime.GameDate;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.debug.DebugConsoleContainer;
import eu.valvavia.officemanagement101.discord.DiscordManager;
import eu.valvavia.officemanagement101.extendedclass.RunnableArg;
import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.input.ControllerManager;
import eu.valvavia.officemanagement101.issue.IssueManager;
import eu.valvavia.officemanagement101.menu.AnalyticsPopup;
import eu.valvavia.officemanagement101.menu.BackpackPopup;
import eu.valvavia.officemanagement101.menu.ButtonListener;
import eu.valvavia.officemanagement101.menu.FurniturePopup;
import eu.valvavia.officemanagement101.menu.Hover;
import eu.valvavia.officemanagement101.menu.MailPopup;
import eu.valvavia.officemanagement101.menu.MessagesPopup;
import eu.valvavia.officemanagement101.menu.NewspaperPopup;
import eu.valvavia.officemanagement101.menu.PersonalizationPopup;
import eu.valvavia.officemanagement101.menu.PopupBase;
import eu.valvavia.officemanagement101.menu.PopupCalendar;
import eu.valvavia.officemanagement101.menu.PopupDialog;
import eu.valvavia.officemanagement101.menu.ProductPopup;
import eu.valvavia.officemanagement101.menu.Quickmenu;
import eu.valvavia.officemanagement101.menu.SelectedSorters;
import eu.valvavia.officemanagement101.menu.StaffPopup;
import eu.valvavia.officemanagement101.menu.SystemMenu;
import eu.valvavia.officemanagement101.menu.WorkchairAssignPopup;
import eu.valvavia.officemanagement101.menu.UpgradingPopup;
import eu.valvavia.officemanagement101.message.Message;
import eu.valvavia.officemanagement101.message.Messages;
import eu.valvavia.officemanagement101.newspaper.Newspaper;
import eu.valvavia.officemanagement101.particles.Smoke;
import eu.valvavia.officemanagement101.particles.weather.Weather;
import eu.valvavia.officemanagement101.product.Project;
import eu.valvavia.officemanagement101.product.Trends;
import eu.valvavia.officemanagement101.room.Furniture;
import eu.valvavia.officemanagement101.room.FurnitureBase;
import eu.valvavia.officemanagement101.room.FurnitureItem;
import eu.valvavia.officemanagement101.room.FurniturePlacementType;
import eu.valvavia.officemanagement101.room.Room;
import eu.valvavia.officemanagement101.room.RoomBase;
import eu.valvavia.officemanagement101.saving.CurrentSaveFileInfo;
import eu.valvavia.officemanagement101.saving.SaveFileInfo;
import eu.valvavia.officemanagement101.saving.SaveLoad;
import eu.valvavia.officemanagement101.screenshot.ScreenShot;
import eu.valvavia.officemanagement101.scripting.LuaGlobals;
import eu.valvavia.officemanagement101.settings.ControlSetting;
import eu.valvavia.officemanagement101.settings.Settings;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.MusicPlayer;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.tween.FurnitureItemTweenAccessor;
import eu.valvavia.officemanagement101.twitch.TwitchManager;
import eu.valvavia.officemanagement101.ui.IconButton;
import eu.valvavia.officemanagement101.ui.UiVariables;
import eu.valvavia.officemanagement101.ui.VerticalGroupWithActions;

/**
 * The in-game screen. It owns the running game (campaign, map, clock, trends, weather), draws the
 * map through MapRenderer with the HUD on top, and turns input into map modes.
 *
 * Map states (mapState): 0 normal, 1 placing a hired character, 2 moving a character, 3 placing
 * bought furniture, 4 moving furniture, 5 and 6 editing room areas, 7 choosing a screenshot.
 *
 * Time states (timeState): 0 normal speed, 1 paused, 2 fast forward.
 *
 * A new game is built by MapScreen(program, campaign). A loaded game is built by Kryo through the
 * no-arg constructor and read, after which the owner calls setupLoadedGame(program).
 */
public class MapScreen extends GameBase implements KryoSerializable {

    /** camera.zoom = ZOOM_CONSTANT / cameraZoom: one world unit (32 px of art) per 32 * cameraZoom pixels. */
    public static final float ZOOM_CONSTANT = 1f / 32f;
    /**
     * Bounds for cameraZoom. Since camera.zoom = ZOOM_CONSTANT / cameraZoom, one art pixel covers
     * 1 screen pixel at the minimum and 10 at the maximum.
     */
    private static final int MIN_CAMERA_ZOOM = 1;
    private static final int MAX_CAMERA_ZOOM = 10;
    /** Real seconds per game minute for time states 0 (normal) and 2 (fast forward). */
    private static final float SECONDS_PER_MINUTE = 0.05f;
    /**
     * Applied both to the clock in updateTime and to the delta that render passes to the
     * simulation. At 0.05 s per minute, normal speed gives 20 game minutes per real second and
     * fast forward gives 80.
     */
    private static final float FAST_FORWARD_MULTIPLIER = 4f;
    /** Game minutes a skip advances per frame. */
    private static final int SKIP_MINUTES_PER_FRAME = 30;
    /** Pixels from the window border that start edge scrolling. */
    private static final int EDGE_SCROLL_BORDER = 4;
    /** Camera bindings, in the order of cameraMoving: up, down, left, right. */
    private static final String[] CAMERA_CONTROLS = {"controlCameraUp", "controlCameraDown", "controlCameraLeft", "controlCameraRight"};

    /**
     * Set by setup to the newest game. dispose clears it only while it still points at that
     * screen, so disposing an older screen leaves a newer game's instance alone.
     */
    private static MapScreen instance;

    public Campaign campaign;
    public Map gameMap;
    public Trends trends;
    public Weather weather;
    private Smoke smoke;
    public SelectedSorters selectedSorters;
    public MessageDispatcher messageDispatcher;
    public TweenManager tweenManager;
    public TwitchManager twitchManager;
    /**
     * Read by updateTime and by the gameDelta in render. Change it through setTimeState so ambient
     * sound and the HUD toggle buttons follow.
     */
    public byte timeState;

    /**
     * At most one tabbed popup is open. setPopup disposes the one it replaces, and updateUI
     * disposes and drops it once it sets removePopup.
     */
    public PopupBase popup;
    /**
     * Holds dialogs above the popups. While it has children, map keys, confirm, autosave, edge
     * scrolling, cursor moves and the newspaper check all hold off.
     */
    public Table uiPopupTable;
    public Quickmenu quickmenu;
    public VerticalGroupWithActions messagesGroup;
    public Label uiWatermarkLabel;
    public String watermarkText = "";
    /**
     * When true, leaving screenshot mode keeps the HUD hidden instead of calling showUI.
     */
    public boolean uiDisabled;
    public String debugNewspaperFileName;

    /**
     * Mode index listed on the class. It is assigned only in setMapState, so every mode change
     * passes through the cleanup there.
     */
    public int mapState;
    public TileCursor tileCursor;
    /**
     * Copied into tileCursor.hidden each time setup builds a new cursor.
     */
    public boolean tileCursorDisabled;
    /**
     * The piece being bought in state 3. Placement, preview and validity checks use only the first
     * element.
     */
    public Array<FurnitureBase> selectedFurnitureBases = new Array<FurnitureBase>(FurnitureBase.class);
    /**
     * The lifted items in state 4. When the mode is left without placing, setMapState puts each of
     * them back at the saved position and direction.
     */
    public Array<FurnitureItem> selectedFurnitureItems = new Array<FurnitureItem>(FurnitureItem.class);
    /**
     * Direction 0 to 3 in map coordinates. The preview adds the map rotation to it, and rotate
     * steps cycle it as (d + 1) % 4, so 3 goes to 0.
     */
    public int selectedFurnitureDirection;
    /**
     * When false, render skips the map batch but still updates positional sound and draws the
     * three stages.
     */
    public boolean renderingEnabled = true;

    /**
     * Null until setup runs. show uses this to detect a game read from a save that has not been
     * set up yet.
     */
    private MapRenderer mapRenderer;
    private OrthographicCamera camera;
    private ScreenViewport uiViewport;
    /**
     * All three stages share the UI viewport and the batch. They are drawn in this order, so hover
     * tooltips lie over the quickmenu, which lies over the HUD and popups.
     */
    private Stage uiStage, quickmenuStage, hoverStage;
    private Table hudTable, popupTable, infoTable, timeButtonsTable, mapButtonsTable, bottomLeftTable;
    private Label dateLabel, timeLabel, moneyLabel, balanceLabel, wagesLabel, experienceLabel, fpsLabel;
    /**
     * Kept so updateTimeButtons and updateBlinking can reach the buttons even when hudButton left
     * a disabled one detached from its table.
     */
    private IconButton pauseButton, fastForwardButton, messagesButton, staffButton, furnitureButton, projectsButton, analyticsButton, systemButton;
    private Image logoImage;
    private MusicPlayer musicPlayer;
    private SystemMenu systemMenu;
    private InputMultiplexer multiplexer;
    private MapControllerListener controllerListener;

    /**
     * Screen pixels per art pixel, from 1 to 10. setup and updateZoom overwrite this default from
     * Settings.mapZoom.
     */
    private int cameraZoom = 2;
    /**
     * The camera centre after clamping, copied every frame by updateCamera and restored by read. A
     * centre of (0, 0) makes setup centre the view on the map.
     */
    private float cameraX, cameraY;
    /**
     * Whether each of the four camera bindings is held. processInput sets an entry on press and
     * clears it on release, and updateCamera moves the camera while it is set.
     */
    private boolean[] cameraMoving = new boolean[4];
    /**
     * updateCamera centres the view on this character each frame. A manual camera move, or the
     * character's death, drops it.
     */
    private GameCharacter followedGameCharacter;
    private CVCharacter selectedCVCharacter;
    private GameCharacter selectedGameCharacter;
    private RoomBase selectedRoomBase;
    /** Where a lifted item stood, so a cancelled move puts it back. */
    private float movedFurnitureX, movedFurnitureY;
    /**
     * Saved by startMoveFurniture before it lifts the item, so setMapState can restore the item's
     * exact place if the move ends without placing it.
     */
    private int movedFurnitureStory, movedFurnitureDirection;
    /**
     * Lets furniture be placed where the tile cursor reports invalid areas. The placement rules in
     * isAllowedTileCursorArea still have to pass.
     */
    private boolean allFurnitureEnabled;
    private boolean uiVisible = true;
    /**
     * timeAccumulator carries the fraction of a game minute between frames. autosaveTimer counts
     * real seconds. blinkTimer drives half-second blink phases. newspaperTimer limits the
     * newspaper check to once per second.
     */
    private float timeAccumulator, autosaveTimer, blinkTimer, newspaperTimer;
    /**
     * While set, updateTime moves the clock toward this time and ignores the time state. It is
     * cleared when the time is reached.
     */
    private GameDateTime skipTarget;
    /**
     * Run once, right after a skip reaches its target.
     */
    private Runnable skipRunnable;

    /** Used by Kryo when a save is loaded; setupLoadedGame finishes the job. */
    public MapScreen() {
        // program stays null until setupLoadedGame assigns it.
        super(null);
    }

    /**
     * Starts a new game on the campaign's current (default) level. The clock exists before the
     * companies are set up, and everything scripts may reach is wired before the campaign's init
     * scripts run.
     */
    public MapScreen(OfficeManagement101 program, Campaign campaign) {
        super(program);
        this.campaign = campaign;
        Level level = campaign.getCurrentLevel();
        // The file resolver and texts point at the level before its map file is resolved and
        // loaded.
        FileManager.setVariables(campaign, level);
        T.setCampaign(campaign);
        // The clock starts at the level's start time before the map, weather and companies are
        // built.
        new MainDateTime(level.getStartDateTime());
        // Map file names resolve through the variables set just above.
        gameMap = Map.loadFromJsonFile(FileManager.getFileHandle(level.getMapFileName()));
        trends = new Trends();
        weather = new Weather(gameMap);
        smoke = new Smoke(gameMap);
        selectedSorters = new SelectedSorters();
        // The issue manager is created before setup and the campaign's init. The load path mirrors
        // this by loading issues before setup.
        new IssueManager(this);
        setup();
        campaign.init();
        // Scripts may pick another state during init; a level nobody started is started here.
        if (level.isState(LevelState.NOT_STARTED)) {
            // A level still marked not started after init is set to in progress.
            level.setState(LevelState.IN_PROGRESS);
        }
        // The HUD reads the companies' finance periods, which their init creates.
        buildUI();
    }

    /**
     * Re-wires a game read from a save (Kryo skips transient state). Call after SaveLoad.load has
     * returned this object; show() calls it when the owner has not.
     */
    public void setupLoadedGame(OfficeManagement101 program) {
        // A game read by Kryo came through the no-arg constructor, so its program is null until
        // this line.
        this.program = program;
        // Campaign.read registers only the level's scripts; the campaign's list is registered here.
        campaign.load();
        Level level = campaign.getCurrentLevel();
        // The same resolver and text wiring as a new game, applied to the level that was current
        // when the game was saved.
        FileManager.setVariables(campaign, level);
        T.setCampaign(campaign);
        // Issues were read before the campaign and the map (see write). Here they get this screen
        // and load, before setup wires the furniture items that refer to them.
        IssueManager.setupVariables(this);
        IssueManager.load();
        setup();
        buildUI();
    }

    /** Wiring shared by a new and a loaded game. */
    private void setup() {
        // Scripts and static callers reach the running game through getInstance from here on.
        instance = this;
        Level level = campaign.getCurrentLevel();
        // Gives Lua scripts this screen through the shared globals.
        LuaGlobals.getInstance().setMapScreen(this);
        // The dispatcher and the tween manager are new on every setup and are never saved, so the
        // listeners below are registered again each time.
        messageDispatcher = new MessageDispatcher();
        tweenManager = new TweenManager();
        // Lets tweens animate FurnitureItem values through this accessor.
        Tween.registerAccessor(FurnitureItem.class, new FurnitureItemTweenAccessor());
        // Weather and smoke read from a save need the map again. The renderer draws the map with
        // both.
        weather.setMap(gameMap);
        smoke.setMap(gameMap);
        mapRenderer = new MapRenderer(gameMap, weather, smoke);
        // The cursor may range over every tile, from 0 to width - 1 and from 0 to height - 1.
        tileCursor = new TileCursor(0, 0, gameMap.getWidth() - 1, gameMap.getHeight() - 1, gameMap);
        tileCursor.hidden = tileCursorDisabled;
        Furniture furniture = gameMap.getFurniture();
        furniture.setMapScreen(this);
        furniture.setRenderer(mapRenderer);
        // The level gets this screen before the items and characters below look up their companies
        // through it.
        level.setupVariables(this);
        // Iterates a copy, so item.load may add or remove furniture without upsetting the loop.
        for (FurnitureItem item : new SnapshotArray<FurnitureItem>(furniture.getAll())) {
            // Items store only a company id; the level resolves it to the company object.
            item.setupVariables(level.getCompany(item.getCompanyId()), gameMap.getCharacters(), gameMap, this);
            item.load();
        }
        // Listeners belong to one dispatcher, so each character is subscribed to the four message
        // types on the new dispatcher.
        for (GameCharacter character : new SnapshotArray<GameCharacter>(gameMap.getCharacters().getAll())) {
            character.setCompany(level.getCompany(character.getCompanyId()));
            messageDispatcher.addListener(character, MessageType.DATING.ordinal());
            messageDispatcher.addListener(character, MessageType.DEAD.ordinal());
            messageDispatcher.addListener(character, MessageType.FIRED.ordinal());
            messageDispatcher.addListener(character, MessageType.QUIT.ordinal());
        }
        // Rooms also store a company id, which is resolved to the shared company object here.
        for (Room room : gameMap.getRooms().getAll()) {
            room.company = level.getCompany(room.getCompanyId());
        }
        // Path costs depend on rooms and furniture, so they are built only after both are wired.
        generateMoveCostMap();
        // Each story's draw cache is built once up front. Later edits rebuild only the story they
        // touch.
        for (int story = 0; story < gameMap.getNumberOfStories(); story++) {
            mapRenderer.generateCache(story);
        }
        // The save header describes the game as it stands after wiring.
        CurrentSaveFileInfo.set(new SaveFileInfo(this));
        // batch comes from the base screen and is created only once. A second setup reuses it, and
        // buildUI's stages draw with it.
        if (batch == null) {
            batch = new SpriteBatchWrapper();
        }
        // The viewport is in pixels; camera.zoom converts it to world units.
        camera = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        // A camera at (0, 0), as in a new game, is centred on the map. For a 40 x 20 map this
        // gives x = 60 / 4 = 15 and y = (20 - 40) / 8 = -2.5.
        if (cameraX == 0 && cameraY == 0) {
            // Isometric centre of the map: x = (col + row) / 2, y = (row - col) / 4.
            cameraX = (gameMap.getWidth() + gameMap.getHeight()) / 4f;
            cameraY = (gameMap.getHeight() - gameMap.getWidth()) / 8f;
        }
        camera.position.set(cameraX, cameraY, 0);
        // The zoom comes from Settings, clamped so an out-of-range setting still works. For
        // example, 2 gives camera.zoom = 1/64.
        cameraZoom = MathUtils.clamp(Settings.mapZoom, MIN_CAMERA_ZOOM, MAX_CAMERA_ZOOM);
        camera.zoom = ZOOM_CONSTANT / cameraZoom;
        // Twitch support is created only when enabled in settings. It connects at once only with
        // auto-connect set; otherwise it stays unconnected until something calls connect.
        if (Settings.twitchEnabled) {
            twitchManager = new TwitchManager(Thread.currentThread(), this);
            if (Settings.twitchAutoConnect) {
                twitchManager.connect();
            }
        }
    }

    /**
     * Null before any game is set up and after the current one is disposed.
     */
    public static MapScreen getInstance() {
        return instance;
    }

    /**
     * Resolved through the current level on every call, so nothing is cached that a level change
     * could leave stale.
     */
    public Company getPlayerCompany() {
        return campaign.getCurrentLevel().getPlayerCompany();
    }

    public boolean isLevelInProgress() {
        return campaign.getCurrentLevel().isLevelInProgress();
    }

    // ------------------------------------------------------------------ Screen

    @Override
    public void show() {
        // A game read from a save whose owner skipped setupLoadedGame has no renderer yet, so it
        // is set up here with the stored program.
        if (mapRenderer == null) {
            setupLoadedGame(program);
        }
        super.show();
        // Fills the save header (the owner may have replaced it after construction).
        CurrentSaveFileInfo.setMapScreen(this);
        DiscordManager.setState(campaign.getName());
        DiscordManager.setDetails(campaign.getCurrentLevel().getName());
        // A new multiplexer is built on every show and replaces whatever input processor was
        // installed before.
        multiplexer = new InputMultiplexer() {
            @Override
            public boolean touchDown(int screenX, int screenY, int pointer, int button) {
                // An open context menu lies over the popups, so it takes the press first.
                return quickmenuStage.touchDown(screenX, screenY, pointer, button) || super.touchDown(screenX, screenY, pointer, button);
            }
        };
        // Processor order sets precedence: the HUD and popup stage first, then the quickmenu
        // stage, then map clicks and keys, and last the gesture detector with the same map bounds.
        multiplexer.addProcessor(uiStage);
        multiplexer.addProcessor(quickmenuStage);
        multiplexer.addProcessor(new MapInputProcessor(camera, gameMap.getWidth(), gameMap.getHeight(), this));
        multiplexer.addProcessor(new GestureDetector(new MapGestureListener(camera, gameMap.getWidth(), gameMap.getHeight(), this)));
        Gdx.input.setInputProcessor(multiplexer);
        // The controller listener is removed again in dispose, so shows of later screens do not
        // receive it.
        controllerListener = new MapControllerListener(this);
        ControllerManager.setListener(controllerListener);
        // Applies the zoom settings now that camera and stages exist, which also sizes the
        // full-stage tables.
        updateZoom();
    }

    @Override
    public void render(float delta) {
        // The clock moves first, so a day change reaches the level before this frame's simulation
        // update.
        updateTime(delta);
        // A paused frame passes 0 to the simulation and fast forward passes 4 x delta, matching
        // how updateTime advances the clock.
        float gameDelta = timeState == 1 ? 0f : timeState == 2 ? delta * FAST_FORWARD_MULTIPLIER : delta;
        gameMap.update(gameDelta, weather.getLightingShaderPercentage());
        campaign.update(gameDelta);
        trends.update(gameDelta);
        IssueManager.update(gameDelta);
        weather.update(gameDelta);
        smoke.update(gameDelta);
        // Tweens, camera, autosave and UI use the real delta, so they keep running while the game
        // is paused.
        tweenManager.update(delta);
        // Delivers messages queued by the simulation updates above to the subscribed characters.
        messageDispatcher.update();
        updateCamera(delta);
        updateAutosave(delta);
        updateUI(delta);
        // A menu action run by the stage may have ended this game (new game, load, quit).
        if (program.screen != this) {
            return;
        }

        // Base screen rendering runs after the early return, so a game that has just been replaced
        // draws nothing more.
        super.render(delta);
        // Caches queued off the main thread can only be built here, outside the batch.
        for (Integer story : new Array<Integer>(mapRenderer.storiesNeedingTextureUpdate)) {
            // Walks a copy of the queue, so generateCache can change the queue without upsetting
            // the loop.
            mapRenderer.generateCache(story);
        }
        camera.update();
        // The view rectangle in world units. A 1280-pixel-wide window at cameraZoom 2 shows 1280 /
        // 64 = 20 units, centred on the camera.
        float viewWidth = camera.viewportWidth * camera.zoom, viewHeight = camera.viewportHeight * camera.zoom;
        float left = camera.position.x - viewWidth / 2f, bottom = camera.position.y - viewHeight / 2f;
        if (renderingEnabled) {
            // The map uses the camera's projection; the stages below use their own viewport.
            batch.setProjectionMatrix(camera.combined);
            batch.begin();
            mapRenderer.render(batch, left, bottom, viewWidth, viewHeight, gameMap.getCharacters(), tileCursor);
            batch.end();
        }
        // Sound gets the same world rectangle that the map draw uses.
        SoundPlayer.render(left, bottom, viewWidth, viewHeight);
        // The stages draw after the map, so the HUD, popups, quickmenu and tooltips lie on top of
        // it.
        uiStage.draw();
        quickmenuStage.draw();
        hoverStage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // The camera viewport stays in pixels. updateZoom then reapplies camera.zoom and rescales
        // the UI viewport for the new window.
        camera.viewportWidth = width;
        camera.viewportHeight = height;
        updateZoom();
        // Each open menu lays itself out again for the new size. A closed quickmenu is skipped.
        if (systemMenu != null) {
            systemMenu.resize(width, height);
        }
        if (popup != null) {
            popup.resize();
        }
        if (quickmenu != null && !quickmenu.isClosed()) {
            quickmenu.resize();
        }
    }

    @Override
    public void pause() {
        // When the window loses focus the game pauses only if the setting asks for it. Resuming is
        // left to the player.
        if (Settings.pauseGameOnWindowUnfocus) {
            pauseGame();
        }
    }

    /** Frees what the screen made. The callers then null program.screen and program.game. */
    @Override
    public void dispose() {
        // Teardown runs from outside parts inward: Twitch, popups and input first, then stages and
        // renderer, then the campaign and the map they draw from.
        if (twitchManager != null) {
            twitchManager.quit();
            twitchManager = null;
        }
        if (popup != null) {
            popup.dispose();
            popup = null;
        }
        if (quickmenu != null) {
            quickmenu.dispose();
            quickmenu = null;
        }
        // Input and the controller listener are detached before the stages are disposed, so no
        // event reaches a disposed stage.
        ControllerManager.removeListener(controllerListener);
        Gdx.input.setInputProcessor(null);
        IssueManager.dispose();
        musicPlayer.dispose();
        uiStage.dispose();
        quickmenuStage.dispose();
        hoverStage.dispose();
        mapRenderer.dispose();
        tileCursor.dispose();
        // Running tweens and queued messages are dropped, because both refer to objects of this
        // game.
        tweenManager.killAll();
        messageDispatcher.clear();
        campaign.dispose();
        gameMap.dispose();
        // A newer game's instance is left alone.
        if (instance == this) {
            instance = null;
        }
        super.dispose();
    }

    // ------------------------------------------------------------------ time

    public void setTimeState(byte timeState) {
        // Every time change goes through here, so ambient sound and the toggle buttons follow the
        // state.
        this.timeState = timeState;
        if (timeState == 1) {
            SoundPlayer.pauseAmbient();
        } else {
            // resumeAmbient gets 1.5 in fast forward and 1 at normal speed.
            SoundPlayer.resumeAmbient(timeState == 2 ? 1.5f : 1f);
        }
        updateTimeButtons();
    }

    public void pauseGame() {
        setTimeState((byte) 1);
    }

    /** Fast-forwards to 08:00 of the next day. */
    public GameDateTime skipDay() {
        // The same skip with no callback.
        return skipDay((Runnable) null);
    }

    public GameDateTime skipDay(Runnable runnable) {
        // The target is a copy of the clock, so moving it leaves the live clock alone. Called at
        // 22:15 on day 3, the target is 08:00 on day 4; called at 07:00 it is still the next day's
        // 08:00, not the same morning.
        GameDateTime target = new GameDateTime(MainDateTime.dateTime);
        target.addDay();
        target.setTime(8, 0);
        // skipDay(target) clears skipRunnable, so the runnable has to be set after that call.
        skipDay(target);
        skipRunnable = runnable;
        return target;
    }

    /** Fast-forwards the clock over the next frames until the given date-time is reached. */
    public GameDateTime skipDay(GameDateTime target) {
        skipTarget = target;
        // A skip started with a bare target has no callback, even if an earlier skip had one.
        skipRunnable = null;
        return target;
    }

    /** Advances the clock by the time state (or a pending skip) and passes day changes to the level. */
    private void updateTime(float delta) {
        // Minutes to advance this frame. Each is stepped one at a time below.
        int minutes = 0;
        if (skipTarget != null) {
            // A skip moves at most 30 minutes per frame. With 95 minutes left, four frames advance
            // 30, 30, 30 and 5; the fifth finds 0 left, ends the skip and runs the callback.
            minutes = (int) Math.min(SKIP_MINUTES_PER_FRAME, MainDateTime.dateTime.getMinuteDifference(skipTarget));
            // A target already reached or passed ends the skip in the same frame without moving
            // the clock.
            if (minutes <= 0) {
                skipTarget = null;
                minutes = 0;
                // The callback is cleared before it runs, so it may start a new skip without being
                // run twice.
                Runnable runnable = skipRunnable;
                skipRunnable = null;
                if (runnable != null) {
                    runnable.run();
                }
            }
        } else if (timeState != 1) {
            timeAccumulator += timeState == 2 ? delta * FAST_FORWARD_MULTIPLIER : delta;
            // Only whole minutes leave the accumulator. At normal speed, a 0.12 s frame with
            // nothing carried gives 2 minutes and keeps 0.02 s.
            minutes = (int) (timeAccumulator / SECONDS_PER_MINUTE);
            timeAccumulator -= minutes * SECONDS_PER_MINUTE;
        }
        // The clock moves one minute at a time, so each full hour and each day change is seen even
        // when a frame covers many minutes.
        for (int i = 0; i < minutes; i++) {
            // A copy, because addMinutes changes the shared clock in place.
            GameDateTime previous = new GameDateTime(MainDateTime.dateTime);
            MainDateTime.dateTime.addMinutes(1);
            // On each full hour the save header is refreshed with the current state.
            if (MainDateTime.dateTime.getMinutes() == 0) {
                CurrentSaveFileInfo.setMapScreen(this);
            }
            // Comparing day, season and year catches a day change even when the day number repeats
            // across seasons or years. The level gets a copy of the new time, not the live clock.
            if (previous.day != MainDateTime.dateTime.day || previous.season != MainDateTime.dateTime.season || previous.year != MainDateTime.dateTime.year) {
                campaign.getCurrentLevel().dayHasChanged(previous, new GameDateTime(MainDateTime.dateTime));
            }
        }
    }

    /** The level has been lost: time stops and a dialog leads to the system menu. */
    public void gameover() {
        // Returning to normal mode first puts any lifted furniture back and clears selections.
        setMapState(0);
        if (popup != null) {
            popup.close();
        }
        // The game pauses before the dialog shows. The only way on is the system menu.
        pauseGame();
        PopupDialog dialog = new PopupDialog(uiPopupTable, T.get("MAP_GAMEOVER_TEXT"), 300);
        TextButton menuButton = dialog.addButton(T.get("MAP_GAMEOVER_BUTTON"));
        menuButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                openSystemMenu();
            }
        });
        dialog.show();
    }

    private void updateAutosave(float delta) {
        // While autosave is off, the timer stays at 0, so switching it on waits a full interval.
        if (!Settings.autosaveEnabled) {
            autosaveTimer = 0f;
            return;
        }
        // Counts real seconds, so fast forward does not make autosaves more frequent.
        autosaveTimer += delta;
        // The interval is in minutes, so 10 means 600 s. The save waits until no popup, dialog,
        // map mode or skip is active, and is tried again on later frames until then.
        if (autosaveTimer >= Settings.autosaveInterval * 60f && popup == null && !uiPopupTable.hasChildren() && mapState == 0 && skipTarget == null) {
            autosaveTimer = 0f;
            // Updates the save header right before writing, since the header describes the game as
            // it is now.
            CurrentSaveFileInfo.setMapScreen(this);
            // The timestamp keeps each autosave file distinct. Old autosaves are pruned only after
            // a save succeeds.
            if (program.saveGame(SaveLoad.AUTOSAVE_FILENAME + "_" + System.currentTimeMillis(), T.get("MAP_AUTOSAVE_NAME"))) {
                SaveLoad.deleteExcessAutosaves();
            }
        }
    }

    // ------------------------------------------------------------------ camera

    public boolean addCameraZoom() {
        // Returns false at the limit. Callers change camera.zoom only when this returns true.
        if (cameraZoom >= MAX_CAMERA_ZOOM) {
            return false;
        }
        cameraZoom++;
        return true;
    }

    public boolean subCameraZoom() {
        // The lower bound is the same 1 that setup and updateZoom clamp to.
        if (cameraZoom <= MIN_CAMERA_ZOOM) {
            return false;
        }
        cameraZoom--;
        return true;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    public void setFollowedGameCharacter(GameCharacter character) {
        followedGameCharacter = character;
    }

    /** Applies the zoom settings, linking the interface zoom to the map zoom when set. */
    public void updateZoom() {
        // With the link set, both zooms use the map zoom value.
        updateZoom(Settings.mapZoom, Settings.linkInterfaceZoomToMapZoom ? Settings.mapZoom : Settings.interfaceZoom);
    }

    /** Live preview of map and interface zoom (1..10, pixels per art pixel). */
    public void updateZoom(float mapZoom, float interfaceZoom) {
        // Rounded, then clamped. For example, 2.6 gives 3 and 0.4 gives 1.
        cameraZoom = MathUtils.clamp(MathUtils.round(mapZoom), MIN_CAMERA_ZOOM, MAX_CAMERA_ZOOM);
        camera.zoom = ZOOM_CONSTANT / cameraZoom;
        // The UI zoom is at least 1. At 2, each UI unit covers 2 screen pixels, so the stage is
        // half the window's size in units.
        int uiZoom = Math.max(1, MathUtils.round(interfaceZoom));
        uiViewport.setUnitsPerPixel(1f / uiZoom);
        uiViewport.update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
        // The mouse cursor image scales with the interface.
        MouseCursor.setZoom(uiZoom);
        // Full-stage tables follow the stage size, which has changed with the units per pixel.
        hudTable.setSize(uiStage.getWidth(), uiStage.getHeight());
        popupTable.setSize(uiStage.getWidth(), uiStage.getHeight());
        uiPopupTable.setSize(uiStage.getWidth(), uiStage.getHeight());
    }

    private void updateCamera(float delta) {
        if (followedGameCharacter != null) {
            // A dead character is no longer followed, and the camera stays where it was.
            if (followedGameCharacter.isDead()) {
                followedGameCharacter = null;
            } else {
                // The inverse of Map.getTileRotationX/Y: a quarter turn is undone by the opposite
                // quarter turn of the stored map.
                byte rotation = gameMap.getRotation();
                // A quarter turn is undone as 4 - rotation. Other rotations are their own inverse.
                boolean quarter = rotation == Map.ROTATION_90_DEGREES || rotation == Map.ROTATION_270_DEGREES;
                byte inverse = quarter ? (byte) (4 - rotation) : rotation;
                int width = gameMap.getWidth(), height = gameMap.getHeight();
                float rx = Map.getRotationX(followedGameCharacter.x, followedGameCharacter.y, width, height, inverse);
                float ry = Map.getRotationY(followedGameCharacter.x, followedGameCharacter.y, width, height, inverse);
                // Centre of view tile (rx, ry), as TileCursor draws its floor.
                camera.position.x = (rx + ry + 1f) / 2f;
                // For view tile (4, 6), x = 11 / 2 = 5.5 and y = (6 + 2 - 4) / 4 = 1, plus the
                // height of the character's story.
                camera.position.y = (ry + 2f - rx) / 4f + followedGameCharacter.storyNum * TileCursor.MAP_STORY_HEIGHT;
            }
        }
        // Speed scales with the visible width, covering three quarters of the view per second at
        // any zoom. A view 20 units wide moves 15 units per second.
        float speed = camera.viewportWidth * camera.zoom * 0.75f * delta;
        float dx = 0f, dy = 0f;
        // Opposite bindings held together cancel out.
        if (cameraMoving[0]) dy += speed;
        if (cameraMoving[1]) dy -= speed;
        if (cameraMoving[2]) dx -= speed;
        if (cameraMoving[3]) dx += speed;
        // Edge scrolling is off while a popup, a dialog or the system menu is shown.
        if (Settings.edgeScrollingEnabled && popup == null && !uiPopupTable.hasChildren() && (systemMenu == null || !systemMenu.isActive())) {
            int mx = Gdx.input.getX(), my = Gdx.input.getY();
            if (mx < EDGE_SCROLL_BORDER) dx -= speed;
            if (mx >= Gdx.graphics.getWidth() - EDGE_SCROLL_BORDER) dx += speed;
            // Screen y grows downward, so the top border moves the view up (dy > 0) and the bottom
            // border moves it down.
            if (my < EDGE_SCROLL_BORDER) dy += speed;
            if (my >= Gdx.graphics.getHeight() - EDGE_SCROLL_BORDER) dy -= speed;
        }
        // Only a real move goes through moveCamera, so a still frame does not stop following a
        // character.
        if (dx != 0f || dy != 0f) {
            moveCamera(dx, dy);
        }
        // Keys, edges and drags all stop with the view centre over the map.
        float side = Math.max(gameMap.getWidth(), gameMap.getHeight());
        // x is kept between 0 and (width + height) / 2, the isometric width. y spans a quarter of
        // the longer side in each direction, plus room for every story above.
        camera.position.x = MathUtils.clamp(camera.position.x, 0f, (gameMap.getWidth() + gameMap.getHeight()) / 2f);
        camera.position.y = MathUtils.clamp(camera.position.y, -side / 4f, side / 4f + gameMap.getNumberOfStories() * TileCursor.MAP_STORY_HEIGHT);
        // The stored centre always holds the clamped position that write will save.
        cameraX = camera.position.x;
        cameraY = camera.position.y;
    }

    private void moveCamera(float dx, float dy) {
        // Any manual move stops following a character.
        followedGameCharacter = null;
        camera.translate(dx, dy);
        // Snaps to 1/32 unit, one art pixel. For example, 5.51 becomes floor(176.32) / 32 = 5.5.
        camera.position.x = MathUtils.floor(camera.position.x * 32f) / 32f;
        camera.position.y = MathUtils.floor(camera.position.y * 32f) / 32f;
    }

    // ------------------------------------------------------------------ input

    public boolean processInput(int deviceId, byte type, int component, int value, float onOff) {
        // A press or release with no axis amount.
        return processInput(deviceId, type, component, value, onOff, 0f);
    }

    /**
     * Dispatches one input (encoding of settings/ControlSetting) to the in-game controls. onOff is
     * 0 for a press and 1 for a release; amount is an axis magnitude. Returns true when consumed.
     */
    public boolean processInput(int deviceId, byte type, int component, int value, float onOff, float amount) {
        // An open system menu takes every input, releases included.
        if (systemMenu != null && systemMenu.isActive()) {
            return systemMenu.processInput(deviceId, type, component, value, onOff, amount);
        }
        boolean processed = false;
        // Gamepad components from axis 0 up are axes; lower components are buttons.
        boolean isAxis = type == ControlSetting.CONTROL_TYPE_GAMEPAD && component >= ControlSetting.CONTROL_COMPONENT_GAMEPAD_AXIS0;
        // One input may match several camera bindings, and each matching binding acts.
        for (int i = 0; i < CAMERA_CONTROLS.length; i++) {
            if (Settings.getControlSetting(CAMERA_CONTROLS[i]).hasValue(deviceId, type, component, value)) {
                if (isAxis) {
                    // Axes only report while outside the deadzone, so each report is one step.
                    float step = camera.viewportWidth * camera.zoom * 0.02f * amount;
                    // Each axis report moves 2% of the view width, scaled by amount. A view 20
                    // units wide at amount 0.5 moves 0.2 units.
                    moveCamera(i == 2 ? -step : i == 3 ? step : 0f, i == 0 ? step : i == 1 ? -step : 0f);
                } else {
                    // A button or key keeps the camera moving until its release arrives.
                    // updateCamera applies the movement each frame.
                    cameraMoving[i] = onOff == ControlSetting.CONTROL_VALUE_ON;
                }
                processed = true;
            }
        }
        // Everything below acts on presses only, so releases stop here once the camera bindings
        // have been handled.
        if (onOff != ControlSetting.CONTROL_VALUE_ON) {
            return processed;
        }
        // HUD flags of the player company also decide which keyboard and controller actions work.
        UiVariables ui = getPlayerCompany().uiVariables;
        if (isPressed("controlCancel", deviceId, type, component, value)) {
            // Cancel from a mouse button never opens the system menu; keys and gamepads may.
            processed |= cancel(type != ControlSetting.CONTROL_TYPE_MOUSE);
        }
        if (isPressed("controlConfirmOK", deviceId, type, component, value)) {
            processed |= confirm();
        }
        if (isPressed("controlScreenshot", deviceId, type, component, value)) {
            ScreenShot.save();
            processed = true;
        }
        // With a popup or dialog open, only cancel, confirm and screenshot act.
        if (popup != null || uiPopupTable.hasChildren()) {
            return processed;
        }
        if (isPressed("controlZoomIn", deviceId, type, component, value)) {
            // camera.zoom changes only when the step stayed within 1 to 10. Settings.mapZoom is
            // not changed, so the next updateZoom, from show or resize, returns to the set zoom.
            if (addCameraZoom()) {
                camera.zoom = ZOOM_CONSTANT / cameraZoom;
            }
            processed = true;
        }
        if (isPressed("controlZoomOut", deviceId, type, component, value)) {
            if (subCameraZoom()) {
                camera.zoom = ZOOM_CONSTANT / cameraZoom;
            }
            processed = true;
        }
        // Each action below is gated by the same UiVariables flag that decides whether its HUD
        // button is shown.
        if (isPressed("controlPause", deviceId, type, component, value) && ui.pauseButtonEnabled) {
            // Toggles between pause and normal speed. Pressing pause during fast forward also
            // pauses.
            setTimeState(timeState == 1 ? (byte) 0 : (byte) 1);
            processed = true;
        }
        if (isPressed("controlFastForward", deviceId, type, component, value) && ui.fastForwardButtonEnabled) {
            setTimeState(timeState == 2 ? (byte) 0 : (byte) 2);
            processed = true;
        }
        if (isPressed("controlRotateMap", deviceId, type, component, value) && ui.rotateMapButtonEnabled) {
            rotateMap();
            processed = true;
        }
        if (isPressed("controlStoryUp", deviceId, type, component, value) && ui.storyUpButtonEnabled) {
            changeStory(true);
            processed = true;
        }
        if (isPressed("controlStoryDown", deviceId, type, component, value) && ui.storyDownButtonEnabled) {
            changeStory(false);
            processed = true;
        }
        if (isPressed("controlToggleWalls", deviceId, type, component, value) && ui.toggleWallsButtonEnabled) {
            toggleWalls();
            processed = true;
        }
        // Rotation applies only while placing or moving furniture. The footprint is rebuilt
        // because its width and height are read per direction.
        if (isPressed("controlRotateFurniture", deviceId, type, component, value) && (mapState == 3 || mapState == 4)) {
            if (mapState == 3) {
                rotateSelectedFurnitureBase((selectedFurnitureDirection + 1) % 4);
            } else {
                rotateSelectedFurnitureItem((selectedFurnitureDirection + 1) % 4);
            }
            refreshFurnitureArea();
            processed = true;
        }
        return processed;
    }

    /** Whether the input is a press of the binding. */
    private boolean isPressed(String controlId, int deviceId, byte type, int component, int value) {
        // Unlike the camera check, this one also requires the input to be a press.
        return Settings.getControlSetting(controlId).hasValue(deviceId, type, component, value, ControlSetting.CONTROL_VALUE_ON);
    }

    /** Cancel steps back one level: quickmenu, map mode, popup, then (not for a mouse button) the system menu. */
    private boolean cancel(boolean mayOpenMenu) {
        // An open quickmenu closes first, then a map mode is left, then a popup closes. Only when
        // none of these is open may the system menu open.
        if (quickmenu != null && !quickmenu.isClosed()) {
            quickmenu.close();
            // The field is cleared so later checks see no menu.
            quickmenu = null;
        } else if (mapState != 0) {
            setMapState(0);
        } else if (popup != null) {
            popup.close();
        } else if (mayOpenMenu && !uiPopupTable.hasChildren()) {
            openSystemMenu();
        } else {
            return false;
        }
        return true;
    }

    /** Confirm acts at the tile cursor like a second tap on it. */
    private boolean confirm() {
        // With a popup or dialog open, confirm does nothing and the input is left unconsumed.
        if (popup != null || uiPopupTable.hasChildren()) {
            return false;
        }
        // The cursor's tile, floored from its float position.
        int x = MathUtils.floor(tileCursor.x), y = MathUtils.floor(tileCursor.y);
        if (mapState == 1 && isAllowedTileCursorPosition(x, y)) {
            placeHiredCharacter();
        } else if (mapState == 2 && isAllowedTileCursorPosition(x, y)) {
            placeMovedCharacter();
        } else if ((mapState == 3 || mapState == 4) && (tileCursor.areAreasValid() || allFurnitureEnabled) && isAllowedTileCursorArea()) {
            if (mapState == 3) {
                placeBoughtFurniture();
            } else {
                placeMovedFurniture();
            }
        } else if (mapState == 5) {
            // placeBuiltRoom checks the area itself and plays an error sound when it is not valid.
            placeBuiltRoom();
        } else if (mapState == 7) {
            saveScreenshotArea();
        } else if (mapState == 0) {
            // In normal mode, confirm opens the context menu of the cursor tile at the centre of
            // the window.
            openQuickmenu(Gdx.graphics.getWidth() / 2, Gdx.graphics.getHeight() / 2, x, y);
        } else {
            // State 6, or a placement the checks reject, leaves the input unconsumed.
            return false;
        }
        return true;
    }

    private void rotateMap() {
        gameMap.rotateClockwise();
        // Cached tiles belong to the old view, so the index is cleared and every story is rebuilt.
        mapRenderer.clearTileCacheIndex();
        for (int story = 0; story < gameMap.getNumberOfStories(); story++) {
            mapRenderer.generateCache(story);
        }
        // The preview sprite depends on the map rotation, so it is refreshed while placing or
        // moving.
        if (mapState == 3 || mapState == 4) {
            updateObjectTexture();
        }
    }

    private void changeStory(boolean up) {
        // The map reports the story it ended on, so the cursor follows even when the top or bottom
        // story is already selected.
        int story = up ? gameMap.increaseSelectedStory() : gameMap.decreaseSelectedStory();
        tileCursor.setSelectedStoryNumber(story);
    }

    private void toggleWalls() {
        tileCursor.wallMode = tileCursor.wallMode == TileCursor.WALL_MODE_VISIBLE ? TileCursor.WALL_MODE_SMALL : TileCursor.WALL_MODE_VISIBLE;
        // The renderer and the cursor share the wall mode. Only the selected story's cache is
        // cleared and rebuilt here.
        mapRenderer.setShowFullWalls(tileCursor.wallMode == TileCursor.WALL_MODE_VISIBLE);
        mapRenderer.clearTileCacheIndexStory(gameMap.getSelectedStoryNumber());
        mapRenderer.generateCache(gameMap.getSelectedStoryNumber());
    }

    // ------------------------------------------------------------------ map states and placement

    /** Changes the map mode; the selection is dropped and a lifted item is put back. */
    public void setMapState(int newState) {
        // Leaving move mode for any other mode puts each lifted item back where it stood, facing
        // its old direction.
        if (mapState == 4) {
            for (FurnitureItem item : selectedFurnitureItems) {
                putFurnitureItem(item, movedFurnitureX, movedFurnitureY, movedFurnitureStory, movedFurnitureDirection);
            }
        }
        // Leaving screenshot mode shows the HUD again unless the UI has been disabled.
        if (mapState == 7 && newState != 7 && !uiDisabled) {
            showUI();
        }
        // The room quickmenu belongs to the area mode, so it closes when that mode ends.
        if ((mapState == 5 || mapState == 6) && quickmenu != null) {
            quickmenu.close();
            quickmenu = null;
        }
        mapState = newState;
        // The put-back above reads selectedFurnitureItems, so selections are cleared only after
        // it.
        selectedFurnitureBases.clear();
        selectedFurnitureItems.clear();
        selectedCVCharacter = null;
        selectedGameCharacter = null;
        selectedRoomBase = null;
        tileCursor.clearAreas();
        // The area overlay is drawn only in the furniture and room modes, 3 to 6.
        tileCursor.displayArea = newState >= 3 && newState <= 6;
        tileCursor.setDisplayObject(false);
        // Resets the overlay animation that updateUI may have switched to "invalid".
        tileCursor.setAnimation(Settings.tileSelectionAnimation);
        // Screenshot mode hides the HUD so it is not in the picture.
        if (newState == 7) {
            hideUI();
        }
    }

    public void startBuyFurniture(FurnitureBase furnitureBase) {
        // setMapState comes first, since it clears the selection that the next lines fill.
        setMapState(3);
        selectedFurnitureBases.add(furnitureBase);
        selectedFurnitureDirection = 0;
        updateObjectTexture();
        refreshFurnitureArea();
    }

    /** Lifts an item off the map to move it; cancelling puts it back. Started from the scripts' quickmenu. */
    public void startMoveFurniture(FurnitureItem furnitureItem) {
        setMapState(4);
        // The old place is saved before removal, so setMapState can restore it if the move ends
        // without placing.
        movedFurnitureX = furnitureItem.x;
        movedFurnitureY = furnitureItem.y;
        movedFurnitureStory = furnitureItem.storyNum;
        movedFurnitureDirection = furnitureItem.getDirection();
        // The item is taken off the map while it is lifted, and its story's cache is rebuilt so it
        // disappears from view.
        gameMap.getFurniture().removeFurniture(furnitureItem);
        mapRenderer.generateCache(furnitureItem.storyNum);
        selectedFurnitureItems.add(furnitureItem);
        // The move starts facing the item's current direction.
        selectedFurnitureDirection = furnitureItem.getDirection();
        updateObjectTexture();
        refreshFurnitureArea();
    }

    /**
     * Area mode for a new room; its quickmenu (kept open while the area is dragged) confirms or
     * cancels. The menu opens on the next frame, after the furniture popup that starts this has closed.
     */
    public void startBuildRoom(final RoomBase roomBase) {
        setMapState(5);
        selectedRoomBase = roomBase;
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Skipped if the mode or the room changed before the next frame.
                if (mapState == 5 && selectedRoomBase == roomBase) {
                    openBuildRoomQuickmenu(roomBase);
                }
            }
        });
    }

    private void openBuildRoomQuickmenu(RoomBase roomBase) {
        // The menu opens at the mouse position.
        quickmenu = new Quickmenu(quickmenuStage, Gdx.input.getX(), Gdx.input.getY());
        quickmenu.startButtonGroup(T.get(roomBase.name));
        quickmenu.addButton("done", T.get("SETTINGS_CONTROLCONFIRMOK_NAME"), new ButtonListener() {
            @Override
            public void activate() {
                // The field is cleared first, so setMapState inside placeBuiltRoom does not close
                // this menu a second time.
                quickmenu = null;
                if (mapState == 5) {
                    placeBuiltRoom();
                }
            }
        });
        quickmenu.addButton("fail", T.get("DIALOG_BUTTON_CANCEL"), new ButtonListener() {
            @Override
            public void activate() {
                // Cleared before setMapState for the same reason as the done button.
                quickmenu = null;
                setMapState(0);
            }
        });
        finishQuickmenu();
    }

    /** Removes a room; its wall furniture goes with it and its tiles are hallway again. */
    public void removeRoom(Room room) {
        gameMap.getRooms().removeRoom(room);
        // Removing a room changes walkable costs and the story's tiles, so both are rebuilt.
        generateMoveCostMap();
        mapRenderer.clearTileCacheIndexStory(room.getStoryNum());
        mapRenderer.generateCache(room.getStoryNum());
    }

    /** Turns a placed item a quarter where it stands; an item that doesn't fit turned stays as it was. */
    public void rotateFurniture(FurnitureItem item) {
        // The cursor moves onto the item first, because startMoveFurniture and
        // refreshFurnitureArea build the footprint at the cursor.
        tileCursor.setPosition(MathUtils.floor(item.x), MathUtils.floor(item.y));
        startMoveFurniture(item);
        rotateSelectedFurnitureItem((selectedFurnitureDirection + 1) % 4);
        refreshFurnitureArea();
        // If the turned footprint does not fit, setMapState(0) puts the item back with its saved,
        // unturned direction.
        if (isAllowedTileCursorArea()) {
            placeMovedFurniture();
        } else {
            setMapState(0);
        }
    }

    public void startHireCharacter(CVCharacter cvCharacter) {
        // setMapState clears the selection, so the CV is stored after it.
        setMapState(1);
        selectedCVCharacter = cvCharacter;
    }

    /** Picks a character up to drop it elsewhere. Started from the scripts' quickmenu. */
    public void startMoveCharacter(GameCharacter character) {
        setMapState(2);
        selectedGameCharacter = character;
    }

    public void placeBoughtFurniture() {
        FurnitureBase base = selectedFurnitureBases.first();
        Company player = getPlayerCompany();
        // Money is checked up front, and nothing is placed when it falls short.
        if (player.getMoney() < base.price) {
            SoundPlayer.play("error");
            return;
        }
        Area area = tileCursor.getAreas().first();
        int story = gameMap.getSelectedStoryNumber();
        Furniture furniture = gameMap.getFurniture();
        FurnitureItem item;
        // Wall and between-tiles pieces are added with their first placement type. Other pieces go
        // through addFurnitureOrCombine by category and id.
        if (base.isPlacement(FurniturePlacementType.ON_WALL) || base.isPlacement(FurniturePlacementType.BETWEEN_TILES)) {
            item = furniture.addFurniture(area.x1, area.y1, story, selectedFurnitureDirection, base.placement.first(), base, player);
        } else {
            item = furniture.addFurnitureOrCombine(area.x1, area.y1, story, selectedFurnitureDirection, base.category, base.id, player);
        }
        // A null item means nothing was placed, so nothing is charged and the mode stays.
        if (item != null) {
            player.subPlayerMoney(base.price, "FURNITURE", base.getFinanceId(), base);
            SoundPlayer.play("furniture_place");
            generateMoveCostMap();
            mapRenderer.generateCache(story);
            // Pieces bought continuously stay selected for the next one.
            if (!base.canBuyContinuously) {
                setMapState(0);
            }
        }
    }

    public void placeMovedFurniture() {
        // Only the first lifted item is placed at the cursor.
        FurnitureItem item = selectedFurnitureItems.first();
        Area area = tileCursor.getAreas().first();
        if (putFurnitureItem(item, area.x1, area.y1, gameMap.getSelectedStoryNumber(), selectedFurnitureDirection)) {
            // Cleared before setMapState, so the mode change does not put the item back a second
            // time.
            selectedFurnitureItems.clear();
            SoundPlayer.play("furniture_place");
            setMapState(0);
        }
    }

    /** Puts a lifted item at x, y; wall and between-tiles items keep their placement. */
    private boolean putFurnitureItem(FurnitureItem item, float x, float y, int story, int direction) {
        FurnitureItem placed;
        // Wall and between-tiles items get the position and direction directly and are re-added as
        // they are. Other items go through addFurnitureOrCombine, whose result decides success.
        if (item.getPlacement() == FurniturePlacementType.ON_WALL || item.getPlacement() == FurniturePlacementType.BETWEEN_TILES) {
            item.x = x;
            item.y = y;
            item.storyNum = story;
            item.direction = direction;
            gameMap.getFurniture().addFurniture(item);
            placed = item;
        } else {
            placed = gameMap.getFurniture().addFurnitureOrCombine(x, y, story, direction, item);
        }
        // Path costs and the story's cache are rebuilt even when the item could not be placed.
        generateMoveCostMap();
        mapRenderer.generateCache(story);
        return placed != null;
    }

    /**
     * The tile is not checked here; confirm checks it with isAllowedTileCursorPosition first. The
     * CV leaves the level's list once the character is on the map.
     */
    public void placeHiredCharacter() {
        int x = MathUtils.floor(tileCursor.x), y = MathUtils.floor(tileCursor.y);
        Level level = campaign.getCurrentLevel();
        gameMap.getCharacters().addCharacterFromCV(x, y, gameMap.getSelectedStoryNumber(), selectedCVCharacter, getPlayerCompany());
        level.getCvCharacters().remove(selectedCVCharacter);
        SoundPlayer.play("button_click");
        setMapState(0);
    }

    public void placeMovedCharacter() {
        // setPosition reports whether the move happened. On false the mode stays, so another tile
        // can be tried.
        if (selectedGameCharacter.setPosition(tileCursor.x, tileCursor.y, gameMap.getSelectedStoryNumber())) {
            setMapState(0);
        }
    }

    /** Builds the selected room on the cursor areas, charging its price per tile. */
    private void placeBuiltRoom() {
        // Covers overlap, size, furniture and money, and plays the error sound on any failure.
        if (!isRoomAreaValid()) {
            SoundPlayer.play("error");
            return;
        }
        // The price is per tile, so a 3 x 4 room at 50 costs 12 x 50 = 600.
        int cost = selectedRoomBase.price * tileCursor.getAreaSize();
        int story = gameMap.getSelectedStoryNumber();
        // The room is built only when the charge goes through.
        if (getPlayerCompany().subPlayerMoney(cost, "ROOMS", selectedRoomBase.getFinanceId(), selectedRoomBase)) {
            gameMap.getRooms().addRoom(tileCursor.getAreas(), story, selectedRoomBase, getPlayerCompany());
            generateMoveCostMap();
            mapRenderer.clearTileCacheIndexStory(story);
            mapRenderer.generateCache(story);
            setMapState(0);
        }
    }

    private boolean isRoomAreaValid() {
        // The room's minimum dimensions go to compareAreaDimensions together with the cursor
        // areas.
        if (selectedRoomBase == null || !tileCursor.areAreasValid()
                || !tileCursor.compareAreaDimensions(selectedRoomBase.minDimension, selectedRoomBase.minDimension2)) {
            return false;
        }
        int story = gameMap.getSelectedStoryNumber();
        for (Area area : tileCursor.getAreas()) {
            for (int x = area.x1; x <= area.x2; x++) {
                for (int y = area.y1; y <= area.y2; y++) {
                    // A tile already in a room (room id 0 or more) makes the whole area invalid.
                    if (gameMap.getRooms().getRoomIdAtPosition(x, y, story) >= 0) {
                        return false;
                    }
                }
            }
        }
        // The money check is done in long, so price times size cannot overflow int here.
        return gameMap.getFurniture().doAreasAllowRoom(tileCursor.getAreas(), story, selectedRoomBase)
                && getPlayerCompany().getMoney() >= (long) selectedRoomBase.price * tileCursor.getAreaSize();
    }

    public void rotateSelectedFurnitureBase(int direction) {
        // Bought pieces and moved items rotate the same way. The caller rebuilds the footprint.
        selectedFurnitureDirection = direction;
        updateObjectTexture();
    }

    public void rotateSelectedFurnitureItem(int direction) {
        selectedFurnitureDirection = direction;
        updateObjectTexture();
    }

    /** Shows the selected piece under the cursor, facing the selected direction in the current view. */
    private void updateObjectTexture() {
        FurnitureBase base = mapState == 3 ? selectedFurnitureBases.first() : selectedFurnitureItems.first().getFurnitureBase();
        // The sprite direction is (direction + map rotation) % 4, so direction 3 with rotation 1
        // shows sprite 0.
        tileCursor.setObjectTexture(base.getTextureRegions(new String[]{"default"}, (selectedFurnitureDirection + gameMap.getRotation()) % 4));
        tileCursor.setDisplayObject(true);
    }

    /** Rebuilds the footprint at the cursor after a rotation. */
    private void refreshFurnitureArea() {
        FurnitureBase base = mapState == 3 ? selectedFurnitureBases.first() : selectedFurnitureItems.first().getFurnitureBase();
        int x = MathUtils.floor(tileCursor.x), y = MathUtils.floor(tileCursor.y);
        tileCursor.clearAreas();
        // The footprint is anchored at the cursor and sized for the current direction. A 2 x 1
        // piece at (5, 7) covers (5, 7) to (6, 7).
        setTileCursorArea(x, y, x + base.getWidth(selectedFurnitureDirection) - 1, y + base.getHeight(selectedFurnitureDirection) - 1);
    }

    public float getTileCursorX() {
        return tileCursor.x;
    }

    public float getTileCursorY() {
        return tileCursor.y;
    }

    public void tileCursorPosition(int tileX, int tileY) {
        // Ignored while a popup or dialog is open, so the cursor stays put under them.
        if (popup != null || uiPopupTable.hasChildren()) {
            return;
        }
        tileCursor.setPosition(tileX, tileY);
    }

    public boolean setTileCursorArea(int x1, int y1, int x2, int y2) {
        return tileCursor.setArea(x1, y1, x2, y2);
    }

    public boolean setTileCursorArea(int x1, int y1, int x2, int y2, Area area) {
        return tileCursor.setArea(x1, y1, x2, y2, area);
    }

    /** Whether the selected piece (state 3 or 4) fits its placement rules at the cursor area. */
    public boolean isAllowedTileCursorArea() {
        // Outside the furniture modes, or with no area, nothing is allowed.
        if ((mapState != 3 && mapState != 4) || tileCursor.getAreas().size == 0) {
            return false;
        }
        FurnitureBase base = mapState == 3 ? selectedFurnitureBases.first() : selectedFurnitureItems.first().getFurnitureBase();
        Area a = tileCursor.getAreas().first();
        int story = gameMap.getSelectedStoryNumber();
        int dir = selectedFurnitureDirection;
        Furniture furniture = gameMap.getFurniture();
        // Every tile needs a floor and, inside a room, a room that allows the piece. A wall piece
        // also needs a wall facing its direction on every tile.
        for (int x = a.x1; x <= a.x2; x++) {
            for (int y = a.y1; y <= a.y2; y++) {
                if (gameMap.getFloorSprite(x, y, story) == null) {
                    return false;
                }
                Room room = gameMap.getRooms().getRoomAtPosition(x, y, story);
                if (room != null && !room.parameters.isFurnitureAllowed(base)) {
                    return false;
                }
                if (base.isPlacement(FurniturePlacementType.ON_WALL) && !gameMap.isTileWall(x, y, story, (byte) dir)) {
                    return false;
                }
            }
        }
        // Wall pieces also need the wall span free of other wall pieces and of anything that
        // prevents them.
        if (base.isPlacement(FurniturePlacementType.ON_WALL)) {
            return furniture.isAreaEmptyOnWall(a.x1, a.y1, a.x2, a.y2, story, dir) && !furniture.doesAreaPreventOnWall(a.x1, a.y1, a.x2, a.y2, story, dir);
        }
        // Directions 0 and 2 need an east wall at the first tile; directions 1 and 3 need a north
        // wall.
        if (base.isPlacement(FurniturePlacementType.BETWEEN_TILES)) {
            // A door or window stands across a wall, which runs between its first and second tile.
            return gameMap.isTileWall(a.x1, a.y1, story, dir % 2 == 0 ? Map.WALL_EAST : Map.WALL_NORTH)
                    && !furniture.doesAreaPreventBetweenTilesFurniture(a.x1, a.y1, a.x2, a.y2, story, dir);
        }
        // A piece that can combine with what already stands there is allowed before any emptiness
        // check.
        if (furniture.canCombine(base, a.x1, a.y1, a.x2, a.y2, story)) {
            return true;
        }
        // An on-table piece over a table needs a free table top. Without a table it falls through
        // to the remaining placement types.
        if (base.isPlacement(FurniturePlacementType.ON_TABLE) && furniture.isThereTableInArea(a.x1, a.y1, a.x2, a.y2, story)) {
            return furniture.isTableTopAreaEmpty(a.x1, a.y1, a.x2, a.y2, story);
        }
        if (base.isPlacement(FurniturePlacementType.NORMAL)) {
            return furniture.isAreaEmptyNormalFurniture(a.x1, a.y1, a.x2, a.y2, story) && !furniture.doesAreaPreventNormalFurniture(a.x1, a.y1, a.x2, a.y2, story);
        }
        // A piece with no placement type matching the checks above is never allowed.
        return base.isPlacement(FurniturePlacementType.ON_FLOOR) && furniture.isAreaEmptyOnFloor(a.x1, a.y1, a.x2, a.y2, story) && !furniture.doesAreaPreventOnFloor(a.x1, a.y1, a.x2, a.y2, story);
    }

    /** Whether a character may be dropped on the tile (states 1 and 2). */
    public boolean isAllowedTileCursorPosition(int tileX, int tileY) {
        // The bounds are checked first, so isPositionAllowed only sees tiles on the map.
        return tileX >= 0 && tileY >= 0 && tileX < gameMap.getWidth() && tileY < gameMap.getHeight()
                && gameMap.getCharacters().isPositionAllowed(tileX, tileY, gameMap.getSelectedStoryNumber());
    }

    public boolean isAllFurnitureEnabled() {
        return allFurnitureEnabled;
    }

    public void enableAllFurniture() {
        allFurnitureEnabled = true;
    }

    public void limitFurniture() {
        allFurnitureEnabled = false;
    }

    /** Saves the screen without the HUD (state 7 hides it), then leaves the mode. */
    public void saveScreenshotArea() {
        // Captures the whole window; the HUD is already hidden in state 7.
        ScreenShot.save(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), 1f, false);
        setMapState(0);
    }

    public void generateMoveCostMap() {
        gameMap.generatePathGraph();
    }

    /** Queues a story's cache; the queue is drained on the render thread. */
    public void generateRendererCache(int storyNum) {
        // Duplicates are skipped, so render rebuilds a story at most once however often it was
        // queued.
        if (!mapRenderer.storiesNeedingTextureUpdate.contains(storyNum, false)) {
            mapRenderer.storiesNeedingTextureUpdate.add(storyNum);
        }
    }

    // ------------------------------------------------------------------ popups and menus

    /** Replaces the open popup; null closes it. */
    private void setPopup(PopupBase newPopup) {
        // Setting the same popup again does not dispose it.
        if (popup != null && popup != newPopup) {
            popup.dispose();
        }
        popup = newPopup;
    }

    public void openStaffPopup(GameCharacter character) {
        setPopup(new StaffPopup(popupTable, gameMap.getCharacters(), campaign.getCurrentLevel().getCvCharacters(), this, character, "staff"));
    }

    public void openStaffPopup(CVCharacter cvCharacter) {
        setPopup(new StaffPopup(popupTable, gameMap.getCharacters(), campaign.getCurrentLevel().getCvCharacters(), this, "browse"));
    }

    private void openStaffPopup() {
        String tab = getPlayerCompany().uiVariables.staffPopupSelectedTab;
        // An empty stored tab falls back to the staff tab.
        setPopup(new StaffPopup(popupTable, gameMap.getCharacters(), campaign.getCurrentLevel().getCvCharacters(), this, tab.equals("") ? "staff" : tab));
    }

    public void openAnalyticsPopup(Company openCompany) {
        setPopup(new AnalyticsPopup(popupTable, this, getPlayerCompany(), openCompany, trends));
    }

    public void openAnalyticsPopup(FinancePeriod financePeriod, boolean pause) {
        setPopup(new AnalyticsPopup(popupTable, this, getPlayerCompany(), null, financePeriod, trends));
        // Pausing is optional and done after the popup is set.
        if (pause) {
            pauseGame();
        }
    }

    public void openProductPopup(Project project) {
        setPopup(new ProductPopup(popupTable, this, getPlayerCompany(), trends, project));
    }

    public void openMailPopup(Messages messages, Message message) {
        setPopup(new MailPopup(popupTable, this, messages, message, null));
    }

    /** Lets the player pick the staff member who works at the chair. Started from the scripts' quickmenu. */
    public void openWorkchairAssignPopup(FurnitureItem workchair) {
        setPopup(new WorkchairAssignPopup(popupTable, this, workchair));
    }

    public void openUpgradingPopup() {
        setPopup(new UpgradingPopup(popupTable, this));
    }

    /** The player's calendar, opened from the HUD date. */
    public void openCalendarPopup() {
        PopupCalendar calendar = new PopupCalendar(popupTable, getPlayerCompany(), this);
        setPopup(calendar);
        // The calendar needs an explicit show after it becomes the popup.
        calendar.show();
    }

    /** A character's backpack, opened from its quickmenu. */
    public void openBackpackPopup(GameCharacter character) {
        setPopup(new BackpackPopup(popupTable, this, character, null));
    }

    /** The boss's and the company's name and looks; opened from the boss's menu (scripts). */
    public void openPersonalizationPopup(Company company) {
        setPopup(new PersonalizationPopup(popupTable, this, company, null));
    }

    public void openDebugConsole() {
        DebugConsoleContainer.show();
    }

    /** Opens the context menu of a tile; the buttons come from the scripts of what stands there. */
    public void openQuickmenu(int screenX, int screenY, int tileX, int tileY) {
        int story = gameMap.getSelectedStoryNumber();
        quickmenu = new Quickmenu(quickmenuStage, screenX, screenY);
        // Buttons come from every character and furniture item on the tile of the selected story.
        for (GameCharacter character : gameMap.getCharacters().getAllAtPosition(tileX, tileY, story)) {
            character.addQuickMenuButtons(quickmenu);
        }
        for (FurnitureItem item : gameMap.getFurniture().getAllAtLocation(tileX, tileY, story)) {
            item.addQuickMenuButtons(quickmenu);
        }
        final Room room = gameMap.getRooms().getRoomAtPosition(tileX, tileY, story);
        // Room removal is offered only for removable rooms of the player's company while the level
        // is in progress.
        if (room != null && room.canTrash && room.company == getPlayerCompany() && isLevelInProgress()) {
            quickmenu.startButtonGroup(T.get(room.parameters.name));
            quickmenu.addButton("delete", T.get("POPUP_QUICKMENU_BUTTON_REMOVE_ROOM"), new ButtonListener() {
                @Override
                public void activate() {
                    removeRoom(room);
                }
            });
        }
        finishQuickmenu();
    }

    public void openQuickmenu(GameCharacter character, int x, int y) {
        quickmenu = new Quickmenu(quickmenuStage, x, y);
        character.addQuickMenuButtons(quickmenu);
        finishQuickmenu();
    }

    public void openSortQuickmenu(PopupBase popup, String tabId, int x, int y) {
        quickmenu = new Quickmenu(quickmenuStage, x, y);
        popup.addSortQuickMenuButtons(quickmenu, tabId);
        finishQuickmenu();
    }

    public void openDatepickerQuickmenu(AnalyticsPopup popup, String tabId, GameDate[] dates, RunnableArg<GameDate> runnable, int x, int y) {
        quickmenu = new Quickmenu(quickmenuStage, x, y);
        popup.addDatepickerQuickMenuButtons(quickmenu, tabId, dates, runnable);
        finishQuickmenu();
    }

    /** An empty menu is not shown. */
    private void finishQuickmenu() {
        quickmenu.endButtonGroup();
        // An empty menu closes at once and the field is cleared, so nothing treats it as open.
        if (!quickmenu.hasButtons()) {
            quickmenu.close();
            quickmenu = null;
        } else {
            quickmenu.calculateSize();
        }
    }

    private void openSystemMenu() {
        // A second request while the menu is open does nothing, so the saved time state is not
        // overwritten with the pause.
        if (systemMenu.isActive()) {
            return;
        }
        // The time state from before the pause is restored by the menu's callback.
        final byte previousTimeState = timeState;
        pauseGame();
        systemMenu.mainMenu(program, new Runnable() {
            @Override
            public void run() {
                setTimeState(previousTimeState);
            }
        }, true);
    }

    // ------------------------------------------------------------------ HUD

    /** Builds the stages and the HUD; tabbed popups live in popupTable, dialogs in uiPopupTable above it. */
    private void buildUI() {
        uiViewport = new ScreenViewport();
        // All three stages share one viewport and the screen's batch, so a zoom change through
        // uiViewport applies to each of them.
        uiStage = new Stage(uiViewport, batch.getBatch());
        quickmenuStage = new Stage(uiViewport, batch.getBatch());
        hoverStage = new Stage(uiViewport, batch.getBatch());
        new Hover(hoverStage, this);

        hudTable = new Table();
        // The HUD table itself takes no touches, so clicks between its widgets reach the
        // processors after the stage.
        hudTable.setTouchable(Touchable.childrenOnly);
        uiStage.addActor(hudTable);
        infoTable = new Table(UiSkin.skin);
        infoTable.setBackground("page");
        timeButtonsTable = new Table();
        mapButtonsTable = new Table();
        bottomLeftTable = new Table();
        messagesGroup = new VerticalGroupWithActions();
        uiWatermarkLabel = new Label("", UiSkin.skin, "title_row");
        uiWatermarkLabel.setVisible(false);
        fpsLabel = new Label("", UiSkin.skin);
        fpsLabel.setVisible(false);

        Table topRight = new Table();
        topRight.add(timeButtonsTable).right();
        topRight.row();
        topRight.add(mapButtonsTable).right();
        // Three columns over three rows: info, FPS and buttons on top; messages and watermark in
        // the middle row, which takes the spare height; bottom-left buttons last.
        hudTable.add(infoTable).left().top();
        hudTable.add(fpsLabel).expandX().top();
        hudTable.add(topRight).right().top();
        hudTable.row();
        hudTable.add(messagesGroup).left().bottom().expandY().width(40);
        hudTable.add(uiWatermarkLabel).bottom();
        hudTable.add();
        hudTable.row();
        hudTable.add(bottomLeftTable).left().bottom();

        // Added after the HUD, so popups and then dialogs draw and take input on top of it.
        popupTable = new Table();
        uiStage.addActor(popupTable);
        uiPopupTable = new Table();
        uiStage.addActor(uiPopupTable);

        // The music player is made before the system menu, which receives it.
        musicPlayer = new MusicPlayer("game");
        musicPlayer.playRandom();
        systemMenu = new SystemMenu(uiStage, program, musicPlayer, this);

        displayInfoUI();
        displayTimeButtons();
        displayBottomLeftButtons();
    }

    /** Rebuilds the info HUD from Settings and the player's UiVariables; the values refresh every frame. */
    public void displayInfoUI() {
        // Can be called again when the UiVariables change; the table is cleared and rebuilt.
        UiVariables ui = getPlayerCompany().uiVariables;
        infoTable.clear();
        dateLabel = addInfoRow("calendar", ui.dateDisplayEnabled || ui.seasonDisplayEnabled);
        dateLabel.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                openCalendarPopup();
            }
        });
        timeLabel = addInfoRow("pause", ui.timeDisplayEnabled);
        moneyLabel = addInfoRow(null, ui.moneyDisplayEnabled);
        balanceLabel = addInfoRow(null, ui.moneyDisplayEnabled && Settings.showCompanyBalance);
        wagesLabel = addInfoRow(null, ui.moneyDisplayEnabled && Settings.showCompanyWages);
        experienceLabel = addInfoRow("levelup", ui.experienceDisplayEnabled);
        updateInfoUI();
    }

    /**
     * A hidden row is not added to the table, but its label is still returned, so updateInfoUI can
     * set its text without checking.
     */
    private Label addInfoRow(String icon, boolean visible) {
        Label label = new Label("", UiSkin.skin, "title_row");
        if (visible) {
            infoTable.row().left();
            if (icon != null) {
                infoTable.add(new Image(IconCategoryLoader.getTextureRegionDrawable(icon))).spaceRight(2);
            } else {
                infoTable.add();
            }
            infoTable.add(label).left();
        }
        return label;
    }

    private void updateInfoUI() {
        Company player = getPlayerCompany();
        UiVariables ui = player.uiVariables;
        GameDateTime now = MainDateTime.dateTime;
        // Shows the short date. With only seasons enabled it shows season and year; with neither
        // it is empty.
        String date = ui.dateDisplayEnabled ? now.getShortDate() : "";
        if (!ui.dateDisplayEnabled && ui.seasonDisplayEnabled) {
            date = now.getSeasonWithYear(false);
        }
        dateLabel.setText(date);
        timeLabel.setText(now.getTime());
        moneyLabel.setText(player.getMoneyString());
        balanceLabel.setText(T.get("MAP_BALANCE_LABEL", player.getCurrentPeriodBalanceString()));
        wagesLabel.setText(T.get("MAP_WAGES_LABEL", player.getCurrentPeriodWageString()));
        experienceLabel.setText(player.getExperienceString());
        // A blinking label is hidden every other half second, in the same phase as the buttons.
        experienceLabel.setVisible(!ui.experienceLabelBlinking || MathUtils.floor(blinkTimer * 2f) % 2 == 0);
    }

    private void displayTimeButtons() {
        final UiVariables ui = getPlayerCompany().uiVariables;
        timeButtonsTable.clear();
        mapButtonsTable.clear();
        // Each button is made even when disabled, so the fields the blink code uses are never null
        // after this.
        pauseButton = hudButton(timeButtonsTable, "pause", "MAP_TOOLTIP_PAUSE", ui.pauseButtonEnabled, new Runnable() {
            public void run() { setTimeState(timeState == 1 ? (byte) 0 : (byte) 1); }
        });
        fastForwardButton = hudButton(timeButtonsTable, "fast_forward", "MAP_TOOLTIP_FAST_FORWARD", ui.fastForwardButtonEnabled, new Runnable() {
            public void run() { setTimeState(timeState == 2 ? (byte) 0 : (byte) 2); }
        });
        hudButton(mapButtonsTable, "walls", "MAP_TOOLTIP_WALLS", ui.toggleWallsButtonEnabled, new Runnable() {
            public void run() { toggleWalls(); }
        });
        hudButton(mapButtonsTable, "bubbles", "MAP_TOOLTIP_BUBBLES", ui.toggleBubblesButtonEnabled, new Runnable() {
            public void run() {
                // The bubble setting lives in the player's UiVariables, not in Settings.
                ui.showSpeechBubbles = !ui.showSpeechBubbles;
                mapRenderer.setShowBubbles(ui.showSpeechBubbles);
            }
        });
        hudButton(mapButtonsTable, "story_up", "MAP_TOOLTIP_STORY_UP", ui.storyUpButtonEnabled, new Runnable() {
            public void run() { changeStory(true); }
        });
        hudButton(mapButtonsTable, "story_down", "MAP_TOOLTIP_STORY_DOWN", ui.storyDownButtonEnabled, new Runnable() {
            public void run() { changeStory(false); }
        });
        hudButton(mapButtonsTable, "rotate_map", "MAP_TOOLTIP_ROTATE_MAP", ui.rotateMapButtonEnabled, new Runnable() {
            public void run() { rotateMap(); }
        });
        // Applies the stored bubble setting on every rebuild, including after a load.
        mapRenderer.setShowBubbles(ui.showSpeechBubbles);
        updateTimeButtons();
    }

    private void updateTimeButtons() {
        // Calls can come before the buttons exist; both are made together, so one check covers
        // both.
        if (pauseButton != null) {
            pauseButton.setChecked(timeState == 1);
            fastForwardButton.setChecked(timeState == 2);
        }
    }

    /** Rebuilds the bottom-left buttons that open the popups and the system menu. */
    public void displayBottomLeftButtons() {
        UiVariables ui = getPlayerCompany().uiVariables;
        bottomLeftTable.clear();
        // Rebuilt from the flags each call, so scripts can change which buttons show.
        messagesButton = hudButton(bottomLeftTable, "message", "MAP_TOOLTIP_MESSAGES", ui.messagesButtonEnabled, new Runnable() {
            public void run() { setPopup(new MessagesPopup(popupTable, MapScreen.this, getPlayerCompany())); }
        });
        staffButton = hudButton(bottomLeftTable, "staff", "MAP_TOOLTIP_STAFF", ui.staffButtonEnabled, new Runnable() {
            public void run() { openStaffPopup(); }
        });
        furnitureButton = hudButton(bottomLeftTable, "furniture", "MAP_TOOLTIP_FURNITURE", ui.furnitureButtonEnabled, new Runnable() {
            public void run() { setPopup(new FurniturePopup(popupTable, MapScreen.this, gameMap.getRoomsLoader())); }
        });
        projectsButton = hudButton(bottomLeftTable, "projects", "MAP_TOOLTIP_PROJECTS", ui.projectsButtonEnabled, new Runnable() {
            public void run() { setPopup(new ProductPopup(popupTable, MapScreen.this, getPlayerCompany(), trends)); }
        });
        analyticsButton = hudButton(bottomLeftTable, "analytics", "MAP_TOOLTIP_ANALYTICS", ui.analyticsButtonEnabled, new Runnable() {
            public void run() { setPopup(new AnalyticsPopup(popupTable, MapScreen.this, getPlayerCompany(), trends)); }
        });
        systemButton = hudButton(bottomLeftTable, "settings", "MAP_TOOLTIP_SYSTEM", ui.systemButtonEnabled, new Runnable() {
            public void run() { openSystemMenu(); }
        });
    }

    /** Adds an icon button to the table; a disabled button is not added (the returned one stays detached). */
    private IconButton hudButton(Table table, String icon, String tooltipKey, boolean enabled, final Runnable action) {
        IconButton button = new IconButton(icon, UiSkin.skin, "icon_toggle");
        button.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                action.run();
                // Refreshes the toggle state after every action, since an action may change the
                // time state.
                updateTimeButtons();
            }
        });
        Hover.tooltip(button, T.get(tooltipKey));
        // A disabled button is never attached, so it gets no clicks, though it still exists.
        if (enabled) {
            table.add(button).space(1);
        }
        return button;
    }

    /** Blinking HUD buttons, driven by the player's UiVariables. */
    private void updateBlinking(float delta) {
        UiVariables ui = getPlayerCompany().uiVariables;
        blinkTimer += delta;
        // The phase flips every half second: on from 0 to 0.5 s, off from 0.5 to 1 s.
        boolean on = MathUtils.floor(blinkTimer * 2f) % 2 == 0;
        blink(pauseButton, ui.pauseButtonBlinking, on);
        blink(fastForwardButton, ui.fastForwardButtonBlinking, on);
        blink(messagesButton, ui.messagesButtonBlinking, on);
        blink(staffButton, ui.staffButtonBlinking, on);
        blink(furnitureButton, ui.furnitureButtonBlinking, on);
        blink(projectsButton, ui.projectsButtonBlinking, on);
        blink(analyticsButton, ui.analyticsButtonBlinking, on);
        blink(systemButton, ui.systemButtonBlinking, on);
    }

    private void blink(Actor actor, boolean blinking, boolean on) {
        // Blinking buttons drop to 30% opacity in the off phase and return to full otherwise.
        actor.getColor().a = blinking && !on ? 0.3f : 1f;
    }

    private void updateUI(float delta) {
        if (popup != null) {
            popup.update(delta);
            // The popup asks to be removed by setting removePopup. The screen disposes it and
            // clears the field.
            if (popup.removePopup) {
                popup.dispose();
                popup = null;
            }
        }
        // A menu that closed itself is dropped, so checks that read quickmenu see none.
        if (quickmenu != null && quickmenu.isClosed()) {
            quickmenu = null;
        }
        if (mapState >= 3 && mapState <= 6) {
            // Colours the overlay by whether the selection could be placed: room rules in state 5,
            // cursor validity in 6, furniture rules in 3 and 4.
            boolean valid = mapState == 5 ? isRoomAreaValid() : mapState == 6 ? tileCursor.areAreasValid()
                    : (tileCursor.areAreasValid() || allFurnitureEnabled) && isAllowedTileCursorArea();
            tileCursor.setAreaAnimation(valid ? Settings.tileSelectionAnimation : "invalid");
        }
        tileCursor.update(delta);
        newspaperTimer += delta;
        // The newspaper check runs once per real second, not every frame.
        if (newspaperTimer >= 1f) {
            newspaperTimer = 0f;
            showNewNewspaper();
        }
        updateInfoUI();
        updateBlinking(delta);
        if (fpsLabel.isVisible()) {
            fpsLabel.setText(Integer.toString(Gdx.graphics.getFramesPerSecond()));
        }
        // The stages act after all state changes above, so their actions see this frame's values.
        uiStage.act(delta);
        quickmenuStage.act(delta);
        Hover.update(delta);
        hoverStage.act(delta);
    }

    /** A newspaper that has not been read opens by itself once the screen is free. */
    private void showNewNewspaper() {
        // Waits while any popup, dialog, map mode or the system menu is up.
        if (popup != null || uiPopupTable.hasChildren() || mapState != 0 || systemMenu.isActive()) {
            return;
        }
        for (Newspaper newspaper : campaign.getCurrentLevel().getAllNewspapers()) {
            // Opens the first unread paper dated now or later, at most one per check.
            if (newspaper.isNew() && MainDateTime.dateTime.compareTo(newspaper.getDate()) <= 0) {
                setPopup(new NewspaperPopup(popupTable, this, newspaper, null, true));
                if (Settings.pauseGameOnNewspaper) {
                    pauseGame();
                }
                return;
            }
        }
    }

    public boolean isUIVisible() {
        return uiVisible;
    }

    public void hideUI() {
        // Only the HUD table is hidden; popups and dialogs stay visible.
        uiVisible = false;
        hudTable.setVisible(false);
    }

    public void showUI() {
        uiVisible = true;
        hudTable.setVisible(true);
    }

    public boolean isFPSVisible() {
        return fpsLabel.isVisible();
    }

    public void showFPS() {
        fpsLabel.setVisible(true);
    }

    public void hideFPS() {
        fpsLabel.setVisible(false);
    }

    /** Debug: shows a speech bubble with the text in the middle of the screen for a few seconds. */
    public void addSpeechBubble(String text) {
        Label bubble = new Label(text, UiSkin.skin, "speech");
        bubble.setAlignment(Align.center);
        bubble.pack();
        bubble.setPosition(uiStage.getWidth() / 2f - bubble.getWidth() / 2f, uiStage.getHeight() / 2f);
        // Shown for 3 s, faded out over 0.5 s, then removed from the stage.
        bubble.addAction(Actions.sequence(Actions.delay(3f), Actions.fadeOut(0.5f), Actions.removeActor()));
        uiStage.addActor(bubble);
    }

    /** Debug: toggles the game logo at the top of the screen (for screenshots). */
    public void addOM101Logo() {
        if (logoImage != null) {
            logoImage.remove();
            logoImage = null;
            return;
        }
        logoImage = new Image(FileManager.get("data/titlescreen/title_logo.png", Texture.class));
        // Takes no input, so clicks pass through it.
        logoImage.setTouchable(Touchable.disabled);
        logoImage.setPosition(uiStage.getWidth() / 2f - logoImage.getWidth() / 2f, uiStage.getHeight() - logoImage.getHeight() - 5f);
        uiStage.addActor(logoImage);
    }

    // ------------------------------------------------------------------ saving

    /**
     * Saves what no other class writes. The clock comes first so that everything read after it
     * sees the saved time.
     */
    @Override
    public void write(Kryo kryo, Output output) {
        kryo.writeObjectOrNull(output, MainDateTime.dateTime, GameDateTime.class);
        // Before the campaign and the map: tasks and furniture items read only their issues' ids.
        kryo.writeObjectOrNull(output, IssueManager.getInstance(), IssueManager.class);
        // The campaign and map follow the issues; the remaining objects come after them in a fixed
        // order.
        kryo.writeObjectOrNull(output, campaign, Campaign.class);
        kryo.writeObjectOrNull(output, gameMap, Map.class);
        kryo.writeObjectOrNull(output, trends, Trends.class);
        kryo.writeObjectOrNull(output, weather, Weather.class);
        kryo.writeObjectOrNull(output, smoke, Smoke.class);
        kryo.writeObjectOrNull(output, selectedSorters, SelectedSorters.class);
        // The camera centre is written last as two raw floats.
        output.writeFloat(camera.position.x);
        output.writeFloat(camera.position.y);
    }

    @Override
    public void read(Kryo kryo, Input input) {
        // Must mirror write exactly, the same objects in the same order, or every later field is
        // read from the wrong bytes. The clock is restored before anything that may read it.
        new MainDateTime(kryo.readObjectOrNull(input, GameDateTime.class));
        // The result is not stored here. setupLoadedGame later wires the issue manager and loads
        // it through static calls.
        kryo.readObjectOrNull(input, IssueManager.class);
        campaign = kryo.readObjectOrNull(input, Campaign.class);
        gameMap = kryo.readObjectOrNull(input, Map.class);
        trends = kryo.readObjectOrNull(input, Trends.class);
        weather = kryo.readObjectOrNull(input, Weather.class);
        smoke = kryo.readObjectOrNull(input, Smoke.class);
        selectedSorters = kryo.readObjectOrNull(input, SelectedSorters.class);
        // Only the centre is restored here. setup uses it instead of centring and applies it to
        // the new camera.
        cameraX = input.readFloat();
        cameraY = input.readFloat();
    }
}
