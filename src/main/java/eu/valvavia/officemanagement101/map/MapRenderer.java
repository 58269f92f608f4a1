/*
 * Draws a multi-story isometric tile map through a sprite batch, either live each frame or by
 * copying tiles from pre-rendered 512x512 texture pages. generateCache renders every tile of a
 * story at 1:1 scale into an offscreen framebuffer, in three layers: walls and floor, furniture,
 * and furniture tops. It reuses a slot whenever two tiles produce the same id string from the
 * render helpers, and records each tile's page and slot in tileCacheIndex. renderStory walks
 * half-tile screen rows, turns them into grid cells, and either copies the cached regions or calls
 * the same helpers live for animating tiles, for the cursor tile, or when cacheEnabled is false.
 * Drawn grid coordinates pass through the map's getTileRotationX/Y before any story, room or
 * furniture lookup. Cache generation only runs on the main thread, and setMap throws all pages
 * away, so generateCache must be called again per story. A second group of methods derives
 * procedural floor sprite ids from simplex noise.
 */
package eu.valvavia.officemanagement101.map;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.ScreenUtils;

import eu.valvavia.officemanagement101.cache.SpriteBatchWrapper;
import eu.valvavia.officemanagement101.character.Characters;
import eu.valvavia.officemanagement101.cursor.TileCursor;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.mutlithreading.ThreadManager;
import eu.valvavia.officemanagement101.noise.SimplexNoise;
import eu.valvavia.officemanagement101.particles.Smoke;
import eu.valvavia.officemanagement101.particles.weather.Weather;
import eu.valvavia.officemanagement101.room.Room;
import eu.valvavia.officemanagement101.room.RoomBase;
import eu.valvavia.officemanagement101.settings.Settings;
import eu.valvavia.officemanagement101.skin.UiSkin;

/**
 * Renders the tiles. Handles most of the tile-based graphics.
 */
public class MapRenderer
{
	/** save cached tiles as png files **/
	public static final boolean SAVE_TILES_AS_PNG = false;

	/** tile cache texture image size 512x512 **/
	public static final int CACHE_TEXTURE_SIZE = 512;

	/** vertical offset of walls and furniture above the floor tile **/
	public static final float Y_OFFSET = 8f;

	/** layer of floor, walls and wall furniture **/
	public static final int TILE_CACHE_INDEX_LAYER_FLOOR = 0;
	/** layer of furniture **/
	public static final int TILE_CACHE_INDEX_LAYER_NORMAL = 1;
	/** layers of furniture tops **/
	public static final int TILE_CACHE_INDEX_LAYER_TOP = 2;

	/** array index for texture which contains tile **/
	public static final int TILE_CACHE_INDEX_TEXTURE_SHEET = 0;
	/** array index for texture X pos on spritesheet where tile is at **/
	public static final int TILE_CACHE_INDEX_X = 1;
	/** array index for texture Y pos on spritesheet where tile is at **/
	public static final int TILE_CACHE_INDEX_Y = 2;

	/**
	 * Source of stories, rooms, furniture, lighting and rotation for every draw; setMap replaces
	 * it and resizes the cache arrays to the new story count and size.
	 */
	private Map map;

	/** size of a unit on screen (size of a pixel) **/
	private float unitScale;

	/** boolean which tells us if we have shown something **/
	private boolean shownLog = true;

	/** Simplex noise tile generator **/
	private SimplexNoise noise;

	/** editor spritesheet with story frame and special tiles **/
	private Spritesheet editorSpritesheet;

	/** on / off settings for renderer **/
	private boolean showStoryFrames;
	/**
	 * When false, the selected story draws walls and wall furniture in small mode; other stories
	 * are always drawn with full walls.
	 */
	private boolean showFullWalls;
	private boolean showBubbles;
	private boolean showSpecialTiles;
	private boolean showAboveSelectedStory;
	/**
	 * Controls whether cells outside the map on the ground story are filled with the nearest edge
	 * cell's floor, tinted with exteriorColor.
	 */
	private boolean showBackgroundTile;

	/** darkened color for outer tiles **/
	private Color exteriorColor = new Color(0.2f, 0.2f, 0.2f, 1f);

	/** weather influences **/
	private Weather weather;
	/**
	 * Drawn on top of tiles whose furniture reports smoking; null disables it.
	 */
	private Smoke smoke;

	/** cached tiles as textures **/
	private Array<Texture>[] tileCacheTextures;
	/** cached tiles as textureRegions **/
	private Array<TextureRegion[][]>[] tileCacheTextureRegions;
	/** cached tiles array index for [story][y][x][floor/normal/top][texture,x,y] **/
	private int[][][][][] tileCacheIndex;

	/** directly loads empty texture for faster access **/
	private Texture emptyTile;

	/**
	 * Set enabled to false for editor so it renders on the fly for lower performance and no caching but up to date changes.
	 * Set it to true for production use
	 */
	public boolean cacheEnabled;

	/** stories which need cache update **/
	public Array<Integer> storiesNeedingTextureUpdate = new Array<Integer>(Integer.class);

	/**
	 * Uses a unit scale of 1/32, so a 32-pixel-wide tile sprite spans one world unit.
	 */
	public MapRenderer(Map map, Weather weather, Smoke smoke)
	{
		this(map, weather, smoke, 1f / 32f);
	}

	/**
	 * Allocates an empty page list per story and an index with every cell unset, so nothing cached
	 * appears until generateCache has run for a story.
	 */
	public MapRenderer(Map map, Weather weather, Smoke smoke, float unitScale)
	{
		this.map = map;
		this.unitScale = unitScale;

		this.noise = new SimplexNoise(100, 0.5, 2000);

		// Sprite 0 of this sheet is drawn as the story frame, and sprite type+1 marks special
		// location type, which is why special types start one index after the frame.
		this.editorSpritesheet = new Spritesheet("data/editor/editor.png", 32, 16, map);

		// Drawn over a freshly used cache slot when that slot turns out to duplicate an earlier
		// tile; see the blend setup in generateCache.
		emptyTile = FileManager.get("data/spritesheets/empty_tile.png", Texture.class);

		this.showStoryFrames = false;
		this.showFullWalls = true;
		this.showBubbles = true;
		this.showSpecialTiles = false;
		this.showAboveSelectedStory = false;
		this.showBackgroundTile = true;

		this.weather = weather;
		this.smoke = smoke;

		// With caching on, renderStory copies the layers from pages and draws only animating and
		// cursor tiles live.
		this.cacheEnabled = true;

		// One page list per story; a story's pages are appended in order, so a page's list
		// position equals the sheet number stored in tileCacheIndex.
		this.tileCacheTextures = new Array[this.map.getNumberOfStories()];
		for(int storyNum = 0; storyNum < this.tileCacheTextures.length; storyNum++)
		{
			this.tileCacheTextures[storyNum] = new Array<Texture>(Texture.class);
		}
		this.tileCacheTextureRegions = new Array[this.map.getNumberOfStories()];
		for(int storyNum = 0; storyNum < this.tileCacheTextureRegions.length; storyNum++)
		{
			this.tileCacheTextureRegions[storyNum] = new Array<TextureRegion[][]>(TextureRegion[][].class);
		}

		// Indexed as [story][row][col][layer][sheet, x, y] in drawn grid coordinates, square so it
		// holds the map in every rotation (a quarter turn swaps its sides). A sheet
		// value of -1 means nothing is cached for that layer. A value of -2 means the tile
		// animates and is always drawn live. A value of 0 or more is a page in tileCacheTextures
		// and tileCacheTextureRegions, and x and y give the slot's column and row on that page.
		this.tileCacheIndex = new int[this.map.getNumberOfStories()][Math.max(this.map.getWidth(), this.map.getHeight())][Math.max(this.map.getWidth(), this.map.getHeight())][3][3];
		// Starts every cell of every story at -1, so renderStory draws no cached region before
		// generateCache has filled a story.
		clearTileCacheIndex();
	}

	/**
	 * Load new map to renderer (read: stories)
	 * @param map
	 */
	public void setMap(Map map)
	{
		// The new map is stored first, but the disposal loop below still walks the old array,
		// whose length matches the previous map's story count.
		this.map = map;

		for(int storyNum = 0; storyNum < this.tileCacheTextures.length; ++storyNum)
		{
			if(this.tileCacheTextures[storyNum] != null)
			{
				for(Texture texture : this.tileCacheTextures[storyNum])
				{
					// Regions only reference these textures, so disposing the textures frees the
					// GPU memory for both lists.
					texture.dispose();
				}
				this.tileCacheTextures[storyNum].clear();
			}
		}

		// Fresh lists sized to the new map; every story now needs generateCache again before
		// cached drawing shows anything.
		this.tileCacheTextures = new Array[this.map.getNumberOfStories()];
		for(int storyNum = 0; storyNum < this.tileCacheTextures.length; storyNum++)
		{
			this.tileCacheTextures[storyNum] = new Array<Texture>(Texture.class);
		}
		this.tileCacheTextureRegions = new Array[this.map.getNumberOfStories()];
		for(int storyNum = 0; storyNum < this.tileCacheTextureRegions.length; storyNum++)
		{
			this.tileCacheTextureRegions[storyNum] = new Array<TextureRegion[][]>(TextureRegion[][].class);
		}

		// Square of the larger side, as in the constructor, so rotated maps still fit.
		this.tileCacheIndex = new int[this.map.getNumberOfStories()][Math.max(this.map.getWidth(), this.map.getHeight())][Math.max(this.map.getWidth(), this.map.getHeight())][3][3];
		clearTileCacheIndex();
	}

	public boolean showStoryFrames()
	{
		return showStoryFrames;
	}

	public void setShowStoryFrames(boolean showStoryFrames)
	{
		this.showStoryFrames = showStoryFrames;
	}

	public boolean showFullWalls()
	{
		return showFullWalls;
	}

