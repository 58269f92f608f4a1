/*
 * Models one office character: its sprite sheet, wage and loyalty, stats and perks, AI states,
 * speech bubbles, backpack, relationships and employment. loadTexture and loadToolTexture build
 * sprite sheets from body parts on the main thread and cut them into an animation table indexed by
 * animation row and direction. update moves the character, keeps the map's position cache in step,
 * runs the stack state machine, counts down cooldowns and books project time. Move and operateDoor
 * send open and close messages to doors and hold movement until the door acts or a timeout fires.
 * Wage setters feed loyalty through getSatisfactionBonusFromWage, and write and read must keep one
 * field order, with read gating fields on SaveLoad.getVersion().
 */
package eu.valvavia.officemanagement101.character;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ai.fsm.State;
import com.badlogic.gdx.ai.msg.Telegram;
import com.badlogic.gdx.ai.msg.Telegraph;
import com.badlogic.gdx.ai.pfa.DefaultGraphPath;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ArrayMap;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.ai.CharacterState;
import eu.valvavia.officemanagement101.ai.CharacterStateType;
import eu.valvavia.officemanagement101.ai.CharacterStateTypeLoader;
import eu.valvavia.officemanagement101.ai.MessageType;
import eu.valvavia.officemanagement101.ai.StackStateMachine;
import eu.valvavia.officemanagement101.backpack.Backpack;
import eu.valvavia.officemanagement101.cache.SpriteBatchWrapper;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.company.FinanceCategory;
import eu.valvavia.officemanagement101.company.FinanceObject;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategory;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.map.Map;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.map.Position;
import eu.valvavia.officemanagement101.menu.PopupDialog;
import eu.valvavia.officemanagement101.menu.Quickmenu;
import eu.valvavia.officemanagement101.mutlithreading.ThreadManager;
import eu.valvavia.officemanagement101.pathfinding.FlatTiledNode;
import eu.valvavia.officemanagement101.product.Project;
import eu.valvavia.officemanagement101.product.ProjectOverviewDialog;
import eu.valvavia.officemanagement101.product.ProjectState;
import eu.valvavia.officemanagement101.product.ProjectTask;
import eu.valvavia.officemanagement101.product.sorting.ProjectTaskSorter;
import eu.valvavia.officemanagement101.room.FurnitureBase;
import eu.valvavia.officemanagement101.room.FurnitureItem;
import eu.valvavia.officemanagement101.room.FurniturePlacementType;
import eu.valvavia.officemanagement101.room.Room;
import eu.valvavia.officemanagement101.saving.SaveLoad;
import eu.valvavia.officemanagement101.sentence.Biography;
import eu.valvavia.officemanagement101.sentence.BiographyLoader;
import eu.valvavia.officemanagement101.sound.SoundPlayer;

import java.util.Random;

/**
 * Also a FinanceObject, so wages and wage debts are booked against this character under
 * getFinanceId and getFinanceName.
 */
public class GameCharacter extends GraphicalObject implements FinanceObject {
	/**
	 * Only GENDER_MALE selects the male sprite and tool files; any other gender value falls
	 * through to the female files in loadTexture and loadToolTexture.
	 */
	public static final byte GENDER_MALE = 0;
	public static final byte GENDER_FEMALE = 1;

	/**
	 * Upper bound applied by addWage and subWage; setWage clamps only at zero.
	 */
	public static final long MAX_WAGE = 1000000;

	public static final int STATUS_WORKING = 3;

	/**
	 * Animation constants index the first dimension of animation[][]. loadTexture fills rows 0 to
	 * 7 and loadToolTexture fills rows 8 to 13. Rows 0 and 1 are the plain idle and walking loops,
	 * which have no named constant here.
	 */
	public static final int ANIMATION_SITTING = 2;
	public static final int ANIMATION_WORKING = 3;
	public static final int ANIMATION_PRESS_BUTTON = 4;
	/**
	 * isCensored is true whenever this row plays, and render then draws the censor region over the
	 * sprite.
	 */
	public static final int ANIMATION_SITTING_ON_TOILET = 5;
	public static final int ANIMATION_RAISE_ARM = 6;
	public static final int ANIMATION_LOWER_ARM = 7;
	public static final int ANIMATION_MOVING_WITH_TOOL = 8;
	public static final int ANIMATION_IDLE_WITH_TOOL = 9;
	public static final int ANIMATION_USING_TOOL = 10;
	public static final int ANIMATION_PRESS_BUTTON_WITH_TOOL = 11;
	public static final int ANIMATION_RAISE_ARM_WITH_TOOL = 12;
	public static final int ANIMATION_LOWER_ARM_WITH_TOOL = 13;

	/**
	 * Accumulated update delta after which a door that has not let the character through is given
	 * up on, and movement is reset.
	 */
	public static final float MOVEMENT_BLOCKED_TIMEOUT = 1f;

	/**
	 * Composed sheet for the tool rows. This object owns it: it is disposed when loadToolTexture
	 * recomposes it and in dispose.
	 */
	protected Texture toolTexture;
	
	public String name;
	public byte gender;
	/**
	 * The wage setters only ever raise highestWage. getSatisfactionBonusFromWage gives no loyalty
	 * for a raise that stays below it.
	 */
	protected long wage;
	protected long highestWage;
	public boolean menuOpen;
	/**
	 * Once set by die, rendering, update logic, setPath and the fire, quit and room checks treat
	 * the character as inert.
	 */
	private boolean isDead;
	private Occupation occupation;
	public GameDateTime birthday;
	/**
	 * company is the live object, while companyId is what isEmployed and companyIs test. read
	 * restores only companyId, so company can be null while companyId still marks employment.
	 */
	public Company company;
    public String companyId;

	private TextureRegion[] censorTextureRegion;
	private TextureRegion[] bubbleTextureRegion;

	/**
	 * Selects the special sprite file for characters that are not procedural, for example
	 * male3.png when charNumber is 3.
	 */
	private int charNumber;
	/**
	 * stats and statCaps are indexed by statistic id and sized to
	 * CharacterStatisticsLoader.length(). addStat keeps each value between 0 and its entry in
	 * statCaps.
	 */
	private float[] stats;
	private float[] statCaps;
	private Array<Perk> perks;
	/**
	 * True when at least one perk has a target and a positive target radius. Set by addPerk and
	 * rebuilt by removePerk and read.
	 */
	private boolean hasTargetPerks;
	public CharacterComments comments;
	private String statusMessage;
	public Biography biography;

	/**
	 * When false, the character is not rendered, books no project time and is skipped by neighbour
	 * searches and targeted perk checks.
	 */
	private boolean isAtWork;
	public float workHours;
	public float todaysWorkHours;
	/**
	 * Pay owed since the last payWage. payWage resets it to zero whether the company paid it or
	 * took it on as debt.
	 */
	public long unpaidWorkWage;
	private FurnitureItem workChair;

	public ProjectTask projectTask;

	/**
	 * bubbles lists the icon categories that rotate above the head, bubbleProgress holds a 0 to
	 * 100 value per category name, and currentBubble is the one drawn now.
	 */
	private Array<IconCategory> bubbles;
	private ObjectMap<String, Float> bubbleProgress;
	private IconCategory currentBubble;
	/**
	 * Advanced from real frame time in addDelayedDelta. It drives both bubble rotation every 3
	 * seconds and the half-second bob in renderBubbles.
	 */
	public float iconPositionTimer;

	private boolean isProcedural;
	/**
	 * Seven slots drawn in slot order. Slots 0, 1 and 4 copy the part ids of slots 3, 5 and 6, and
	 * null means no part in that slot.
	 */
	private GameCharacterPart[] bodyParts;

	protected StackStateMachine<GameCharacter, CharacterState> stateMachine;
	public int minStateTypeLikingModifier;
	public int maxStateTypeLikingModifier;
	/**
	 * stateTypeLikings holds the base liking per state key, and stateTypeLikingModifiers holds a
	 * random offset per key drawn from the min and max modifier fields. getStateLiking adds them
	 * and clamps the sum.
	 */
	private ObjectMap<String, Integer> stateTypeLikings;
	private ObjectMap<String, Integer> stateTypeLikingModifiers;
	/**
	 * Remaining cooldown per state key. updateCooldown lowers each value by delta / 0.05 and
	 * removes the key once it reaches zero.
	 */
	public ObjectMap<String, Float> stateCooldown;

	/**
	 * Conversation partner. Every place in this class that ends a conversation clears both this
	 * field and the partner's back-reference.
	 */
	public GameCharacter talkingToCharacter;

	/**
	 * Relationship value per other character id, kept between 0 and 100 by the add, sub and set
	 * methods.
	 */
	public ObjectMap<Long, Float> relationshipValues;

	private Backpack backpack;
	private FurnitureItem equippedTool;
	/**
	 * Tool name last composed into toolTexture; when the equipped tool has the same name,
	 * loadToolTexture reuses the existing texture.
	 */
	private String previousTool;

	/**
	 * Set by operateDoor while a door is asked to open or close. isMoving reports false while it
	 * is set, and update clears it after MOVEMENT_BLOCKED_TIMEOUT.
	 */
	public boolean movementBlockedByFurniture;
	private float movementBlockedTimer;

	private GameDateTime hiringDate;

	/**
	 * Delta handed over through addDelayedDelta and added to the next update call, so skipped
	 * updates still advance the character.
	 */
	private float delayedDelta;
	
	public String twitchId = null;
	public String chatComment = null;
	/**
	 * Set when a texture rebuild was requested off the main thread, where the GL work is skipped.
	 */
	public boolean needsTextureUpdate;
	public boolean needsToolTextureUpdate;

	/**
	 * Builds a bare character with only the script key set; read fills the fields and sets the
	 * same key again before loading textures.
	 */
	public GameCharacter() {
		super();

		setDefaultScriptKey("Character");
	}

	/**
	 * Builds a new character from a CV: appearance, wage, perks, stats clamped to their caps and
	 * one AI state per state type, then runs the script init hook.
	 */
	public GameCharacter(
		TextureRegion[] censorTextureRegion,
		TextureRegion[] bubbleTextureRegion,
		Company company,
		float x,
		float y,
		float storyNum,
		CVCharacter cvCharacter,
		Map map
	) {
		super(
			x,
			y,
			storyNum,
			cvCharacter.getId(),
			map
		);
		setDefaultScriptKey("Character");
		
		if (cvCharacter.isFromTwitch())
			this.twitchId = cvCharacter.twitchId;
		
		if (cvCharacter.hasChatComment())
			this.chatComment = cvCharacter.getChatComment();
		
		charNumber = cvCharacter.charNumber;

		this.company = company;
        // An empty companyId is what isEmployed and companyIs read as unemployed.
        if (company != null) {
            companyId = company.id;
        } else {
            companyId = "";
        }
		this.censorTextureRegion = censorTextureRegion;

		name = cvCharacter.name;
		gender = cvCharacter.gender;
        wage = cvCharacter.getWage();
        // Starting highestWage at the hiring wage means a later raise measures loyalty from this
        // value.
        highestWage = wage;

		birthday = cvCharacter.birthday;
		occupation = cvCharacter.occupation;

		// Scans for targeted perks with a radius, which make calculateStatCap depend on where the
		// target stands.
		hasTargetPerks = false;
		// Wraps the CV's perks in a new Array, so addPerk and removePerk change this list and not
		// the CV's.
		perks = new Array<Perk>(cvCharacter.getPerks());
		for (Perk perk : perks) {
			if (perk.hasTarget && perk.getTargetRadius() > 0) {
				hasTargetPerks = true;
				break;
			}
		}

		biography = cvCharacter.biography;

		direction = 0;
		minStateTypeLikingModifier = cvCharacter.minStateTypeLikingModifier;
		maxStateTypeLikingModifier = cvCharacter.maxStateTypeLikingModifier;

		isDead = false;
		isAtWork = true;
		workHours = 0;
		todaysWorkHours = 0;
		unpaidWorkWage = 0;

		projectTask = null;

		talkingToCharacter = null;
		relationshipValues = new ObjectMap<Long, Float>();

		isProcedural = cvCharacter.isProcedural;
		bodyParts = cvCharacter.bodyParts;

        // Must run after isProcedural, bodyParts, gender and charNumber are set, since it picks
        // the sprite source from them.
        loadTexture();

		this.bubbleTextureRegion = bubbleTextureRegion;
		bubbles = new Array<IconCategory>(IconCategory.class);
		currentBubble = null;
		bubbleProgress = new ObjectMap<String, Float>();
		iconPositionTimer = 0;

		// Caps are computed before stats so each CV value can be clamped: a CV stat of 95 with a
		// cap of 80 starts at 80.
		statCaps = new float[CharacterStatisticsLoader.length()];
		calculateStatCaps();
		stats = new float[CharacterStatisticsLoader.length()];
		for (int i = 0; i < CharacterStatisticsLoader.length(); i++) {
            stats[i] = cvCharacter.stats[i];
			if (stats[i] > statCaps[i]) stats[i] = statCaps[i];
		}

		// Set state machine
		stateMachine = new StackStateMachine<GameCharacter, CharacterState>(this);

		stateCooldown = new ObjectMap<String, Float>();

		stateTypeLikingModifiers = new ObjectMap<String, Integer>();
		stateTypeLikings = new ObjectMap<String, Integer>();
		// Copies the CV's liking for each known state type and pushes a state for it, so the
		// machine starts with one state per type.
		for (CharacterStateType type : CharacterStateTypeLoader.getAll()) {
            stateTypeLikings.put(type.getKey(), cvCharacter.getStateLiking(type.getKey()));
			addState(type);
		}
		// Draws a random liking modifier per state type from the min and max set above and
		// recalculates each state's priority through addState.
		setStateModifiers();

		comments = new CharacterComments();
		statusMessage = "";

		backpack = new Backpack();
		equippedTool = null;
		previousTool = "";

		movementBlockedByFurniture = false;
		movementBlockedTimer = 0;

		// Starts the hiring date at the current game time, which getDaysOfEmployement counts from.
		hiringDate = new GameDateTime(MainDateTime.dateTime);

		delayedDelta = 0;

		// Runs last, so the script's init hook sees a fully built character.
		executeFunction("init", this);
	}

	/**
	 * Loads character images
	 */
	public void loadTexture() {
		// A headless application gets no texture and no animation table at all.
		if (
	        Gdx.app.getType() == Application.ApplicationType.HeadlessDesktop
		) {
			return;
		}
		
		if (isProcedural) {
			// Texture, framebuffer and batch creation need the GL context of the main thread. Off
			// that thread, only the flag is set and nothing, including the animation table, is
			// rebuilt.
			if (Thread.currentThread().getId() != ThreadManager.mainThreadId) {
				needsTextureUpdate = true;
				return;
			}
			
			needsTextureUpdate = false;
			
			// The old composed sheet belongs to this character, so it is freed before being
			// replaced.
			if (texture != null) texture.dispose();
			texture = new Texture(
                512,
                256,
                Pixmap.Format.RGBA8888
			);

			SpriteBatch sb = new SpriteBatch();
			Matrix4 projectionMatrix = new Matrix4();
			// The batch gets a 1024 by 256 orthographic projection mirrored on y by scale(1, -1,
			// 1), and only the left 512 by 256 pixels of the framebuffer are read back below.
			projectionMatrix.setToOrtho2D(0, -256, 1024, 256).scale(1, -1, 1);
			sb.setProjectionMatrix(projectionMatrix);
			FrameBuffer fb = new FrameBuffer(Pixmap.Format.RGBA8888, 1024, 256, false);
			fb.begin();
			Gdx.gl.glClearColor(0, 0, 0, 0);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
			sb.begin();

			// Colour swaps from every part are merged into one map and applied to the whole
			// composed sheet after drawing.
			ArrayMap<Integer, Integer> colorReplacer = new ArrayMap<Integer, Integer>();
			
			// Parts are drawn in slot order, so a higher slot paints over a lower one, and null
			// slots are skipped.
			for (GameCharacterPart part : new SnapshotArray<GameCharacterPart>(bodyParts)) {
				if (part != null) {
					if (part.texture != null) {
						sb.draw(part.texture, 0f, 0f);
					}
					
					if (part.colorReplacer != null) {
						colorReplacer.putAll(part.colorReplacer);
					}
				}
			}

			sb.end();
			Pixmap pm = ScreenUtils.getFrameBufferPixmap(0, 0, 512, 256);
			
			// Each of the 512 × 256 = 131,072 pixels is compared against every replacer key. The
			// comparison uses the pixel value read before any replacement, so a pixel changed by
			// one entry is not matched again by its new colour.
			if (colorReplacer.size > 0) {
				for (int y = 0; y < 256; y++) {
					for (int x = 0; x < 512; x++) {
						int color = pm.getPixel(x, y);
						
						for (com.badlogic.gdx.utils.ObjectMap.Entry<Integer, Integer> colorEntry : colorReplacer) {
							if (color == colorEntry.key) {
								pm.drawPixel(x, y, colorEntry.value);
							}
						}
					}
				}
			}
			
			// The framebuffer stays bound until the pixmap has been read, then the pixels are
			// copied into the 512 by 256 texture and the temporary GL objects are freed.
			fb.end();
			texture.draw(pm, 0, 0);

			pm.dispose();
			fb.dispose();
			sb.dispose();
		} else {
			// Special characters use a fixed sheet from FileManager, chosen by gender and
			// charNumber.
			if (gender == GENDER_MALE) {
				texture = FileManager.get("data/characters/special/male"+charNumber+".png", Texture.class);
			} else {
				texture = FileManager.get("data/characters/special/female"+charNumber+".png", Texture.class);
			}
		}

		// Cutting the 512 by 256 sheet into 32 by 64 cells gives 4 rows of 16 cells. Direction j
		// uses the four columns from j*4, so j = 2 uses columns 8 to 11.
		TextureRegion[][] tmpTextureRegions = TextureRegion.split(texture, 32, 64);

		// The table has 14 animation rows, one per animation constant, each holding 4 directions.
		animation = new Animation[14][4];

		// Until an animation is chosen, the character shows the first standing frame of direction
		// 0.
		currentFrame = tmpTextureRegions[2][0];

		// idle
		for (int j = 0; j <= 3; j++) {
			TextureRegion[] framesTextureRegions = new TextureRegion[4];
			for (int i = 0; i <= 3; i++) {
				framesTextureRegions[i] = tmpTextureRegions[2][j*4];
			}
			animation[0][j] = new Animation(0.2f, framesTextureRegions);
		}

		// walking
		for (int j = 0; j <= 3; j++) {
			TextureRegion[] framesTextureRegions = new TextureRegion[4];
			for (int i = 0; i < 3; i++) {
				framesTextureRegions[i] = tmpTextureRegions[0][i+1+j*4];
			}
			framesTextureRegions[3] = tmpTextureRegions[0][j*4];

			animation[1][j] = new Animation(5f, framesTextureRegions);
		}

		// sitting
		for (int j = 0; j <= 3; j++) {
			TextureRegion[] framesTextureRegions = new TextureRegion[1];
			framesTextureRegions[0] = tmpTextureRegions[1][j*4];
			animation[2][j] = new Animation(0.2f, framesTextureRegions);
		}

		// sitting on toilet
		for (int j = 0; j <= 3; j++) {
			TextureRegion[] framesTextureRegions = new TextureRegion[1];
			framesTextureRegions[0] = tmpTextureRegions[1][j*4];
			animation[5][j] = new Animation(0.2f, framesTextureRegions);
		}

		// working
		for (int j = 0; j <= 3; j++) {
			TextureRegion[] framesTextureRegions = new TextureRegion[4];
			framesTextureRegions[0] = tmpTextureRegions[1][1+j*4];
			framesTextureRegions[1] = tmpTextureRegions[1][2+j*4];
			framesTextureRegions[2] = tmpTextureRegions[1][1+j*4];
			framesTextureRegions[3] = tmpTextureRegions[1][3+j*4];

			animation[3][j] = new Animation(0.2f, framesTextureRegions);
		}

		// press button
		for (int j = 0; j <= 3; j++) {
			TextureRegion[] framesTextureRegions = new TextureRegion[4];
			framesTextureRegions[0] = tmpTextureRegions[2][j*4];
			framesTextureRegions[1] = tmpTextureRegions[2][1+j*4];
			framesTextureRegions[2] = tmpTextureRegions[2][1+j*4];
			framesTextureRegions[3] = tmpTextureRegions[2][j*4];

			animation[4][j] = new Animation(1f, framesTextureRegions);
			animation[4][j].setPlayMode(Animation.PlayMode.NORMAL);
		}

		// raise hand
		for (int j = 0; j <= 3; j++) {
			TextureRegion[] framesTextureRegions = new TextureRegion[2];
			framesTextureRegions[0] = tmpTextureRegions[2][j*4];
			framesTextureRegions[1] = tmpTextureRegions[2][1+j*4];

			animation[6][j] = new Animation(1f, framesTextureRegions);
			animation[6][j].setPlayMode(Animation.PlayMode.NORMAL);
		}

		// lower hand
		for (int j = 0; j <= 3; j++) {
			TextureRegion[] framesTextureRegions = new TextureRegion[2];
			framesTextureRegions[0] = tmpTextureRegions[2][1+j*4];
			framesTextureRegions[1] = tmpTextureRegions[2][j*4];

			animation[7][j] = new Animation(1f, framesTextureRegions);
			animation[7][j].setPlayMode(Animation.PlayMode.NORMAL);
		}

		// The tool rows are rebuilt every time, so they always match the current base sheet.
		loadToolTexture();
	}

