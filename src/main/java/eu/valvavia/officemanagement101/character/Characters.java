package eu.valvavia.officemanagement101.character;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.ai.MessageType;
import eu.valvavia.officemanagement101.cache.SpriteBatchWrapper;
import eu.valvavia.officemanagement101.character.sorting.CharacterPositionSorter;
import eu.valvavia.officemanagement101.character.sorting.CharacterSorter;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.company.Debt;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.map.Map;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.saving.SaveLoad;
import eu.valvavia.officemanagement101.scripting.ScriptIndex;
import eu.valvavia.officemanagement101.scripting.ScriptManager;
import eu.valvavia.officemanagement101.settings.Settings;

import java.util.Iterator;

/**
 * Group of characters. Manages new CVs, updating them, handling finance, setting positions and does some caching for
 * pathfing optimization.
 */
public class Characters implements KryoSerializable {
	// character update throttling constants, ensure smooth gameplay even on slow computers by limiting number of 
	// characters that can be updated per frame and the time that can be used to update characters in a frame
	public static final int MAX_CHARACTERS_UPDATED_PER_FRAME = 5; 		// number of characters that can be update
	/**
	 * Milliseconds, compared with System.currentTimeMillis differences in realUpdate.
	 */
	public static final int MAX_FRAME_LENGTH = 10; 				// max game frame length, if took longer than this, then characters will be delayed
	
	private Array<GameCharacter> characters; 								// all active characters (alive or dead)
	private Array<GameCharacter> entityUpdateQueue; 						// queue of characters that require updating every game tick
	private CharacterSorter currentSorter; 									// active sorter used when displaying characters (usually by name)
	public Array<GameCharacter>[][][] positions; 							// 3D Array containing the characters at specific [storyNum][x][y] position. Only for caching
	private Texture censorTexture; 											// texture with clothes when character should be censored
	private TextureRegion[] censorTextureRegion; 							// same as above, just as textureRegions
	private Texture bubbleTexture; 											// texture containing mood speech bubble icons
	private TextureRegion[] bubbleTextureRegion; 							// same as above, just as textureRegions
	private Map map; 														// map
	private Thread mainThread; 												// link to the main thread
	private Thread dedicatedThread; 										// optional dedicated thread for character management

	/**
	 * Written by the main thread in update() and used up by the dedicated thread.
	 */
	private float delta; 													// delta passed to dedicated thread
	private boolean threadActive; 											// flag used to stop the dedicated thread, when 
																			// main game is exited
	private boolean threadStarted; 											// flag used to indicate if thread has been 
																			// already started

	/**
	 * Creates new group of characters and inits them.
	 * 
	 */
	public Characters() {
		loadTextures();
		this.characters = new Array<GameCharacter>();
		this.delta = 0;
		this.threadActive = false;
		this.threadStarted = false;
		mainThread = Thread.currentThread();
		if (Settings.isInited() && Settings.dedicatedThreadForCharacters) {
			dedicatedThread = new Thread(new Runnable() {
				public void run() {
					threadRun();
				}

			});
		}
	}

	public Characters(Map map) {
		this.characters = new Array<GameCharacter>();
		this.setSorter(CharacterSorter.CHARACTER_SORTER_NAME);
		loadTextures();
		setupVariables(map);
		this.delta = 0;
		this.threadActive = false;
		this.threadStarted = false;
		mainThread = Thread.currentThread();
		if (Settings.isInited() && Settings.dedicatedThreadForCharacters) {
			dedicatedThread = new Thread(new Runnable() {
				public void run() {
					threadRun();
				}

			});
		}
	}
	
	/**
	 * Runs on the dedicated thread until dispose() clears threadActive or the thread that built
	 * this object ends. While SaveLoad.isSaving is set no update runs, but update() keeps adding
	 * to delta, so the time is used once saving ends.
	 */
	public void threadRun() {
		threadActive = true;
		threadStarted = true;
		while (threadActive && mainThread.isAlive()) {
			if (!SaveLoad.isSaving) {
				float currentDelta;
				synchronized (this) {
					currentDelta = delta;
				}
				realUpdate(currentDelta);
				// Subtracts only the amount just used instead of zeroing delta, so time that
				// update() added on the main thread during realUpdate is kept for the next pass.
				synchronized (this) {
					delta -= currentDelta;
				}
			}
		}
		threadActive = false;
	}
	