	public void setShowFullWalls(boolean showFullWalls)
	{
		this.showFullWalls = showFullWalls;
	}

	public void setShowBubbles(boolean showBubbles)
	{
		this.showBubbles = showBubbles;
	}

	public boolean showSpecialTiles()
	{
		return showSpecialTiles;
	}

	public void setShowSpecialTiles(boolean showSpecialTiles)
	{
		this.showSpecialTiles = showSpecialTiles;
	}

	public boolean showAboveSelectedStory()
	{
		return showAboveSelectedStory;
	}

	public void setShowAboveSelectedStory(boolean showAboveSelectedStory)
	{
		this.showAboveSelectedStory = showAboveSelectedStory;
	}

	public boolean showBackgroundTile()
	{
		return showBackgroundTile;
	}

	public void setShowBackgroundTile(boolean showBackgroundTile)
	{
		this.showBackgroundTile = showBackgroundTile;
	}

	/**
	 * Iterates the current map's story count, so the index must have been sized from the same map,
	 * which the constructor and setMap ensure.
	 */
	public void clearTileCacheIndex()
	{
		for(int storyNum = 0; storyNum < this.map.getNumberOfStories(); ++storyNum)
		{
			clearTileCacheIndexStory(storyNum);
		}
	}

	/**
	 * Resets page, column and row to -1 for every layer of every cell in the story's square,
	 * including cells beyond a non-square map's short side.
	 */
	public void clearTileCacheIndexStory(int storyNum)
	{
		for(int y = 0; y < this.tileCacheIndex[storyNum].length; ++y)
		{
			for(int x = 0; x < this.tileCacheIndex[storyNum][y].length; ++x)
			{
				for(int layer = 0; layer < this.tileCacheIndex[storyNum][y][x].length; ++layer)
				{
					// A negative sheet makes renderStory skip the cached draw, and -1 rather than
					// -2 keeps the cell out of the live-draw path.
					this.tileCacheIndex[storyNum][y][x][layer][TILE_CACHE_INDEX_TEXTURE_SHEET] = -1;
					this.tileCacheIndex[storyNum][y][x][layer][TILE_CACHE_INDEX_X] = -1;
					this.tileCacheIndex[storyNum][y][x][layer][TILE_CACHE_INDEX_Y] = -1;
				}
			}
		}
	}

	/**
	 * Undoes what alpha blending into a transparent framebuffer does to partially transparent
	 * pixels. With SRC_ALPHA/ONE_MINUS_SRC_ALPHA over clear black, a source colour c with alpha a
	 * is stored as colour c*a and alpha a*a. Taking the square root of the stored alpha gives back
	 * a, and dividing by it gives back c. Fully opaque and fully transparent pixels are left
	 * alone.
	 */
	private void fixBlending(Pixmap pm)
	{
		Pixmap.Blending oldBlending = Pixmap.getBlending();
		// No blending, so drawPixel replaces the pixel instead of compositing the corrected value
		// over the old one.
		Pixmap.setBlending(Pixmap.Blending.None);
		Color color = new Color();

		for(int y = 0; y < pm.getHeight(); y++)
		{
			for(int x = 0; x < pm.getWidth(); x++)
			{
				color.set(pm.getPixel(x, y));
				// Only partial alpha needs fixing; alpha 0 would also divide by zero below.
				if(color.a > 0 && color.a < 1)
				{
					// Example: a red 1.0, alpha 0.5 source pixel is stored as r=0.5, a=0.25;
					// sqrt(0.25)=0.5 gives back alpha 0.5 and r=0.5/0.5=1.0.
					final float alpha = (float) Math.sqrt(color.a);
					color.set(color.r / alpha, color.g / alpha, color.b / alpha, alpha);

					pm.drawPixel(x, y, Color.rgba8888(color));
				}
			}
		}
		// Restores the static Pixmap blending so other pixmap code is unaffected.
		Pixmap.setBlending(oldBlending);
	}