	/**
	 * Loads character images for when a tool is equipped
	 */
	public void loadToolTexture() {
		// Composition happens only while an equipped item's base is a tool. Without one, control
		// goes straight to building rows 8 to 13 from whatever sheet exists.
		if (equippedTool != null && equippedTool.getFurnitureBase().isTool()) {
			String toolName = equippedTool.getFurnitureBase().tool;

			// Recomposing only on a tool name change avoids rebuilding the framebuffer when the
			// same kind of tool is re-equipped.
			if (!toolName.equals(previousTool)) {
				// As in loadTexture, GL work is skipped off the main thread. previousTool is not
				// updated there, so a later call on the main thread still composes the sheet.
				if (Thread.currentThread().getId() != ThreadManager.mainThreadId) {
					needsToolTextureUpdate = true;
					return;
				}
				
				needsToolTextureUpdate = false;
				previousTool = toolName;
				
				Texture broomTexture = null;
				Texture broomTopTexture = null;
				String gender = "male";
				if (this.gender == GENDER_FEMALE) {
					gender = "female";
				}
				
				// The base tool layer and the top layer are optional files; when one is missing,
				// that layer is just left out.
				if (FileManager.getFileHandle("data/characters/tools/"+gender+"_"+toolName+".png").exists()) {
					broomTexture = FileManager.get("data/characters/tools/"+gender+"_"+toolName+".png", Texture.class);
				}
				if (FileManager.getFileHandle("data/characters/tools/"+gender+"_"+toolName+"_top.png").exists()) {
					broomTopTexture = FileManager.get("data/characters/tools/"+gender+"_"+toolName+"_top.png", Texture.class);
				}

				if (toolTexture != null) toolTexture.dispose();
				toolTexture = new Texture(
                    512,
                    256,
                    Pixmap.Format.RGBA8888
				);

				SpriteBatch sb = new SpriteBatch();
				Matrix4 projectionMatrix = new Matrix4();
				projectionMatrix.setToOrtho2D(0, -256, 1024, 256).scale(1, -1, 1);
				sb.setProjectionMatrix(projectionMatrix);
				FrameBuffer fb = new FrameBuffer(Pixmap.Format.RGBA8888, 1024, 256, false);
				fb.begin();
				Gdx.gl.glClearColor(0, 0, 0, 0);
				Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
				sb.begin();

				if (broomTexture != null) sb.draw(broomTexture, 0f, 0f);

				ArrayMap<Integer, Integer> colorReplacer = new ArrayMap<Integer, Integer>();
				// i counts slots as a byte, including null slots, so getPartString(i) names the
				// overlay for the right slot number. An overlay is drawn even when its slot is
				// empty.
				byte i = 0;
				for (GameCharacterPart part : new SnapshotArray<GameCharacterPart>(bodyParts)) {
					if (part != null) {
						if (part.texture != null) {
							sb.draw(part.texture, 0f, 0f);
						}
						
						if (part.colorReplacer != null) {
							colorReplacer.putAll(part.colorReplacer);
						}
					}
					if (FileManager.getFileHandle("data/characters/tools/"+gender+"_"+toolName+"_"+GameCharacterPart.getPartString(i)+".png").exists()) {
						sb.draw(FileManager.get("data/characters/tools/"+gender+"_"+toolName+"_"+GameCharacterPart.getPartString(i)+".png", Texture.class), 0f, 0f);
					}
					i++;
				}

				// The top layer is drawn after every part, so it covers the body, while the base
				// layer drawn first sits behind it.
				if (broomTopTexture != null) sb.draw(broomTopTexture, 0f, 0f);

				sb.end();
				Pixmap pm = ScreenUtils.getFrameBufferPixmap(0, 0, 512, 256);
				
				if (colorReplacer.size > 0) {
					for (int y = 0; y < 256; y++) {
						for (int x = 0; x < 512; x++) {
							int color = pm.getPixel(x, y);
							
							for (com.badlogic.gdx.utils.ObjectMap.Entry<Integer, Integer> colorEntry : colorReplacer) {
								if (color == colorEntry.key) {
									pm.drawPixel(x, y, colorEntry.value);
								}
							}
						}
					}
				}
				
				fb.end();
				toolTexture.draw(pm, 0, 0);

				pm.dispose();
				fb.dispose();
				sb.dispose();
			}
		}

		// When a tool sheet has been composed, the tool rows come from it. Because unequipTool
		// leaves toolTexture in place, a sheet composed for an earlier tool is still used here.
		if (toolTexture != null) {
			TextureRegion[][] tmpToolTextureRegions = TextureRegion.split(toolTexture, 32, 64);

			// walking with tool
			for (int j = 0; j <= 3; j++) {
				TextureRegion[] framesTextureRegions = new TextureRegion[4];
				for (int i = 0; i < 3; i++) {
					// Walking with a tool uses row 3, with the same column order as plain walking.
					framesTextureRegions[i] = tmpToolTextureRegions[3][i+1+j*4];
				}
				framesTextureRegions[3] = tmpToolTextureRegions[3][j*4];

				animation[8][j] = new Animation(5f, framesTextureRegions);
			}

			// idling with tool
			for (int j = 0; j <= 3; j++) {
				TextureRegion[] framesTextureRegions = new TextureRegion[4];
				for (int i = 0; i <= 3; i++) {
					// The tool rows reuse row 2, with column j*4+2 as the held-tool pose and j*4+1
					// as the other pose.
					framesTextureRegions[i] = tmpToolTextureRegions[2][2+j*4];
				}
				animation[9][j] = new Animation(0.2f, framesTextureRegions);
			}

			// using tool
			for (int j = 0; j <= 3; j++) {
				TextureRegion[] framesTextureRegions = new TextureRegion[2];
				framesTextureRegions[0] = tmpToolTextureRegions[2][1+j*4];
				framesTextureRegions[1] = tmpToolTextureRegions[2][2+j*4];

				animation[10][j] = new Animation(0.2f, framesTextureRegions);
			}

			// raise hand with tool
			for (int j = 0; j <= 3; j++) {
				TextureRegion[] framesTextureRegions = new TextureRegion[2];
				framesTextureRegions[0] = tmpToolTextureRegions[2][2+j*4];
				framesTextureRegions[1] = tmpToolTextureRegions[2][1+j*4];

				animation[12][j] = new Animation(1f, framesTextureRegions);
				animation[12][j].setPlayMode(Animation.PlayMode.NORMAL);
			}

			// lower hand with tool
			for (int j = 0; j <= 3; j++) {
				TextureRegion[] framesTextureRegions = new TextureRegion[2];
				framesTextureRegions[0] = tmpToolTextureRegions[2][1+j*4];
				framesTextureRegions[1] = tmpToolTextureRegions[2][2+j*4];

				animation[13][j] = new Animation(1f, framesTextureRegions);
				animation[13][j].setPlayMode(Animation.PlayMode.NORMAL);
			}

			// press button with tool
			for (int j = 0; j <= 3; j++) {
				TextureRegion[] framesTextureRegions = new TextureRegion[4];
				framesTextureRegions[0] = tmpToolTextureRegions[2][2+j*4];
				framesTextureRegions[1] = tmpToolTextureRegions[2][1+j*4];
				framesTextureRegions[2] = tmpToolTextureRegions[2][1+j*4];
				framesTextureRegions[3] = tmpToolTextureRegions[2][2+j*4];

				animation[11][j] = new Animation(1f, framesTextureRegions);
				animation[11][j].setPlayMode(Animation.PlayMode.NORMAL);
			}
		} else {
			// With no tool sheet, the same rows and columns are taken from the main sheet, so the
			// table is always filled.
			TextureRegion[][] tmpTextureRegions = TextureRegion.split(texture, 32, 64);

			// walking with tool
			for (int j = 0; j <= 3; j++) {
				TextureRegion[] framesTextureRegions = new TextureRegion[4];
				for (int i = 0; i < 3; i++) {
					framesTextureRegions[i] = tmpTextureRegions[3][i+1+j*4];
				}
				framesTextureRegions[3] = tmpTextureRegions[3][j*4];

				animation[8][j] =  new Animation(5f, framesTextureRegions);
			}

			// idling with tool
			for (int j = 0; j <= 3; j++) {
				TextureRegion[] framesTextureRegions = new TextureRegion[4];
				for (int i = 0; i <= 3; i++) {
					framesTextureRegions[i] = tmpTextureRegions[2][2+j*4];
				}

				animation[9][j] =  new Animation(0.2f, framesTextureRegions);
			}

			// using tool
			for (int j = 0; j <= 3; j++) {
				TextureRegion[] framesTextureRegions = new TextureRegion[2];
				framesTextureRegions[0] = tmpTextureRegions[2][1+j*4];
				framesTextureRegions[1] = tmpTextureRegions[2][2+j*4];

				animation[10][j] =  new Animation(0.2f, framesTextureRegions);
			}

			// raise hand with tool
			for (int j = 0; j <= 3; j++) {
				TextureRegion[] framesTextureRegions = new TextureRegion[2];
				framesTextureRegions[0] = tmpTextureRegions[2][2+j*4];
				framesTextureRegions[1] = tmpTextureRegions[2][1+j*4];

				animation[12][j] = new Animation(1f, framesTextureRegions);
				animation[12][j].setPlayMode(Animation.PlayMode.NORMAL);
			}

			// lower hand with tool
			for (int j = 0; j <= 3; j++) {
				TextureRegion[] framesTextureRegions = new TextureRegion[2];
				framesTextureRegions[0] = tmpTextureRegions[2][1+j*4];
				framesTextureRegions[1] = tmpTextureRegions[2][2+j*4];

				animation[13][j] = new Animation(1f, framesTextureRegions);
				animation[13][j].setPlayMode(Animation.PlayMode.NORMAL);
			}

			// press button with tool
			for (int j = 0; j <= 3; j++) {
				TextureRegion[] framesTextureRegions = new TextureRegion[4];
				framesTextureRegions[0] = tmpTextureRegions[2][2+j*4];
				framesTextureRegions[1] = tmpTextureRegions[2][1+j*4];
				framesTextureRegions[2] = tmpTextureRegions[2][1+j*4];
				framesTextureRegions[3] = tmpTextureRegions[2][2+j*4];

				animation[11][j] = new Animation(1f, framesTextureRegions);
				animation[11][j].setPlayMode(Animation.PlayMode.NORMAL);
			}
		}
	}

	/**
	 * Sets variables that can't be saved
	 * @param map Map
	 * @param censorTextureRegion TextureRegion[] Array with censor texture regions
	 * @param bubbleTextureRegion TextureRegion[] Array with bubble texture regions
	 */
	public void setupVariables(Map map, TextureRegion[] censorTextureRegion, TextureRegion[] bubbleTextureRegion) {
		// Restores what write does not store: the map link and both texture-region arrays. init
		// then runs again for the loaded character.
		super.setupVariables(map);

		this.censorTextureRegion = censorTextureRegion;
		this.bubbleTextureRegion = bubbleTextureRegion;

		executeFunction("init", this);
	}

	/**
	 * Sets the next body part (e.g. head, body)
	 * @param partType byte Type of the body part
	 */
	public void setNextBodyPart(byte partType) {
		// Only procedural characters can change parts. GameCharacterPart.getParts must return at
		// least one id, because index 0 is read unconditionally.
		if (isProcedural) {
			int[] partsArray = GameCharacterPart.getParts(partType, gender);
			int partIndex = 0;
			if (bodyParts[partType] != null) {
				// Finds the current part id in the list. An id that is not listed leaves the index
				// at 0, so the next step selects entry 1.
				for (int i = 0; i < partsArray.length; i++) {
					if (bodyParts[partType].partId == partsArray[i]) {
						partIndex = i;
						break;
					}
				}
			}
			// Steps forward while a next entry exists. At the end, or from an empty slot, the
			// index wraps to 0; from index 2 of a 3-entry list, that gives index 0.
			if (partIndex < partsArray.length-1 && bodyParts[partType] != null) {
				partIndex++;
			} else {
				// Slot 6 has an extra empty step: after its last entry, slot 6 and its companion
				// slot 4 are cleared instead of wrapping.
				if (partType == 6 && bodyParts[partType] != null) {
					bodyParts[partType] = null;
					bodyParts[4] = null;
					loadTexture();
					return;
				}
				partIndex = 0;
			}
			bodyParts[partType] = new GameCharacterPart(partType, gender, partsArray[partIndex]);

			// The companion slots 0, 1 and 4 are rebuilt with the same part id as slots 3, 5 and 6
			// so the pairs stay matched.
			if (partType == 3) {
				if (bodyParts[3] != null) {
					bodyParts[0] = new GameCharacterPart((byte) 0, gender, bodyParts[3].partId);
				} else {
					bodyParts[0] = null;
				}
			}
			if (partType == 5) {
				if (bodyParts[5] != null) {
					bodyParts[1] = new GameCharacterPart((byte) 1, gender, bodyParts[5].partId);
				} else {
					bodyParts[1] = null;
				}
			}
			if (partType == 6) {
				if (bodyParts[6] != null) {
					bodyParts[4] = new GameCharacterPart((byte) 4, gender, bodyParts[6].partId);
				} else {
					bodyParts[4] = null;
				}
			}

			loadTexture();
		}
	}

	/**
	 * Sets the previous body part (e.g. head, body)
	 * @param partType byte Type of the body part
	 */
	public void setPreviousBodyPart(byte partType) {
		// Mirrors setNextBodyPart going backwards: from the first entry, or from an empty slot,
		// the index wraps to the last entry.
		if (isProcedural) {
			int[] partsArray = GameCharacterPart.getParts(partType, gender);
			int partIndex = 0;
			if (bodyParts[partType] != null) {
				for (int i = 0; i < partsArray.length; i++) {
					if (bodyParts[partType].partId == partsArray[i]) {
						partIndex = i;
						break;
					}
				}
			}
			if (partIndex > 0 && bodyParts[partType] != null) {
				partIndex--;
			} else {
				// Stepping back from the first entry of slot 6 clears slots 6 and 4, so an empty
				// slot sits between the first and last entries.
				if (partType == 6 && bodyParts[partType] != null) {
					bodyParts[partType] = null;
					bodyParts[4] = null;
					loadTexture();
					return;
				}
				partIndex = partsArray.length-1;
			}
			bodyParts[partType] = new GameCharacterPart(partType, gender, partsArray[partIndex]);

			if (partType == 3) {
				if (bodyParts[3] != null) {
					bodyParts[0] = new GameCharacterPart((byte) 0, gender, bodyParts[3].partId);
				} else {
					bodyParts[0] = null;
				}
			}
			if (partType == 5) {
				if (bodyParts[5] != null) {
					bodyParts[1] = new GameCharacterPart((byte) 1, gender, bodyParts[5].partId);
				} else {
					bodyParts[1] = null;
				}
			}
			if (partType == 6) {
				if (bodyParts[6] != null) {
					bodyParts[4] = new GameCharacterPart((byte) 4, gender, bodyParts[6].partId);
				} else {
					bodyParts[4] = null;
				}
			}

			loadTexture();
		}
	}