	/**
	 * Only the first row of 32x64 cells is used for censor regions. Bubble cells of 16x17 are
	 * flattened row by row. With 3 rows of 4, the cell at row 2, column 1 is index 2*4+1 = 9, and
	 * the array has 13 slots, the last left null.
	 */
	public void loadTextures() {
		// load all characters textures / textureregions
		censorTexture = FileManager.get("data/characters/bathroom/bathroom.png", Texture.class);
		TextureRegion[][] temp = TextureRegion.split(censorTexture, 32, 64);
		this.censorTextureRegion = new TextureRegion[temp[0].length];
		for (int j = 0; j < temp[0].length; j++) {
			this.censorTextureRegion[j] = temp[0][j];
		}

		bubbleTexture = FileManager.get("data/spritesheets/speech_bubbles.png", Texture.class);
		temp = TextureRegion.split(bubbleTexture, 16, 17);
		this.bubbleTextureRegion = new TextureRegion[temp.length * temp[0].length + 1];
		for (int i = 0; i < temp.length; i++) {
			for (int j = 0; j < temp[i].length; j++) {
				bubbleTextureRegion[i * temp[i].length + j] = temp[i][j];
			}
		}
	}
	
	/**
	 * Sizes the cache as stories x width x height, with cells created lazily. It rebuilds the
	 * queue and cache from the characters held now, which is needed after loading.
	 */
	public void setupVariables(Map map) {
		this.map = map;
		this.positions = new Array[this.map.getNumberOfStories()][this.map.getWidth()][this.map.getHeight()];
		this.entityUpdateQueue = new Array<GameCharacter>(200);
		for (GameCharacter character:new SnapshotArray<GameCharacter>(this.characters)) {
			this.entityUpdateQueue.add(character);
			character.setupVariables(map, censorTextureRegion, bubbleTextureRegion);
			addToPositionCache(character);
		}
	}
	
	public void load() {
		for (GameCharacter character:new SnapshotArray<GameCharacter>(this.characters)) {
			character.load();
		}
	}
	
	/**
	 * Adds a character to the specified position cache. Needed only for testing collisions during pathfinding. 
	 * 
	 * @param character character to add to cache
	 */
	public void addToPositionCache(GameCharacter character) {
		if (character == null || character.isDead()) return;
		if (positions[MathUtils.floor(character.storyNum)][MathUtils.round(character.x)][MathUtils.round(character.y)] == null) {
			positions[MathUtils.floor(character.storyNum)][MathUtils.round(character.x)][MathUtils.round(character.y)] = new Array<GameCharacter>(GameCharacter.class);
		}
		
		if (!positions[MathUtils.floor(character.storyNum)][MathUtils.round(character.x)][MathUtils.round(character.y)].contains(character, false)) {
			positions[MathUtils.floor(character.storyNum)][MathUtils.round(character.x)][MathUtils.round(character.y)].add(character);
		}
		if (MathUtils.floor(character.storyNum) != MathUtils.floor(character.targetStory) || MathUtils.round(character.x) != MathUtils.round(character.targetX) || MathUtils.round(character.y) != MathUtils.round(character.targetY)) {
			if (positions[MathUtils.floor(character.targetStory)][MathUtils.round(character.targetX)][MathUtils.round(character.targetY)] == null) {
				positions[MathUtils.floor(character.targetStory)][MathUtils.round(character.targetX)][MathUtils.round(character.targetY)] = new Array<GameCharacter>(GameCharacter.class);
			}
			
			if (!positions[MathUtils.floor(character.targetStory)][MathUtils.round(character.targetX)][MathUtils.round(character.targetY)].contains(character, false)) {
				positions[MathUtils.floor(character.targetStory)][MathUtils.round(character.targetX)][MathUtils.round(character.targetY)].add(character);
			}
		}
	}
	
	/**
	 * Removes specified character from position cache. Needed for pathfinding.
	 * 
	 * @param character character to be removed from cache
	 */
	public void removeFromPositionCache(GameCharacter character) {
		if (positions[MathUtils.floor(character.storyNum)][MathUtils.round(character.x)][MathUtils.round(character.y)] != null) {
			positions[MathUtils.floor(character.storyNum)][MathUtils.round(character.x)][MathUtils.round(character.y)].removeValue(character, false);
		}
		if (MathUtils.floor(character.storyNum) != MathUtils.floor(character.targetStory) || MathUtils.round(character.x) != MathUtils.round(character.targetX) || MathUtils.round(character.y) != MathUtils.round(character.targetY)) {
			if (positions[MathUtils.floor(character.targetStory)][MathUtils.round(character.targetX)][MathUtils.round(character.targetY)] != null) {
				positions[MathUtils.floor(character.targetStory)][MathUtils.round(character.targetX)][MathUtils.round(character.targetY)].removeValue(character, false);
			}
		}
	}