	/**
	 * Generates a story layer texture cache for fast rendering, skipping animating tiles
	 * @param storyNumber story layer to create the texture for
	 */
	public void generateCache(int storyNumber)
	{
		// only main thread is allowed to do this
		if(Thread.currentThread().getId() != ThreadManager.mainThreadId)
		{
			// Calls from other threads return here before the story is removed from
			// storiesNeedingTextureUpdate, so the request stays queued for the main thread.
			return;
		}
		
		// Removed before the cacheEnabled check, so with caching off the request is dropped rather
		// than kept pending.
		storiesNeedingTextureUpdate.removeValue(storyNumber, false);
		if(!cacheEnabled)
		{
			return;
		}

		// The helpers scale every sprite by unitScale, so setting it to 1 makes them draw in
		// pixels that line up with the page slots; it is restored at the end.
		float oldUnitScale = this.unitScale;
		this.unitScale = 1f; // caching 1:1

		// Each slot is 32 pixels wide and 64 tall, so a 512x512 page holds 16 columns by 8 rows,
		// 128 slots in all.
		int tileWidth = MathUtils.floor(32 * 1f);
		int tileHeight = 64;

		TextureRegion frameTextureRegion = this.editorSpritesheet.getSprite(0);

		MapStory story = this.map.getStories().get(storyNumber);

		// Maps a layer's combined id string to the index triple of the first slot drawn with that
		// look. Tiles with the same string share one slot. It is cleared whenever a page is
		// flushed, so sharing only happens within a page.
		ObjectMap<String, int[]> cachedTiles = new ObjectMap<String, int[]>();

		UiSkin.skin.getFont("glasstown");

		// clear old textures
		if(this.tileCacheTextures[storyNumber] != null)
		{
			for(Texture texture : this.tileCacheTextures[storyNumber])
			{
				texture.dispose();
			}
			this.tileCacheTextures[storyNumber].clear();
			this.tileCacheTextureRegions[storyNumber].clear();
		}
		// Old indices would point at the pages just disposed, so the story is reset before any new
		// slots are assigned.
		clearTileCacheIndexStory(storyNumber);

		SpriteBatchWrapper batch = new SpriteBatchWrapper();

		Matrix4 projectionMatrix = new Matrix4();
		// The view spans 1024x512 with y negated. World y 448 to 512 therefore lands in the
		// framebuffer's bottom 64 rows, and glReadPixels returns those rows first. So the slot
		// drawn at y=448 becomes pixmap rows 0 to 63, which TextureRegion.split treats as region
		// row 0.
		projectionMatrix.setToOrtho2D(0, -CACHE_TEXTURE_SIZE, CACHE_TEXTURE_SIZE * 2, CACHE_TEXTURE_SIZE).scale(1, -1, 1);
		batch.setProjectionMatrix(projectionMatrix);

		// Twice as wide as a page, but only the left 512x512 is read back.
		FrameBuffer fb = new FrameBuffer(Pixmap.Format.RGBA8888, CACHE_TEXTURE_SIZE * 2, CACHE_TEXTURE_SIZE, false);
		fb.begin();
		// Transparent black, so the blending maths that fixBlending reverses starts from zero
		// alpha.
		Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

		batch.getBatch().setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

		batch.begin();

		// True while the current page has slots that are not yet saved; it decides whether a last
		// partial page is saved after the loop.
		boolean renderPage = false;

		Color batchColor = new Color(batch.getColor());
		Color currentColor = new Color(batchColor);

		// The write position starts at the top-left slot (x=0, y=448) and moves right, then down
		// one slot row.
		int x = 0;
		int y = CACHE_TEXTURE_SIZE - tileHeight;
		// The grid is walked as drawn: a quarter turn swaps its sides.
		for(int row = (this.map.getRotation() % 2 == 1 ? story.getWidth() : story.getHeight()) - 1; row >= 0; row--)
		{
			for(int col = 0; col < (this.map.getRotation() % 2 == 1 ? story.getHeight() : story.getWidth()); col++)
			{
				renderPage = true;

				// Rooms, floors and furniture are stored in map coordinates, so each drawn cell is
				// converted through the rotation first.
				int roomId = this.map.getRooms().getRoomIdAtPosition(map.getTileRotationX(col, row), map.getTileRotationY(col, row), storyNumber);
				Room room = null;
				if(roomId >= 0)
				{
					room = this.map.getRooms().get(roomId);
				}

				int floorSpriteId;
				int floorRotation;
				floorSpriteId = story.getFloorSprite(map.getTileRotationX(col, row), map.getTileRotationY(col, row));
				floorRotation = story.getFloorRotation(map.getTileRotationX(col, row), map.getTileRotationY(col, row));
				FloorSprite floorSprite = this.map.getFloorSprite(floorSpriteId);
				// A room's floor replaces the story's floor and always uses rotation 0 before the
				// map rotation is added.
				if(room != null)
				{
					floorSpriteId = room.getFloorSprite();
					floorRotation = 0;
					floorSprite = this.map.getFloorSprite(floorSpriteId);
				}

				// Lets cells outside any room but on indoor, buildable floor get hallway walls in
				// getRoomWallSprite.
				boolean isIndoorAndBuildable = false;
				if(floorSprite != null && floorSprite.isBuildable() && floorSprite.isIndoor())
				{
					isIndoorAndBuildable = true;
				}

				// Only the selected story may show small walls; every other story is cached with
				// full walls.
				boolean showFullWalls = this.showFullWalls;
				if(!showFullWalls && storyNumber != this.map.getSelectedStoryNumber())
				{
					showFullWalls = true;
				}

				// skip caching of animating tiles
				if(this.map.getFurniture().isPositionAnimating(map.getTileRotationX(col, row), map.getTileRotationY(col, row), storyNumber))
				{
					// All three layers are marked -2 and nothing is drawn, so the slot pointer
					// stays put and renderStory draws this cell live each frame.
					for(int layer = 0; layer < this.tileCacheIndex[storyNumber][row][col].length; ++layer)
					{
						this.tileCacheIndex[storyNumber][row][col][layer][TILE_CACHE_INDEX_TEXTURE_SHEET] = -2;
					}
					continue;
				}

				// floor
				StringBuilder stringBuilder = new StringBuilder();
				// The floor layer's key joins the wall, wall-furniture and floor id strings; each
				// helper draws at the current slot position as it returns its string.
				stringBuilder.append(this.renderWalls(batch, x, y, col, row, storyNumber, story, null, showFullWalls, batchColor, currentColor, roomId, isIndoorAndBuildable));
				stringBuilder.append(this.renderTileWallLevel(batch, x, y + Y_OFFSET, col, row, storyNumber, story, null, showFullWalls, batchColor, currentColor, roomId, isIndoorAndBuildable));
				stringBuilder.append(this.renderTileFloorLevel(batch, floorSpriteId, floorRotation, x, y, col, row, storyNumber, story, null, showFullWalls, frameTextureRegion, batchColor, currentColor, false));
				// An empty key leaves this layer at -1 and does not advance the slot pointer, so
				// whatever the helpers drew there is drawn over by the next layer or tile.
				if(stringBuilder.length() > 0) // empty?
				{
					String cacheKey = stringBuilder.toString();
					// Same look as an earlier slot on this page: the index copies that slot's
					// page, column and row instead of using a new one.
					if(cachedTiles.containsKey(cacheKey))
					{
						int[] cacheIndex = cachedTiles.get(cacheKey);
						this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_FLOOR][TILE_CACHE_INDEX_TEXTURE_SHEET] = cacheIndex[TILE_CACHE_INDEX_TEXTURE_SHEET];
						this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_FLOOR][TILE_CACHE_INDEX_X] = cacheIndex[TILE_CACHE_INDEX_X];
						this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_FLOOR][TILE_CACHE_INDEX_Y] = cacheIndex[TILE_CACHE_INDEX_Y];
						// With both blend factors SRC_ALPHA, wherever emptyTile is transparent the
						// result is zero, which wipes what the helpers just drew into this slot so
						// the next tile can reuse it.
						batch.getBatch().setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_SRC_ALPHA);
						batch.draw(this.emptyTile, x, y, 0, 0, tileWidth, tileHeight);
						// Back to normal alpha blending for the following draws.
						batch.getBatch().setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
					}
					else
					{
						// The page number is the count of pages already saved, which is the index
						// this page will get when it is added. The slot column is x/32 and the row
						// is (448 - y)/64; for example x=96, y=384 gives column 3, row 1.
						this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_FLOOR][TILE_CACHE_INDEX_TEXTURE_SHEET] = this.tileCacheTextures[storyNumber].size;
						this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_FLOOR][TILE_CACHE_INDEX_X] = x / tileWidth;
						this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_FLOOR][TILE_CACHE_INDEX_Y] = (CACHE_TEXTURE_SIZE - tileHeight - y) / tileHeight;
						// Stores a reference to this cell's own index array, so later duplicates
						// copy the same page, column and row.
						cachedTiles.put(cacheKey, this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_FLOOR]);
						x += tileWidth;
						// After 16 slots x reaches 512, so writing wraps to the start of the next
						// slot row, 64 pixels lower.
						if(x >= CACHE_TEXTURE_SIZE)
						{
							x = 0;
							y -= tileHeight;
						}
						// After the row at y=0 is used, y drops to -64, meaning all 128 slots are
						// taken and the page must be saved.
						if(y < 0)
						{
							batch.end();
							cachedTiles.clear();
							renderPage = false;

							// Read while the framebuffer is still bound, so the pixels come from
							// the offscreen page rather than the screen.
							Pixmap pm = ScreenUtils.getFrameBufferPixmap(0, 0, CACHE_TEXTURE_SIZE, CACHE_TEXTURE_SIZE);
							this.fixBlending(pm);
							Texture texture = new Texture(CACHE_TEXTURE_SIZE, CACHE_TEXTURE_SIZE, Pixmap.Format.RGBA8888);
							texture.draw(pm, 0, 0);
							// Split into an 8x16 grid indexed [row][column], matching the stored
							// slot row and column.
							this.tileCacheTextureRegions[storyNumber].add(TextureRegion.split(texture, tileWidth, tileHeight));
							this.tileCacheTextures[storyNumber].add(texture);

							pm.dispose();

							x = 0;
							y = CACHE_TEXTURE_SIZE - tileHeight;

							// The framebuffer is cleared so the next page starts empty before the
							// batch restarts.
							Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
							Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
							batch.begin();
						}
					}
				}

				// normal
				stringBuilder = new StringBuilder();
				// The furniture layer is drawn Y_OFFSET pixels up. It uses the same slot reuse,
				// allocation and page flush steps as the floor layer above.
				stringBuilder.append(this.renderTileNormalLevel(batch, x, y + Y_OFFSET, col, row, storyNumber, story, null, showFullWalls, batchColor, currentColor, roomId, isIndoorAndBuildable));
				if(stringBuilder.length() > 0) // empty?
				{
					String cacheKey = stringBuilder.toString();
					if(cachedTiles.containsKey(cacheKey))
					{
						int[] cacheIndex = cachedTiles.get(cacheKey);
						this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_NORMAL][TILE_CACHE_INDEX_TEXTURE_SHEET] = cacheIndex[TILE_CACHE_INDEX_TEXTURE_SHEET];
						this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_NORMAL][TILE_CACHE_INDEX_X] = cacheIndex[TILE_CACHE_INDEX_X];
						this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_NORMAL][TILE_CACHE_INDEX_Y] = cacheIndex[TILE_CACHE_INDEX_Y];
						batch.getBatch().setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_SRC_ALPHA);
						batch.draw(this.emptyTile, x, y, 0, 0, tileWidth, tileHeight);
						batch.getBatch().setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
					}
					else
					{
						this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_NORMAL][TILE_CACHE_INDEX_TEXTURE_SHEET] = this.tileCacheTextures[storyNumber].size;
						this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_NORMAL][TILE_CACHE_INDEX_X] = x / tileWidth;
						this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_NORMAL][TILE_CACHE_INDEX_Y] = (CACHE_TEXTURE_SIZE - tileHeight - y) / tileHeight;
						cachedTiles.put(cacheKey, this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_NORMAL]);
						x += tileWidth;
						if(x >= CACHE_TEXTURE_SIZE)
						{
							x = 0;
							y -= tileHeight;
						}
						if(y < 0)
						{
							batch.end();
							cachedTiles.clear();
							renderPage = false;

							Pixmap pm = ScreenUtils.getFrameBufferPixmap(0, 0, CACHE_TEXTURE_SIZE, CACHE_TEXTURE_SIZE);
							this.fixBlending(pm);
							Texture texture = new Texture(CACHE_TEXTURE_SIZE, CACHE_TEXTURE_SIZE, Pixmap.Format.RGBA8888);
							texture.draw(pm, 0, 0);
							this.tileCacheTextureRegions[storyNumber].add(TextureRegion.split(texture, tileWidth, tileHeight));
							this.tileCacheTextures[storyNumber].add(texture);

							pm.dispose();

							x = 0;
							y = CACHE_TEXTURE_SIZE - tileHeight;

							Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
							Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
							batch.begin();
						}
					}
				}

				// top
				stringBuilder = new StringBuilder();
				// Characters are null and the extras and character flags are false, so only
				// furniture tops are drawn and keyed; cursor, weather, smoke and bubbles never
				// enter the cache.
				stringBuilder.append(this.renderTileTopLevel(batch, x, y, col, row, storyNumber, story, showFullWalls, null, batchColor, currentColor, null, false, true, false));
				if(stringBuilder.length() > 0) // empty?
				{
					String cacheKey = stringBuilder.toString();
					if(cachedTiles.containsKey(cacheKey))
					{
						int[] cacheIndex = cachedTiles.get(cacheKey);
						this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_TOP][TILE_CACHE_INDEX_TEXTURE_SHEET] = cacheIndex[TILE_CACHE_INDEX_TEXTURE_SHEET];
						this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_TOP][TILE_CACHE_INDEX_X] = cacheIndex[TILE_CACHE_INDEX_X];
						this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_TOP][TILE_CACHE_INDEX_Y] = cacheIndex[TILE_CACHE_INDEX_Y];
						batch.getBatch().setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_SRC_ALPHA);
						batch.draw(this.emptyTile, x, y, 0, 0, tileWidth, tileHeight);
						batch.getBatch().setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
					}
					else
					{
						this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_TOP][TILE_CACHE_INDEX_TEXTURE_SHEET] = this.tileCacheTextures[storyNumber].size;
						this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_TOP][TILE_CACHE_INDEX_X] = x / tileWidth;
						this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_TOP][TILE_CACHE_INDEX_Y] = (CACHE_TEXTURE_SIZE - tileHeight - y) / tileHeight;
						cachedTiles.put(cacheKey, this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_TOP]);
						x += tileWidth;
						if(x >= CACHE_TEXTURE_SIZE)
						{
							x = 0;
							y -= tileHeight;
						}
						if(y < 0)
						{
							batch.end();
							cachedTiles.clear();
							renderPage = false;

							Pixmap pm = ScreenUtils.getFrameBufferPixmap(0, 0, CACHE_TEXTURE_SIZE, CACHE_TEXTURE_SIZE);
							this.fixBlending(pm);
							Texture texture = new Texture(CACHE_TEXTURE_SIZE, CACHE_TEXTURE_SIZE, Pixmap.Format.RGBA8888);
							texture.draw(pm, 0, 0);
							this.tileCacheTextureRegions[storyNumber].add(TextureRegion.split(texture, tileWidth, tileHeight));
							this.tileCacheTextures[storyNumber].add(texture);

							pm.dispose();

							x = 0;
							y = CACHE_TEXTURE_SIZE - tileHeight;

							Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
							Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
							batch.begin();
						}
					}
				}
			}
		}

		batch.end();

		// Saves the last, partly filled page. The pixels are read before fb.end(), because after
		// it the default framebuffer would be read instead.
		if(renderPage)
		{
			Pixmap pm = ScreenUtils.getFrameBufferPixmap(0, 0, CACHE_TEXTURE_SIZE, CACHE_TEXTURE_SIZE);
			this.fixBlending(pm);
			fb.end();
			Texture texture = new Texture(CACHE_TEXTURE_SIZE, CACHE_TEXTURE_SIZE, Pixmap.Format.RGBA8888);
			texture.draw(pm, 0, 0);
			this.tileCacheTextureRegions[storyNumber].add(TextureRegion.split(texture, tileWidth, tileHeight));
			this.tileCacheTextures[storyNumber].add(texture);

			pm.dispose();
		}
		else
		{
			fb.end();
		}

		// clean up
		fb.dispose();
		// The saved textures are independent of the framebuffer and batch, so both can be freed
		// here.
		batch.dispose();

		// Restores the caller's scale, since renderStory and the live helpers use this field.
		this.unitScale = oldUnitScale;
	}

	/**
	 * Draws stories from 0 upwards so higher stories overdraw lower ones.
	 */
	public void render(SpriteBatchWrapper batch, float cameraX, float cameraY, float screenWidth, float screenHeight, Characters characters, TileCursor tilecursor)
	{
		batch.getBatch().setColor(1f, 1f, 1f, 1f);

		int size = this.map.getStories().size;
		if(!showAboveSelectedStory())
		{
			// Stops at the selected story: with 4 stories and story 1 selected, only stories 0 and
			// 1 are drawn.
			size = this.map.getSelectedStoryNumber() + 1;
		}

		for(int i = 0; i < size; i++)
		{
			renderStory(batch, cameraX, cameraY, screenWidth, screenHeight, characters, tilecursor, i, true, true);
		}
	}

	public void renderStory(SpriteBatchWrapper batch, float cameraX, float cameraY, float screenWidth, float screenHeight, Characters characters, TileCursor tileCursor, int storyNumber, boolean renderFloors, boolean renderNormal)
	{
		// The incoming batch colour is the base that lighting multiplies; it is restored before
		// returning.
		Color batchColor = new Color(batch.getColor());
		Color currentColor = new Color(batchColor);

		MapStory story = this.map.getStories().get(storyNumber);
		// The map as drawn: a quarter turn swaps its sides.
		int layerWidth = this.map.getRotation() % 2 == 1 ? story.getHeight() : story.getWidth();
		int layerHeight = this.map.getRotation() % 2 == 1 ? story.getWidth() : story.getHeight();

		TextureRegion frameTextureRegion = this.editorSpritesheet.getSprite(0);

		// A tile's diamond is 32x16 pixels, so at scale 1/32 it is 1 unit wide and 0.5 units tall.
		float tileWidth = 32 * this.unitScale;
		float tileHeight = 16 * this.unitScale;

		float halfTileWidth = tileWidth * 0.5f;
		float halfTileHeight = tileHeight * 0.5f;

		// Tiles needed to cover the screen plus a margin of two; a 20-unit-wide screen at scale
		// 1/32 gives 22 columns.
		int xSize = MathUtils.ceil(screenWidth / tileWidth) + 2;
		int ySize = MathUtils.ceil(screenHeight / tileHeight) + 2;

		// Changes the shared skin font's scale and positioning, which affects every other user of
		// that font.
		BitmapFont tmpFont = UiSkin.skin.getFont("glasstown");
		tmpFont.setUseIntegerPositions(false);
		tmpFont.getData().setScale(1f / 64f);

		int l = 0;
		// Each step of i is one half-tile (8-pixel) screen row, drawn from the highest row down.
		// Each story is drawn 36 pixels higher, so the range shifts four rows per story to keep
		// covering the screen.
		for(int i = ySize * 2 - storyNumber * 4; i >= -storyNumber * 4 - 6; i--)
		{
			for(int j = -2; j < xSize; j++)
			{
				// grid coords
				int iMod = i + MathUtils.floor(cameraY * 4);
				// The camera offset is added in the same steps: 4 half-tile rows per unit in y and
				// one tile per unit in x.
				int jMod = j + MathUtils.floor(cameraX);
				// Turns a screen row and column into grid coordinates. With camera (0,0), i=2 and
				// j=0 give col -1, row 1, which lands at x=0, y=0.5 units.
				int col = MathUtils.ceil(-iMod / 2F) + jMod;
				int row = MathUtils.floor((MathUtils.ceil(jMod * 2F) + ((i % 2 + 2) % 2) + iMod) / 2F);
				// When the camera row and the screen row are both odd, the column is off by one,
				// so it is moved over.
				if(((MathUtils.floor(cameraY * 4) % 2 + 2) % 2) == 1 && ((i % 2 + 2) % 2) == 1)
				{
					col++;
				}

				float x = col * halfTileWidth + row * halfTileWidth;
				// Isometric placement: moving one column goes right and down half a tile, one row
				// goes right and up, and each story is raised 36 pixels.
				float y = row * halfTileHeight - col * halfTileHeight + storyNumber * 36f * this.unitScale;

				// lighting
				int weatherShaderPercentage = 100;
				// Without weather, lighting is asked for at 100 percent.
				if(this.weather != null)
				{
					weatherShaderPercentage = this.weather.getLightingShaderPercentage();
				}
				float lightingLevelRed = this.map.getMapTileLightingRed(this.map.getTileRotationX(col, row), this.map.getTileRotationY(col, row), storyNumber, weatherShaderPercentage);
				float lightingLevelGreen = this.map.getMapTileLightingGreen(this.map.getTileRotationX(col, row), this.map.getTileRotationY(col, row), storyNumber, weatherShaderPercentage);
				float lightingLevelBlue = this.map.getMapTileLightingBlue(this.map.getTileRotationX(col, row), this.map.getTileRotationY(col, row), storyNumber, weatherShaderPercentage);

				// Each channel of the batch colour is scaled by that channel's light level at this
				// cell; alpha is kept.
				currentColor.set(batchColor.r * lightingLevelRed, batchColor.g * lightingLevelGreen, batchColor.b * lightingLevelBlue, batchColor.a);

				int roomId = this.map.getRooms().getRoomIdAtPosition(this.map.getTileRotationX(col, row), this.map.getTileRotationY(col, row), storyNumber);
				Room room = null;
				if(roomId >= 0)
				{
					room = this.map.getRooms().get(roomId);
				}

				// grab each tile
				int floorSpriteId;
				int floorRotation;
				floorSpriteId = story.getFloorSprite(this.map.getTileRotationX(col, row), this.map.getTileRotationY(col, row));
				floorRotation = story.getFloorRotation(this.map.getTileRotationX(col, row), this.map.getTileRotationY(col, row));
				FloorSprite floorSprite = this.map.getFloorSprite(floorSpriteId);
				if(room != null)
				{
					floorSpriteId = room.getFloorSprite();
					floorRotation = 0;
					floorSprite = this.map.getFloorSprite(floorSpriteId);
				}

				boolean isIndoorAndBuildable = false;
				if(floorSprite != null && floorSprite.isBuildable() && floorSprite.isIndoor())
				{
					isIndoorAndBuildable = true;
				}

				// set tile color according to lighting
				batch.setColor(currentColor);

				// Evaluated as (not small mode and showFullWalls) or not the selected story, so
				// only the selected story can show small walls.
				boolean fullWalls = tileCursor.wallMode != TileCursor.WALL_MODE_SMALL && this.showFullWalls() || this.map.getSelectedStoryNumber() != storyNumber;

				// floors
				if(renderFloors)
				{
					// With caching off every cell is drawn live, including cells outside the map,
					// which the floor helper fills from the edge.
					if(!this.cacheEnabled)
					{
						this.renderWalls(batch, x, y, col, row, storyNumber, story, tileCursor, fullWalls, batchColor, currentColor, roomId, isIndoorAndBuildable);
						this.renderTileWallLevel(batch, x, y + Y_OFFSET * this.unitScale, col, row, storyNumber, story, tileCursor, fullWalls, batchColor, currentColor, roomId, isIndoorAndBuildable);
						this.renderTileFloorLevel(batch, floorSpriteId, floorRotation, x, y, col, row, storyNumber, story, tileCursor, fullWalls, frameTextureRegion, batchColor, currentColor, true);
					}
					else
					{
						if(col >= 0 && col < layerWidth && row >= 0 && row < layerHeight)
						{
							int rotatedCol = this.map.getTileRotationX(col, row);
							int rotatedRow = this.map.getTileRotationY(col, row);

							// Drawn live when the cache marks the cell animating, or when the
							// cursor is on it on the selected story, so the cursor tile always
							// shows the current state.
							if(this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_FLOOR][TILE_CACHE_INDEX_TEXTURE_SHEET] == -2 || (this.map.getSelectedStoryNumber() == storyNumber && rotatedCol == tileCursor.x && rotatedRow == tileCursor.y))
							{
								this.renderWalls(batch, x, y, col, row, storyNumber, story, tileCursor, fullWalls, batchColor, currentColor, roomId, isIndoorAndBuildable);
								this.renderTileWallLevel(batch, x, y + Y_OFFSET * this.unitScale, col, row, storyNumber, story, tileCursor, fullWalls, batchColor, currentColor, roomId, isIndoorAndBuildable);
								this.renderTileFloorLevel(batch, floorSpriteId, floorRotation, x, y, col, row, storyNumber, story, tileCursor, fullWalls, frameTextureRegion, batchColor, currentColor, true);
							}
							else
							{
								// A negative page means nothing was cached for this layer, so
								// nothing is drawn.
								int regionPage = this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_FLOOR][TILE_CACHE_INDEX_TEXTURE_SHEET];
								if(regionPage >= 0)
								{
									int regionX = this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_FLOOR][TILE_CACHE_INDEX_X];
									int regionY = this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_FLOOR][TILE_CACHE_INDEX_Y];
									TextureRegion region = this.tileCacheTextureRegions[storyNumber].get(regionPage)[regionY][regionX];
									// A 32x64 pixel slot drawn at scale 1/32 covers 1 by 2 units.
									batch.draw(region, x, y, region.getRegionWidth() * this.unitScale, region.getRegionHeight() * this.unitScale);
								}

								// Cursor area and floor weather are not part of the cache, so they
								// are drawn over the copied region.
								if(tileCursor != null)
								{
									tileCursor.renderArea(col, row, batch);
									if(this.map.getSelectedStoryNumber() == storyNumber && rotatedCol == tileCursor.x && rotatedRow == tileCursor.y)
									{
										tileCursor.renderFloor(batch);
									}
								}

								if(this.weather != null)
								{
									this.weather.renderFloor(batch, col, row, storyNumber);
								}
							}
						}
						else if(storyNumber == this.map.getGroundStory() && showBackgroundTile())
						{
							// A cell outside the map copies the nearest edge cell's cached floor,
							// tinted darker. For example col -3, row 5 on a 10x10 story uses cell
							// (0,5).
							batch.setColor(this.exteriorColor);
							int borderX = col;
							int borderY = row;
							if(col < 0)
							{
								borderX = 0;
							}
							else if(col >= layerWidth)
							{
								borderX = layerWidth - 1;
							}
							if(row < 0)
							{
								borderY = 0;
							}
							else if(row >= layerHeight)
							{
								borderY = layerHeight - 1;
							}

							int regionPage = this.tileCacheIndex[storyNumber][borderY][borderX][TILE_CACHE_INDEX_LAYER_FLOOR][TILE_CACHE_INDEX_TEXTURE_SHEET];
							if(regionPage >= 0)
							{
								int regionX = this.tileCacheIndex[storyNumber][borderY][borderX][TILE_CACHE_INDEX_LAYER_FLOOR][TILE_CACHE_INDEX_X];
								int regionY = this.tileCacheIndex[storyNumber][borderY][borderX][TILE_CACHE_INDEX_LAYER_FLOOR][TILE_CACHE_INDEX_Y];
								TextureRegion region = this.tileCacheTextureRegions[storyNumber].get(regionPage)[regionY][regionX];
								batch.draw(region, x, y, region.getRegionWidth() * this.unitScale, region.getRegionHeight() * this.unitScale);
							}

							if(this.weather != null)
							{
								this.weather.renderFloor(batch, col, row, storyNumber);
							}
							// Restores the untinted colour after the exterior tint.
							batch.setColor(batchColor);
						}
					}
				}

				// normal
				if(renderNormal && col >= 0 && col < layerWidth && row >= 0 && row < layerHeight)
				{
					// The furniture, top and character layers are only drawn inside the map.
					if(!this.cacheEnabled)
					{
						this.renderTileNormalLevel(batch, x, y + Y_OFFSET * this.unitScale, col, row, storyNumber, story, tileCursor, fullWalls, batchColor, currentColor, roomId, isIndoorAndBuildable);
						this.renderTileTopLevel(batch, x, y, col, row, storyNumber, story, fullWalls, tileCursor, batchColor, currentColor, characters, true, true, true);
					}
					else
					{
						int rotatedCol = this.map.getTileRotationX(col, row);
						int rotatedRow = this.map.getTileRotationY(col, row);

						if(this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_NORMAL][TILE_CACHE_INDEX_TEXTURE_SHEET] == -2 || (this.map.getSelectedStoryNumber() == storyNumber && rotatedCol == tileCursor.x && rotatedRow == tileCursor.y))
						{
							// The live path draws furniture, then characters, tops and extras in
							// one call, in the same order as the cached path.
							this.renderTileNormalLevel(batch, x, y + Y_OFFSET * this.unitScale, col, row, storyNumber, story, tileCursor, fullWalls, batchColor, currentColor, roomId, isIndoorAndBuildable);
							this.renderTileTopLevel(batch, x, y, col, row, storyNumber, story, fullWalls, tileCursor, batchColor, currentColor, characters, true, true, true);
						}
						else
						{
							// Order matters: furniture region, then characters, then the cached
							// tops, so characters appear between furniture and anything drawn
							// above them.
							int regionPage = this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_NORMAL][TILE_CACHE_INDEX_TEXTURE_SHEET];
							if(regionPage >= 0)
							{
								int regionX = this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_NORMAL][TILE_CACHE_INDEX_X];
								int regionY = this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_NORMAL][TILE_CACHE_INDEX_Y];
								TextureRegion region = this.tileCacheTextureRegions[storyNumber].get(regionPage)[regionY][regionX];
								batch.draw(region, x, y, region.getRegionWidth() * this.unitScale, region.getRegionHeight() * this.unitScale);
							}

							if(characters != null)
							{
								characters.render(col, row, storyNumber, batch);
							}

							regionPage = this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_TOP][TILE_CACHE_INDEX_TEXTURE_SHEET];
							if(regionPage >= 0)
							{
								int regionX = this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_TOP][TILE_CACHE_INDEX_X];
								int regionY = this.tileCacheIndex[storyNumber][row][col][TILE_CACHE_INDEX_LAYER_TOP][TILE_CACHE_INDEX_Y];
								TextureRegion region = this.tileCacheTextureRegions[storyNumber].get(regionPage)[regionY][regionX];
								batch.draw(region, x, y, region.getRegionWidth() * this.unitScale, region.getRegionHeight() * this.unitScale);
							}

							// Only the extras are drawn here (cursor, weather, smoke, bubbles),
							// since furniture tops and characters were already drawn above.
							this.renderTileTopLevel(batch, x, y, col, row, storyNumber, story, fullWalls, tileCursor, batchColor, currentColor, characters, true, false, false);
						}
					}
				}
			}
		}

		this.shownLog = true;

		// The batch colour was changed per cell for lighting and is put back for later drawing.
		batch.setColor(batchColor);
	}

	/**
	 * Collects the wall sprite arrays of this cell, its left neighbour (col-1) and its upper
	 * neighbour (row+1), applies room walls to each, and works out windows and doors per side. It
	 * then draws the walls Y_OFFSET pixels up. Returns the wall id string used as part of the
	 * floor layer's cache key.
	 */
	public String renderWalls(SpriteBatchWrapper batch, float x, float y, int col, int row, int storyNumber, MapStory story, TileCursor tileCursor, boolean fullWalls, Color batchColor, Color currentColor, int roomId, boolean isIndoorAndBuildable)
	{
		StringBuilder idString = new StringBuilder();
		int[] wallSprites;
		int[] wallSprites2;
		int[] wallSprites3;
		int layerWidth = story.getWidth();
		int layerHeight = story.getHeight();
		// With rotation 1 or 3, the grid as drawn has its width and height swapped.
		if(this.map.getRotation() == 1 || this.map.getRotation() == 3)
		{
			layerWidth = story.getHeight();
			layerHeight = story.getWidth();
		}

		int rotatedCol = this.map.getTileRotationX(col, row);
		int rotatedRow = this.map.getTileRotationY(col, row);

		/* if wall should be rendered with a window, per side */
		boolean[] windows = new boolean[4];
		/* if wall should be rendered as door */
		boolean[] doors = new boolean[4];
		// Windows and doors are only looked up inside the drawn grid; outside it every side stays
		// false and walls are drawn solid.
		if(col >= 0 && col < layerWidth && row >= 0 && row < layerHeight)
		{
			// Sides 0 and 2 ask with argument 2 on this cell and the next column; sides 1 and 3
			// ask with argument 3 on this cell and the previous row.
			windows[0] = this.map.getFurniture().isPositionWindow(rotatedCol, rotatedRow, storyNumber, 2, 2);
			windows[2] = this.map.getFurniture().isPositionWindow(rotatedCol + 1, rotatedRow, storyNumber, 2, 2);
			windows[1] = this.map.getFurniture().isPositionWindow(rotatedCol, rotatedRow, storyNumber, 3, 2);
			windows[3] = this.map.getFurniture().isPositionWindow(rotatedCol, rotatedRow - 1, storyNumber, 3, 2);

			// A side counts as a door when a door is there, or when the window query with last
			// argument 3 matches.
			doors[0] = this.map.getFurniture().isPositionDoor(rotatedCol, rotatedRow, storyNumber, 2) || this.map.getFurniture().isPositionWindow(rotatedCol, rotatedRow, storyNumber, 2, 3);
			doors[2] = this.map.getFurniture().isPositionDoor(rotatedCol + 1, rotatedRow, storyNumber, 2) || this.map.getFurniture().isPositionWindow(rotatedCol + 1, rotatedRow, storyNumber, 2, 3);
			doors[1] = this.map.getFurniture().isPositionDoor(rotatedCol, rotatedRow, storyNumber, 3) || this.map.getFurniture().isPositionWindow(rotatedCol, rotatedRow, storyNumber, 3, 3);
			doors[3] = this.map.getFurniture().isPositionDoor(rotatedCol, rotatedRow - 1, storyNumber, 3) || this.map.getFurniture().isPositionWindow(rotatedCol, rotatedRow - 1, storyNumber, 3, 3);
		}

		// getRoomWallSprite writes into these arrays, so cloning keeps the story's stored walls
		// unchanged.
		wallSprites = story.getWallSprite(rotatedCol, rotatedRow).clone();
		wallSprites2 = story.getWallSprite(this.map.getTileRotationX(col - 1, row), this.map.getTileRotationY(col - 1, row)).clone();
		wallSprites3 = story.getWallSprite(this.map.getTileRotationX(col, row + 1), this.map.getTileRotationY(col, row + 1)).clone();

		// apply room sprite ids
		wallSprites = this.getRoomWallSprite(rotatedCol, rotatedRow, storyNumber, wallSprites, roomId, isIndoorAndBuildable);
		// Each neighbour is checked against its own room id, but with this cell's indoor flag.
		wallSprites2 = this.getRoomWallSprite(this.map.getTileRotationX(col - 1, row), this.map.getTileRotationY(col - 1, row), storyNumber, wallSprites2, this.map.getRooms().getRoomIdAtPosition(this.map.getTileRotationX(col - 1, row), this.map.getTileRotationY(col - 1, row), storyNumber), isIndoorAndBuildable);
		wallSprites3 = this.getRoomWallSprite(this.map.getTileRotationX(col, row + 1), this.map.getTileRotationY(col, row + 1), storyNumber, wallSprites3, this.map.getRooms().getRoomIdAtPosition(this.map.getTileRotationX(col, row + 1), this.map.getTileRotationY(col, row + 1), storyNumber), isIndoorAndBuildable);

		// cursor
		if(tileCursor != null)
		{
			if(this.map.getSelectedStoryNumber() == storyNumber && rotatedCol == tileCursor.x && rotatedRow == tileCursor.y)
			{
				// Drawn before the walls, so the walls cover the cursor.
				tileCursor.render(batch);
			}
		}

		// wall sprites
		idString.append(this.renderWallSprites(batch, x, y + Y_OFFSET * this.unitScale, wallSprites, wallSprites2, wallSprites3, windows, doors, fullWalls));

		return idString.toString();
	}

	/**
	 * Draws the floor sprite, story frame, exterior fill, floor weather, special markers, floor
	 * furniture and cursor. Only the floor sprite and floor furniture ids go into the returned
	 * string, so the other drawings never affect which cached slots are shared.
	 */
	public String renderTileFloorLevel(SpriteBatchWrapper batch, int floorSpriteId, int floorRotation, float x, float y, int col, int row, int storyNumber, MapStory story, TileCursor tileCursor, boolean fullWalls, TextureRegion frameTextureRegion, Color batchColor, Color currentColor, boolean renderWeather)
	{
		StringBuilder idContent = new StringBuilder();

		int layerWidth = this.map.getRotation() % 2 == 1 ? story.getHeight() : story.getWidth();
		int layerHeight = this.map.getRotation() % 2 == 1 ? story.getWidth() : story.getHeight();

		// first floor layer
		idContent.append(this.renderFloorSprite(batch, x, y, floorSpriteId, (byte) ((floorRotation + this.map.getRotation()) % 4)));
		// Only cells inside the grid can get the story frame; outside cells fall through to the
		// exterior fill.
		if(col >= 0 && col < layerWidth && row >= 0 && row < layerHeight)
		{
			// draw the story frame on the selected story layer
			if(this.map.getSelectedStoryNumber() == storyNumber && this.showStoryFrames() && frameTextureRegion != null)
			{
				batch.draw(frameTextureRegion, x, y + Y_OFFSET * this.unitScale, frameTextureRegion.getRegionWidth() * this.unitScale, frameTextureRegion.getRegionHeight() * this.unitScale);
			}
		}
		else if(storyNumber == this.map.getGroundStory() && showBackgroundTile())
		{
			// Outside cells on the ground story use the nearest edge cell's floor, darkened. Its
			// id is not added to the key.
			batch.setColor(this.exteriorColor);
			int exteriorFloorSpriteId = 0;
			int borderX = col;
			int borderY = row;
			if(col < 0)
			{
				borderX = 0;
			}
			else if(col >= layerWidth)
			{
				borderX = layerWidth - 1;
			}
			if(row < 0)
			{
				borderY = 0;
			}
			else if(row >= layerHeight)
			{
				borderY = layerHeight - 1;
			}

			exteriorFloorSpriteId = story.getFloorSprite(this.map.getTileRotationX(borderX, borderY), this.map.getTileRotationY(borderX, borderY));
			int exteriorFloorRotation = story.getFloorRotation(this.map.getTileRotationX(borderX, borderY), this.map.getTileRotationY(borderX, borderY));

			if(exteriorFloorSpriteId == 0)
			{
				// Sprite id 0 means no floor, so the map's background floor is used instead.
				exteriorFloorSpriteId = this.map.getBackgroundFloorSprite();
			}
			this.renderFloorSprite(batch, x, y, exteriorFloorSpriteId, (byte) ((exteriorFloorRotation + this.map.getRotation()) % 4));
		}

		// generateCache passes false, so floor weather is drawn only on live frames and never
		// baked into pages.
		if(this.weather != null && renderWeather)
		{
			this.weather.renderFloor(batch, col, row, storyNumber);
		}
		// Special markers are drawn at the untinted batch colour, not the lit one.
		batch.setColor(batchColor);

		// display special tiles
		if(this.showSpecialTiles())
		{
			// -1 means no special location; other types use sprite type+1 because sprite 0 is the
			// frame.
			int type = this.map.getSpecialLocation(this.map.getTileRotationX(col, row), this.map.getTileRotationY(col, row), storyNumber);
			if(type != -1)
			{
				TextureRegion specialTextureRegion = this.editorSpritesheet.getSprite(type + 1);
				if(specialTextureRegion != null)
				{
					batch.draw(specialTextureRegion, x, y + Y_OFFSET * this.unitScale, specialTextureRegion.getRegionWidth() * this.unitScale, specialTextureRegion.getRegionHeight() * this.unitScale);
				}
			}
		}

		// Floor furniture is drawn with the lighting tint.
		batch.setColor(currentColor);

		// render partial furniture
		if(!fullWalls)
		{
			// Furniture returns its own id text, which becomes part of the floor layer's cache
			// key.
			idContent.append(this.map.getFurniture().renderFloor(x, y + Y_OFFSET * this.unitScale, col, row, storyNumber, this.map.getRotation(), batch, TileCursor.WALL_MODE_SMALL, unitScale));
		}
		else
		{
			idContent.append(this.map.getFurniture().renderFloor(x, y + Y_OFFSET * this.unitScale, col, row, storyNumber, this.map.getRotation(), batch, TileCursor.WALL_MODE_VISIBLE, unitScale));
		}
		batch.setColor(batchColor);

		// cursor
		if(tileCursor != null)
		{
			tileCursor.renderArea(col, row, batch);

			int rotatedCol = this.map.getTileRotationX(col, row);
			int rotatedRow = this.map.getTileRotationY(col, row);
			if(this.map.getSelectedStoryNumber() == storyNumber && rotatedCol == tileCursor.x && rotatedRow == tileCursor.y)
			{
				tileCursor.renderFloor(batch);
			}
		}

		batch.setColor(currentColor);

		// A trailing "|" separates the floor part from whatever the key holds after it; an empty
		// result stays empty so the tile can still count as having nothing to cache.
		if(idContent.length() > 0)
		{
			idContent.append("|");
		}

		return idContent.toString();
	}

	/**
	 * Draws furniture mounted on walls, in small or visible wall mode depending on fullWalls, and
	 * returns its id for the floor layer key.
	 */
	public String renderTileWallLevel(SpriteBatchWrapper batch, float x, float y, int col, int row, int storyNumber, MapStory story, TileCursor tileCursor, boolean fullWalls, Color batchColor, Color currentColor, int roomId, boolean isIndoorAndBuildable)
	{
		StringBuilder idContent = new StringBuilder();

		if(!fullWalls)
		{
			idContent.append(this.map.getFurniture().renderOnWall(x, y, col, row, storyNumber, this.map.getRotation(), batch, TileCursor.WALL_MODE_SMALL, unitScale));
		}
		else
		{
			idContent.append(this.map.getFurniture().renderOnWall(x, y, col, row, storyNumber, this.map.getRotation(), batch, TileCursor.WALL_MODE_VISIBLE, unitScale));
		}

		return idContent.toString();
	}

	/**
	 * Draws the cell's standing furniture in small or visible wall mode and returns its id, which
	 * alone forms the normal layer's cache key.
	 */
	public String renderTileNormalLevel(SpriteBatchWrapper batch, float x, float y, int col, int row, int storyNumber, MapStory story, TileCursor tileCursor, boolean fullWalls, Color batchColor, Color currentColor, int roomId, boolean isIndoorAndBuildable)
	{
		StringBuilder idContent = new StringBuilder();

		// render partial furniture
		if(!fullWalls)
		{
			idContent.append(this.map.getFurniture().render(x, y, col, row, storyNumber, this.map.getRotation(), batch, TileCursor.WALL_MODE_SMALL, unitScale));
		}
		else
		{
			idContent.append(this.map.getFurniture().render(x, y, col, row, storyNumber, this.map.getRotation(), batch, TileCursor.WALL_MODE_VISIBLE, unitScale));
		}

		return idContent.toString();
	}

	/**
	 * Three flags choose the parts: renderCharacters for bodies, renderFurniture for furniture
	 * tops (the only part added to the returned id), and renderExtras for cursor, weather, smoke
	 * and bubbles. Caching uses furniture only, the cached frame path extras only, and the live
	 * path all three.
	 */
	public String renderTileTopLevel(SpriteBatchWrapper batch, float x, float y, int col, int row, int storyNumber, MapStory story, boolean fullWalls, TileCursor tileCursor, Color batchColor, Color currentColor, Characters characters, boolean renderExtras, boolean renderFurniture, boolean renderCharacters)
	{
		StringBuilder idContent = new StringBuilder();

		// render bodies
		if(characters != null && renderCharacters)
		{
			characters.render(col, row, storyNumber, batch);
		}

		// render furniture above characters
		if(renderFurniture)
		{
			if(!fullWalls)
			{
				// Passes 3 in small-wall mode and 0 otherwise; the tops get both the base and the
				// lit colour.
				idContent.append(this.map.getFurniture().renderTop(x, y + Y_OFFSET * this.unitScale, col, row, storyNumber, this.map.getRotation(), batch, (byte) 3, unitScale, this.showBubbles, batchColor, currentColor));
			}
			else
			{
				idContent.append(this.map.getFurniture().renderTop(x, y + Y_OFFSET * this.unitScale, col, row, storyNumber, this.map.getRotation(), batch, (byte) 0, unitScale, this.showBubbles, batchColor, currentColor));
			}
		}

		// cursor
		if(this.map.getSelectedStoryNumber() == storyNumber && renderExtras)
		{
			tileCursor.renderObject(col, row, batch);
		}

		// weather
		if(this.weather != null && renderExtras && Settings.weatherEffectsEnabled)
		{
			// Inside check uses the map's width and height, swapped for rotations 1 and 3.
			if(col >= 0 && col < (this.map.getRotation() % 2 == 1 ? this.map.getHeight() : this.map.getWidth()) && row >= 0 && row < (this.map.getRotation() % 2 == 1 ? this.map.getWidth() : this.map.getHeight()))
			{
				this.weather.render(batch, col, row, storyNumber);
			}
			else
			{
				// Weather outside the map is drawn only when the background is shown, tinted like
				// the exterior floor.
				if(this.showBackgroundTile())
				{
					Color previousColor = batch.getColor();
					batch.setColor(this.exteriorColor);
					this.weather.render(batch, col, row, storyNumber);
					batch.setColor(previousColor);
				}
			}
		}

		// smoke
		if(this.smoke != null && renderExtras && this.map.getFurniture().isPositionSmoking(this.map.getTileRotationX(col, row), this.map.getTileRotationY(col, row), storyNumber))
		{
			// Smoke is only drawn where furniture at the rotated map position reports smoking.
			this.smoke.render(batch, col, row, storyNumber);
		}

		// cursor
		if(tileCursor != null && renderExtras)
		{
			int rotatedCol = this.map.getTileRotationX(col, row);
			int rotatedRow = this.map.getTileRotationY(col, row);
			if(this.map.getSelectedStoryNumber() == storyNumber && rotatedCol == tileCursor.x && rotatedRow == tileCursor.y)
			{
				tileCursor.renderTop(batch);
			}
		}

		// bubbles
		if(characters != null && this.showBubbles && renderExtras)
		{
			// Bubbles draw last, above everything else on this tile.
			characters.renderBubbles(col, row, storyNumber, batch, batchColor, currentColor);
		}

		return idContent.toString();
	}

	/**
	 * For each of the four sides (0 to col-1, 1 to row+1, 2 to col+1, 3 to row-1), the side
	 * becomes a wall when the neighbour's room id differs from roomId. It uses the room's wall
	 * sprite, or the hallway's xwall when there is no room but the floor is indoor and buildable;
	 * otherwise the side keeps its sprite. Example: roomId 4 with a left neighbour of -1 sets side
	 * 0 to room 4's wall. The passed array is changed and returned.
	 */
	public int[] getRoomWallSprite(int col, int row, int storyNumber, int[] wallSprites, int roomId, boolean isIndoorAndBuildable)
	{
		Room room = null;
		if(roomId >= 0)
		{
			room = this.map.getRooms().get(roomId);
		}

		// Cells in the same room get no wall between them; two cells both outside any room compare
		// -1 with -1, so they get none either.
		if(roomId != this.map.getRooms().getRoomIdAtPosition(col - 1, row, storyNumber))
		{
			if(room != null)
			{
				wallSprites[0] = room.getWallSprite();
			}
			else if(isIndoorAndBuildable)
			{
				RoomBase roomBase = this.map.getRoomsLoader().get("hallway");
				wallSprites[0] = roomBase.xwall;
			}
		}
		if(roomId != this.map.getRooms().getRoomIdAtPosition(col, row + 1, storyNumber))
		{
			if(room != null)
			{
				wallSprites[1] = room.getWallSprite();
			}
			else if(isIndoorAndBuildable)
			{
				RoomBase roomBase = this.map.getRoomsLoader().get("hallway");
				wallSprites[1] = roomBase.xwall;
			}
		}
		if(roomId != this.map.getRooms().getRoomIdAtPosition(col + 1, row, storyNumber))
		{
			if(room != null)
			{
				wallSprites[2] = room.getWallSprite();
			}
			else if(isIndoorAndBuildable)
			{
				RoomBase roomBase = this.map.getRoomsLoader().get("hallway");
				wallSprites[2] = roomBase.xwall;
			}
		}
		if(roomId != this.map.getRooms().getRoomIdAtPosition(col, row - 1, storyNumber))
		{
			if(room != null)
			{
				wallSprites[3] = room.getWallSprite();
			}
			else if(isIndoorAndBuildable)
			{
				RoomBase roomBase = this.map.getRoomsLoader().get("hallway");
				wallSprites[3] = roomBase.xwall;
			}
		}

		return wallSprites;
	}

	/**
	 * Two-step noise sampling. First a block size of 5 to 7 comes from noise at the coarse cell
	 * (col/5, row/5). Then col and row are snapped down to multiples of that size and noise is
	 * read there, so whole blocks share one value. A noise value n becomes floor((1+n)*5) - ceil,
	 * kept between 1 and 10. Example: col 12, row 7 uses coarse cell (2,1); with size 6 it samples
	 * (12,6).
	 */
	public int calculate(int col, int row, int ceil)
	{
		int factor = 5;
		int calcX = MathUtils.floor((float) col / (float) factor);
		int calcY = MathUtils.floor((float) row / (float) factor);
		// Converts noise to an integer class, clamped so blocks are 5, 6 or 7 cells wide.
		factor = MathUtils.clamp((int) Math.floor((1.0 + this.noise.getNoise(calcX, calcY)) * 0.5 * 10), 5, 7);
		calcX = MathUtils.floor((float) col / (float) factor) * factor;
		calcY = MathUtils.floor((float) row / (float) factor) * factor;
		return MathUtils.clamp((int) Math.floor((1.0 + this.noise.getNoise(calcX, calcY)) * 0.5 * 10) - ceil, 1, 10);
	}

	/**
	 * Same block sampling as calculate, but clamped to 1..2, so every cell falls in one of two
	 * road classes.
	 */
	public int calculateRoad(int col, int row, int ceil)
	{
		int factor = 5;
		int calcX = MathUtils.floor((float) col / (float) factor);
		int calcY = MathUtils.floor((float) row / (float) factor);
		factor = MathUtils.clamp((int) Math.floor((1.0 + this.noise.getNoise(calcX, calcY)) * 0.5 * 10), 5, 7);
		calcX = MathUtils.floor((float) col / (float) factor) * factor;
		calcY = MathUtils.floor((float) row / (float) factor) * factor;
		return MathUtils.clamp((int) Math.floor((1.0 + this.noise.getNoise(calcX, calcY)) * 0.5 * 10) - ceil, 1, 2);
	}

	/**
	 * True when any of the eight surrounding cells has a different road class, so roads appear
	 * along the borders between class regions.
	 */
	public boolean isRoad(int col, int row)
	{
		int middle = this.calculateRoad(col, row, 3);
		if(middle != this.calculateRoad(col + 1, row, 3))
		{
			return true;
		}
		if(middle != this.calculateRoad(col - 1, row, 3))
		{
			return true;
		}
		if(middle != this.calculateRoad(col, row + 1, 3))
		{
			return true;
		}
		if(middle != this.calculateRoad(col, row - 1, 3))
		{
			return true;
		}
		if(middle != this.calculateRoad(col + 1, row - 1, 3))
		{
			return true;
		}
		if(middle != this.calculateRoad(col - 1, row - 1, 3))
		{
			return true;
		}
		if(middle != this.calculateRoad(col + 1, row + 1, 3))
		{
			return true;
		}
		if(middle != this.calculateRoad(col - 1, row + 1, 3))
		{
			return true;
		}

		return false;
	}

	/**
	 * Same eight-neighbour border test as isRoad, using calculate's 1..10 classes with no offset.
	 */
	public boolean isGrass(int col, int row)
	{
		int middle = this.calculate(col, row, 0);
		if(middle != this.calculate(col + 1, row, 0))
		{
			return true;
		}
		if(middle != this.calculate(col - 1, row, 0))
		{
			return true;
		}
		if(middle != this.calculate(col, row + 1, 0))
		{
			return true;
		}
		if(middle != this.calculate(col, row - 1, 0))
		{
			return true;
		}
		if(middle != this.calculate(col + 1, row - 1, 0))
		{
			return true;
		}
		if(middle != this.calculate(col - 1, row - 1, 0))
		{
			return true;
		}
		if(middle != this.calculate(col + 1, row + 1, 0))
		{
			return true;
		}
		if(middle != this.calculate(col - 1, row + 1, 0))
		{
			return true;
		}

		return false;
	}

	/**
	 * Picks an id: 13 on a road border, 12 on a class border, otherwise calculate's value with
	 * offset 1. That value is kept only when it is 1 or between 4 and 6, and is then re-sampled
	 * with col and row swapped; any other value becomes 12.
	 */
	public int calculateSingleTile(int col, int row)
	{
		int floorSprite = 1;
		if(this.isRoad(col, row))
		{
			floorSprite = 13;
		}
		else
		{
			if(this.isGrass(row, col))
			{
				floorSprite = 12;
			}
			else
			{
				floorSprite = this.calculate(col, row, 1);
				if((floorSprite >= 4 && floorSprite <= 6) || floorSprite == 1)
				{
					floorSprite = this.calculate(row, col, 1);
				}
				else
				{
					floorSprite = 12;
				}
			}
		}

		return floorSprite;
	}

	/**
	 * Keeps a non-12/13 id only if it forms a horizontal run of at least 5 equal ids. The run
	 * counts this cell plus up to 4 matches on each side, stopping at the first mismatch. Example:
	 * 2 matches to the right and 1 to the left give width 4, so 12 is returned.
	 */
	public int calculateTile1(int col, int row)
	{
		int minSize = 5;
		int floorSprite = this.calculateSingleTile(col, row);
		if(floorSprite < 12)
		{
			int width = 1;
			for(int x = 1; x < minSize; x++)
			{
				if(floorSprite == this.calculateSingleTile(col + x, row))
				{
					width++;
				}
				else
				{
					break;
				}
			}
			for(int x = 1; x < minSize; x++)
			{
				if(floorSprite == this.calculateSingleTile(col - x, row))
				{
					width++;
				}
				else
				{
					break;
				}
			}
			if(width < minSize)
			{
				return 12;
			}
		}
		return floorSprite;
	}

	/**
	 * Applies the same run test vertically to calculateTile1's results, so a cell keeps its id
	 * only within a 5-long horizontal and vertical run. Each call can evaluate calculateTile1 up
	 * to 9 times.
	 */
	public int calculateTile2(int col, int row)
	{
		int minSize = 5;
		int floorSprite = this.calculateTile1(col, row);
		if(floorSprite < 12)
		{
			int height = 1;
			for(int y = 1; y < minSize; y++)
			{
				if(floorSprite == this.calculateTile1(col, row + y))
				{
					height++;
				}
				else
				{
					break;
				}
			}
			for(int y = 1; y < minSize; y++)
			{
				if(floorSprite == this.calculateTile1(col, row - y))
				{
					height++;
				}
				else
				{
					break;
				}
			}
			if(height < minSize)
			{
				return 12;
			}
		}
		return floorSprite;
	}

	/**
	 * Horizontal then vertical run test on calculateSingleTile, needing runs of 4 (up to 3 matches
	 * each side); it returns 12 as soon as either direction is too short.
	 */
	public int calculateTile(int col, int row)
	{
		int minSize = 4;
		int floorSprite = this.calculateSingleTile(col, row);
		if(floorSprite < 12)
		{
			int width = 1;
			for(int x = 1; x < minSize; x++)
			{
				if(floorSprite == this.calculateSingleTile(col + x, row))
				{
					width++;
				}
				else
				{
					break;
				}
			}
			for(int x = 1; x < minSize; x++)
			{
				if(floorSprite == this.calculateSingleTile(col - x, row))
				{
					width++;
				}
				else
				{
					break;
				}
			}
			if(width < minSize)
			{
				return 12;
			}

			int height = 1;
			for(int y = 1; y < minSize; y++)
			{
				if(floorSprite == this.calculateSingleTile(col, row + y))
				{
					height++;
				}
				else
				{
					break;
				}
			}
			for(int y = 1; y < minSize; y++)
			{
				if(floorSprite == this.calculateSingleTile(col, row - y))
				{
					height++;
				}
				else
				{
					break;
				}
			}
			if(height < minSize)
			{
				return 12;
			}
		}
		return floorSprite;
	}

	/**
	 * Ids of 0 or less, or ids with no region for the current season and direction, draw nothing
	 * and return an empty string. Otherwise the id has the form "FLOOR_<tile>_<direction>", e.g.
	 * "FLOOR_7_2".
	 */
	public String renderFloorSprite(SpriteBatchWrapper batch, float x, float y, int tile, byte direction)
	{
		StringBuilder idContent = new StringBuilder();

		if(tile > 0)
		{
			TextureRegion textureRegion = this.map.getFloorSpriteTextureRegion(tile, MainDateTime.dateTime.getSeasonNumber(), direction);
			if(textureRegion != null)
			{
				batch.draw(textureRegion, x, y, textureRegion.getRegionWidth() * this.unitScale, textureRegion.getRegionHeight() * this.unitScale);
				idContent.append("FLOOR_").append(tile).append("_").append(direction);
			}
		}

		return idContent.toString();
	}

	/**
	 * Draws only two faces per cell. The first is the side at index (0 - rotation) mod 4 as face
	 * 0, and the second is (1 - rotation) mod 4 as face 1. At rotation 0 these are sides 0 and 1;
	 * at rotation 1 they are sides 3 and 0. Returns e.g. "WALL_WEST_5_WINDOW|WALL_NORTH_5|".
	 */
	public String renderWallSprites(SpriteBatchWrapper batch, float x, float y, int[] tiles, int[] tilesLeft, int[] tilesUp, boolean[] windows, boolean[] doors, boolean showFullWalls)
	{
		StringBuilder idString = new StringBuilder();

		// Adding 4 before the modulo keeps the index non-negative for rotations up to 3.
		int tile1 = tiles[(0 - this.map.getRotation() + 4) % 4];
		if(tile1 > 0)
		{
			TextureRegion textureRegion = this.map.getWallSpriteTextureRegion(tile1, (byte) 0, showFullWalls);
			if(textureRegion != null)
			{
				idString.append("WALL_WEST_").append(tile1);

				// Windows are cut only when full walls show; doors are cut in either wall mode.
				if(showFullWalls && windows[(0 - this.map.getRotation() + 4) % 4])
				{
					idString.append("_WINDOW");

					// build the border right of the window as hole in the wall
					TextureRegion region2 = new TextureRegion(textureRegion);
					// Together with the next two pieces, this leaves columns 4 to 13 of the top 26
					// texture rows undrawn, which forms the window opening.
					region2.setRegionWidth(4);
					batch.draw(region2, x, y, region2.getRegionWidth() * this.unitScale, region2.getRegionHeight() * this.unitScale);

					// build the border left of the window as hole in the wall
					region2 = new TextureRegion(textureRegion);
					// Moving the region's start keeps its right edge, so this piece is 14 pixels
					// narrower and is drawn 14 pixels to the right.
					region2.setRegionX(region2.getRegionX() + 14);
					batch.draw(region2, x + 14f * this.unitScale, y, region2.getRegionWidth() * this.unitScale, region2.getRegionHeight() * this.unitScale);

					// build wall below window
					region2 = new TextureRegion(textureRegion);
					// Moving the top down 26 rows keeps the bottom edge, so only the part of the
					// wall below the opening is drawn.
					region2.setRegionY(region2.getRegionY() + 26);
					batch.draw(region2, x, y, region2.getRegionWidth() * this.unitScale, region2.getRegionHeight() * this.unitScale);
				}
				else if(doors[(0 - this.map.getRotation() + 4) % 4])
				{
					idString.append("_DOOR");

					TextureRegion region2 = new TextureRegion(textureRegion);

					// build door left of middle
					region2 = new TextureRegion(textureRegion);
					// Only columns 14 onward are drawn, leaving the first 14 columns open from top
					// to bottom as the doorway.
					region2.setRegionX(region2.getRegionX() + 14);
					batch.draw(region2, x + 14f * this.unitScale, y, region2.getRegionWidth() * this.unitScale, region2.getRegionHeight() * this.unitScale);
				}
				else
				{
					batch.draw(textureRegion, x, y, textureRegion.getRegionWidth() * this.unitScale, textureRegion.getRegionHeight() * this.unitScale);
				}
				idString.append("|");
			}
		}

		int tile2 = tiles[(1 - this.map.getRotation() + 4) % 4];
		if(tile2 > 0)
		{
			TextureRegion textureRegion = this.map.getWallSpriteTextureRegion(tile2, (byte) 1, showFullWalls);
			if(textureRegion != null)
			{
				idString.append("WALL_NORTH_").append(tile2);

				if(showFullWalls && windows[(1 - this.map.getRotation() + 4) % 4])
				{
					idString.append("_WINDOW");

					// build the border right of the window as hole in the wall
					TextureRegion region2 = new TextureRegion(textureRegion);
					// On this face the opening is columns 18 to 27 of the top 26 rows.
					region2.setRegionWidth(18);
					batch.draw(region2, x, y, region2.getRegionWidth() * this.unitScale, region2.getRegionHeight() * this.unitScale);

					// build the border left of the window as hole in the wall
					region2 = new TextureRegion(textureRegion);
					region2.setRegionX(region2.getRegionX() + 28);
					batch.draw(region2, x + 28f * this.unitScale, y, region2.getRegionWidth() * this.unitScale, region2.getRegionHeight() * this.unitScale);

					// build wall below window
					region2 = new TextureRegion(textureRegion);
					region2.setRegionY(region2.getRegionY() + 26);
					batch.draw(region2, x, y, region2.getRegionWidth() * this.unitScale, region2.getRegionHeight() * this.unitScale);
				}
				else if(doors[(1 - this.map.getRotation() + 4) % 4])
				{
					idString.append("_DOOR");

					// build door right of middle
					TextureRegion region2 = new TextureRegion(textureRegion);
					// Only the first 18 columns are drawn, leaving the rest open as the doorway.
					region2.setRegionWidth(18);
					batch.draw(region2, x, y, region2.getRegionWidth() * this.unitScale, region2.getRegionHeight() * this.unitScale);
				}
				else
				{
					batch.draw(textureRegion, x, y, textureRegion.getRegionWidth() * this.unitScale, textureRegion.getRegionHeight() * this.unitScale);
				}
				idString.append("|");
			}
		}

		return idString.toString();
	}

	public Spritesheet getEditorSpritesheet()
	{
		return this.editorSpritesheet;
	}

	/**
	 * Frees the editor sheet and every cached page; the index is left as it is, so drawing after
	 * this would reach disposed textures.
	 */
	public void dispose()
	{
		this.editorSpritesheet.dispose();
		for(int storyNum = 0; storyNum < this.tileCacheTextures.length; storyNum++)
		{
			if(this.tileCacheTextures[storyNum] != null)
			{
				for(Texture texture : this.tileCacheTextures[storyNum])
				{
					texture.dispose();
				}
				this.tileCacheTextures[storyNum].clear();
			}
		}
	}
}