	/**
	 * Changes the gender of the character
	 */
	public void changeGender() {
		// The gender switch and body reset apply only to procedural characters, but the biography
		// is redrawn for every character.
		if (isProcedural) {
			if (gender == GENDER_MALE) {
				gender = GENDER_FEMALE;
			} else {
				gender = GENDER_MALE;
			}
			// The parts are rebuilt from scratch, because part ids belong to one gender's
			// catalogue. Companion slots are built from the ids just chosen.
			bodyParts = new GameCharacterPart[7];
			bodyParts[5] = new GameCharacterPart((byte) 5, gender);
			bodyParts[1] = new GameCharacterPart((byte) 1, gender, bodyParts[5].partId);
			bodyParts[3] = new GameCharacterPart((byte) 3, gender);
			bodyParts[0] = new GameCharacterPart((byte) 0, gender, bodyParts[3].partId);
			bodyParts[2] = new GameCharacterPart((byte) 2, gender);
			// MathUtils.random(1, 5) includes both ends, so the optional slot 6 pair appears with
			// a chance of 1 in 5.
			if (MathUtils.random(1,5) == 1) {
				bodyParts[6] = new GameCharacterPart((byte) 6, gender);
				bodyParts[4] = new GameCharacterPart((byte) 4, gender, bodyParts[6].partId);
			} else {
				bodyParts[6] = null;
				bodyParts[4] = null;
			}

			loadTexture();
		}

		setBiography();
	}