	/**
	 * Removes specified character from game and frees his tasks.
	 * 
	 * @param character character to be removed
	 */
	public void remove(GameCharacter character) {
		// The position cache entry is removed last and uses the character's coordinates as they
		// are now.
		if (character.projectTask != null) {
			character.projectTask.removeEmployee();
		}
		this.characters.removeValue(character, false);
		// entityUpdateQueue stays null until setupVariables(map) has run.
		try {
			this.entityUpdateQueue.removeValue(character, false);
		} catch (Exception e) {
			// ignored, the update queue may not be set up yet
		}
		removeFromPositionCache(character);
	}
	
	/** 
	 * Creates a character from the specified CV and adds it into the game.
	 * 
	 * @param x new character's x position
	 * @param y new character's y position
	 * @param storyNum new character's story number
	 * @param cvCharacter character to be added to game
	 * @param company character's employer
	 * @return newly added character with its info
	 */
	public GameCharacter addCharacterFromCV(float x, float y, float storyNum, CVCharacter cvCharacter, Company company) {
		// Needs setupVariables(map) to have run first, because the update queue and position cache
		// are used below. The character is registered for DATING, DEAD, FIRED and QUIT messages
		// only when a MapScreen with a dispatcher is available.
		GameCharacter character = new GameCharacter(this.censorTextureRegion, this.bubbleTextureRegion, company, x, y, storyNum, cvCharacter, map);
		character.setScriptIndex(new ScriptIndex("Character", company.getScriptIndex().getDirectory(), company.getScriptIndex().getAllScriptKeys()));
		character.load();
		this.characters.add(character);
		if (company != null) {
			if (company.mapScreen == null) {
				company.mapScreen = MapScreen.getInstance();
			}
			if (company.mapScreen != null && company.mapScreen.messageDispatcher != null) {
				company.mapScreen.messageDispatcher.addListener(character, MessageType.DATING.ordinal());
				company.mapScreen.messageDispatcher.addListener(character, MessageType.DEAD.ordinal());
				company.mapScreen.messageDispatcher.addListener(character, MessageType.FIRED.ordinal());
				company.mapScreen.messageDispatcher.addListener(character, MessageType.QUIT.ordinal());
			}
		}
		this.entityUpdateQueue.add(character);
		addToPositionCache(character);
		return character;
	}
	
	/** 
	 * Returns any character that is on specified location.
	 * 
	 * @param x location x position
	 * @param y location y position
	 * @param storyNum location story number
	 * @return any character on specified location
	 */
	public GameCharacter getAtPosition(float x, float y, int storyNum) {
		if (storyNum < 0 || storyNum >= positions.length) {
			return null;
		}
		if (x < 0 || x >= positions[storyNum].length) {
			return null;
		}
		if (y < 0 || y >= positions[storyNum][MathUtils.floor(x)].length) {
			return null;
		}
		if (positions[storyNum][MathUtils.floor(x)][MathUtils.floor(y)] != null && positions[storyNum][MathUtils.floor(x)][MathUtils.floor(y)].size > 0) {
			return positions[storyNum][MathUtils.floor(x)][MathUtils.floor(y)].first();
		} else {
			return null;
		}
	}
	 
	/** 
	 * Returns all characters that are on specified location.
	 * 
	 * @param x location x position
	 * @param y location y position
	 * @param storyNum location story number
	 * @return all characters on the specified location
	 */
	public Array<GameCharacter> getAllAtPosition(float x, float y, int storyNum) {
		if (storyNum < 0 || storyNum >= positions.length) {
			return new Array<GameCharacter>(GameCharacter.class);
		}
		if (x < 0 || x >= positions[storyNum].length) {
			return new Array<GameCharacter>(GameCharacter.class);
		}
		if (y < 0 || y >= positions[storyNum][MathUtils.floor(x)].length) {
			return new Array<GameCharacter>(GameCharacter.class);
		}
		if (positions[storyNum][MathUtils.floor(x)][MathUtils.floor(y)] != null) {
			// Returns a new Array, so callers can change it without touching the cache.
			return new Array<GameCharacter>(positions[storyNum][MathUtils.floor(x)][MathUtils.floor(y)]);
		}
		return new Array<GameCharacter>(GameCharacter.class);
	}

	/** 
	 * Returns all characters that are on specified location and work for specified company.
	 * 
	 * @param x location x position
	 * @param y location y position
	 * @param storyNum location story number
	 * @param company required company
	 * @return all characters on the specified location that work for specified company
	 */
	public Array<GameCharacter> getAllAtPosition(float x, float y, int storyNum, Company company) {
		Array<GameCharacter> charactersAtPosition = new Array<GameCharacter>(GameCharacter.class);
		if (storyNum < 0 || storyNum >= positions.length) {
			return charactersAtPosition;
		}
		if (x < 0 || x >= positions[storyNum].length) {
			return charactersAtPosition;
		}
		if (y < 0 || y >= positions[storyNum][MathUtils.floor(x)].length) {
			return charactersAtPosition;
		}
		if (positions[storyNum][MathUtils.floor(x)][MathUtils.floor(y)] != null) {
			for (GameCharacter character:positions[storyNum][MathUtils.floor(x)][MathUtils.floor(y)]) {
				if (character.companyIs(company)) {
					charactersAtPosition.add(character);
				}
			}
		}
		return charactersAtPosition;
	}
	
