package eu.valvavia.officemanagement101.campaign;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.character.CVCharacters;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.datetime.GameDate;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.menu.PopupTab;
import eu.valvavia.officemanagement101.newspaper.Newspaper;
import eu.valvavia.officemanagement101.newspaper.NewspaperImageAlignment;
import eu.valvavia.officemanagement101.saving.SaveLoad;
import eu.valvavia.officemanagement101.scripting.ScriptIndexImplementer;
import eu.valvavia.officemanagement101.settings.Settings;
import eu.valvavia.officemanagement101.upgrade.UpgradeLoader;

import java.util.Iterator;

/**
 * A level of a campaign. It holds the companies, narratives, popup tabs and newspapers of one
 * playthrough. write() and read() must put and take the fields in exactly the same order.
 */
public class Level extends ScriptIndexImplementer implements KryoSerializable {
    private Campaign campaign;
    private String id;
    private String name;
    private String description;
    private String mapFileName;
    private GameDateTime startDateTime;
    private Array<Company> companies;
    private int newCompaniesCount;
    private String playerCompanyId;
    private Company playerCompany;
    private GameDateTime latestCompaniesUpdateDateTime;
    private CVCharacters cvCharacters;
    private Array<Narrative> narratives;
    public MapScreen mapScreen;
    private ObjectMap<String, Array<PopupTab>> popupTabs;
    private String directory;
    private Texture companyLogosTexture;
    private TextureRegion[] companyLogosTextureRegion;
    private Texture companyBossesTexture;
    private TextureRegion[] companyBossesTextureRegion;
    private ObjectMap<String, Newspaper> newspapers;
    private UpgradeLoader upgrades;
    private LevelState state;

    /**
     * Used when Kryo rebuilds a level. read() fills the fields, and textures only exist after
     * setupVariables() calls loadTextures().
     */
    public Level() {
        super();
        this.upgrades = new UpgradeLoader();
        this.latestCompaniesUpdateDateTime = null;
    }

    /**
     * A freshly defined level starts as NOT_STARTED with no companies. Its textures load at once,
     * so the logo and boss arrays exist before any addCompany call.
     */
    public Level(Campaign campaign, String id, String name, String mapFileName, GameDateTime startDateTime, String playerCompanyId, String description) {
        super();
        this.state = LevelState.NOT_STARTED;
        this.campaign = campaign;
        this.id = id;
        this.name = name;
        this.mapFileName = mapFileName;
        this.description = description;
        this.startDateTime = startDateTime;
        this.playerCompanyId = playerCompanyId;
        loadTextures();
        this.companies = new Array<>();
        this.newCompaniesCount = 0;
        this.playerCompany = null;
        this.latestCompaniesUpdateDateTime = null;
        setDefaultPopupTabs();
        this.directory = "";
        this.cvCharacters = new CVCharacters();
        this.narratives = new Array<>(Narrative.class);
        this.newspapers = new ObjectMap<>();
        this.upgrades = new UpgradeLoader();
    }

    /**
     * Cuts each sheet into 32x32 cells, indexed row by row as i * columns + j. For example, a
     * 256x64 sheet gives 2 rows of 8, so row 1, column 3 is index 11. Logos are capped at 64
     * entries and bosses at 16.
     */
    public void loadTextures() {
        this.companyLogosTexture = FileManager.get("data/spritesheets/company_logos.png", Texture.class);
        TextureRegion[][] logoRegions = TextureRegion.split(companyLogosTexture, 32, 32);
        int size = logoRegions.length * logoRegions[0].length;
        if (size > 64) {
            size = 64;
        }
        this.companyLogosTextureRegion = new TextureRegion[size];
        for( int i = 0; i < logoRegions.length; i++) {
            for (int j = 0; j < logoRegions[i].length; j++) {
                // Cells past the cap are dropped, so writes never run past the capped array.
                if (i * logoRegions[i].length + j < 64) { // Only first 64 icons
                    this.companyLogosTextureRegion[i * logoRegions[i].length + j] = logoRegions[i][j];
                }
            }
        }

        this.companyBossesTexture = FileManager.get("data/spritesheets/company_bosses.png", Texture.class);
        TextureRegion[][] bossRegions = TextureRegion.split(companyBossesTexture, 32, 32);
        int bossesSize = bossRegions.length * bossRegions[0].length + 1;
        if (bossesSize > 16) {
            bossesSize = 16;
        }
        this.companyBossesTextureRegion = new TextureRegion[bossesSize];
        for( int i = 0; i < bossRegions.length; i++) {
            for (int j = 0; j < bossRegions[i].length; j++) {
                if (i * bossRegions[i].length + j < 16) { // Only first 16 icons
                    this.companyBossesTextureRegion[i * bossRegions[i].length + j] = bossRegions[i][j];
                }
            }
        }
    }