	@Override
	public boolean isMoving() {
		// A character waiting on a door keeps its moving flag but reports not moving, so callers
		// treat it as standing.
		if (moving) {
			if (movementBlockedByFurniture) {
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean moveToNextPathStep() {
		// A step already in progress must finish first.
		if (moving) return false;

		boolean success = false;
		// Taking a step while more path nodes remain ends any conversation on both sides before
		// the base class advances.
		if (path != null && pathPosition < path.getCount() - 1 && talkingToCharacter != null) {
			talkingToCharacter.talkingToCharacter = null;
			talkingToCharacter = null;
		}

		return super.moveToNextPathStep();
	}

	/**
	 * After a successful step with a tool equipped, horizontal steps inside the map play
	 * ANIMATION_MOVING_WITH_TOOL and story changes play ANIMATION_IDLE_WITH_TOOL. If the door
	 * refuses passage, the step is cancelled by pulling the target back to the current position.
	 */
	@Override
	public boolean Move(int direction) {
		boolean success = super.Move(direction);

		// The tool animation is chosen only while isMoving is true, so a step that operateDoor
		// blocks below keeps the current row.
		if (success) {
			if (isMoving() && isToolEquipped()) {
				if (direction == DIRECTION_SOUTH) {
					setAnimation(ANIMATION_MOVING_WITH_TOOL);
				} else if (direction == DIRECTION_WEST && x > 0) {
					setAnimation(ANIMATION_MOVING_WITH_TOOL);
				} else if (direction == DIRECTION_EAST && x < map.getWidth()) {
					setAnimation(ANIMATION_MOVING_WITH_TOOL);
				} else if (direction == DIRECTION_NORTH && y < map.getHeight()) {
					setAnimation(ANIMATION_MOVING_WITH_TOOL);
				} else if (direction == DIRECTION_STORY_UP && storyNum < map.getNumberOfStories()) {
					setAnimation(ANIMATION_IDLE_WITH_TOOL);
				} else if (direction == DIRECTION_STORY_DOWN && storyNum > 0) {
					setAnimation(ANIMATION_IDLE_WITH_TOOL);
				}
			}

			// Try to open door
			if (!operateDoor()) {
				// A refused door puts the target back on the current tile, so the step never
				// starts and the caller sees false.
				targetY = y;
				targetX = x;
				moving = false;
				success = false;
			}
		}

		return success;
	}

	/**
	 * Direction 0 heads to x+1, 1 to y-1, 2 to x-1 and 3 to y+1. A door on the current tile's side
	 * facing the heading is opened, unless the room beyond is occupied by another character. A
	 * door behind the character on the current tile is closed. The method returns false only for
	 * the occupied room.
	 */
	public boolean operateDoor() {
		FurnitureItem door = null;
		float x = this.x;
		float y = this.y;

		if (direction == 1) {
			door = this.map.getFurniture().getDoorAtLocation(x, y, MathUtils.floor(storyNum), 1);
			y = y - 1;
		} else if (direction == 2) {
			door = this.map.getFurniture().getDoorAtLocation(x, y, MathUtils.floor(storyNum), 2);
			x = x - 1;
		} else if (direction == 0) {
			door = this.map.getFurniture().getDoorAtLocation(x, y, MathUtils.floor(storyNum), 0);
			x = x + 1;
		} else if (direction == 3) {
			door = this.map.getFurniture().getDoorAtLocation(x, y, MathUtils.floor(storyNum), 3);
			y = y + 1;
		}

		// The room is looked up on the tile the character is heading into: through the company
		// when one is set, otherwise through the map's rooms.
		if (door != null) {
			Room room = null;
			if (company != null) {
				room = company.getRoomAtPosition(MathUtils.floor(x), MathUtils.floor(y), MathUtils.round(storyNum));
			} else if (map != null) {
				room = map.getRooms().getRoomAtPosition(MathUtils.floor(x), MathUtils.floor(y), MathUtils.round(storyNum));
			}

			// With no room beyond, an open door lets the step go ahead. A closed one gets an OPEN
			// message, lists this character as an open user and blocks movement until the door
			// acts or update times out.
			if (room == null) {
				if (door.open) {
					return true;
				}
				dispatchMessage(door, MessageType.OPEN.ordinal(), null);
				door.addUser(MessageType.OPEN.name().toLowerCase(), this);
				movementBlockedByFurniture = true;
			} else {
				// isOccupied is given this character's id, so an occupied room refuses the step
				// before any door message is sent.
				if (room.isOccupied(getId())) {
					return false;
				}

				if (door.open) {
					return true;
				}
				dispatchMessage(door, MessageType.OPEN.ordinal(), null);
				door.addUser(MessageType.OPEN.name().toLowerCase(), this);
				movementBlockedByFurniture = true;
			}
		} else {
			// Only close if the character has moved onto a door.
			x = this.x;
			y = this.y;

			if (direction == 1) {
				door = this.map.getFurniture().getDoorAtLocation(MathUtils.floor(x), MathUtils.floor(y), MathUtils.floor(storyNum), 3);
			} else if (direction == 2) {
				door = this.map.getFurniture().getDoorAtLocation(MathUtils.floor(x), MathUtils.floor(y), MathUtils.floor(storyNum), 0);
			} else if (direction == 0) {
				door = this.map.getFurniture().getDoorAtLocation(MathUtils.floor(x), MathUtils.floor(y), MathUtils.floor(storyNum), 2);
			} else if (direction == 3) {
				door = this.map.getFurniture().getDoorAtLocation(MathUtils.floor(x), MathUtils.floor(y), MathUtils.floor(storyNum), 1);
			}

			if (
				door != null &&
				door.open
			) {
				dispatchMessage(door, MessageType.CLOSE.ordinal(), null);
				door.addUser(MessageType.CLOSE.name().toLowerCase(), this);
				movementBlockedByFurniture = true;
			}
		}

		return true;
	}

	@Override
	public void setInRoom() {
		// Dead characters are never registered in a room.
		if (!isDead()) {
			super.setInRoom();
		}
	}

	/**
	 * Walks every furniture item on the map and drops this character from the given user lists, so
	 * no task stays reserved by it.
	 */
	public void clearFurnitureUser(String[] keys) {
		for (FurnitureItem furnitureItem : map.getFurniture().getAll()) {
			for (String key : keys) {
				if (furnitureItem.hasUsers(key)) {
					furnitureItem.removeUser(key, this);
				}
			}
		}
	}
	
	/**
	 * Needs isEmployed, alive and canFire, which also rules out the boss job. When only companyId
	 * is set and the company object is null, just the task, furniture users and chat fields are
	 * cleared, and companyId stays.
	 */
	public void fire() {
		if (
			isEmployed() &&
			!isDead() &&
			canFire()
		) {
			// Releases the project task before the link to the company is cut.
			if (projectTask != null) {
				projectTask.removeEmployee();
			}
			clearFurnitureUser(new String[]{"clean", "empty_trash_bin"});
			twitchId = null;
			chatComment = null;

			if (company != null) {
				dropIssuesFromBackpack();

				unsetWorkChair();
				bubbles.clear();
				bubbleProgress.clear();
				comments.removeAll();
				setStatusMessage(T.get("CHARACTER_STATUS_UNEMPLOYED"));
				if (talkingToCharacter != null) {
					talkingToCharacter.talkingToCharacter = null;
					talkingToCharacter = null;
				}

				// The calendar event and the FIRED message are sent while company and companyId
				// are still set, and both are cleared afterwards.
				company.addCalendarEvent(
					"employee_fired",
					MainDateTime.dateTime,
					"CALENDAR_EVENT_EMPLOYEE_FIRED",
					toString(),
					getMainOccupation().shortString()
				);

				dispatchMessage(MessageType.FIRED.ordinal(), null);
				company = null;
				companyId = "";
			}
		}
	}

	/**
	 * Quitting without a new employer sends the plain quit email instead of the headhunted one.
	 */
	public void quit() {
		quit(null);
	}

	/**
	 * Same cleanup and rules as fire, except canQuit does not check employment itself and a
	 * different email, calendar event and message are sent.
	 */
	public void quit(final Company newCompany) {
		if (
			isEmployed() &&
			!isDead() &&
			canQuit()
		) {
			if (projectTask != null) {
				projectTask.removeEmployee();
			}
			clearFurnitureUser(new String[]{"clean", "empty_trash_bin"});
			twitchId = null;
			chatComment = null;

			if (company != null) {
				dropIssuesFromBackpack();

				unsetWorkChair();
				bubbles.clear();
				bubbleProgress.clear();
				comments.removeAll();
				setStatusMessage(T.get("CHARACTER_STATUS_UNEMPLOYED"));
				if (talkingToCharacter != null) {
					talkingToCharacter.talkingToCharacter = null;
					talkingToCharacter = null;
				}

				if (newCompany != null) {
					company.email("employeeHeadhunted", this, newCompany);
				} else {
					company.email("employeeQuit", this);
				}

				company.addCalendarEvent(
					"employee_quit",
					MainDateTime.dateTime,
					"CALENDAR_EVENT_EMPLOYEE_QUIT",
					toString(),
					getMainOccupation().shortString()
				);

				dispatchMessage(MessageType.QUIT.ordinal(), null);
				company = null;
				companyId = "";
			}
		}
	}

	/**
	 * Does nothing if already dead. company is kept, so companyId still reads as employed, but
	 * canFire and canQuit return false from now on.
	 */
	public void die() {
		if (!isDead()) {
			// Leaving the room, freeing the work chair and furniture reservations and leaving the
			// position cache all happen while x, y and storyNum still describe where the character
			// stood.
			removeFromRoom();
			unsetWorkChair();
			clearFurnitureUser(new String[]{"clean", "empty_trash_bin"});
			map.getCharacters().removeFromPositionCache(this);

			// Company side effects only apply when the company object is linked.
			if (company != null) {
				company.setBoolean("has_dead_employees", true);
				company.email("employeeDied", company, this);
				company.subExperience(1);
				company.addCalendarEvent(
					"employee_died",
					MainDateTime.dateTime,
					"CALENDAR_EVENT_EMPLOYEE_DIED",
					toString(),
					getMainOccupation().shortString()
				);
			}

			// Create tombstone unless on a special location or outside
			if (map.isSpecialLocation(MathUtils.floor(x), MathUtils.floor(y), MathUtils.floor(storyNum)) ||
				map.isTileOutside(MathUtils.floor(x), MathUtils.floor(y), MathUtils.floor(storyNum))) {
				// Do nothing
			} else if (company != null) {
				// A tombstone is placed only for a company employee who died on a tile that is
				// neither special nor outside. It is named after the character when the map
				// returns an item.
				FurnitureItem tombstone = map.getFurniture().addFurnitureOrCombine(
					MathUtils.floor(x),
					MathUtils.floor(y),
					MathUtils.floor(storyNum),
					direction,
					"tombstones",
					"tombstone",
					company
				);
				if (tombstone != null) {
					tombstone.setName(
						T.get("FURNITURE_NAMED_TOMBSTONE_NAME", name),
						T.get("FURNITURE_NAMED_TOMBSTONE_DOWNCASE_NAME", name)
					);
				}
			}

			dropIssuesFromBackpack();

			bubbles.clear();
			bubbleProgress.clear();
			comments.removeAll();
			setStatusMessage(T.get("CHARACTER_STATUS_DEAD"));
			if (projectTask != null) {
				projectTask.removeEmployee();
			}
			if (talkingToCharacter != null) {
				talkingToCharacter.talkingToCharacter = null;
				talkingToCharacter = null;
			}
			// Clearing the path and the moving flag leaves the body standing on its tile, and
			// setPath refuses new paths from here on.
			pathTarget = null;
			pathPosition = 0;
			path = null;
			pathEndDirection = -1;
			moving = false;
			isDead = true;
            twitchId = null;
            chatComment = null;

			// DEAD is dispatched last, after isDead is set, so handlers see the final state.
			if (company != null) {
                dispatchMessage(MessageType.DEAD.ordinal(), null);
			}
		}
	}

	/**
	 * Returns {paid, unpaid}. Without a company it returns {0, 0} and keeps the owed values. If
	 * subMoney fails for 800 owed, it returns {0, 800} and books an 800 wage debt due at 00:00
	 * fourteen days from now.
	 */
	public long[] payWage() {
		long[] paidAndUnpaid = new long[2];
		paidAndUnpaid[0] = 0;
		paidAndUnpaid[1] = 0;

		if (company != null) {
			// subMoney is expected to refuse the whole amount when funds fall short, which sends
			// control to the debt branch.
			if (company.subMoney(unpaidWorkWage)) {
				paidAndUnpaid[0] = unpaidWorkWage;

				workHours = 0;
				todaysWorkHours = 0;
				unpaidWorkWage = 0;
			} else {
				// The due date is today plus 14 days with the time set to 00:00. The same date is
				// used for the debt and for its calendar reminder.
				GameDateTime deadline = new GameDateTime(MainDateTime.dateTime);
				deadline.addDay(14);
				deadline.setTime(0, 0);

				paidAndUnpaid[1] = unpaidWorkWage;

				company.addDebt(
					FinanceCategory.WAGES,
					this,
					0,
					unpaidWorkWage,
					MathUtils.round(workHours),
					deadline
				);
				company.addCalendarEvent(
					"debt_deadline",
					deadline,
					"CALENDAR_EVENT_DEBT_DEADLINE",
					Long.toString(unpaidWorkWage)
				);
				// Script hook for unpaid wages; it runs before the counters are reset, so it gets
				// the owed amount.
				executeFunction("unpaidWage", this, unpaidWorkWage);

				workHours = 0;
				todaysWorkHours = 0;
				unpaidWorkWage = 0;
			}
		}

		return paidAndUnpaid;
	}

	/**
	 * The delta is stored for the next update, while the bubble timer here advances with the real
	 * frame time from Gdx.graphics.
	 */
	public void addDelayedDelta(float delta) {
		delayedDelta += delta;

		if (!isDead) {
			iconPositionTimer += Gdx.graphics.getDeltaTime();
			// Every 3 seconds the next bubble in the list becomes current.
			if (iconPositionTimer >= 3) {
				iconPositionTimer = 0;
				nextBubble();
			}
		}
	}

	@Override
	public void update(float delta) {
		// Deltas collected through addDelayedDelta are consumed here in one go.
		delta += delayedDelta;
		delayedDelta = 0;

		// Movement, AI, cooldowns and project time pause while the character is dead or has no
		// energy left. The door timeout and the script update below still run.
		if (!isDead && getStat("energy") > 0) {
			float previousX = x;
			float previousY = y;
			float previousStory = storyNum;
			// Targets are snapshotted rounded, and the target story floored, so small moves inside
			// one tile do not touch the position cache.
			float previousTargetX = MathUtils.round(targetX);
			float previousTargetY = MathUtils.round(targetY);
			float previousTargetStory = MathUtils.floor(targetStory);

			super.update(delta);

			// The cache is updated only when the rounded position, the floored story or the
			// rounded target changes.
			if (
				MathUtils.round(x) != MathUtils.round(previousX) ||
				MathUtils.round(y) != MathUtils.round(previousY) ||
				MathUtils.floor(storyNum) != MathUtils.floor(previousStory) ||
				MathUtils.round(targetX) != MathUtils.round(previousTargetX) ||
				MathUtils.round(targetY) != MathUtils.round(previousTargetY) ||
				MathUtils.floor(targetStory) != MathUtils.floor(previousTargetStory)
			) {
				float newX = x;
				float newY = y;
				float newStory = storyNum;
				float newTargetX = MathUtils.round(targetX);
				float newTargetY = MathUtils.round(targetY);
				float newTargetStory = MathUtils.floor(targetStory);

				// The cache finds entries by the stored coordinates, so the old values are put
				// back just long enough to remove the entry, then the new values are restored and
				// re-added. As a result, the target is written back rounded.
				x = previousX;
				y = previousY;
				storyNum = previousStory;
				targetX = previousTargetX;
				targetY = previousTargetY;
				targetStory = previousTargetStory;
				map.getCharacters().removeFromPositionCache(this);

				x = newX;
				y = newY;
				storyNum = newStory;
				targetX = newTargetX;
				targetY = newTargetY;
				targetStory = newTargetStory;
				map.getCharacters().addToPositionCache(this);
			}
			
			// The state machine is skipped on a zero delta, so a paused frame does not run state
			// logic.
			if (delta > 0) {
				stateMachine.update();
			}

			updateCooldown(delta);
			comments.update(delta);
			backpack.update(delta);

			// Project counters grow by delta / 0.05 per update. With delta 0.05 and wage 1440,
			// that is 1 unit of work time and 1 unit of salary; problem time grows by the same
			// amount while negative low-priority comments exist.
			if (isAssignedToAny() && isAtWork() && !projectTask.isCompleted()) {
				projectTask.getProject().addWorkTime(getId(), delta / 0.05f);
				if (comments.hasNegativeLowPriorityComments()) {
					projectTask.getProject().addProblemTime(getId(), delta / 0.05f);
				}
				projectTask.getProject().addSalary(getId(), delta / 0.05f * (wage / 1440f));
			}

			// A conversation ends on both sides when both characters stand on exactly the same
			// coordinates and story.
			if (
				talkingToCharacter != null &&
				talkingToCharacter.x == x &&
				talkingToCharacter.y == y &&
				talkingToCharacter.storyNum == storyNum
			) {
				talkingToCharacter.talkingToCharacter = null;
				talkingToCharacter = null;
			}
		}

		// Fallback for doors that never respond. After MOVEMENT_BLOCKED_TIMEOUT of delta, this
		// character is dropped as open and close user on its current and target tiles, and its
		// movement, target and path are reset.
		if (movementBlockedByFurniture) {
			movementBlockedTimer += delta;

			if (movementBlockedTimer >= MOVEMENT_BLOCKED_TIMEOUT) {
				movementBlockedTimer = 0f;

				for (FurnitureItem furnitureItem : map.getFurniture().getAllAtLocation(MathUtils.floor(x), MathUtils.floor(y), MathUtils.floor(storyNum))) {
					furnitureItem.removeUser("open", this);
					furnitureItem.removeUser("close", this);
				}
				if (
					targetX != x ||
					targetY != y ||
					targetStory != storyNum
				) {
					for (FurnitureItem furnitureItem : map.getFurniture().getAllAtLocation(MathUtils.floor(targetX), MathUtils.floor(targetY), MathUtils.floor(targetStory))) {
						furnitureItem.removeUser("open", this);
						furnitureItem.removeUser("close", this);
					}
				}

				movementBlockedByFurniture = false;
				moving = false;
				targetX = x;
				targetY = y;
				targetStory = storyNum;
				clearPath();
			}
		}

		// Runs on every update, including for dead characters.
		executeFunction("update", this, delta);
	}

	@Override
	public void render(SpriteBatchWrapper batch) {
		// Nothing is drawn while the fractional part of storyNum is 0.5 or more; storyNum 2.6
		// skips, storyNum 2.4 draws.
		if (hidden || isDead || !isAtWork() || (storyNum - MathUtils.floor(storyNum)) >= 0.5f) return;

		super.render(batch);

		if (isCensored()) {
			// Rotations 1 and 3 are swapped before projecting, so getRotationX and getRotationY
			// get the mirrored quarter turn.
			byte rotation = map.getRotation();
	        if (rotation == 1) {
	            rotation = 3;
	        } else if (rotation == 3) {
	            rotation = 1;
	        }
			// Screen position is x' = rx/2 + ry/2 and y' = ry/4 − rx/4 plus 1.125 per story, so
			// each story lifts the sprite by 1.125 units.
			float rotationX = Map.getRotationX(x, y, map.getWidth(), map.getHeight(), rotation);
			float rotationY = Map.getRotationY(x, y, map.getWidth(), map.getHeight(), rotation);

			// The censor frame uses the unswapped map rotation: direction 3 on rotation 2 picks
			// region (3 + 2) % 4 = 1.
			batch.draw(
				censorTextureRegion[(direction+map.getRotation())%4], 
				rotationX/2 + rotationY/2,
				(rotationY/4 - (rotationX/4)) + storyNum*1.125f+0.25f,
				1,
				2
			);
		}
	}

	public void renderBubbles(SpriteBatchWrapper batch) {
		// Besides the render guards, a bubble is drawn only when one is current and its category
		// has a positive icon number.
		if (
			hidden ||
			isDead ||
			!isAtWork() ||
			(storyNum - MathUtils.floor(storyNum)) >= 0.5f ||
			bubbles == null ||
			currentBubble == null ||
			currentBubble.iconNumber <= 0
		) {
			return;
		}

		byte rotation = map.getRotation();
        if (rotation == 1) {
            rotation = 3;
        } else if (rotation == 3) {
            rotation = 1;
        }
		float rotationX = Map.getRotationX(x, y, map.getWidth(), map.getHeight(), rotation);
		float rotationY = Map.getRotationY(x, y, map.getWidth(), map.getHeight(), rotation);

		// Progress from 0 to 100 maps to one of 15 frames: floor(progress × 0.14), so 50 gives
		// frame 7 and 100 gives frame 14. bubbleTextureRegion needs at least 15 entries.
		int bubbleProgressIconNumber = MathUtils.clamp(
			MathUtils.floor(bubbleProgress.get(currentBubble.getName(), (float)0) * (14f/100)),
			0,
			14
		);

		// The frame sits 1.25 units above the feet. floor(iconPositionTimer × 2) % 2 adds 1/32 in
		// every other half second, so at timer 1.7 the value is 3 % 2 = 1 and the bubble is
		// raised.
		batch.draw(
			bubbleTextureRegion[bubbleProgressIconNumber],
			(rotationX/2 + rotationY/2) + 0.25f,
			(rotationY/4 - (rotationX/4)) + storyNum*1.125f+1.25f+(MathUtils.floor(iconPositionTimer*2)%2)/32f+0.25f,
			0.5f,
			0.53125f // 17 / 32
		);
		// The icon is 0.4375 units square and is inset 1/32 horizontally and 3/32 vertically
		// inside the 0.5 by 0.53125 frame, bobbing with it.
		batch.draw(
			currentBubble.getIcon(),
			(rotationX/2 + rotationY/2) + 0.25f + 0.03125f,
			(rotationY/4 - (rotationX/4)) + storyNum*1.125f+1.25f+0.09375f+(MathUtils.floor(iconPositionTimer*2)%2)/32f+0.25f,
			0.4375f,
			0.4375f
		);
	}

	@Override
	public boolean setPosition(float x, float y, float storyNum) {
		// The allowed-position check uses the floored tile and the rounded story; a refused
		// position returns false and changes nothing.
		if (isPositionAllowed(MathUtils.floor(x), MathUtils.floor(y), MathUtils.round(storyNum))) {
			if (
				MathUtils.round(this.x) != MathUtils.round(x) ||
				MathUtils.round(this.y) != MathUtils.round(y) ||
				MathUtils.floor(this.storyNum) != MathUtils.floor(storyNum)
			) {
				// The cache entry is removed while this.x, this.y and this.storyNum still hold the
				// old tile, then the target and position are set together so the new entry is
				// added with the new values.
				map.getCharacters().removeFromPositionCache(this);
				targetX = x;
				targetY = y;
				targetStory = storyNum;
				this.x = x;
				this.y = y;
				this.storyNum = storyNum;
				map.getCharacters().addToPositionCache(this);
				clearPath();
			}
			// Even within the same tile, the exact coordinates are updated and any movement or
			// door block is cancelled.
			this.x = x;
			this.y = y;
			this.storyNum = storyNum;
			moving = false;
			movementBlockedByFurniture = false;
			return true;
		}

		return false;
	}

	public IconCategory getCurrentBubble() {
		// Reports null when the list is empty, even if currentBubble still points to a category
		// removed from it.
		if (bubbles == null || bubbles.size <= 0 || currentBubble == null) {
			return null;
		}
		return currentBubble;
	}

	/**
	 * Cycles through the list. With 3 bubbles and the current one at index 2, (2 + 1) % 3 makes
	 * index 0 current. A current bubble that is no longer listed falls back to the first, and an
	 * empty list clears currentBubble.
	 */
	public void nextBubble() {
		if (bubbles != null) {
			if (bubbles.size > 0) {
				if (currentBubble == null) {
					currentBubble = bubbles.first();
				} else if (bubbles.size == 1) {
					currentBubble = bubbles.first();
				} else if (bubbles.contains(currentBubble, false)) {
					int index = (bubbles.indexOf(currentBubble, false)+1)%bubbles.size;
					currentBubble = bubbles.get(index);
				} else {
					currentBubble = bubbles.first();
				}
			} else {
				currentBubble = null;
			}
		}
	}

	public void addBubble(String categoryName) {
		addBubble(categoryName, 0);
	}
	public void addBubble(String categoryName, float progress) {
		IconCategory bubble = IconCategoryLoader.get(categoryName);

		// Categories without an icon are ignored. Adding a listed category does not duplicate it;
		// its progress is raised instead, clamped to 0 to 100, so 80 plus 30 stores 100.
		if (bubble != null && bubble.iconNumber > 0) {
			if (!bubbles.contains(bubble, false)) {
				bubbles.add(bubble);
			}
			if (!bubbleProgress.containsKey(bubble.getName())) {
				bubbleProgress.put(
					bubble.getName(),
					MathUtils.clamp(progress, 0, 100)
				);
			} else {
				bubbleProgress.put(
					bubble.getName(),
					MathUtils.clamp(bubbleProgress.get(bubble.getName()) + progress, 0, 100)
				);
			}
		}
	}

	public void removeBubble(String categoryName) {
		IconCategory bubble = IconCategoryLoader.get(categoryName);

		if (bubble != null && bubbles != null && bubbles.contains(bubble, false)) {
			bubbles.removeValue(bubble, false);
			// When the removed bubble was current, or none was current, the next one is chosen
			// right away so the removed one is not shown.
			if (currentBubble == null) {
				nextBubble();
			} else if (bubble.equals(currentBubble)) {
				nextBubble();
			}
		}
		// Progress is removed too, so adding the same category again starts from the given
		// progress.
		if (bubble != null && bubbleProgress != null && bubbleProgress.containsKey(bubble.getName())) {
			bubbleProgress.remove(bubble.getName());
		}
	}

	public void setBubble(String categoryName) {
		setBubble(categoryName, 0);
	}

	public void setBubble(String categoryName, float progress) {
		// Replaces every bubble with a single one and leaves currentBubble as it is; nextBubble
		// switches to the new entry on its next call. Unlike addBubble, the icon number is not
		// checked here.
		bubbles.clear();
		bubbleProgress.clear();

		IconCategory bubble = IconCategoryLoader.get(categoryName);
		if (bubble != null) {
			bubbles.add(bubble);
			bubbleProgress.put(
				bubble.getName(),
				MathUtils.clamp(progress, 0, 100)
			);
		}
	}

	public boolean hasBubble() {
		if (bubbles == null) return false;

		return bubbles.size > 0;
	}

	public void clearBubble() {
		if (bubbles != null) {
			bubbles.clear();
			bubbleProgress.clear();
		}
		currentBubble = null;
	}

	public void addBubbleProgress(String categoryName, float progress) {
		IconCategory bubble = IconCategoryLoader.get(categoryName);

		// Progress may be tracked for a category even when it is not in the bubble list; the
		// values stay between 0 and 100.
		if (bubble != null) {
			if (!bubbleProgress.containsKey(bubble.getName())) {
				bubbleProgress.put(
					bubble.getName(),
					MathUtils.clamp(progress, 0, 100)
				);
			} else {
				bubbleProgress.put(
					bubble.getName(),
					MathUtils.clamp(bubbleProgress.get(bubble.getName()) + progress, 0, 100)
				);
			}
		}
	}

	public void subBubbleProgress(String categoryName, float progress) {
		IconCategory bubble = IconCategoryLoader.get(categoryName);

		if (bubble != null) {
			if (!bubbleProgress.containsKey(bubble.getName())) {
				bubbleProgress.put(
					bubble.getName(),
					MathUtils.clamp(progress, 0, 100)
				);
			} else {
				// Subtraction stops at 0, so 20 minus 50 stores 0.
				bubbleProgress.put(
					bubble.getName(),
					MathUtils.clamp(bubbleProgress.get(bubble.getName()) - progress, 0, 100)
				);
			}
		}
	}

	public void setBubbleProgress(String categoryName, float progress) {
		IconCategory bubble = IconCategoryLoader.get(categoryName);

		// Both branches store the same clamped value, so 150 is stored as 100.
		if (bubble != null) {
			if (!bubbleProgress.containsKey(bubble.getName())) {
				bubbleProgress.put(
					bubble.getName(),
					MathUtils.clamp(progress, 0, 100)
				);
			} else {
				bubbleProgress.put(
					bubble.getName(),
					MathUtils.clamp(progress, 0, 100)
				);
			}
		}
	}

	/**
	 * Set character status message
	 * @param message String
	 */
	public void setStatusMessage(String message) {
		statusMessage = message;
	}

	/**
	 * Get character status message
	 * @return statusMessage String
	 */
	public String getStatusMessage() {
		return statusMessage;
	}

	/**
	 * @return topic String
	 */
	public String getRandomConversationTopic() {
		String[] topics = {
			"cars",
			"women",
			"men",
			"family",
			"weather",
			"magic",
			"games",
			"work",
			"sports",
			"parties",
			"politics",
			"religion",
			"fashion",
			"shopping"
		};

		// The chosen topic key is translated through T before it is returned.
		return T.get(topics[MathUtils.random(0, topics.length-1)]);
	}

	/**
	 * Returns true if current state is stateName
	 * @param stateName String Name of the state
	 * @return boolean
	 */
	public boolean currentStateIs(String stateName) {
		// Compares by state type key; with no current state the answer is false.
		CharacterState currentState = stateMachine.getCurrentState();
		if (currentState != null) {
			return currentState.type.getKey().equals(stateName);
		}
		return false;
	}

	/**
	 * Returns current state key name
	 * @return state key String
	 */
	public String getCurrentState() {
		CharacterState currentState = stateMachine.getCurrentState();
		if (currentState != null) {
			return currentState.type.getKey();
		}
		return null;
	}

	/**
	 * Checks if state machine has next state
	 * @return hasNextState boolean
	 */
	public boolean hasNextState() {
		return stateMachine.hasNextState();
	}

	/**
	 * Returns true if nextState has greater priority
	 * than the current state.
	 * @return greater priority boolean
	 */
	public boolean nextStateHasPriority() {
		if (hasNextState()) {
			CharacterState nextState = stateMachine.getNextState();
			CharacterState currentState = stateMachine.getCurrentState();
			// Expects a current state whenever a next state exists; only a strictly higher
			// priority counts, so equal priorities keep the current state.
			if (nextState.getPriority() > currentState.getPriority()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Enters next character state
	 */
	public void enterNextState() {
		// When the machine has no next state to enter, the idle state is added so the character is
		// never left stateless.
		if (stateMachine.enterNextState() == null) {
			addState("idle");
		}
	}

	public CharacterState addState(CharacterStateType type) {
		return addState(type.getKey());
	}

	public CharacterState addState(String type) {
		// Each state type exists at most once: a type already current or on the stack only gets
		// its priority recalculated and is returned instead of a new state.
		CharacterState characterState = stateMachine.getCurrentState();
		if (characterState != null && characterState.type.getKey().equals(type)) {
			characterState.calculatePriority();
			return characterState;
		}

		for (State<GameCharacter> state : stateMachine.getStateStack()) {
			if (state instanceof CharacterState) {
				CharacterState characterState2 = (CharacterState)state;
				if (characterState2.type.getKey().equals(type)) {
					characterState2.calculatePriority();
					return characterState2;
				}
			}
		}

		CharacterState state = new CharacterState(
			this,
			type
		);
		stateMachine.addState(state);

		return state;
	}

	public void setStateCooldown(String stateName, float minutes) {
		stateCooldown.put(stateName, minutes);
	}

	public boolean isStateOnCooldown(String stateName) {
		// A key that is missing or has reached 0 means the state is available.
		if (
			stateCooldown.containsKey(stateName) &&
			stateCooldown.get(stateName) > 0
		) {
			return true;
		} else {
			return false;
		}
	}

	public void updateCooldown(float delta) {
		for (String key: stateCooldown.keys()) {
			float value = stateCooldown.get(key);

			// The same delta / 0.05 scale as update's project counters is used: a value of 10 with
			// delta 0.1 becomes 8, and at 0 or below the key is removed.
			value -= (delta / 0.05f);
			if (value <= 0) {
				stateCooldown.remove(key);
			} else {
				stateCooldown.put(key, value);
			}
		}
	}

	public boolean canFire() {
		if (isEmployed() && !isDead()) {
			// The boss job can never be fired, and an unemployed or dead character cannot be fired
			// either.
			if (occupation.job.isId("boss")) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	public boolean canQuit() {
		// Unlike canFire, employment is not checked here; quit checks it separately.
		if (occupation.job.isId("boss") || isDead()) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isDead() {
		return isDead;
	}

	public boolean isEmployed() {
        // Employment depends on companyId alone, so it holds after read even before the company
        // object is linked.
        if (companyId == null) {
            return false;
        } else if (companyId.equals("")) {
            return false;
        }
		return true;
	}

	public boolean isMale() {
		return gender == GENDER_MALE;
	}

	public boolean isFemale() {
		return gender == GENDER_FEMALE;
	}

	public boolean isAtWork() {
		return isAtWork;
	}

	public void setAtWork(boolean isAtWork) {
		this.isAtWork = isAtWork;
	}

	public boolean isCensored() {
		// Both checks compare the row being played, not what the character is doing logically.
		return currentAnimation == ANIMATION_SITTING_ON_TOILET;
	}
	
	public boolean isSitting() {
		return currentAnimation == ANIMATION_SITTING || currentAnimation == ANIMATION_WORKING;
	}

	public FurnitureItem getWorkChair() {
		return workChair;
	}

	public void setWorkChair(FurnitureItem chair) {
		// The chair must not be null. The owner link on the chair is set so both sides agree, and
		// unsetWorkChair clears both.
		workChair = chair;
		chair.setWorkChairOwner(this);
	}

	public void unsetWorkChair() {
		if (workChair != null) {
			workChair.setWorkChairOwner(null);
			workChair = null;
		}
	}

	public boolean findFreeWorkChair() {
		Array<Position> positions = map.getFurniture().getWorkchairLocations();

		if (positions.size > 0) {
			// The path search runs against every work-chair location, and the chair at the path's
			// last node is claimed. When that node has no chair, this.path is cleared and false is
			// returned.
			DefaultGraphPath<FlatTiledNode> path = findShortestPath(positions);
			if (path != null) {
				FlatTiledNode lastNode = path.get(path.getCount()-1);
				if (map.getFurniture().isPositionWorkchair(lastNode.x, lastNode.y, lastNode.z)) {
					FurnitureItem workChair = map.getFurniture().getWorkchairAtLocation(lastNode.x, lastNode.y, lastNode.z);
					if (workChair != null) {
						setWorkChair(workChair);
						return true;
					} else {
						this.path = null;
						return false;
					}
				} else {
					this.path = null;
					return false;
				}
			}
		}

		return false;
	}

	public boolean hasWorkChair() {
		return workChair != null;
	}

	public boolean isAtWorkChair() {
		// Requires an exact match of position and story with the chair, so a character still
		// moving across the tile does not count.
		if (
			hasWorkChair() &&
			x == workChair.x &&
			y == workChair.y &&
			storyNum == workChair.storyNum
		) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isFacingWorkStation() {
		// A divider wall in front blocks the workstation check, even if a desk is there.
		if (isFacingDividerWall()) return false;

		// The station must be on the tile ahead and face back: heading 0 checks x+1 with side 2, 1
		// checks y−1 with side 3, 2 checks x−1 with side 0 and 3 checks y+1 with side 1.
		switch(direction) {
			case 0: return map.getFurniture().isPositionWorkStation(x+1, y, MathUtils.round(storyNum), 2);
			case 1: return map.getFurniture().isPositionWorkStation(x, y-1, MathUtils.round(storyNum), 3);
			case 2: return map.getFurniture().isPositionWorkStation(x-1, y, MathUtils.round(storyNum), 0);
			case 3: return map.getFurniture().isPositionWorkStation(x, y+1, MathUtils.round(storyNum), 1);
			default: return false;
		}
	}

	public boolean isFacingDividerWall() {
		// Checks the divider wall on the side of the rounded tile the character faces; an unknown
		// direction counts as no wall.
		switch(direction) {
			case 0: return map.getFurniture().isFacingDividerWall(MathUtils.round(x), MathUtils.round(y), MathUtils.round(storyNum), 0);
			case 1: return map.getFurniture().isFacingDividerWall(MathUtils.round(x), MathUtils.round(y), MathUtils.round(storyNum), 1);
			case 2: return map.getFurniture().isFacingDividerWall(MathUtils.round(x), MathUtils.round(y), MathUtils.round(storyNum), 2);
			case 3: return map.getFurniture().isFacingDividerWall(MathUtils.round(x), MathUtils.round(y), MathUtils.round(storyNum), 3);
			default: return false;
		}
	}

	public boolean isDirectingToDividerWall(int direction) {
		// Same check as isFacingDividerWall, but for a given direction instead of the current one.
		switch(direction) {
			case 0: return map.getFurniture().isFacingDividerWall(MathUtils.round(x), MathUtils.round(y), MathUtils.round(storyNum), 0);
			case 1: return map.getFurniture().isFacingDividerWall(MathUtils.round(x), MathUtils.round(y), MathUtils.round(storyNum), 1);
			case 2: return map.getFurniture().isFacingDividerWall(MathUtils.round(x), MathUtils.round(y), MathUtils.round(storyNum), 2);
			case 3: return map.getFurniture().isFacingDividerWall(MathUtils.round(x), MathUtils.round(y), MathUtils.round(storyNum), 3);
			default: return false;
		}
	}

	public long setWage(long amount) {
		return setWage(amount, true);
	}

	/**
	 * Negative amounts become 0. Loyalty is adjusted before highestWage is raised, so a raise
	 * above the previous peak is measured against that peak.
	 */
	public long setWage(long amount, boolean setSatisfaction) {
		final long oldWage = wage;

		if (amount < 0) {
			amount = 0;
		}
		wage = amount;

		if (setSatisfaction) {
			adjustLoyaltyFromWage(oldWage, wage);
		}
		if (highestWage < wage) {
			highestWage = wage;
		}

		return wage;
	}

	public long addWage(long amount) {
		return addWage(amount, true);
	}

	public long addWage(long amount, boolean setSatisfaction) {
		final long oldWage = wage;

		// The result is clamped to the range 0 to MAX_WAGE: a wage of 999,500 plus 1,000 becomes
		// 1,000,000, and 300 plus −500 becomes 0.
		if (wage + amount < 0) {
			wage = 0;
		} else if (wage + amount > MAX_WAGE) {
			wage = MAX_WAGE;
		} else {
			wage += amount;
		}

		if (setSatisfaction) {
			adjustLoyaltyFromWage(oldWage, wage);
		}
		if (highestWage < wage) {
			highestWage = wage;
		}

		return wage;
	}

	public long subWage(long amount) {
		return subWage(amount, true);
	}

	public long subWage(long amount, boolean setSatisfaction) {
		final long oldWage = wage;

		// Same clamping as addWage, with the amount subtracted; a negative amount works as a
		// raise.
		if (wage - amount < 0) {
			wage = 0;
		} else if (wage - amount > MAX_WAGE) {
			wage = MAX_WAGE;
		} else {
			wage -= amount;
		}

		if (setSatisfaction) {
			adjustLoyaltyFromWage(oldWage, wage);
		}
		if (highestWage < wage) {
			highestWage = wage;
		}

		return wage;
	}

	public long getWage() {
		return wage;
	}

	/**
	 * Returns a wage amount based on base game balance,
	 * occupation and perks and a small name-based variation.
	 * @return wage int
	 */
	public int getSuggestedWage() {
		int perkSum = 0;
		// Each perk adds its wage modifier times the occupation level, so a modifier of 1 at level
		// 3 adds 3.
		for (Perk perk : new SnapshotArray<Perk>(perks)) {
			perkSum += perk.wageModifier * occupation.level;
		}

		int wage = occupation.job.baseWage;
		wage += (occupation.level-1) * occupation.job.levelWage;
		wage += perkSum;
		// (hash % 3 + 3) % 3 maps any name hash, negative ones included, to 0, 1 or 2, so the same
		// name always gets the same extra.
		wage += (name.hashCode()%3+3)%3;

		// The minimum of 2 applies before the ×8 scaling: base 10, level 3 with levelWage 2, perks
		// 3 and name extra 1 give 18, and 18 × 8 = 144.
		if (wage < 2) {
			wage = 2;
		}

		wage = wage * 8;

		return wage;
	}

	public void addToFinances(long sum) {
		if (company != null) {
			// Books the amount as a wage entry in the current finance period; without a company
			// nothing is recorded.
			company.getCurrentFinancePeriod().add(
				FinanceCategory.WAGES,
				this,
				0,
				sum
			);
		}
	}

	public String getWageString()  {
		return T.get("CHARACTER_WAGE_STRING", wage);
	}

	/**
	 * adjust loyalty based on a wage change. Wage raises increase loyalty.
	 *
	 * @param oldWage previous wage
	 * @param newWage new wage
	 * @return new loyalty value
	 */
	public float adjustLoyaltyFromWage(long oldWage, long newWage) {
		// The bonus goes through addStat, so loyalty stays between 0 and its cap.
		float bonus = getSatisfactionBonusFromWage(oldWage,newWage);
		return addStat("loyalty",bonus);
	}
	
	public float getSatisfactionBonusFromWage(long newWage) {
		return getSatisfactionBonusFromWage(wage, newWage);
	}

	/**
	 * return satisfaction bonus based on a wage raise compare to the previous wage. Wage raises increase loyalty, wage reductions reduce it.
	 * Raises only count above the highest wage so far; reductions only count if the new wage is at most 3x the suggested wage.
	 *
	 * @param oldWage wage before new wage was applied
	 * @param newWage wage after new wage was applied
	 * @return float resolved satisfaction bonus+/-
	 */
	public float getSatisfactionBonusFromWage(long oldWage, long newWage) {
		float satisfactionBonus;

			// For a raise: no bonus while newWage is below highestWage. The percentage is measured
			// from oldWage, or from highestWage when oldWage was below it, and cubed and divided
			// by 10. Old 100 to new 110 gives 10%, so 1000 / 10 = 100, then capped at the stat
			// maximum.
			if (newWage>oldWage) {
				//newWage is higher, but didn't recover to the highest ever wage yet
				if (newWage<this.highestWage) {return 0;}
				// An oldWage of 0 makes the float division infinite, which the cap then limits to
				// the stat maximum.
				float percentage = ((float) (newWage-oldWage)/oldWage)*100;
				if (oldWage<this.highestWage) {
					///this first wage raise wasn't actually a raise, more like recovering highest suggested wage
					percentage = ((float) (newWage-highestWage)/highestWage)*100;
				}
				satisfactionBonus = (percentage*percentage*percentage/10);
				if (satisfactionBonus>CharacterStatisticsLoader.maxValue()) {satisfactionBonus=CharacterStatisticsLoader.maxValue();}
			} else if (newWage< oldWage) {
				// For a cut: no penalty while the new wage is still above three times
				// getSuggestedWage. Otherwise the penalty is the squared percentage: 200 cut to
				// 180 is 10%, giving −100 before the cap.
				if (newWage>getSuggestedWage()*3) {return 0;}
				//newWage is lower, calculate difference in %
				float percentage = (((float) oldWage-newWage)/oldWage)*100;
				satisfactionBonus = -(percentage*percentage);
				if (satisfactionBonus<-CharacterStatisticsLoader.maxValue()) {satisfactionBonus=-CharacterStatisticsLoader.maxValue();}
			} else {
				return 0f;
			}

			return satisfactionBonus;
	}

	/**
	 * @param jobId
	 * @return isAssigned boolean
	 */
	public boolean isAssigned(String jobId) {
		// True only when the task's job id matches. After that, a project-manager task counts as
		// assigned, as does the only task of a single-task project, even when completed; other
		// tasks count only while unfinished.
		if (projectTask != null) {
			if (!projectTask.getJob().getId().equals(jobId)) {
				return false;
			}
			if (projectTask.getJob().getId().equals("project_manager")) {
				return true;
			} else if (projectTask.getProject().tasks.size == 1) {
				return true;
			} else {
				return !projectTask.isCompleted();
			}
		}

		return false;
	}

	/**
	 * @return isAssigned boolean
	 */
	public boolean isAssignedToAny() {
		// Same rule as isAssigned, but without comparing the job id.
		if (projectTask != null) {
			if (projectTask.getJob().isId("project_manager") == true) {
				return true;
			} else if (projectTask.getProject().tasks.size == 1) {
				return true;
			} else {
				return !projectTask.isCompleted();
			}
		}

		return false;
	}

	public boolean isProjectTaskCompleted() {
		if (isAssignedToAny()) {
			return projectTask.isCompleted();
		}
		return false;
	}

	public ProjectTask getProjectTask() {
		return projectTask;
	}

	public Project getProject() {
		// Requires a task; with projectTask null this call fails on the null reference.
		return projectTask.getProject();
	}

	public Array<ProjectTask> getAvailableProjectTasks() {
		Array<ProjectTask> tasks = new Array<ProjectTask>();

		if (company != null) {
			for (Project project : company.projects.getProjects()) {
				// The project's manager, or the main task's employee when there is none, is used
				// as the anchor. A project is skipped when the anchor is on another story or more
				// than 15 tiles away in a straight line; projects without an anchor are not
				// filtered.
				GameCharacter pm = project.getProjectManager();
				if (pm == null) {
					pm = project.getMainTask().getEmployee();
				}
				if (pm != null) {
					if (MathUtils.round(storyNum) != MathUtils.round(pm.storyNum)) {
						continue;
					} else {
						Vector2 characterPosition = new Vector2(x, y);
						Vector2 pmPosition = new Vector2(pm.x, pm.y);

						float distance = characterPosition.dst(pmPosition);

						if (distance > 15) {
							continue;
						}
					}
				}

				// At most one task per project is offered: the first available one for this
				// character's occupations.
				Array<ProjectTask> projectTasks = project.getAvailableTasks(getOccupations());
				if (projectTasks.size > 0) {
					tasks.add(projectTasks.first());
				}
			}
		}

		// Results are ordered with the completion sorter.
		tasks.sort(ProjectTaskSorter.PROJECT_TASK_SORTER_COMPLETION.getComparator());

		return tasks;
	}

	public Array<ProjectTask> getAvailableProjectManagementTasks() {
		Array<ProjectTask> tasks = new Array<ProjectTask>(ProjectTask.class);

		// Only characters who have the project manager job, directly or through a job or perk
		// bonus, get tasks here.
		if (!jobIs("project_manager")) {
			return tasks;
		}

		if (company != null) {
			for (Project project : company.projects.getProjects()) {
				// A project qualifies while in progress or not started and without a manager. Its
				// manager task must be free, unfinished and at or below this character's project
				// manager level.
				if (
					(
						project.isState(ProjectState.IN_PROGRESS) ||
						project.isState(ProjectState.NOT_STARTED)
					) && !project.hasProjectManager()
				) {
					ProjectTask task = project.getProjectManagerTask();
					if (
						task != null &&
						!task.isAssigned() &&
						!task.isCompleted() &&
						task.getLevel() <= getJobLevel("project_manager")
					) {
						tasks.add(task);
					}
				}
			}
		}

		tasks.sort(ProjectTaskSorter.PROJECT_TASK_SORTER_COMPLETION.getComparator());

		return tasks;
	}

	/**
	 * Gets character occupations
	 * @return occupations Array
	 */
	public Array<Occupation> getOccupations() {
		Array<Occupation> occupations = new Array<Occupation>(Occupation.class);
		// Starts from the main occupation. Each job bonus from the main job and then from every
		// perk either raises a listed job's level or adds the job. Main developer level 2 with a
		// perk bonus of developer 4 becomes developer 4; a bonus of designer 1 appends designer 1.
		occupations.add(occupation);

		// Job bonuses
		for (String jobId : occupation.job.jobBonus.keys()) {
			boolean jobFound = false;
			byte level = occupation.job.jobBonus.get(jobId);

			for (Occupation occupation : occupations) {
				if (occupation.job.getId().equals(jobId)) {
					jobFound = true;
					if (occupation.level < level) {
						// The raised level goes into a copy, so the character's own occupation
						// object is never changed.
						Occupation newOccupation = new Occupation(occupation);
						newOccupation.level = level;
						occupations.set(occupations.indexOf(occupation, true), newOccupation);

						break;
					}
				}
			}

			if (!jobFound) {
				Occupation newOccupation = new Occupation(JobsLoader.get(jobId), level);
				occupations.add(newOccupation);
			}
		}

		for (Perk perk : new SnapshotArray<Perk>(perks)) {
			for (String jobId : perk.jobBonus.keys()) {
				boolean jobFound = false;
				byte level = perk.jobBonus.get(jobId);

				for (Occupation occupation : occupations) {
					if (occupation.job.getId().equals(jobId)) {
						jobFound = true;
						if (occupation.level < level) {
							Occupation newOccupation = new Occupation(occupation);
							newOccupation.level = level;
							occupations.set(occupations.indexOf(occupation, true), newOccupation);

							break;
						}
					}
				}

				if (!jobFound) {
					Occupation newOccupation = new Occupation(JobsLoader.get(jobId), level);
					occupations.add(newOccupation);
				}
			}
		}

		return occupations;
	}

	public void assignToTask(final ProjectTask task) {
		assignToTask(task, null);
	}

	/**
	 * @param task ProjectTask
	 * @param okayRunnable Runnable
	 */
	public void assignToTask(final ProjectTask task, final Runnable okayRunnable) {
		// A character who is currently project manager is handled first: nothing happens while
		// that project is in progress.
		if (isAssigned("project_manager")) {
			if (getProject().isProjectInProgress()) {
				return;
			}
			// Moving to another task of the same small project, with at most two tasks, just goes
			// through the confirmation dialog.
			if (
				getProject() == task.getProject() &&
				getProject().tasks.size <= 2
			) {
				taskAssigningConfirmationDialog(task, new Runnable() {
					@Override
					public void run() {
						if (
							task.setEmployee(GameCharacter.this) &&
							okayRunnable != null
						) {
	                        okayRunnable.run();
						}
					}
				}, null);
			} else {
				// Any other move cancels the current project first. Its callback stops the
				// subcontract and hiring searches and sets the new task without the confirmation
				// dialog.
				final GameCharacter gameCharacter = this;
				getProject().cancel(new Runnable() {
					@Override
					public void run() {
						executeFunction("stopLookingForSubcontract", gameCharacter);
						executeFunction("stopLookingForNewEmployee", gameCharacter);
						task.setEmployee(gameCharacter);

						if (okayRunnable != null) {
							okayRunnable.run();
						}
					}
				});
			}
		} else {
			// Characters not managing a project go through the confirmation dialog. okayRunnable
			// runs only when setEmployee reports success.
			taskAssigningConfirmationDialog(task, new Runnable() {
				@Override
				public void run() {
					if (
						task.setEmployee(GameCharacter.this) &&
						okayRunnable != null
					) {
                        okayRunnable.run();
					}
				}
			}, null);
		}
	}

	/**
	 * @param task ProjectTask
	 * @param okayRunnable Runnable
	 * @param dialogTable Table
	 */
	private void taskAssigningConfirmationDialog(
		final ProjectTask task,
		final Runnable okayRunnable,
		Table dialogTable
	) {
		// Without a given table, the screen's popup table is used, and any open popup is closed
		// just before a warning replaces it.
		boolean closePopup = false;

		if (dialogTable == null) {
			closePopup = true;
			dialogTable = MapScreen.getInstance().uiPopupTable;
		}

		PopupDialog dialog = null;
		// At most one warning is shown, checked in this order: deadline passed, deadline estimate,
		// then quality.
		if (task.getProject().hasDeadline()) {
			if (task.getProject().hasDeadlinePassed()) {
				if (
					MapScreen.getInstance().popup != null &&
					closePopup
				) {
					MapScreen.getInstance().popup.close();
				}
				dialog = new PopupDialog(
					dialogTable,
					T.get(
						"PROJECT_TASK_ASSIGN_CONFIRMATION_DIALOG_DEADLINE_PASSED_WARNING_TEXT",
						task.getProject().toString(),
						task.getProject().category.toString()
					),
					300
				);
			}

			if (dialog == null) {
				// The estimate adds calculateRemainingTaskHours × 60 minutes, rounded up, to the
				// current game time and compares it with the deadline.
				GameDateTime calculatedDateTime = new GameDateTime(MainDateTime.dateTime);
				calculatedDateTime.addMinutes(MathUtils.ceil(calculateRemainingTaskHours(task)*60));

				if (calculatedDateTime.compareTo(task.getProject().getDeadline()) < 0) {
					if (
						MapScreen.getInstance().popup != null &&
						closePopup
					) {
						MapScreen.getInstance().popup.close();
					}
					dialog = new PopupDialog(
						dialogTable,
						T.get(
							"PROJECT_TASK_ASSIGN_CONFIRMATION_DIALOG_DEADLINE_WARNING_TEXT",
							toString(),
							task.toShortString(),
							task.getProject().toString(),
							task.getProject().category.toString(),
							task.getProject().getDeadline().toString()
						),
						300
					);
				}
			}
		}
		// The floored stat is compared with the rounded-up minimum: a work quality of 59.8 becomes
		// 59 and a minimum of 59.2 becomes 60, so the warning shows.
		if (
			dialog == null &&
			task.getProject().hasMinimumQuality() &&
			MathUtils.floor(getStat("work_quality")) < MathUtils.ceil(task.getProject().getMinimumQuality())
		) {
			if (
				MapScreen.getInstance().popup != null &&
				closePopup
			) {
				MapScreen.getInstance().popup.close();
			}
			dialog = new PopupDialog(
				dialogTable,
				T.get(
					"PROJECT_TASK_ASSIGN_CONFIRMATION_DIALOG_QUALITY_WARNING_TEXT",
					toString(),
					MathUtils.floor(getStat("work_quality")),
					task.getProject().toString(),
					task.getProject().category.toString(),
					MathUtils.ceil(task.getProject().getMinimumQuality())
				),
				300
			);
		}
		// Yes runs the assignment and No only plays the cancel sound, so the task stays unchanged.
		if (dialog != null) {
			TextButton okayButton = dialog.addButton(T.get("PROJECT_TASK_ASSIGN_CONFIRMATION_YES_BUTTON"));
			okayButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					SoundPlayer.play("button_click");
					if (okayRunnable != null) {
                        okayRunnable.run();
					}
				}
			});
			TextButton cancelButton = dialog.addButton(T.get("PROJECT_TASK_ASSIGN_CONFIRMATION_NO_BUTTON"));
			cancelButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					SoundPlayer.play("cancel");
				}
			});

			dialog.show();
		} else {
			// With no warning, the assignment goes ahead at once without a dialog.
			if (okayRunnable != null) {
                okayRunnable.run();
			}
		}
	}

	/**
	 * Opens project submission dialog
	 */
	public void openProjectSubmitDialog() {
		// Needs an active assignment and a live map screen; any open popup is closed before the
		// overview opens.
		if (
			this.isAssignedToAny() &&
			MapScreen.getInstance() != null
		) {
			if (MapScreen.getInstance().popup != null) {
				MapScreen.getInstance().popup.close();
			}

			new ProjectOverviewDialog(
				MapScreen.getInstance(),
				getProject(),
				MapScreen.getInstance().uiPopupTable
			);
		}
	}

    /**
	 * Calculates work progress in a given timeframe
	 * @param timer float The timeframe in which the work progress should be calculated
	 * @param stats String[] Stats to be used in calculation
	 */
	public float calculateWorkProgress(float timer, String... stats) {
		float fullWork = 24f;
		float formula = 1f;

		// Each stat is multiplied in and then divided by 100 once per stat, so the factor is the
		// product of the stat fractions; energy 50 alone gives 0.5.
		for (String stat : stats) {
			formula *= getStat(stat);
		}
		for (String stat : stats) {
			formula /= 100f;
		}

		// Scaled by 100 / 24: a timer of 3 with factor 0.5 gives 3 × 0.5 × 100 / 24 = 6.25.
		float total = (timer * formula * 100) / fullWork;

		return total;
	}

	/**
	 * Calculates remaining project task time.
	 * @param projectTask ProjectTask
	 */
	public float calculateRemainingTaskHours(ProjectTask projectTask)  {
		if (projectTask.isCompleted()) return 0;

		// Remaining progress doubled, divided by the energy-based rate for a timer of 3. At 50%
		// progress and energy 50: (100 − 50) × 2 / 6.25 = 16 hours. Zero energy divides by zero
		// and gives an infinite result.
		return ((100-projectTask.getProgress())*2) / calculateWorkProgress(3f, "energy");
	}

	/**
	 * Increases work progress by calculating deltas in work stats
	 * @param delta float Delta
	 */
	public void addWorkProgress(float delta) {
		// The work progress itself is computed by the script's addWorkProgress function.
		executeFunction("addWorkProgress", this, delta);
	}

	public float setStat(int stat, int amount) {
		// The index is first mapped through the statistics table to the statistic id, which is
		// what indexes stats.
		stat = CharacterStatisticsLoader.getCharStats()[stat].id;

		// Negative amounts become 0, but the cap is not applied here.
		if (amount < 0) amount = 0;

		stats[stat] = amount;
		return stats[stat];
	}

	public float setStat(String keyName, int amount) {
		int stat = CharacterStatisticsLoader.getId(keyName);

		if (amount < 0) amount = 0;

		stats[stat] = amount;
		return stats[stat];
	}

	/**
	 * @param stat int
	 * @return stat float
	 */
	public float addStat(int stat, float amount) {
		stat = CharacterStatisticsLoader.getCharStats()[stat].id;
		// Clamped to 0 and the per-stat cap: 70 plus 20 with a cap of 80 stores 80.
		if (stats[stat] + amount < 0) {
			stats[stat] = 0;
		} else if (stats[stat] + amount > statCaps[stat]) {
			stats[stat] = statCaps[stat];
		} else {
			stats[stat] += amount;
		}

		return stats[stat];
	}

	/**
	 * @param stat int
	 * @return stat float
	 */
	public float subStat(int stat, float amount) {
		stat = CharacterStatisticsLoader.getCharStats()[stat].id;
		if (stats[stat] - amount < 0) {
			stats[stat] = 0;
		} else if (stats[stat] - amount > maxStat()) {
			stats[stat] = maxStat();
		} else {
			stats[stat] -= amount;
		}

		return stats[stat];
	}

	public float addStat(String keyName, float amount) {
		int stat = CharacterStatisticsLoader.getId(keyName);
		if (stats[stat] + amount < 0) {
			stats[stat] = 0;
		} else if (stats[stat] + amount > statCaps[stat]) {
			stats[stat] = statCaps[stat];
		} else {
			stats[stat] += amount;
		}

		return stats[stat];
	}

	public float subStat(String keyName, float amount) {
		int stat = CharacterStatisticsLoader.getId(keyName);
		if (stats[stat] - amount < 0) {
			stats[stat] = 0;
		} else if (stats[stat] - amount > maxStat()) {
			stats[stat] = maxStat();
		} else {
			stats[stat] -= amount;
		}

		return stats[stat];
	}

	/**
	 * @param stat int
	 * @return stat float
	 */
	public float getStat(int stat) {
		// When the stats array is shorter than the statistic id, the statistic's default cap is
		// returned instead.
		int statId = CharacterStatisticsLoader.getCharStats()[stat].id;
		if (stats.length > statId) {
			return stats[statId];
		} else {
			return CharacterStatisticsLoader.getCharStats()[stat].defaultCap;
		}
	}

	/**
	 * @param stat int
	 * @return stat and cap String
	 */
	public String getStatString(int stat) {
		int statId = CharacterStatisticsLoader.getCharStats()[stat].id;
		if (stats.length > statId) {
			// Both values are floored, giving text such as 42/80.
			return Integer.toString(MathUtils.floor(stats[statId])) + "/" + Integer.toString(MathUtils.floor(statCaps[statId]));
		} else {
			return CharacterStatisticsLoader.getCharStats()[stat].initialValue + "/" + CharacterStatisticsLoader.getCharStats()[stat].defaultCap;
		}
	}

	public String getStatString(String keyName) {
		int statId = CharacterStatisticsLoader.getByName(keyName).id;
		if (stats.length > statId) {
			return Integer.toString(MathUtils.floor(stats[statId])) + "/" + Integer.toString(MathUtils.floor(statCaps[statId]));
		} else {
			return CharacterStatisticsLoader.getByName(keyName).initialValue + "/" + CharacterStatisticsLoader.getByName(keyName).defaultCap;
		}
	}

	/**
	 * @param keyName String
	 * @return name String
	 */
	public String getStatName(String keyName) {
		return CharacterStatisticsLoader.getByName(keyName).getName();
	}

	/**
	 * @param stat int
	 * @return name String
	 */
	public String getStatName(int stat) {
		return CharacterStatisticsLoader.getCharStats()[stat].getName();
	}

	/**
	 * @param keyName String
	 * @return stat float
	 */
	public float getStat(String keyName) {
		// Unlike getStat(int), the key's id indexes stats directly, with no length check.
		return stats[CharacterStatisticsLoader.getId(keyName)];
	}

	/**
	 * @param keyName String
	 * @return stat cap float
	 */
	public float getStatCap(String keyName) {
		return statCaps[CharacterStatisticsLoader.getId(keyName)];
	}

	public int maxStat() {
		return CharacterStatisticsLoader.maxValue();
	}

	/**
	 * Only the caps are recomputed; stats already above a lowered cap keep their value until
	 * addStat or maxOutStat runs.
	 */
	public void calculateStatCaps() {
		for (int i = 0; i < CharacterStatisticsLoader.length(); i++) {
			calculateStatCap(i);
		}
	}

	public float calculateStatCap(int id) {
		CharacterStatistic stat = CharacterStatisticsLoader.getById(id);
		return calculateStatCap(stat);
	}

	public float calculateStatCap(String keyName) {
		CharacterStatistic stat = CharacterStatisticsLoader.getByName(keyName);
		return calculateStatCap(stat);
	}

	public float calculateStatCap(CharacterStatistic stat) {
		if (stat == null) return 0f;

		// Each cap starts at the default and adds each perk's modifier for this stat.
		statCaps[stat.id] = stat.defaultCap;

		for (Perk perk : new SnapshotArray<Perk>(perks)) {
			// A targeted perk with a radius counts only while its target is at work, alive, on
			// exactly the same story, in the same non-null room as this character and within the
			// Euclidean radius. A target 3 and 4 tiles away is 5 away, so it counts for a radius
			// of 5.
			if (perk.hasTarget && perk.getTargetRadius() > 0) {
				GameCharacter target = perk.getTarget();

				if (
					target != null &&
					target.isAtWork &&
					!target.isDead &&
					target.storyNum == storyNum
				) {
					Room targetRoom = target.getCurrentRoom();
					Room currentRoom = getCurrentRoom();

					if (
						targetRoom != null &&
						currentRoom == targetRoom &&
						Math.hypot(x - target.x, y - target.y) <= perk.getTargetRadius()
					) {
						statCaps[stat.id] += perk.getStatModifier(stat.keyName);
					}
				}
			} else {
				statCaps[stat.id] += perk.getStatModifier(stat.keyName);
			}
		}

		// Perks can lift a cap no higher than maxStat: a default of 80 with modifiers +10 and +15
		// gives 105, which becomes 100 if maxStat is 100.
		if (statCaps[stat.id] > maxStat()) {
			statCaps[stat.id] = maxStat();
		}

		return statCaps[stat.id];
	}

	public void maxOutStats() {
		for (int i = 0; i < CharacterStatisticsLoader.length(); i++) {
			maxOutStat(i);
		}
	}

	/**
	 * @param id int
	 * @return stat float
	 */
	public float maxOutStat(int id) {
		// Uses the raw index as the stats and caps index, without mapping it through the
		// statistics table.
		stats[id] = statCaps[id];

		if (stats[id] > maxStat()) stats[id] = maxStat();

		return stats[id];
	}

	/**
	 * Get a relationship type randomly based on the probabilities of each type and own,
	 * and a random seed.
	 * @param target Character
	 * @return relationship type
	 */
	public RelationshipType getRelationshipType(GameCharacter target) {
		// Seeds the shared MathUtils generator from both characters' hash codes, so the same pair
		// gets the same draw while those hash codes are unchanged.
		MathUtils.random.setSeed(31 + hashCode() * 31 + target.hashCode());
		float totalProbability = 0;
		for (RelationshipType relationshipType : RelationshipType.values()) {
			totalProbability += relationshipType.getProbability();
		}

		// Picks a type by subtracting probabilities: with weights 10, 30 and 60 and a roll of 35,
		// the first fails (35 ≥ 10, leaving 25) and the second wins (25 < 30).
		float randomValue = MathUtils.random(0, totalProbability);
		RelationshipType chosenRelationshipType = RelationshipType.NEUTRAL;
		for (RelationshipType relationshipType : RelationshipType.values()) {
			if (randomValue < relationshipType.getProbability()) {
				if (relationshipType == RelationshipType.LOVE) {
					// A LOVE draw rolls again from 0 to 100 with a seed from this character alone.
					// Same gender keeps LOVE below 4 and otherwise gives LIKE; different gender
					// gives LIKE below 2 and otherwise keeps LOVE.
					MathUtils.random.setSeed(31 + hashCode() * 31);
					float randomValue2 = MathUtils.random(0, 100);

					if (gender == target.gender) {
						if (randomValue2 < 2) {
							chosenRelationshipType = relationshipType;
						} else if (randomValue2 < 4) {
							chosenRelationshipType = relationshipType;
						} else {
							chosenRelationshipType = RelationshipType.LIKE;
						}
					} else {
						if (randomValue2 < 2) {
							chosenRelationshipType = RelationshipType.LIKE;
						} else if (randomValue2 < 4) {
							chosenRelationshipType = relationshipType;
						} else {
							chosenRelationshipType = relationshipType;
						}
					}
				} else {
					chosenRelationshipType = relationshipType;
				}
				break;
			} else {
				randomValue -= relationshipType.getProbability();
			}
		}

		// The shared generator is reseeded from a fresh Random, so later random calls elsewhere do
		// not continue from this pair's seed.
		MathUtils.random.setSeed(new Random().nextLong());

		return chosenRelationshipType;
	}

	public boolean isRelationshipType(String relationshipTypeId, GameCharacter target) {
		return RelationshipType.get(relationshipTypeId) == getRelationshipType(target);
	}

	/**
	 * Get relationPower randomly based on a random seed.
	 * @param target Character
	 * @return relationPower float
	 */
	public float getRelationshipPower(GameCharacter target) {
		// The pair seed makes the power repeatable: a value between a lower bound from 0 to 50 and
		// an upper bound from 50 to 100.
		MathUtils.random.setSeed(31 + hashCode() * 31 + target.hashCode());
		float power = MathUtils.random(
			MathUtils.random(0, 50),
			MathUtils.random(50, 100)
		);

		MathUtils.random.setSeed(new Random().nextLong());

		return power;
	}

	/**
	 * Gets relationship value to target Character
	 * @param target Character
	 */
	public float getRelationshipValue(GameCharacter target) {
		if (target == null) return 0;

		// Characters with no recorded value, and a null target, count as 0.
		return relationshipValues.get(target.id, (float)0);
	}

	/**
	 * Adds a relationship value to target Character
	 * @param target Character
	 * @param value float
	 */
	public void addRelationshipValue(GameCharacter target, float value) {
		if (target != null) {
			// Values are clamped to 0 to 100: 90 plus 25 stores 100.
			relationshipValues.put(
				target.id,
				MathUtils.clamp(
					relationshipValues.get(target.id, (float)0) + value,
					0,
					100
				)
			);
		}
	}

	/**
	 * Subtracts a relationship value to target Character
	 * @param target Character
	 * @param value float
	 */
	public void subRelationshipValue(GameCharacter target, float value) {
		if (target != null) {
			relationshipValues.put(
				target.id,
				MathUtils.clamp(
				    relationshipValues.get(target.id, (float)0) - value,
				    0,
				    100
				)
			);
		}
	}

	/**
	 * Sets a relationship value to target Character
	 * @param target Character
	 * @param value float
	 */
	public void setRelationshipValue(GameCharacter target, float value) {
		if (target != null) {
			relationshipValues.put(target.id, MathUtils.clamp(value, 0, 100));
		}
	}

	public void addPerk(String perkId) {
		Perk perk = PerksLoader.get(perkId);
		if (perk != null) {
			addPerk(perk);
		}
	}

	public Perk addPerkWithTarget(String perkId, GameCharacter target) {
		Perk perk = PerksLoader.get(perkId);

		if (perk != null) {
			// A targeted perk is copied before the target is set, so the loader's own instance
			// stays without a target.
			if (target != null && perk.hasTarget) {
				Perk newPerk = new Perk(perk);
				newPerk.setTarget(target);

				addPerk(newPerk);
				return newPerk;
			} else {
				addPerk(perk);
				return perk;
			}
		}
		return null;
	}

	/**
	 * Adds a perk
	 * @param perk Perk
	 */
	public void addPerk(Perk perk) {
		// Duplicates are decided by equals; a new perk triggers a recalculation of every stat cap.
		if (
			perk != null &&
			!perks.contains(perk, false)
		) {
			perks.add(perk);

			if (perk.hasTarget && perk.getTargetRadius() > 0) {
				hasTargetPerks = true;
			}

			calculateStatCaps();
		}
	}

	public boolean canAddPerk(String perkId) {
		Perk perk = PerksLoader.get(perkId);

		if (perk != null) {
			// A perk id the loader does not know cannot be added.
			return !PerksLoader.isConflicting(perk, perks) && !perk.isConflictingWithJob(occupation.job);
		} else {
			return false;
		}
	}

	public boolean canAddPerkWithTarget(String perkId, GameCharacter target) {
		Perk perk = PerksLoader.get(perkId);

		if (perk != null) {
			if (target != null && perk.hasTarget) {
				Perk newPerk = new Perk(perk);
				newPerk.setTarget(target);

				return !PerksLoader.isConflicting(newPerk, perks) && !newPerk.isConflictingWithJob(occupation.job);
			} else {
				return !PerksLoader.isConflicting(perk, perks) && !perk.isConflictingWithJob(occupation.job);
			}
		} else {
			return false;
		}
	}

	public boolean canAddPerk(Perk perk) {
		return !PerksLoader.isConflicting(perk, perks) && !perk.isConflictingWithJob(occupation.job);
	}

	/**
	 * Unknown ids pass null to removePerk, which then does nothing unless a null entry is in the
	 * list.
	 */
	public void removePerk(String perkId) {
		removePerk(PerksLoader.get(perkId));
	}

	public void removePerk(Perk perk) {
		if (perks.contains(perk, false)) {
			perks.removeValue(perk, false);

			// The targeted-perk flag is rebuilt from the remaining perks rather than cleared,
			// because other targeted perks may remain.
			hasTargetPerks = false;
			for (Perk tmpPerk : perks) {
				if (tmpPerk.hasTarget && tmpPerk.getTargetRadius() > 0) {
					hasTargetPerks = true;
					break;
				}
			}

			calculateStatCaps();
		}
	}

	/**
	 * The copy with the target is matched against the list through removePerk, which relies on
	 * Perk.equals.
	 */
	public void removePerkWithTarget(String perkId, GameCharacter target) {
		Perk perk = PerksLoader.get(perkId);

		if (perk != null) {
			if (target != null && perk.hasTarget) {
				Perk newPerk = new Perk(perk);
				newPerk.setTarget(target);

				removePerk(newPerk);
			} else {
				removePerk(perk);
			}
		}
	}

	/**
	 * Matches perk ids ignoring case.
	 */
	public boolean hasPerk(String perkId) {
		for (Perk perk : perks) {
			if (perk.id.equalsIgnoreCase(perkId)) {
				return true;
			}
		}

		return false;
	}

	public boolean hasPerk(Perk perk) {
		if (perk == null) {
			return false;
		}

		return perks.contains(perk, false);
	}

	/**
	 * Requires a target and compares it with each targeted perk's target through equals.
	 */
	public boolean hasPerkWithTarget(String perkId, GameCharacter target) {
		if (target != null) {
			for (Perk perk : perks) {
				if (
					perk.id.equalsIgnoreCase(perkId) &&
					perk.hasTarget &&
					perk.getTarget().equals(target)
				) {
					return true;
				}
			}
		}

		return false;
	}

	public int getPerkCount() {
		return perks.size;
	}

	/**
	 * Floors rather than rounds, unlike the cache and neighbour checks, so x = 4.7 is tile 4.
	 */
	public int getTileX() {
		return MathUtils.floor(this.x);
	}
	public int getTileY() {
		return MathUtils.floor(this.y);
	}
	public int getStoryNum() {
		return MathUtils.floor(this.storyNum);
	}

	public int getStateLiking(CharacterStateType stateType) {
		return getStateLiking(stateType.getKey());
	}

	public int getStateLiking(String stateKey) {
		// A stored liking is shifted by its modifier and clamped to the type's range, or 0 to 100
		// for an unknown type: 70 plus 20 with a maximum of 80 gives 80.
		if (stateTypeLikings.containsKey(stateKey)) {
			int modifier = 0;
			int minLiking = 0;
			int maxLiking = 100;

			CharacterStateType stateType = CharacterStateTypeLoader.get(stateKey);
			if (stateType != null) {
				minLiking = stateType.getMinLiking();
				maxLiking = stateType.getMaxLiking();
			}

			if (stateTypeLikingModifiers.containsKey(stateKey)) {
				modifier = stateTypeLikingModifiers.get(stateKey);
			}

			return MathUtils.clamp(
				stateTypeLikings.get(stateKey) + modifier,
				minLiking,
				maxLiking
			);
		} else {
			if (CharacterStateTypeLoader.get(stateKey) != null) {
				CharacterStateType stateType = CharacterStateTypeLoader.get(stateKey);

				// A missing liking for a known type is drawn at random within the type's range and
				// stored, so later calls return the same base value.
				int random = MathUtils.random(
					stateType.getMinLiking(),
					stateType.getMaxLiking()
				);
				stateTypeLikings.put(
					stateType.getKey(),
					random
				);

				return random;
			} else {
				// Unknown state keys fall back to a neutral 50 without storing anything.
				return 50;
			}
		}
	}

	public void setStateLiking(String stateKey, int value) {
		stateTypeLikings.put(stateKey, value);
	}

	public void setStateModifiers() {
		for (CharacterStateType type : CharacterStateTypeLoader.getAll()) {
			// Each state type gets a fresh random modifier between minStateTypeLikingModifier and
			// maxStateTypeLikingModifier, inclusive.
			int random = MathUtils.random(minStateTypeLikingModifier, maxStateTypeLikingModifier);

			stateTypeLikingModifiers.put(
				type.getKey(),
				random
			);

			// addState recalculates the priority of the existing state, so priorities reflect the
			// new modifiers.
			addState(type);
		}
	}

	/**
	 * Gets base class occupation
	 * @return job Occupation
	 */
	public Occupation getMainOccupation() {
		return occupation;
	}

	/**
	 * @param jobId
	 * @return jobIs boolean
	 */
	public boolean jobIs(String jobId) {
		// A job counts as held when it is the main job or a key in the job bonuses of the main job
		// or of any perk.
		if (occupation.job.isId(jobId)) {
			return true;
		}
		for (String subJobId : occupation.job.jobBonus.keys()) {
			if (subJobId.equals(jobId)) {
				return true;
			}
		}
		for (Perk perk : new SnapshotArray<Perk>(perks)) {
			for (String perkJobId : perk.jobBonus.keys()) {
				if (perkJobId.equals(jobId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @param job Job
	 * @return jobLevel byte
	 */
	public byte getJobLevel(Job job) {
		return getJobLevel(job.getId());
	}

	/**
	 * @param jobId String
	 * @return jobLevel byte
	 */
	public byte getJobLevel(String jobId) {
		// Starts from the main level when the main job matches. A bonus level of 0 means the main
		// occupation's level; a higher bonus raises the result. Main level 3 with a project
		// manager perk bonus of 5 gives 5. A 0 entry resets the level to the main level even after
		// a higher entry.
		byte level = 0;
		if (occupation.job.isId(jobId)) {
			level = occupation.level;
		}
		for (String subJobId : occupation.job.jobBonus.keys()) {
			if (subJobId.equals(jobId)) {
				if (occupation.job.jobBonus.get(subJobId) == 0) {
					level = occupation.level;
				}
				if (occupation.job.jobBonus.get(subJobId) > level) {
					level = occupation.job.jobBonus.get(subJobId);
				}
			}
		}
		for (Perk perk : new SnapshotArray<Perk>(perks)) {
			for (String perkJobId : perk.jobBonus.keys()) {
				if (perkJobId.equals(jobId)) {
					if (perk.jobBonus.get(perkJobId) == 0) {
						level = occupation.level;
					}
					if (perk.jobBonus.get(perkJobId) > level) {
						level = perk.jobBonus.get(perkJobId);
					}
				}
			}
		}
		return level;
	}

	/**
	 * Adds experience to base class occupation
	 * @param experience int
	 */
	public int addExperience(int experience) {
		// Experience goes to the main occupation, which also receives this character.
		return occupation.addExperience(experience, this);
	}

	/**
	 * Gets base class experience
	 * @return experience int
	 */
	public int getExperience() {
		return occupation.experience;
	}

	public Array<GameCharacter> getNeighbours() {
		Array<GameCharacter> neighbours = new Array<GameCharacter>();

		// Only the four orthogonal tiles, with company-filtered lookups, are checked. A character
		// counts when alive, at work, on the same rounded story, exactly one rounded tile away on
		// one axis and in the same room.
		if (company != null) {
			SnapshotArray<GameCharacter> allCharacters = new SnapshotArray<GameCharacter>(
				map.getCharacters().getAllAtPosition(x-1, y, MathUtils.floor(storyNum), company)
			);
			allCharacters.addAll(map.getCharacters().getAllAtPosition(x+1, y, MathUtils.floor(storyNum), company));
			allCharacters.addAll(map.getCharacters().getAllAtPosition(x, y-1, MathUtils.floor(storyNum), company));
			allCharacters.addAll(map.getCharacters().getAllAtPosition(x, y+1, MathUtils.floor(storyNum), company));

			for (GameCharacter character : allCharacters) {
				if (
					character != this &&
					!character.isDead &&
					character.isAtWork &&
					MathUtils.round(character.storyNum) == MathUtils.round(storyNum)
				) {
					// Check for side by side
					if (
						MathUtils.round(character.x) == MathUtils.round(x) &&
						(
							MathUtils.round(character.y)-1 == MathUtils.round(y) ||
							MathUtils.round(character.y)+1 == MathUtils.round(y)
						)
					) {
						// Same-room test through the company, on rounded coordinates; the contains
						// check avoids duplicates when a character shows up in more than one
						// lookup.
						if (
							company.isAreaSameRoom(
								MathUtils.round(character.x), MathUtils.round(character.y),
								MathUtils.round(x), MathUtils.round(y),
								MathUtils.round(storyNum)
							) && !neighbours.contains(character, false)
						) {
							neighbours.add(character);
						}
					// Check for up down
					} else if (
						MathUtils.round(character.y) == MathUtils.round(y) &&
						(
							MathUtils.round(character.x)-1 == MathUtils.round(x) ||
							MathUtils.round(character.x)+1 == MathUtils.round(x)
						)
					) {
						if (
							company.isAreaSameRoom(
								MathUtils.round(character.x), MathUtils.round(character.y),
								MathUtils.round(x), MathUtils.round(y),
								MathUtils.round(storyNum)
							) && !neighbours.contains(character, false)
						) {
							neighbours.add(character);
						}
					}
				}
			}
		}

		return neighbours;
	}

	public Array<GameCharacter> getNeighboursInRadius(int radius) {
		Array<GameCharacter> neighbours = new Array<GameCharacter>();

		if (company != null) {
			Array<GameCharacter> allCharacters = new Array<GameCharacter>();
			
			// Scans the (2r + 1)² square around the floored tile: radius 2 covers 25 tiles,
			// including the character's own tile.
			for (int y = MathUtils.floor(this.y) - radius; y <= MathUtils.floor(this.y) + radius; y++) {
				for (int x = MathUtils.floor(this.x) - radius; x <= MathUtils.floor(this.x) + radius; x++) {
					allCharacters.addAll(map.getCharacters().getAllAtPosition(x, y, MathUtils.floor(storyNum), company));
				}
			}

			// The character itself, dead ones, absent ones and other stories are skipped. A
			// candidate must share a room with this character according to the map's rooms, and
			// each one is listed once.
			for (GameCharacter character : allCharacters) {
				if (
					character != this &&
					!character.isDead &&
					character.isAtWork &&
					MathUtils.round(character.storyNum) == MathUtils.round(storyNum)
				) {
					// Only characters in the same room
					if (map.getRooms().arePositionsSameRoom(MathUtils.floor(this.x), MathUtils.floor(this.y), MathUtils.floor(character.x), MathUtils.floor(character.y), MathUtils.round(storyNum)) && !neighbours.contains(character, false)) {
						neighbours.add(character);
					}
				}
			}
		}

		return neighbours;
	}

	/**
	 * Sets the direction of the character only while idle
	 * @param x
	 * @param y
	 *
	 * @return direction int
	 */
	 @Override
	public int setDirection(float x, float y) {
		// Turning is allowed only while plain idle or idle with a tool, so sitting, working and
		// other rows keep their facing.
		if (
			currentAnimation != 0 &&
			currentAnimation != ANIMATION_IDLE_WITH_TOOL
		) {
			return direction;
		}
		return super.setDirection(x, y);
	}

	/**
	 * If we aren't talking to anyone we'll greet the character calling function
	 * @param character
	 */
	public void greet(GameCharacter character) {
		// A greeting is sent only while this character is not already in a conversation.
		if (talkingToCharacter == null) {
			dispatchMessage(character, MessageType.GREET.ordinal(), null);
		}
	}

	public void dating() {
		// Broadcast without a receiver, handled through the message dispatcher.
		dispatchMessage(MessageType.DATING.ordinal(), null);
	}

	/**
	 * Adds Quickmenu buttons for the character
	 * @param quickmenu Quickmenu
	 */
	public void addQuickMenuButtons(Quickmenu quickmenu) {
		executeFunction("addQuickmenuButtons", quickmenu, this);
	}

	public Company getCompany() {
		return company;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompany(Company company) {
		// Only the object link changes; companyId, which isEmployed and write depend on, is left
		// as it is.
		this.company = company;
	}

	public boolean companyIs(Company company) {
        // A null company is compared as the empty id, which matches unemployed characters.
        if (company == null) {
			return companyIs("");
		} else {
			return companyIs(company.getId());
		}
	}

	public boolean companyIs(String id) {
        // A null or empty id matches a null or empty companyId. Any other id needs a companyId
        // that is set and equal to it.
        if (id == null) {
            if (companyId == null) {
                return true;
            } else if (companyId.equals("")) {
                return true;
            } else {
                return false;
            }
        } else {
            if (id.equals("")) {
                if (companyId == null) {
                    return true;
                } else if (companyId.equals("")) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if (companyId == null) {
                    return false;
                } else if (companyId.equals("")) {
                    return false;
                }
            }
			if (id.equals(companyId)) {
				return true;
			} else {
				return false;
			}
		}
	}

	public boolean hasCompany() {
		return company != null;
	}

    /**
	 * @param path DefaultGraphPath<FlatTiledNode>
	 */
	@Override
	public void setPath(DefaultGraphPath<FlatTiledNode> path, int endDirection) {
        // A dead character always ends up with no path and end direction −1.
        if (!isDead()) {
		    super.setPath(path, endDirection);
        } else {
            super.setPath(null, -1);
        }
	}

	public boolean canLevelUp() {
		return getMainOccupation().canLevelUp();
	}

	public int getDaysOfEmployement() {
		// Whole days since hiring: 2,000 minutes gives floor(1.39) = 1.
		return MathUtils.floor(hiringDate.getMinuteDifference(MainDateTime.dateTime)/1440f);
	}

	/**
	 * Gets backpack contents
	 * @return contents SnapshotArray<FurnitureItem>
	 */
	public SnapshotArray<FurnitureItem> getBackpackContents() {
		// Each backpack accessor creates an empty backpack when the field is null instead of
		// failing.
		if (backpack == null) {// Should never get here...
			backpack = new Backpack();
		}
		return backpack.getAll();
	}

	/**
	 * Add backpack item
	 * @param categoryId String Category name
	 * @param furnitureId String Item ID
	 */
	public FurnitureItem addToBackpack(String categoryId, String furnitureId) {
		if (backpack == null) {// Should never get here...
			backpack = new Backpack();
		}

		// A new item is created from the base's first placement type at 0, 0, 0 with no company.
		// When backpack.add refuses it, null is returned and the item is not kept here.
		FurnitureBase furnitureBase = map.getFurniture().getFurnitureBase(categoryId, furnitureId);
		FurniturePlacementType placementType = furnitureBase.placement.first();
		FurnitureItem furnitureItem = map.getFurniture().createFurniture(
			0,
			0,
			0,
			0,
			placementType,
			furnitureBase,
			null
		);
		if (backpack.add(furnitureItem)) {
			return furnitureItem;
		} else {
			return null;
		}
	}
 
	/**
	 * Add backpack item
	 * @param furnitureItem FurnitureItem Item ID
	 */
	public boolean addToBackpack(FurnitureItem furnitureItem) {
		if (furnitureItem == null) {
			return false;
		}

		if (backpack == null) {// Should never get here...
			backpack = new Backpack();
		}
		return backpack.add(furnitureItem);
	}

	/**
	 * Remove backpack item
	 * @param furnitureItem FurnitureItem Item to be removed
	 */
	public boolean removeFromBackpack(FurnitureItem furnitureItem) {
		if (furnitureItem == null) {
			return false;
		}

		if (backpack == null) { // Should never get here...
			backpack = new Backpack();
		}

		// Removing the equipped item unequips it first, so equippedTool never points to an item
		// outside the backpack.
		if (equippedTool != null && equippedTool.equals(furnitureItem)) {
			unequipTool();
		}

		return backpack.remove(furnitureItem);
	}

	/**
	 * Get an item from backpack
	 * @param categoryId String Category name
	 * @param furnitureId String Item ID
	 */
	public FurnitureItem getFromBackpack(String categoryId, String furnitureId) {
		if (backpack == null) { // Should never get here...
			backpack = new Backpack();
		}

		SnapshotArray<FurnitureItem> furnitureItems = backpack.getAll();

		// Returns the first item matching both category and id, or null.
		for (FurnitureItem furnitureItem : furnitureItems) {
			if (furnitureItem.category.equals(categoryId) && furnitureItem.id.equals(furnitureId)) {
				return furnitureItem;
			}
		}

		return null;
	}

	/**
	 * Get backpack item count
	 */
	public int getBackpackItemCount() {
		if (backpack == null) { // Should never get here...
			backpack = new Backpack();
		}

		return backpack.getCount();
	}

	/**
	 * Get backpack size
	 */
	public int getBackpackSize() {
		if (backpack == null) { // Should never get here...
			backpack = new Backpack();
		}

		return backpack.getSize();
	}

	/**
	 * Drops backpack items that have issues onto the map around the character
	 */
	public void dropIssuesFromBackpack() {
		// Only items with issues are dropped; an item stays in the backpack when no spot is found
		// around the character's tile.
		for (FurnitureItem furnitureItem : backpack.getAll()) {
			if (furnitureItem.hasIssues()) {
				if (map.getFurniture().addOrCombineAroundPosition(
					MathUtils.floor(x),
					MathUtils.floor(y),
					MathUtils.floor(storyNum),
					direction,
					furnitureItem
				)) {
					backpack.remove(furnitureItem);
				}
			}
		}
	}

	/**
	 * @return Tool equipped boolean
	 */
	public boolean isToolEquipped() {
		// An equipped item counts only when its base is a tool, which is also what loadToolTexture
		// composes for.
		if (
			equippedTool != null &&
			equippedTool.getFurnitureBase().isTool()
		) {
			return true;
		}

		return false;
	}

	/**
	 * @param tool FurnitureItem
	 */
	public void equipTool(FurnitureItem tool) {
		// Equipping composes or reuses the tool sheet at once, or flags it for the main thread.
		equippedTool = tool;
		loadToolTexture();
	}

	public void unequipTool() {
		// Textures and animation rows are left as they are; isToolEquipped turning false is what
		// stops the tool animations.
		equippedTool = null;
	}

	/**
	 * Gets equipped tool
	 * @return Equipped tool FurnitureItem
	 */
	public FurnitureItem getEquippedTool() {
		return equippedTool;
	}
	
    public void setTwitchId(String id) {
        twitchId = id;
    }
    
    /**
	 * @return Is character from Twitch chat boolean
	 */
    public boolean isFromTwitch() {
    	// An empty twitchId counts as unset.
    	return twitchId != null && !twitchId.equals("");
    }
    
    /**
     * Set character chat comment
     * 
     * @param comment String
     */
	public void setChatComment(String comment) {
		chatComment = comment;
	}

	/**
	 * Get character chat comment
	 * 
	 * @return String Chat comment
	 */
	public String getChatComment() {
		return chatComment;
	}

	/**
	 * hasChatComment
	 * 
	 * @return boolean
	 */
	public boolean hasChatComment() {
		if (chatComment != null) {
			// Whitespace-only comments count as none, and matching is case-insensitive.
			return !chatComment.trim().equalsIgnoreCase("");
		}
		return false;
	}
	
	public void dispatchMessage(Telegraph receiver, int type, Object extraInfo) {
		// Sent with no delay through the map screen's dispatcher, so a live MapScreen instance is
		// required.
		MapScreen.getInstance().messageDispatcher.dispatchMessage(0, this, receiver, type, extraInfo);
	}

	public void dispatchMessage(int type, Object extraInfo) {
		MapScreen.getInstance().messageDispatcher.dispatchMessage(0, this, type, extraInfo);
	}

	@Override
	public boolean handleMessage(Telegram msg) {
		// The script gets the message first; if its first result is true, the message is consumed
		// and the state machine never sees it.
		executeFunction("handleDispatcherMessage", this, msg);
		if (getScriptResults().arg1().toboolean()) {
			return true;
		}

		return stateMachine.handleMessage(msg);
	}

    public String getName() {
        return name;
    }

	@Override
	public String toString() {
		// Used in calendar events and dialogs.
		return name;
	}

	public void setPerk(int index, Perk perk) {
		// Replaces the entry in place without recalculating stat caps or hasTargetPerks.
		perks.set(index, perk);
	}

	/**
	 * Gets perk SnapshotArray
	 * @return perks SnapshotArray<Perk>
	 */
	public SnapshotArray<Perk> getPerks() {
		// Returns a new SnapshotArray, so adding to or removing from the result does not change
		// this character's perks.
		return new SnapshotArray<Perk>(perks);
	}

    public boolean hasTargetPerks() {
        return hasTargetPerks;
    }

	public void setBiography() {
		// The seed is (31 + name hash) × 31 + 300, placed on the shared generator before
		// BiographyLoader.getRandom is called.
		int hash = 1;
		hash = hash * 31 + name.hashCode();
		hash = hash * 31 + 300;
		MathUtils.random.setSeed(hash);
		biography = BiographyLoader.getRandom(name);
	}

	/**
	 * Gets markup text for use in texts with markup rendering
	 */
	@Override
	public String getMarkup() {
		// Markup token that refers to this character by id.
		return "<CHAR:"+id+">";
	}

	@Override
	public void write(Kryo kryo, Output output) {
		// The order of writes here is the order read expects; any change needs a matching change
		// and a version gate in read.
		super.write(kryo, output);

		output.writeString(name);
		output.writeByte(gender);
		output.writeLong(wage);
		output.writeLong(highestWage);
		output.writeBoolean(isDead);
		kryo.writeObjectOrNull(output, occupation, Occupation.class);
		kryo.writeObjectOrNull(output, birthday, GameDateTime.class);
		kryo.writeObjectOrNull(output, stats, float[].class);
		kryo.writeObjectOrNull(output, statCaps, float[].class);
		// Perks are stored as ids plus an optional target id, from the live target or else from a
		// stored target id of 0 or more. read rebuilds them through PerksLoader.
		output.writeInt(perks.size);
		for (int i = 0; i < perks.size; i++) {
			Perk perk = perks.get(i);

			output.writeString(perk.id);
			if (perk.hasTarget) {
				if (perk.getTarget() != null) {
					output.writeBoolean(true);
					output.writeLong(perk.getTarget().id);
				} else if (perk.getTargetId() >= 0) {
					output.writeBoolean(true);
					output.writeLong(perk.getTargetId());
				} else {
					output.writeBoolean(false);
				}
			} else {
				output.writeBoolean(false);
			}
		}
		kryo.writeObjectOrNull(output, comments, CharacterComments.class);
		output.writeString(statusMessage);
		output.writeBoolean(isAtWork);
		output.writeFloat(workHours);
		output.writeFloat(todaysWorkHours);
		output.writeLong(unpaidWorkWage);
		// A null bubble list and a null progress map both write a count of 0, so read always finds
		// a count.
		kryo.writeObjectOrNull(output, workChair, FurnitureItem.class);
		if (bubbles != null) {
			output.writeInt(bubbles.size);

			for (IconCategory bubble : bubbles) {
				output.writeString(bubble.name);
			}
		} else {
			output.writeInt(0);
		}
		if (bubbleProgress != null) {
			output.writeInt(bubbleProgress.size);

			for (String key : bubbleProgress.keys()) {
				output.writeString(key);
				output.writeFloat(bubbleProgress.get(key, (float)0));
			}
		} else {
			output.writeInt(0);
		}
		output.writeInt(charNumber);
		output.writeBoolean(isProcedural);
		kryo.writeObjectOrNull(output, bodyParts, GameCharacterPart[].class);
		kryo.writeObjectOrNull(output, biography, Biography.class);

		// Each state slot is preceded by a presence flag; the stack is written as a size followed
		// by its states.
		if (stateMachine.getCurrentState() != null) {
			output.writeBoolean(true);
			kryo.writeObject(output, stateMachine.getCurrentState());
		} else {
			output.writeBoolean(false);
		}
		if (stateMachine.getPreviousState() != null) {
			output.writeBoolean(true);
			kryo.writeObject(output, stateMachine.getPreviousState());
		} else {
			output.writeBoolean(false);
		}
		if (stateMachine.getGlobalState() != null) {
			output.writeBoolean(true);
			kryo.writeObject(output, stateMachine.getGlobalState());
		} else {
			output.writeBoolean(false);
		}
		if (stateMachine.getStateStack() != null) {
			output.writeBoolean(true);
			output.writeInt(stateMachine.getStateStack().size);
			for (int i = 0; i < stateMachine.getStateStack().size; i++) {
				kryo.writeObject(output, stateMachine.getStateStack().get(i));
			}
		} else {
			output.writeBoolean(false);
		}

		kryo.writeObjectOrNull(output, stateTypeLikings, stateTypeLikings.getClass());
		output.writeInt(minStateTypeLikingModifier);
		output.writeInt(maxStateTypeLikingModifier);
		kryo.writeObjectOrNull(output, stateTypeLikingModifiers, stateTypeLikingModifiers.getClass());
		kryo.writeObjectOrNull(output, stateCooldown, stateCooldown.getClass());
		kryo.writeObjectOrNull(output, talkingToCharacter, GameCharacter.class);
		output.writeInt(relationshipValues.size);
		for (long charId : relationshipValues.keys()) {
			output.writeLong(charId);
			output.writeFloat(relationshipValues.get(charId, (float)0));
		}
		kryo.writeObject(output, backpack);
		kryo.writeObjectOrNull(output, equippedTool, FurnitureItem.class);
		// Only the company id is written, and the empty string marks no employer.
		if (company != null) {
			output.writeString(company.id);
		} else {
			output.writeString("");
		}
		output.writeBoolean(movementBlockedByFurniture);
		output.writeFloat(movementBlockedTimer);
		kryo.writeObjectOrNull(output, hiringDate, GameDateTime.class);
		output.writeFloat(delayedDelta);
		// The identifier is written only when isFromTwitch is true, so read reads the string only
		// when the flag is true; chatComment is not written.
		output.writeBoolean(isFromTwitch());
		if (isFromTwitch()) {
			output.writeString(twitchId);
		}
	}

	@Override
	public void read(Kryo kryo, Input input) {
		// The script key is set before super.read, matching the constructors.
		setDefaultScriptKey("Character");
		super.read(kryo, input);

		name = input.readString();
		gender = input.readByte();
		wage = input.readLong();
		// Older saves don't store the highest wage
		if (SaveLoad.getVersion() < 1046) {
			highestWage = wage;
		} else {
			highestWage = input.readLong();
		}
		isDead = input.readBoolean();
		occupation = kryo.readObjectOrNull(input, Occupation.class);
		birthday = kryo.readObjectOrNull(input, GameDateTime.class);
		float[] stats = kryo.readObjectOrNull(input, float[].class);

		// A saved stats array shorter than the current statistics table is widened. New entries
		// take their initial value, except loyalty for the boss job, which starts at its default
		// cap; saved values are copied over the first entries.
		if (stats.length < CharacterStatisticsLoader.length()) {
			this.stats = new float[CharacterStatisticsLoader.length()];
			for (int i = 0; i < this.stats.length; i++) {
				CharacterStatistic statistic = CharacterStatisticsLoader.getById(i);
				if (statistic.keyName.equalsIgnoreCase("loyalty") && occupation.job.isId("boss")) {
					this.stats[i] = statistic.defaultCap;
				} else {
					this.stats[i] = statistic.initialValue;
				}
			}

			for (int i = 0; i < stats.length; i++) {
				this.stats[i] = stats[i];
			}
		} else {
			this.stats = stats;
		}

		// When the saved stats array was short, statCaps is widened with default caps in the same
		// way before the saved caps are copied in.
		float[] statCaps = kryo.readObjectOrNull(input, float[].class);
		if (stats.length < CharacterStatisticsLoader.length()) {
			this.statCaps = new float[CharacterStatisticsLoader.length()];
			for (int i = 0; i < this.statCaps.length; i++) {
				this.statCaps[i] = CharacterStatisticsLoader.getById(i).defaultCap;
			}

			for (int i = 0; i < statCaps.length; i++) {
				this.statCaps[i] = statCaps[i];
			}
		} else {
			this.statCaps = statCaps;
		}

		int perkArraySize = input.readInt();
		perks = new Array<Perk>();
		hasTargetPerks = false;
		for (int i = 0; i < perkArraySize; i++) {
			String perkKey = input.readString();
			long targetId = -1;

			// Target flags exist only from version 954; before that, every perk is read without a
			// target.
			if (SaveLoad.getVersion() >= 954) {
				boolean hasTarget = input.readBoolean();
				if (hasTarget) {
					targetId = input.readLong();
				}
			}

			// Ids the loader no longer knows are dropped. A stored target id of 0 or more gets a
			// copy of the perk carrying that id.
			Perk perk = PerksLoader.get(perkKey);
			if (perk != null) {
				if (targetId >= 0) {
					Perk newPerk = new Perk(perk);
					newPerk.setTargetId(targetId);

					if (newPerk.getTargetRadius() > 0) {
						hasTargetPerks = true;
					}

					perks.add(newPerk);
				} else {
					perks.add(perk);
				}
			}
		}

		// Force recalculation of stat caps
		if (SaveLoad.getVersion() <= 1044) {
			for (int i = 0; i < this.statCaps.length; i++) {
				calculateStatCap(i);
			}
		}

		comments = kryo.readObjectOrNull(input, CharacterComments.class);
		if (comments == null) {
			comments = new CharacterComments();
		}
		statusMessage = input.readString();
		isAtWork = input.readBoolean();
		workHours = input.readFloat();
		todaysWorkHours = input.readFloat();
		unpaidWorkWage = input.readLong();
		workChair = kryo.readObjectOrNull(input, FurnitureItem.class);
		// The chair's owner link is set again so both sides agree after loading.
		if (workChair != null) {
			workChair.setWorkChairOwner(this);
		}
		// From version 879, bubbles are stored by category name, and blank or unknown names are
		// skipped. From 617, stored integers are read and dropped, leaving no bubbles. Earlier
		// streams hold one integer that is skipped.
		if (SaveLoad.getVersion() >= 879) {
			bubbles = new Array<IconCategory>(IconCategory.class);

			int arraySize = input.readInt();
			for (int i = 0; i < arraySize; i++) {
				String bubbleName = input.readString();
				if (!bubbleName.trim().isEmpty()) {
					IconCategory bubble = IconCategoryLoader.get(bubbleName);
					if (bubble != null) {
						bubbles.add(bubble);
					}
				}
			}

			nextBubble();
		} else if (SaveLoad.getVersion() >= 617) {
			bubbles = new Array<IconCategory>(IconCategory.class);

			int arraySize = input.readInt();
			for (int i = 0; i < arraySize; i++) {
				input.readInt();
			}

			nextBubble();
		} else {
			bubbles = new Array<IconCategory>(IconCategory.class);

			input.readInt();
		}

		bubbleProgress = new ObjectMap<String, Float>();
		// Progress entries exist from version 879; from 829 to 878, int and float pairs are read
		// and discarded to keep the stream aligned.
		if (SaveLoad.getVersion() >= 879) {
			int bubbleProgressSize = input.readInt();
			for (int i = 0; i < bubbleProgressSize; i++) {
				String key = input.readString();
				float value = input.readFloat();
	
				bubbleProgress.put(key, value);
			}
		} else if (SaveLoad.getVersion() >= 829) {
			int bubbleProgressSize = input.readInt();
			for (int i = 0; i < bubbleProgressSize; i++) {
				input.readInt();
				input.readFloat();
			}
		}

		charNumber = input.readInt();
		isProcedural = input.readBoolean();
		GameCharacterPart[] bodyParts = kryo.readObjectOrNull(input, GameCharacterPart[].class);
		// Below version 723, the stored five slots are spread over the seven: old 0, 1, 2, 3 and 4
		// land in new 0, 2, 3, 5 and 6, and slots 1 and 4 are built from the part ids of old 3 and
		// 4.
		if (SaveLoad.getVersion() < 723) {
			// Convert body parts from the old layout
			this.bodyParts = new GameCharacterPart[7];
			this.bodyParts[0] = bodyParts[0];

			if (bodyParts[3] != null) {
				this.bodyParts[1] = new GameCharacterPart((byte) 1, gender, bodyParts[3].partId);
			}

			this.bodyParts[2] = bodyParts[1];

			this.bodyParts[3] = bodyParts[2];

			if (bodyParts[4] != null) {
				this.bodyParts[4] = new GameCharacterPart((byte) 4, gender, bodyParts[4].partId);
			}

			this.bodyParts[5] = bodyParts[3];

			this.bodyParts[6] = bodyParts[4];
		} else {
			this.bodyParts = bodyParts;
		}
		biography = kryo.readObjectOrNull(input, Biography.class);

		// States are read without their owner, so each one gets this character attached before the
		// machine is rebuilt from them.
		CharacterState currentState = null;
		if (input.readBoolean()) {
			currentState = kryo.readObject(input, CharacterState.class);
			currentState.character = this;
		}
		CharacterState previousState = null;
		if (input.readBoolean()) {
			previousState = kryo.readObject(input, CharacterState.class);
			previousState.character = this;
		}
		CharacterState globalState = null;
		if (input.readBoolean()) {
			globalState = kryo.readObject(input, CharacterState.class);
			globalState.character = this;
		}
		Array<CharacterState> stateStack = new Array<CharacterState>(CharacterState.class);
		if (input.readBoolean()) {
			int arraySize = input.readInt();

			stateStack = new Array<CharacterState>(CharacterState.class);

			for (int i = 0; i < arraySize; i++) {
				CharacterState state = kryo.readObject(input, CharacterState.class);
				state.character = this;
				stateStack.add(state);
			}
		}

		// The machine is rebuilt with the saved global, current and previous states and the stack,
		// rather than starting empty.
		stateMachine = new StackStateMachine<GameCharacter, CharacterState>(
			this,
			globalState,
			currentState,
			previousState,
			stateStack
		);

		// These maps are read with the raw ObjectMap class and assigned to the typed fields
		// unchecked.
		stateTypeLikings = kryo.readObjectOrNull(input, ObjectMap.class);
		minStateTypeLikingModifier = input.readInt();
		maxStateTypeLikingModifier = input.readInt();
		stateTypeLikingModifiers = kryo.readObjectOrNull(input, ObjectMap.class);

		stateCooldown = kryo.readObjectOrNull(input, ObjectMap.class);
		talkingToCharacter = kryo.readObjectOrNull(input, GameCharacter.class);

		// Relationship values are stored from version 955; earlier streams start with none.
		relationshipValues = new ObjectMap<Long, Float>();
		if (SaveLoad.getVersion() >= 955) {
			int arraySize = input.readInt();
			for (int i = 0; i < arraySize; i++) {
				long charId = input.readLong();
				float powerValue = input.readFloat();

				relationshipValues.put(charId, powerValue);
			}
		}

		// Up to version 555 a paperwork amount was stored as an int, and before 646 as a float. It
		// is moved into the script float paperwork_amount.
		if (SaveLoad.getVersion() <= 555) {
			this.setFloat(
				"paperwork_amount",
				input.readInt()
			);
		} else if (SaveLoad.getVersion() < 646) {
			this.setFloat(
				"paperwork_amount",
				input.readFloat()
			);
		}

		// Before version 646 no backpack was stored, so an empty one is created.
		if (SaveLoad.getVersion() < 646) {
			backpack = new Backpack();
		} else {
			backpack = kryo.readObject(input, Backpack.class);
		}

		if (SaveLoad.getVersion() >= 661) {
			equippedTool = kryo.readObjectOrNull(input, FurnitureItem.class);
		}

		// Only the id is restored; the company object stays null until setCompany is called.
		this.companyId = input.readString();

		if (SaveLoad.getVersion() >= 595) {
			movementBlockedByFurniture = input.readBoolean();
			movementBlockedTimer = input.readFloat();
		} else {
			movementBlockedByFurniture = false;
			movementBlockedTimer = 0;
		}

		// Missing or null hiring dates are replaced by the current game time.
		if (SaveLoad.getVersion() >= 596) {
			hiringDate = kryo.readObjectOrNull(input, GameDateTime.class);
			if (hiringDate == null) {
				hiringDate = new GameDateTime(MainDateTime.dateTime);
			}
		} else {
			hiringDate = new GameDateTime(MainDateTime.dateTime);
		}

		if (SaveLoad.getVersion() >= 698) {
			delayedDelta = input.readFloat();
		} else {
			delayedDelta = 0;
		}

		// The identifier exists from version 715 and is present only when its flag is set.
		if (SaveLoad.getVersion() >= 715) {
			if (input.readBoolean()) {
				twitchId = input.readString();
			}
		} else {
			twitchId = null;
		}

		// Textures are rebuilt from the loaded body parts and gender last, once every field they
		// depend on is in place.
		loadTexture();
	}

	@Override
	public void dispose() {
		// Every part is released whether or not the character is procedural.
		if (bodyParts != null) {
			for (GameCharacterPart part : new SnapshotArray<GameCharacterPart>(bodyParts)) {
				if (part != null) {
					part.dispose();
				}
			}
		}

		// Only procedural characters own their main texture. Special characters use textures from
		// FileManager, which are not disposed here. The composed tool texture is always owned.
		if (isProcedural) {
			if (texture != null) {
				texture.dispose();
			}
		}
		if (toolTexture != null) {
			toolTexture.dispose();
		}
	}

	@Override
	public String getFinanceId() {
		// Finance entries are keyed by the character id as a string.
		return Long.toString(getId());
	}
	@Override
	public String getFinanceName() {
		return name;
	}
}