	/** 
	 * Returns all characters that are in specified location range.
	 * 
	 * @param x1 corner 1 x position
	 * @param y1 corner 1 y position
	 * @param x2 corner 2 x position
	 * @param y2 corner 2 y position
	 * @param storyNum location story number
	 * @return all characters on the specified location
	 */
	public Array<GameCharacter> getAllInArea(float x1, float y1, float x2, float y2, int storyNum) {
		Array<GameCharacter> charactersInArea = new Array<GameCharacter>(GameCharacter.class);
		if (storyNum < 0 || storyNum >= positions.length) {
			return charactersInArea;
		}
		for (int y = MathUtils.floor(y1); y <= MathUtils.floor(y2); y++) {
			for (int x = MathUtils.floor(x1); x <= MathUtils.floor(x2); x++) {
				if (x < 0 || x >= positions[storyNum].length) {
					continue;
				}
				if (y < 0 || y >= positions[storyNum][MathUtils.floor(x)].length) {
					continue;
				}
				if (positions[storyNum][MathUtils.floor(x)][MathUtils.floor(y)] != null) {
					for (GameCharacter character:positions[storyNum][MathUtils.floor(x)][MathUtils.floor(y)]) {
						// A moving character sits in two cells and would otherwise be added twice.
						if (!charactersInArea.contains(character, false)) {
							charactersInArea.add(character);
						}
					}
				}
			}	
		}
		return charactersInArea;
	}
	
	/** 
	 * Returns all characters that are in specified location range and work for specified company.
	 * 
	 * @param x1 corner 1 x position
	 * @param y1 corner 1 y position
	 * @param x2 corner 2 x position
	 * @param y2 corner 2 y position
	 * @param storyNum location story number
	 * @param company required company
	 * @return all characters on the specified location that work for specified company
	 */
	public Array<GameCharacter> getAllInArea(float x1, float y1, float x2, float y2, int storyNum, Company company) {
		Array<GameCharacter> charactersInArea = new Array<GameCharacter>(GameCharacter.class);
		if (storyNum < 0 || storyNum >= positions.length) {
			return charactersInArea;
		}
		for (int y = MathUtils.floor(y1); y <= MathUtils.floor(y2); y++) {
			for (int x = MathUtils.floor(x1); x <= MathUtils.floor(x2); x++) {
				if (x < 0 || x >= positions[storyNum].length) {
					continue;
				}
				if (y < 0 || y >= positions[storyNum][MathUtils.floor(x)].length) {
					continue;
				}
				if (positions[storyNum][MathUtils.floor(x)][MathUtils.floor(y)] != null) {
					for (GameCharacter character:positions[storyNum][MathUtils.floor(x)][MathUtils.floor(y)]) {
						if (character.companyIs(company) && !charactersInArea.contains(character, false)) {
							charactersInArea.add(character);
						}
					}
				}
			}	
		}
		return charactersInArea;
	}
	
	/** 
	 * Tests if location is empty (contains no characters).
	 * 
	 * @param x location x position
	 * @param y location y position
	 * @param storyNum location story number
	 * @return whether location is empty
	 */
	public boolean isPositionEmpty(float x, float y, int storyNum) {
		if (storyNum < 0 || storyNum >= positions.length) {
			return true;
		}
		if (x < 0 || x >= positions[storyNum].length) {
			return true;
		}
		if (y < 0 || y >= positions[storyNum][MathUtils.floor(x)].length) {
			return true;
		}
		// A cell that exists but whose list emptied after removals also counts as empty, as do
		// positions outside the map.
		if (positions[storyNum][MathUtils.floor(x)][MathUtils.floor(y)] == null) {
			return true;
		} else if (positions[storyNum][MathUtils.floor(x)][MathUtils.floor(y)].size > 0) {
			return false;
		}
		return true;
	}
	