    /**
     * @return {@link LevelState} state
     */
    public LevelState getState() {
        return this.state;
    }

    /**
     * @param state {@link LevelState} to check against
     * @return Returns true if current state is the same as given state
     */
    public boolean isState(LevelState state) {
        // A null argument matches only while no state has been set yet.
        if (state == null) {
            return this.state == null;
        }
        if (this.state == null) {
            return false;
        }
        // Ordinal comparison of the same enum type gives the same result as comparing the
        // constants themselves.
        return this.state.ordinal() == state.ordinal();
    }

    /**
     * @param stateId {@link LevelState} identifier string to check against
     * @return Returns true if current state is the same as given state
     */
    public boolean isState(String stateId) {
        // If getById yields null for the id, this is true only while the state is unset.
        return this.isState(LevelState.getById(stateId));
    }

    /**
     * Convenience function
     * @return Returns true if current state is LevelState.IN_PROGRESS
     */
    public boolean isLevelInProgress() {
        return this.isState(LevelState.IN_PROGRESS);
    }

    /**
     * @param state {@link LevelState} to set the state to
     */
    public void setState(LevelState state) {
        this.state = state;
    }

    /**
     * @param stateId {@link LevelState} identifier string to set the state to
     */
    public void setState(String stateId) {
        // Ids that getById cannot resolve leave the current state as it was.
        LevelState newState = LevelState.getById(stateId);
        if (newState != null) {
            this.state = newState;
        }
    }

    /**
     * Game over event.
     * Executes "gameover" script function.
     */
    public void gameover() {
        // The level may not be bound to a map screen yet, so the screen is told only when it
        // exists. The script runs either way.
        if (mapScreen != null) {
            mapScreen.gameover();
        }
        executeFunction("gameover", this);
    }

    /**
     * @return Returns an array of company logos for this level
     */
    public TextureRegion[] getCompanyLogos(){
        return this.companyLogosTextureRegion;
    }

    /**
     * @return Returns an array of company bosses for this level
     */
    public TextureRegion[] getCompanyBosses(){
        return this.companyBossesTextureRegion;
    }

    /**
     * Loads default PopupTab elements.
     */
    public void setDefaultPopupTabs() {
        // Replaces the whole map, so any tabs added later by scripts are dropped. read() relies on
        // this to start from the defaults before it applies the saved flags and weights. The debug
        // tab depends on Settings.debug at the moment of the call.
        this.popupTabs = new ObjectMap<>();

        //analytics
        this.addPopupTab("analytics", "finances", "FINANCES");
        this.addPopupTab("analytics", "debts", "DEBTS");
        this.addPopupTab("analytics", "trends", "TRENDS", false);
        this.addPopupTab("analytics", "companies", "COMPANIES");

        //rooms
        this.addPopupTab("rooms", "furniture", "FURNITURE");
        this.addPopupTab("rooms", "rooms", "ROOMS");

        //messages
        this.addPopupTab("messages", "goals", "GOALS");
        this.addPopupTab("messages", "messages", "MESSAGES");
        this.addPopupTab("messages", "newspapers", "NEWSPAPERS");

        //projects
        this.addPopupTab("projects", "projects", "PROJECTS");

        //staff
        this.addPopupTab("staff", "staff", "STAFF");
        this.addPopupTab("staff", "browse", "BROWSE CV's");

        //system
        this.addPopupTab("system", "save", "SAVE");
        this.addPopupTab("system", "load", "LOAD");
        this.addPopupTab("system", "settings", "SETTINGS");
        this.addPopupTab("system", "help", "HELP", false);
        if( Settings.debug) {
            this.addPopupTab("system", "debug", "DEBUG");
        }
        this.addPopupTab("system", "quit", "QUIT");
    }

    /**
     * Binds this level to the map screen, loads textures and sets up companies.
     * @param mapScreen MapScreen in which this level is running
     */
    public void setupVariables(MapScreen mapScreen) {
        // Textures are loaded again here because a level rebuilt by Kryo never ran the full
        // constructor. Each company gets the same region arrays.
        this.mapScreen = mapScreen;
        loadTextures();

        //In case this level has not been serialized
        if (this.companies == null) {
            this.companies = new Array<>();
        }
        // The SnapshotArray is a copy, so changes to this.companies during the loop do not disturb
        // the iteration.
        for (Company company: new SnapshotArray<Company>(this.companies)) {
            company.setupVariables(mapScreen, mapScreen.gameMap, this.companyLogosTextureRegion, this.companyBossesTextureRegion);
        }
    }