	/** 
	 * Tests if location is empty (contains only specified characters).
	 * 
	 * @param x location x position
	 * @param y location y position
	 * @param storyNum location story number
	 * @param ignoreCharacter only allowed characer on specified location
	 * @return whether location is empty
	 */
	public boolean isPositionEmptyIgnoreCharacter(float x, float y, int storyNum, GameCharacter ignoreCharacter) {
		if (storyNum < 0 || storyNum >= positions.length) {
			return true;
		}
		if (x < 0 || x >= positions[storyNum].length) {
			return true;
		}
		if (y < 0 || y >= positions[storyNum][MathUtils.floor(x)].length) {
			return true;
		}
		if (positions[storyNum][MathUtils.floor(x)][MathUtils.floor(y)] == null) {
			return true;
		} else if (positions[storyNum][MathUtils.floor(x)][MathUtils.floor(y)].size == 1) {
			for (GameCharacter character:new SnapshotArray<GameCharacter>(positions[storyNum][MathUtils.floor(x)][MathUtils.floor(y)])) {
				return character.equals(ignoreCharacter);
			}
		} else if (positions[storyNum][MathUtils.floor(x)][MathUtils.floor(y)].size > 1) {
			return false;
		}
		return true;
	}
	
	/** 
	 * Tests if location area is empty (doen't contain a single character).
	 * 
	 * @param x1 corner 1 x position
	 * @param y1 corner 1 y position
	 * @param x2 corner 2 x position
	 * @param y2 corner 2 y position
	 * @param storyNum location story number
	 * @return whether location is empty
	 */
	public boolean isAreaEmpty(float x1, float y1, float x2, float y2, int storyNum) {
		for (GameCharacter character:this.characters) {
			if (!character.isDead()) {
				if (character.isAtWork() && ((MathUtils.round(character.x) >= MathUtils.floor(x1) && MathUtils.round(character.x) <= MathUtils.floor(x2) && MathUtils.round(character.y) >= MathUtils.floor(y1) && MathUtils.round(character.y) <= MathUtils.floor(y2)) || (MathUtils.round(character.targetX) >= MathUtils.floor(x1) && MathUtils.round(character.targetX) <= MathUtils.floor(x2) && MathUtils.round(character.targetY) >= MathUtils.floor(y1) && MathUtils.round(character.targetY) <= MathUtils.floor(y2))) && MathUtils.round(character.storyNum) == storyNum) {
					return false;
				}
			}
		}
		return true;
	}

	/** 
	 * Tests if characters can walk on the specified tile.
	 * 
	 * @return whether the tile is walkable
	 */
	public boolean isPositionAllowed(int x, int y, int storyNum) {
		if (this.map.isTileWalkable(x, y, storyNum)) {
			return true;
		}
		return false;
	}

	/** 
	 * Goes through the debts related to characters of this group. Currently has no effect.
	 * 
	 * @param debts debts to check
	 */
	public void calculateDebtStats(Company company, Array<Debt> debts) {
		if (debts != null) {
			for (Debt finance:debts) {
				Object relatedObject = finance.getRelatedObject();
				if (relatedObject != null && relatedObject instanceof GameCharacter) {
					GameCharacter character = (GameCharacter) relatedObject;
					if (this.characters.contains(character, true)) {
					}
				}
			}
		}
	}
	
	/** 
	 * Updates characters textures.
	 * 
	 */
	public void textureUpdate() {
		for (GameCharacter character:new SnapshotArray<GameCharacter>(this.characters)) {
			if (character.needsTextureUpdate) {
				character.loadTexture();
			}
			if (character.needsToolTextureUpdate) {
				character.loadToolTexture();
			}
		}
	}
	/** 
	 * Updates the characters, either directly or by passing the delta to the dedicated thread.
	 * 
	 * @param delta time passed since last update
	 */
	public void update(float delta) {
		// Without the dedicated thread, textures are loaded and leftover delta (for example one
		// read from a save) is added to this frame. With the thread, this method only adds time
		// and starts the thread on the first call. Texture loading is not done on that path.
		if (dedicatedThread == null) {
			textureUpdate();
			delta += this.delta;
			this.delta = 0;
			realUpdate(delta);
		} else {
			synchronized (this) {
				this.delta += delta;
			}
			if (!threadStarted) {
				threadStarted = true;
				dedicatedThread.start();
			}
		}
	}
	
	/**
	 * Every character gets the full delta as delayed time, but at most
	 * MAX_CHARACTERS_UPDATED_PER_FRAME of them run update(0). They are taken from the queue head
	 * and put back at the tail. With 12 characters and a limit of 5, frame 1 updates 1-5, frame 2
	 * updates 6-10 and frame 3 updates 11, 12, 1, 2, 3.
	 */
	private void realUpdate(float delta) {
		long begin = System.currentTimeMillis();
		for (GameCharacter character:new SnapshotArray<GameCharacter>(this.characters)) {
			character.addDelayedDelta(delta);
		}
		// The queue size stays the same during the loop, because each character removed is added
		// back.
		for (int i = 0; i < MAX_CHARACTERS_UPDATED_PER_FRAME && i < this.entityUpdateQueue.size; i++) {
			GameCharacter character = this.entityUpdateQueue.removeIndex(0);
			character.update(0);
			this.entityUpdateQueue.add(character);
			// The time check comes after an update, so a non-empty queue always gets at least one
			// character updated per call, even when the 10 ms budget is already spent.
			if (System.currentTimeMillis() - begin > MAX_FRAME_LENGTH) {
				break;
			}
		}
	}
	
	/** 
	 * Runs the dayHasChanged script function for every character.
	 * 
	 */
	public void dayHasChanged(GameDateTime previousDateTime, GameDateTime newDateTime) {
		for (GameCharacter character:new SnapshotArray<GameCharacter>(this.characters)) {
			ScriptManager.executeFunction("Character", "dayHasChanged", character, previousDateTime, newDateTime);
		}
	}
	
	/**
	 * An unknown job id gives an empty array instead of null.
	 */
	public Array<GameCharacter> getAvailableEmployeesByJobId(String jobId) {
		Job job = JobsLoader.get(jobId);
		if (job == null) {
			return new Array<GameCharacter>();
		} else {
			return getAvailableEmployeesByJob(job);
		}
	}
	
	/** 
	 * Returns all living employees that have specified job and are not assigned to anything.
	 * 
	 * @param job requested job
	 * @return Array of characters that have requested job
	 */
	public Array<GameCharacter> getAvailableEmployeesByJob(Job job) {
		Array<GameCharacter> unoccupiedCharacters = new Array<GameCharacter>();
		for (GameCharacter character:new SnapshotArray<GameCharacter>(this.characters)) {
			if (character.jobIs(job.getId()) && !character.isAssignedToAny() && !character.isDead()) {
				unoccupiedCharacters.add(character);
			}
		}
		unoccupiedCharacters.sort(CharacterSorter.CHARACTER_SORTER_NAME.getComparator());
		return unoccupiedCharacters;
	}

	/** 
	 * Returns all employees that have specified job.
	 * 
	 * @param job requested job
	 * @return Array of characters that have requested job
	 */
	public Array<GameCharacter> getByJob(Job job) {
		Array<GameCharacter> charactersByJob = new Array<GameCharacter>();
		for (GameCharacter character:new SnapshotArray<GameCharacter>(this.characters)) {
			if (character.jobIs(job.getId())  && !character.isDead()) {
				charactersByJob.add(character);
			}
		}
		charactersByJob.sort(CharacterSorter.CHARACTER_SORTER_NAME.getComparator());
		return charactersByJob;
	}
	
	/** 
	 * Returns all employees that work for a specified company. Does not include dead characters.
	 * 
	 * @param company required company
	 * @return Array of characters that work for the company
	 */
	public Array<GameCharacter> getByCompany(Company company) {
		return this.getByCompany(company, false);
	}
	
	/** 
	 * Returns all employees that work for a specified company. 
	 * 
	 * @param company required company
	 * @param includeDeadEmployees whether dead characters are included into the Array
	 * @return Array of characters that work for the company
	 */
	public Array<GameCharacter> getByCompany(Company company, boolean includeDeadEmployees) {
		Array<GameCharacter> charactersByJob = new Array<GameCharacter>();
		for (GameCharacter character:new SnapshotArray<GameCharacter>(this.characters)) {
			if (character.isDead() && !includeDeadEmployees) {
				continue;
			}
			if (character.companyIs(company)) {
				charactersByJob.add(character);
			}
		}
		charactersByJob.sort(CharacterSorter.CHARACTER_SORTER_NAME.getComparator());
		return charactersByJob;
	}
	
	/** 
	 * Returns all employees that work for a specified company and have a specified job.
	 * 
	 * @param company required company
	 * @param job required job
	 * @return Array of characters that work for company and have a required job
	 */
	public Array<GameCharacter> getByCompanyAndJob(Company company, Job job) {
		Array<GameCharacter> charactersByJob = new Array<GameCharacter>();
		for (GameCharacter character:new SnapshotArray<GameCharacter>(this.characters)) {
			if (character.jobIs(job.getId()) && !character.isDead()) {
				if (character.companyIs(company)) {
					charactersByJob.add(character);
				}
			}
		}
		charactersByJob.sort(CharacterSorter.CHARACTER_SORTER_NAME.getComparator());
		return charactersByJob;
	}
	