    /**
     * @param campaign Campaign
     */
    public void setCampaign(Campaign campaign) {
        this.campaign = campaign;
    }

    /**
     * @return Returns parent {@link Campaign} for this level
     */
    public Campaign getCampaign() {
        return this.campaign;
    }

    /**
     * Initializes the level in which it creates MainDateTime using this level start date and calls scripting init() function
     */
    public void init() {
        // Order matters: the date-time is built from the level start before the init script and
        // the companies' init run.
        new MainDateTime(getStartDateTime());
        executeFunction("init", this);

        for (Company company: new SnapshotArray<Company>(this.companies)) {
            company.init();
        }
    }

    /**
     * Calls postInit() script function
     */
    public void postInit() {
        executeFunction("postInit", this);
    }

    /**
     * Loads this level and its companies.
     */
    public void load() {
        super.load(20);
        for (Company company: new SnapshotArray<Company>(this.companies)) {
            company.load();
        }
    }

    public void activate() {

    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return this.directory;
    }

    /**
     * Returns last companies update/refresh time as GameDateTime
     * @return Returns last companies update time
     */
    public GameDateTime getLatestCompaniesUpdateDateTime() {
        return this.latestCompaniesUpdateDateTime;
    }

    /**
     * @param companies Array<Company> companies to set this level companies to
     */
    public void setCompanies(Array<Company> companies) {
        // The update timestamp moves only when a main date-time exists. The player company is
        // looked up again in the new array, and the first id match wins.
        if (MainDateTime.dateTime != null) {
            this.latestCompaniesUpdateDateTime = new GameDateTime(MainDateTime.dateTime);
        }
        this.companies = companies;
        this.playerCompany = null;
        for (Company company: new SnapshotArray<Company>(this.companies)) {
            if (company.id.equals(this.playerCompanyId)){
                this.playerCompany = company;
                break;
            }
        }
    }

    /**
     * Creates new company for this level and adds it to companies array. This function recalculate new companies count.
     * @param id Company id
     * @param name Company name
     * @return Returns newly created and added company
     */
    public Company addCompany(String id, String name) {
        // The logo pool holds every logo index not used by any existing company. One is drawn at
        // random, and MathUtils.random includes both bounds, so 0..size-1 covers the whole pool.
        this.latestCompaniesUpdateDateTime = new GameDateTime(MainDateTime.dateTime);
        SnapshotArray<Company> companies = new SnapshotArray<>(this.companies);

        Array<Integer> logoPot = new Array<>(Integer.class);
        for (int logoId = 0; logoId < this.getCompanyLogos().length; logoId++) {
            boolean valid = true;
            for (Company company: companies) {
                if (company.logoId == logoId) {
                    valid = false;
                }
            }
            if (valid) {
                logoPot.add(logoId);
            }
        }
        if (logoPot.size <= 0) {
            for (int logoId = 0; logoId < this.getCompanyLogos().length; logoId++) {
                boolean valid = true;
                for (Company company: companies) {
                    if (company.id.equals(this.playerCompanyId) && company.logoId == logoId) {
                        valid = false;
                    }
                }
                if (valid) {
                    logoPot.add(logoId);
                }
            }
        }
        int logoId = logoPot.get(MathUtils.random(0, logoPot.size - 1));

        Array<Integer> bossPot = new Array<>(Integer.class);
        for (int bossId = 0; bossId < this.getCompanyBosses().length; bossId++) {
            boolean valid = true;
            for (Company company: companies) {
                if (company.bossFaceId == bossId) {
                    valid = false;
                }
            }
            if (valid) {
                bossPot.add(bossId);
            }
        }
        if (bossPot.size <= 0) {
            for (int bossId = 0; bossId < this.getCompanyBosses().length; bossId++) {
                bossPot.add(bossId);
            }
        }
        int bossId = bossPot.get(MathUtils.random(0, bossPot.size - 1));

        // The new company is flagged as new, and the count is recomputed from the whole array
        // rather than incremented.
        Company company = new Company(id, name, 10000, 100, logoId, getCompanyLogos(), bossId, getCompanyBosses());
        company.setNew(true);
        this.companies.add(company);
        calculateNewCompaniesCount();
        return company;
    }