	/** 
	 * Returns all employees that work for a specified company and have a specified job as their main occupation.
	 * 
	 * @param company required company
	 * @param job required job
	 * @return Array of characters that work for company and have a required job
	 */
	public Array<GameCharacter> getByCompanyAndMainJob(Company company, Job job) {
		Array<GameCharacter> charactersByJob = new Array<GameCharacter>();
		for (GameCharacter character:new SnapshotArray<GameCharacter>(this.characters)) {
			// Compares the main occupation's job objects with equals, unlike the id comparison
			// used by the other job queries.
			if (character.getMainOccupation().job.equals(job) && !character.isDead()) {
				if (character.companyIs(company)) {
					charactersByJob.add(character);
				}
			}
		}
		charactersByJob.sort(CharacterSorter.CHARACTER_SORTER_NAME.getComparator());
		return charactersByJob;
	}
	
	/** 
	 * Returns the character or null, using his id.
	 * 
	 * @param id requested id
	 * @return character with requested id
	 */
	public GameCharacter getById(long id) {
		for (GameCharacter character:new SnapshotArray<GameCharacter>(this.characters)) {
			if (character.id == id) {
				return character;
			}
		}
		return null;
	}

	/** 
	 * Returns the character or null, using his name.
	 * 
	 * @param name requested name
	 * @return character with requested name
	 */
	public GameCharacter getByName(String name) {
		for (GameCharacter character:new SnapshotArray<GameCharacter>(this.characters)) {
			if (character.name.equals(name)) {
				return character;
			}
		}
		return null;
	}

	/** 
	 * Pays all characters and sends an email.
	 * 
	 * @param company company that pays the salaries
	 */
	public void payWages(Company company) {
		long paid = 0;
		long unpaid = 0;
		for (GameCharacter character:new SnapshotArray<GameCharacter>(this.characters)) {
			if (character.companyIs(company)) {
				// payWage returns the paid amount at index 0 and the unpaid amount at index 1.
				long[] paidAndUnpaid = character.payWage();
				paid += paidAndUnpaid[0];
				unpaid += paidAndUnpaid[1];
			}
		}
		// Sends nothing when no character of the company had a wage. Any unpaid amount selects the
		// not-paid email. For example, paid 300 and unpaid 50 sends employeeSalariesNotPaid with
		// both numbers.
		if (paid + unpaid > 0) {
			if (unpaid > 0) {
				company.email("employeeSalariesNotPaid", company, paid, unpaid);
			} else {
				company.email("employeeSalariesPaid", company, paid);
			}
		}
	}

	/** 
	 * Tests if a character with twitch id exists.
	 * 
	 * @return true if character with the id exists
	 */
	public boolean hasTwitchId(String id) {
		// The id match ignores case and only checks characters that come from Twitch.
		for (GameCharacter character:new SnapshotArray<GameCharacter>(this.characters)) {
			if (character.isFromTwitch() && character.twitchId.equalsIgnoreCase(id)) {
				return true;
			}
		}
		return false;
	}
	
	/** 
	 * Returns a character with requested twitch id.
	 * 
	 * @return character with requested twitch id
	 */
	public GameCharacter getByTwitchId(String id) {
		for (GameCharacter character:new SnapshotArray<GameCharacter>(this.characters)) {
			if (character.isFromTwitch() && character.twitchId.equalsIgnoreCase(id)) {
				return character;
			}
		}
		return null;
	}

	/**
	 * Sorts characters using their natural order.
	 * 
	 */
	public void sort() {
		this.characters.sort();
	}
	/**
	 * Sorts characters by name.
	 * 
	 */
	public void sortByName() {
		this.characters.sort(CharacterSorter.CHARACTER_SORTER_NAME.getComparator());
	}
	
	/**
	 * Sorts characters using currently active sorter.
	 * 
	 */
	public void sortByCurrentSorter() {
		this.characters.sort(currentSorter.getComparator());
	}
	
	public void setSorter(CharacterSorter sorter) {
		currentSorter = sorter;
	}
	public CharacterSorter getSorter(){
		return currentSorter;
	}
	