    public Company[] getCompanies(){
        return this.companies.toArray(Company.class);
    }

    /**
     * This compares the instance, not the id. While playerCompany has not been resolved yet, every
     * company is returned.
     */
    public Array<Company> getNonPlayerCompanies() {
        Array<Company> companies = new Array<>(Company.class);
        for (Company company: new SnapshotArray<Company>(this.companies)) {
            if (playerCompany != company) {
                companies.add(company);
            }
        }
        return companies;
    }

    /**
     * Companies without a twitchId are skipped, and the match is case-sensitive. The first match
     * is returned.
     */
    public Company getCompanyByTwitchId(String name) {
        for (Company company: new SnapshotArray<Company>(this.companies)) {
            if (company.twitchId != null && company.twitchId.equals(name)) {
                return company;
            }
        }
        return null;
    }

    public boolean companyHasTwitchId(String name) {
        for (Company company: new SnapshotArray<Company>(this.companies)) {
            if (company.twitchId != null && company.twitchId.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return Returns new companies count
     */
    public int getNewCompaniesCount(){
        return this.newCompaniesCount;
    }

    /**
     * Calculates new companies count again.
     * @return Returns new companies count
     */
    public int calculateNewCompaniesCount(){
        this.newCompaniesCount = 0;
        for (Company company: new SnapshotArray<Company>(this.companies)) {
            if (company.isNew()) {
                this.newCompaniesCount++;
            }
        }
        return this.newCompaniesCount;
    }

    public String getId(){
        return this.id;
    }

    /**
     * The stored name is a translation key and is resolved on every call. getDescription does the
     * same with the description.
     */
    public String getName() {
        return T.get(this.name);
    }

    public String getDescription() {
        return T.get(this.description);
    }

    public GameDateTime getStartDateTime() {
        return this.startDateTime;
    }

    public String getMapFileName() {
        return this.mapFileName;
    }

    /**
     * @return Returns player company based on his playerCompanyId from loaded companies
     */
    public Company getPlayerCompany() {
        // Resolved lazily and cached. If no company has the id, this stays null and the search
        // repeats on every call.
        if (this.playerCompany == null){
            for (Company company: new SnapshotArray<Company>(this.companies)) {
                if (company.id.equals(this.playerCompanyId)){
                    this.playerCompany = company;
                    break;
                }
            }
        }
        return this.playerCompany;
    }

    /**
     * @param id company identifier string
     * @return Returns company with id
     */
    public Company getCompany(String id) {
        // The match is case-sensitive and the first one wins. Every stored company must have a
        // non-null id.
        for (Company company: new SnapshotArray<Company>(this.companies)) {
            if (company.id.equals(id)) {
                return company;
            }
        }
        return null;
    }

    /**
     * @return Returns CVCharacters for this level
     */
    public CVCharacters getCvCharacters() {
        return this.cvCharacters;
    }

    /**
     * @return Returns Upgrades loader for this level
     */
    public UpgradeLoader getUpgrades() {
        return upgrades;
    }

    /**
     * Creates a new instance of Narrative and adds it to narratives array.
     * @param text Narratives text
     * @return Returns created Narratives object
     */
    public Narrative addNarrative(String text) {
        String[] texts = new String[1];
        texts[0] = text;
        return addNarrative(texts);
    }

    /**
     * Creates a new instance of Narrative and adds it to narratives array.
     * @param text Narratives text
     * @return Returns created Narratives object
     */
    public Narrative addNarrative(String[] text) {
        return addNarrative(text, false);
    }

    /**
     * Creates a new instance of Narrative and adds it to narratives array.
     * @param text Narratives text
     * @param forceDisplay Whether to force displaying this narrative
     * @return Returns created Narratives object
     */
    public Narrative addNarrative(String[] text, boolean forceDisplay) {
        // An empty text array adds nothing and returns null.
        if (text.length > 0) {
            Narrative narrative = new Narrative(text, true, forceDisplay);
            this.narratives.add(narrative);
            return narrative;
        }
        return null;
    }

    public PopupTab addPopupTab(String popupId, String id, String name) {
        return addPopupTab(popupId, id, name, true);
    }

    /**
     * Creates a new instance of {@link PopupTab} and adds it to Level PopupTab Array
     * @param popupId Popup categories are "analytics", "rooms", "messages", "projects", "staff" and "system".
     * @param id Identifier
     * @param name Name of PopupTab
     * @param isEnabled Is this popup tab enabled
     * @return Returns created PopupTab object.
     */
    public PopupTab addPopupTab(String popupId, String id, String name, boolean isEnabled) {
        // The first tab of a category gets weight 10, and each later one gets the last tab's
        // weight plus 10. The analytics defaults become finances 10, debts 20, trends 30 and
        // companies 40. If the last weight was changed by setPopupTabWeight, the next tab follows
        // that new value.
        PopupTab popupTab = new PopupTab(id, name, 10);
        Array<PopupTab> popupTabs = this.popupTabs.get(popupId, new Array<>());
        if (popupTabs.size > 0) {
            popupTab.setWeight(popupTabs.get(popupTabs.size - 1).getWeight() + 10);
        }
        popupTabs.add(popupTab);
        // get() with a default hands back a new array that is not stored, so the put is what
        // registers a new category.
        this.popupTabs.put(popupId, popupTabs);
        popupTab.setEnabled(isEnabled);
        return popupTab;
    }

    /**
     * Returns iterable PopupTab Array for given popupId.
     * @param popupId Popup categories are "analytics", "rooms", "messages", "projects", "staff" and "system".
     * @return Returns PopupTab Array for given popup
     */
    public Array<PopupTab> getPopupTabs(String popupId) {
        // Returns a new array holding only the enabled tabs, sorted by PopupTab's natural order.
        // An unknown category gives an empty array.
        Array<PopupTab> enabledTabs = new Array<>();
        Array<PopupTab> tabs = this.popupTabs.get(popupId, new Array<>());
        for (PopupTab popupTab: tabs) {
            if (popupTab.isEnabled()) {
                enabledTabs.add(popupTab);
            }
        }
        enabledTabs.sort();
        return enabledTabs;
    }

    /**
     * Disables given Popup tab
     * @param popupId Popup categories are "analytics", "rooms", "messages", "projects", "staff" and "system".
     * @param tabId PopupTab
     */
    public void disablePopupTab(String popupId, String tabId) {
        // Tab ids are matched ignoring case, and only the first match changes. An unknown category
        // is ignored. The enable, weight, get and is-enabled variants below follow the same rules.
        Array<PopupTab> tabs = this.popupTabs.get(popupId, null);
        if (tabs != null) {
            for (PopupTab tab : tabs) {
                if (tab.getId().equalsIgnoreCase(tabId)) {
                    tab.disable();
                    break;
                }
            }
        }
    }

    /**
     * Enables given Popup tab
     * @param popupId Popup categories are "analytics", "rooms", "messages", "projects", "staff" and "system".
     * @param tabId PopupTab
     */
    public void enablePopupTab(String popupId, String tabId) {
        Array<PopupTab> tabs = this.popupTabs.get(popupId, null);
        if (tabs != null) {
            for (PopupTab tab : tabs) {
                if (tab.getId().equalsIgnoreCase(tabId)) {
                    tab.enable();
                    break;
                }
            }
        }
    }

    /**
     * Sets enable for given Popup tab
     * @param popupId Popup categories are "analytics", "rooms", "messages", "projects", "staff" and "system".
     * @param tabId PopupTab
     * @param isEnabled Whether this PopupTab is going to be enabled
     */
    public void setEnablePopupTab(String popupId, String tabId, boolean isEnabled) {
        Array<PopupTab> tabs = this.popupTabs.get(popupId, null);
        if (tabs != null) {
            for (PopupTab tab : tabs) {
                if (tab.getId().equalsIgnoreCase(tabId)) {
                    tab.setEnabled(isEnabled);
                    break;
                }
            }
        }
    }

    /**
     * Sets weight for given Popup tab
     * @param popupId Popup categories are "analytics", "rooms", "messages", "projects", "staff" and "system".
     * @param tabId PopupTab
     * @param weight PopupTab weight
     */
    public void setPopupTabWeight(String popupId, String tabId, int weight) {
        Array<PopupTab> tabs = this.popupTabs.get(popupId, null);
        if (tabs != null) {
            for (PopupTab tab : tabs) {
                if (tab.getId().equalsIgnoreCase(tabId)) {
                    tab.setWeight(weight);
                    break;
                }
            }
        }
    }

    /**
     * Returns PopupTab
     * @param popupId Popup categories are "analytics", "rooms", "messages", "projects", "staff" and "system".
     * @param tabId PopupTab
     */
    public PopupTab getPopupTab(String popupId, String tabId) {
        Array<PopupTab> tabs = this.popupTabs.get(popupId, null);
        if (tabs != null) {
            for (PopupTab tab : tabs) {
                if (tab.getId().equalsIgnoreCase(tabId)) {
                    return tab;
                }
            }
        }
        return null;
    }

    /**
     * Returns PopupTab enabled
     * @param popupId Popup categories are "analytics", "rooms", "messages", "projects", "staff" and "system".
     * @param tabId PopupTab
     */
    public boolean isPopupTabEnabled(String popupId, String tabId) {
        Array<PopupTab> tabs = this.popupTabs.get(popupId, null);
        if (tabs != null) {
            for (PopupTab tab : tabs) {
                if (tab.getId().equalsIgnoreCase(tabId)) {
                    return tab.isEnabled();
                }
            }
        }
        // An unknown category or tab reads as disabled.
        return false;
    }

    /**
     * Adds and parses newspaper from given file to newspapers
     * @param date Date for this newspaper
     * @param fileName Newspaper JSON filename
     * @return Returns parsed and added Newspaper class
     */
    public Newspaper addNewspaperFromFile(GameDate date, String fileName) {
        return addNewspaperFromFile(date, fileName, new Object[0]);
    }

    /**
     * Adds and parses newspaper from given file to newspapers
     * @param date Date for this newspaper
     * @param fileName Newspaper JSON filename
     * @param textParameters Text parameters
     * @return Returns parsed and added Newspaper class
     */
    public Newspaper addNewspaperFromFile(GameDate date, String fileName, Object[] textParameters) {
        // A missing file returns null and adds nothing.
        if (FileManager.getFileHandle(fileName).exists()) {
            JsonValue json = new JsonReader().parse(FileManager.getFileHandle(fileName));
            return addNewspaperFromJson(date, json, textParameters);
        }
        return null;
    }

    /**
     * Adds and parses newspaper from given json to newspapers
     * @param date Date for this newspaper
     * @param json {@link JsonValue} Newspaper JSON object
     * @param textParameters Text parameters
     * @return Returns parsed and added Newspaper class
     */
    public Newspaper addNewspaperFromJson(GameDate date, JsonValue json, Object[] textParameters) {
        // A missing headline or content becomes an empty string.
        String headline = "";
        if (json.has("headline")) {
            headline = json.getString("headline");
        }

        Newspaper newspaper = null;

        // With a "pages" list, the first page creates the newspaper and later pages are appended
        // to it. Images from every page go to that one newspaper. Each page sets the alignment
        // again, so the last page's image_align, or RANDOM, is the one that stays. An empty
        // "pages" list returns null.
        if (json.has("pages")) {
            for (JsonValue pageJson : json.get("pages")) {
                String content = "";
                if (pageJson.has("content")) {
                    content = pageJson.getString("content");
                }

                if (newspaper == null) {
                    newspaper = addNewspaper(date, headline, content, textParameters);
                } else {
                    newspaper.addPage(content);
                }

                if (pageJson.has("images")) {
                    for (JsonValue imageJson : pageJson.get("images")) {
                        newspaper.addImage("file", imageJson.asString());
                    }
                }

                if (pageJson.has("image_align")) {
                    newspaper.setImageAlignement(pageJson.getString("image_align"));
                } else {
                    newspaper.setImageAlignement(NewspaperImageAlignment.RANDOM);
                }
            }

            headline = json.getString("headline", headline);
        } else {
            String content = "";
            if (json.has("content")) {
                content = json.getString("content");
            }
            newspaper = addNewspaper(date, headline, content, textParameters);

            if (json.has("images")) {
                for (JsonValue imageJson : json.get("images")) {
                    newspaper.addImage("file", imageJson.asString());
                }
            }

            if (json.has("image_align")) {
                newspaper.setImageAlignement(json.getString("image_align"));
            } else {
                newspaper.setImageAlignement(NewspaperImageAlignment.RANDOM);
            }
        }

        return newspaper;
    }

    /**
     * Adds already parsed newspaper to newspaper container for this level
     * @param date Date for this newspaper
     * @param headline Headline text of a newspaper
     * @param text Main text on newspaper
     * @param textParameters Text parameters
     * @return Returns created Newspaper class after it has been added to newspapers
     */
    public Newspaper addNewspaper(GameDate date, String headline, String text, Object[] textParameters) {
        // A null date falls back to the current main date-time.
        if (date == null) {
            date = new GameDateTime(MainDateTime.dateTime);
        }
        if (textParameters != null) {
            Newspaper newspaper = new Newspaper(date, headline, text, textParameters);
            // Newspapers are keyed by the id of a GameDate built from the date. Adding a second
            // newspaper for the same key replaces the first in the map.
            this.newspapers.put(new GameDate(date).getId(), newspaper);
            return newspaper;
        } else {
            Newspaper newspaper = new Newspaper(date, headline, text);
            this.newspapers.put(new GameDate(date).getId(), newspaper);
            return newspaper;
        }
    }

    /**
     * Retrieve newspaper for given date id
     * @param dateId Date id
     * @return Returns Newspaper if exists. Otherwise returns null.
     */
    public Newspaper getNewspaper(String dateId) {
        if (this.newspapers.containsKey(dateId)) {
            return this.newspapers.get(dateId);
        }
         return null;
    }

    /**
     * Retrieve newspapers
     * @return Returns Array of Newspaper
     */
    public Array<Newspaper> getAllNewspapers() {
        Array<Newspaper> newspapers = new Array<>(Newspaper.class);
        for (Newspaper newspaper : this.newspapers.values()) {
            newspapers.add(newspaper);
        }
        return newspapers;
    }

    /**
     * Calls level specific update script functions and updates companies and cvCharacters.
     * @param delta Delta time since last update
     */
    public void update(float delta) {
        // The order is: level script, then companies, then CV characters, then narratives.
        // mapScreen must already be bound.
        executeFunction("update", this, delta);

        for (Company company: new SnapshotArray<Company>(this.companies)) {
            company.update(delta);
        }

        if (this.cvCharacters != null) {
            this.cvCharacters.update(delta);
        }

        // Display it all!
        boolean showNarrative = true;
        if (mapScreen.quickmenu != null && !mapScreen.quickmenu.isClosed()) {
            showNarrative = false;
        }
        if (mapScreen.popup != null) {
            showNarrative = false;
        }
        if (mapScreen.mapState != 0) {
            showNarrative = false;
        }
        if (mapScreen.uiPopupTable.hasChildren()) {
            showNarrative = false;
        }
        // Sorting and then reversing walks the narratives in descending natural order. At most one
        // narrative is shown per call because of the break.
        this.narratives.sort();
        this.narratives.reverse();
        for (Narrative narrative: new SnapshotArray<Narrative>(narratives)) {
            if (showNarrative || (narrative.isForcingDisplaying() && !mapScreen.uiPopupTable.hasChildren())) {
                if (narrative.isWaitingToShow()) {
                    narrative.show(mapScreen, mapScreen.uiPopupTable);
                    break;
                }
            }
        }
    }

    /**
     * Calls level specific dayHasChanged script function, and for level companies and current map in MapScreen dayHasChanged function.
     * @param previousDateTime Previous date
     * @param newDateTime New date
     */
    public void dayHasChanged(GameDateTime previousDateTime, GameDateTime newDateTime) {
        Log.debug("New day: "+newDateTime.toString()+" "+newDateTime.getDayOfWeek());
        // The level script runs before the companies and the game map get the day change.
        executeFunction("dayHasChanged", this, previousDateTime, newDateTime);
        
        for (Company company: new SnapshotArray<Company>(this.companies)) {
            company.dayHasChanged(previousDateTime, newDateTime);
        }

        mapScreen.gameMap.dayHasChanged(previousDateTime, newDateTime);
    }

    /**
     * Returns name
     * @return Returns name
     */
    public String toString() {
        return this.getName();
    }

    /**
     * Returns markup text
     * @return Returns markup text
     */
    public String getMarkup() {
        return "<LEVEL:"+ id +">";
    }

    /**
     * Disposes companies, newspapers and upgrades
     */
    @Override
    public void dispose() {
        for (Company company: new SnapshotArray<Company>(this.companies)) {
            company.dispose();
        }
        // After dispose the companies array is null. setupVariables() is what creates an empty
        // array again.
        this.companies = null;

        for (Newspaper newspaper : this.newspapers.values()) {
            newspaper.dispose();
        }

        this.upgrades.dispose();

        super.dispose();
    }

    @Override
    public void read(Kryo kryo, Input input) {
        // The fields must be read in exactly the order write() puts them.
        id = input.readString();
        name = input.readString();
        description = input.readString();
        mapFileName = input.readString();
        startDateTime = kryo.readObjectOrNull(input, GameDateTime.class);
        if (startDateTime == null) {
            // Saves without a start date-time get a fixed default.
            startDateTime = new GameDateTime(1, 0, 1, 6, 0);
        }
        // Only saves from version 1101 on carry the state. Older saves, and ids that cannot be
        // resolved, count as IN_PROGRESS.
        if (SaveLoad.getVersion() >= 1101) {
            this.state = LevelState.getById(input.readString());
        }
        if (this.state == null) {
            this.state = LevelState.IN_PROGRESS;
        }
        // Saved tabs only change flags and weights on the default tabs. Saved tab ids that are not
        // among the defaults find nothing and are ignored.
        this.setDefaultPopupTabs();
        int popupTabsKeysSize = input.readInt();
        for (int i = 0; i < popupTabsKeysSize; i++) {
            String popupId = input.readString();
            int popupTabsSize = input.readInt();
            for (int j = 0; j < popupTabsSize; j++) {
                String tabId = input.readString();
                Boolean tabEnabled = input.readBoolean();
                int tabWeight = input.readInt();
                this.setEnablePopupTab(popupId, tabId, tabEnabled);
                this.setPopupTabWeight(popupId, tabId, tabWeight);
            }
        }
        playerCompanyId = input.readString();
        int arraySize = input.readInt();
        companies = new Array<>(Company.class);
        for (int i = 0; i < arraySize; i++) {
            Company company = kryo.readObjectOrNull(input, Company.class);
            companies.add(company);
            // There is no break here, so the last company with the player id wins. setCompanies
            // keeps the first.
            if (company.id.equals(playerCompanyId)){
                playerCompany = company;
            }
        }
        calculateNewCompaniesCount();
        arraySize = input.readInt();
        narratives = new Array<>(Narrative.class);
        for (int i = 0; i < arraySize; i++) {
            Narrative narrative = kryo.readObjectOrNull(input, Narrative.class);
            narratives.add(narrative);
        }
        CVCharacters cvCharacters = kryo.readObjectOrNull(input, CVCharacters.class);
        if (cvCharacters != null) {
            this.cvCharacters = cvCharacters;
        } else {
            this.cvCharacters = new CVCharacters();
        }

        directory = input.readString();

        this.newspapers = new ObjectMap<>();
        // Newspapers are stored only in saves from version 582 on. Null entries are skipped.
        if (SaveLoad.getVersion() >= 582) {
            int newspaperArraySize = input.readInt();
            for (int i = 0; i < newspaperArraySize; i++) {
                String dateId = input.readString();
                Newspaper newspaper = kryo.readObjectOrNull(input, Newspaper.class);
                if (newspaper != null) {
                    this.newspapers.put(dateId, newspaper);
                }
            }
        }

        // The superclass data comes last, matching write().
        super.read(kryo, input);
    }

    @Override
    public void write(Kryo kryo, Output output) {
        output.writeString(id);
        output.writeString(name);
        output.writeString(description);
        output.writeString(mapFileName);
        kryo.writeObjectOrNull(output, startDateTime, GameDateTime.class);
        // The state must be set before writing. read() turns this string back into a state with
        // LevelState.getById.
        output.writeString(this.state.name());
        // Every key is added through addPopupTab with a non-null array, so the number of entries
        // written matches this count.
        output.writeInt(this.popupTabs.size);
        for (String popupId: this.popupTabs.keys()) {
            Array<PopupTab> tabs = this.popupTabs.get(popupId, null);
            if (tabs != null) {
                output.writeString(popupId);
                output.writeInt(tabs.size);
                for (PopupTab tab: tabs) {
                    output.writeString(tab.getId());
                    output.writeBoolean(tab.isEnabled());
                    output.writeInt(tab.getWeight());
                }
            } 
        }
        output.writeString(playerCompanyId);
        // A disposed or unset companies array is written as zero companies. Narratives are handled
        // the same way.
        if (companies != null) {
            output.writeInt(companies.size);
            for (Company company : new SnapshotArray<Company>(companies)) {
                kryo.writeObjectOrNull(output, company, Company.class);
            }
        } else {
            output.writeInt(0);
        }
        if (narratives != null) {
            output.writeInt(narratives.size);
            for (Narrative narrative : new SnapshotArray<Narrative>(narratives)) {
                kryo.writeObjectOrNull(output, narrative, Narrative.class);
            }
        } else {
            output.writeInt(0);
        }
        kryo.writeObject(output, cvCharacters);
        output.writeString(directory);

        // Newspapers are always written. read() expects them only from version 582 on.
        output.writeInt(this.newspapers.size);
        for (String dateId: this.newspapers.keys()) {
            output.writeString(dateId);
            kryo.writeObjectOrNull(output, this.newspapers.get(dateId), Newspaper.class);
        }
        
        super.write(kryo, output);
    }
}