	public void render(int tileX, int tileY, int storyNum, SpriteBatchWrapper batch) {
		int rotationTileX = this.map.getTileRotationX(tileX, tileY);
		int rotationTileY = this.map.getTileRotationY(tileX, tileY);
		// A character between tiles may be cached on a neighbouring tile, so the 3x3 area around
		// the tile is searched. Only characters whose adjusted tile equals this tile are drawn, in
		// position order for the current rotation.
		Array<GameCharacter> charactersInArea = getAllInArea(rotationTileX - 1, rotationTileY - 1, rotationTileX + 1, rotationTileY + 1, storyNum);
		charactersInArea.sort(CharacterPositionSorter.getComparator(map.getRotation()));
		for (GameCharacter character:charactersInArea) {
			if (character != null) {
				int x = MathUtils.round(character.x);
				int y = MathUtils.round(character.y);
				// For a character exactly halfway between tiles, rounding goes up: y = 4.5 rounds
				// to 5, and 5 - 4.5 = 0.5. For the listed rotations and directions it is drawn one
				// tile back, on tile 4.
				if (((map.getRotation() == 0 && (character.direction == 3 || character.direction == 1)) || (map.getRotation() == 3 && (character.direction == 3 || character.direction == 1))) && y - character.y == 0.5f) {
					y--;
				}
				if (((map.getRotation() == 2 && (character.direction == 0 || character.direction == 2)) || (map.getRotation() == 3 && (character.direction == 0 || character.direction == 2))) && x - character.x == 0.5f) {
					x--;
				}
				if (rotationTileX == x && rotationTileY == y && storyNum == MathUtils.round(character.storyNum)) {
					character.render(batch);
				}
			}
		}
	}
	
	public void renderBubbles(int tileX, int tileY, int storyNum, SpriteBatchWrapper batch, Color bubbleColor, Color tileColor){
		int rotationTileX = this.map.getTileRotationX(tileX, tileY);
		int rotationTileY = this.map.getTileRotationY(tileX, tileY);
		for (GameCharacter character:getAllAtPosition(rotationTileX, rotationTileY, storyNum)) {
			// Bubbles are drawn only on the selected story. The batch colour is set back to
			// tileColor after each character.
			if (character != null && rotationTileX == MathUtils.round(character.x) && rotationTileY == MathUtils.round(character.y) && storyNum == MathUtils.round(character.storyNum) && this.map.getSelectedStoryNumber() == storyNum) {
				batch.setColor(bubbleColor);
				character.renderBubbles(batch);
				batch.setColor(tileColor);
			}
		}
	}
	
	/**
	 * Returns a copy, so callers can add or remove without changing this group.
	 */
	public SnapshotArray<GameCharacter> getAll() {
		return new SnapshotArray<GameCharacter>(this.characters);
	}

	public int getCount() {
		return this.characters.size;
	}
	
	
	/**
	 * Clearing threadActive makes the dedicated loop stop after its current pass.
	 */
	public void dispose() {
		threadActive = false;
		Iterator<GameCharacter> iter = this.characters.iterator();
		while (iter.hasNext()) {
			GameCharacter character = iter.next();
			character.dispose();
		}
	}
	

	/**
	 * The order of these three writes must match read().
	 */
	public void write(Kryo kryo, Output output) {
		kryo.writeObject(output, this.characters);
		output.writeInt(this.currentSorter.ordinal());
		output.writeFloat(this.delta);
	}
	/**
	 * Reads fields in the order write() stores them. The sorter ordinal exists only from save
	 * version 535 and delta only from 718, so older saves fall back to the name sorter and zero
	 * delta. The map, cache and update queue still need setupVariables(map).
	 */
	public void read(Kryo kryo, Input input) {
		this.characters = kryo.readObjectOrNull(input, Array.class);
		if (this.characters == null) {
			this.characters = new Array<GameCharacter>();
		}
		
		// The first character with a given id keeps it. Later duplicates take CVCharacters' next
		// id, and the counter advances past any id already present. For ids 7, 9, 7, the second 7
		// gets a fresh id.
		Array<Long> ids = new Array<Long>(Long.class);
		Array<GameCharacter> errorCharacters = new Array<GameCharacter>(GameCharacter.class);
		for (GameCharacter character:this.characters) {
			if (ids.contains(character.getId(), false)) {
				errorCharacters.add(character);
			} else {
				ids.add(character.getId());
			}
		}
		for (GameCharacter character:errorCharacters) {
			if (ids.contains(character.getId(), false)) {
				Log.debug("Character id "+character.getId()+" already exists!");
				while (ids.contains(character.getId(), false)) {
					character.setId(CVCharacters.getNextId());
					CVCharacters.setNextId(CVCharacters.getNextId()+1);
				}
				Log.debug("New id: "+character.getId());
			}
		}
		
		loadTextures();

		if (SaveLoad.getVersion() >= 535) {
			int sorterOrdinal = input.readInt();
			// An ordinal beyond the current enum, for example from a save with more sorters, falls
			// back to sorting by name.
			if (sorterOrdinal < CharacterSorter.values().length) {
				this.setSorter(CharacterSorter.values()[sorterOrdinal]);
			} else {
				this.setSorter(CharacterSorter.CHARACTER_SORTER_NAME);
			}
		} else {
			this.setSorter(CharacterSorter.CHARACTER_SORTER_NAME);
		}
		if (SaveLoad.getVersion() >= 718) {
			delta = input.readFloat();
		} else {
			delta = 0;
		}
	}
	
}
