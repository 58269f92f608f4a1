/*
 * Models one placed piece of furniture on a map story: its tile position and facing, the flags
 * copied from its furniture base, health, open and render status, a stack state machine, the
 * characters using it under named keys, linked issues, and cycling speech-bubble icons. Each
 * render method builds a list of texture tokens, picks the texture region for the tile being
 * drawn, draws it, and returns a string naming what it drew. Game time is gathered by
 * addDelayedDelta and used by update, which runs the script "update" function and then steps the
 * state machine. Kryo persistence is versioned, and read must consume fields in exactly the order
 * write produces them. After a Kryo load, map, screen and company are unset, so setupVariables
 * relinks them; the JSON form keeps only layout fields and resets runtime state.
 */
package eu.valvavia.officemanagement101.room;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.equations.Bounce;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ai.fsm.State;
import com.badlogic.gdx.ai.msg.Telegram;
import com.badlogic.gdx.ai.msg.Telegraph;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.ai.FurnitureItemState;
import eu.valvavia.officemanagement101.ai.FurnitureItemStateType;
import eu.valvavia.officemanagement101.ai.MessageType;
import eu.valvavia.officemanagement101.ai.StackStateMachine;
import eu.valvavia.officemanagement101.cache.SpriteBatchWrapper;
import eu.valvavia.officemanagement101.character.Characters;
import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.company.FinanceObject;
import eu.valvavia.officemanagement101.cursor.TileCursor;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategory;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.issue.Issue;
import eu.valvavia.officemanagement101.issue.IssueManager;
import eu.valvavia.officemanagement101.issue.IssueState;
import eu.valvavia.officemanagement101.map.Map;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.menu.Quickmenu;
import eu.valvavia.officemanagement101.saving.SaveLoad;
import eu.valvavia.officemanagement101.scripting.ScriptIndex;
import eu.valvavia.officemanagement101.scripting.ScriptIndexImplementer;
import eu.valvavia.officemanagement101.sound.SoundPlayer;

/**
 * Two items are equal when they share a non-zero uniqueId. Sorting orders items only by how their
 * placement kind ranks. Finance code identifies an item by its category and id.
 */
public class FurnitureItem extends ScriptIndexImplementer implements Telegraph, KryoSerializable, Json.Serializable,
		Comparable<FurnitureItem>, FinanceObject{
	
	/**
	 * Facings run 0 to 3 in the order east, south, west, north. Render code adds the map rotation
	 * to the facing and wraps it modulo 4.
	 */
	public static final int DIRECTION_EAST = 0;
	public static final int DIRECTION_SOUTH = 1;
	public static final int DIRECTION_WEST = 2;
	public static final int DIRECTION_NORTH = 3;

	/**
	 * Health is kept between 0 and 100 by the health setters. At 20 or below the item counts as
	 * broken if its base can break, and at 0 it counts as destroyed.
	 */
	public float health;
	/**
	 * x and y are the corner tile where the footprint starts; the footprint spans getWidth() by
	 * getHeight() tiles from there. z only lifts the sprite when drawn, and isSmoking needs it to
	 * be 0.
	 */
	public float x, y, z;
	/**
	 * storyNum selects the floor level. It feeds the bubble height and the renderer cache rebuild.
	 */
	public int storyNum;
	public int direction;
	/**
	 * Identity used by equals, hashCode and getMarkup. An item whose value is 0 never compares
	 * equal to anything.
	 */
	public long uniqueId;
	/**
	 * category together with id is the key used to look up the FurnitureBase for every size,
	 * texture and price query.
	 */
	public String id;
	public String category;
	public boolean canBuy;
	public boolean canMove;
	public boolean canTrash;
	public boolean canSell;
	public boolean hidden;
	/**
	 * While editing, the main sprite is not drawn. For floor and normal placements the shadow
	 * still is, and the wall and top layers are skipped entirely. Both read paths reset this to
	 * false.
	 */
	public boolean editing;
	public boolean converted;
	/**
	 * Each state on the stack points back to this item. The Kryo read rebuilds that
	 * back-reference.
	 */
	public StackStateMachine<FurnitureItem,FurnitureItemState> stateMachine;
	public boolean open;
	private GameCharacter workChairOwner;
	/**
	 * The first texture token. "default" is swapped for "broken" while the item is broken; any
	 * other value is used as it is.
	 */
	private String renderStatus;
	private Company company;
	/**
	 * Kept as a string because Kryo does not store the Company object. It is "" when the item has
	 * no company.
	 */
	private String companyId;
	private String name;
	private String downcaseName;
	private FurniturePlacementType placement;
	public boolean lightingOn;
	public int lifetime;
	public GameDateTime creationTime;
	/**
	 * The most recent effective delta given to update, delayed time included. getDelta exposes it.
	 */
	private float delta;
	/**
	 * Maps a lower-cased key to the characters registered under it. Every accessor lower-cases the
	 * key, and notifyUsers matches keys against MessageType names.
	 */
	private ObjectMap<String,Array<GameCharacter>> users;
	private Array<Issue> issues;
	/**
	 * Element 0 is the bubble background that renderBubbles draws behind the current icon.
	 */
	private TextureRegion[] bubbleTextureRegion;
	/**
	 * The icon categories that take turns in the bubble. currentBubble is the one shown, or null
	 * when none is.
	 */
	private Array<IconCategory> bubbleCategory;
	private IconCategory currentBubble;
	/**
	 * Runs from 0 up to just under 1 and then wraps. renderBubbles uses it to move the bubble up
	 * or down by 1/32.
	 */
	public float iconPositionTimer;
	private Map map;
	/**
	 * Game time collected by addDelayedDelta that has not yet been used. update adds it in and
	 * clears it, and Kryo saves it.
	 */
	private float delayedDelta;
	private MapScreen mapScreen;

	/**
	 * Used by deserializers. Only the script key is set here; read fills every other field.
	 */
	public FurnitureItem(){
		this.setDefaultScriptKey("FurnitureItem");
	}

	/**
	 * Uses the first placement listed by the furniture base as the default.
	 */
	public FurnitureItem(long uniqueId, float x, float y, int storyNum, int direction, FurnitureBase furnitureBase, Company company, Map map, TextureRegion[] bubbleTextureRegion) {
		this(uniqueId, x, y, storyNum, direction, furnitureBase.placement.first(), furnitureBase, company, map, bubbleTextureRegion);
	}

	public FurnitureItem(long uniqueId, float x, float y, int storyNum, int direction, String placement, FurnitureBase furnitureBase, Company company, Map map, TextureRegion[] bubbleTextureRegion) {
		this(uniqueId, x, y, storyNum, direction, placementFromString(placement), furnitureBase, company, map, bubbleTextureRegion);
	}

	/**
	 * Copies identity, permission flags, lifetime and lighting from the furniture base. The script
	 * "init" function runs last, so the script sees every field already set.
	 */
	public FurnitureItem(long uniqueId, float x, float y, int storyNum, int direction, FurniturePlacementType placement, FurnitureBase furnitureBase, Company company, Map map, TextureRegion[] bubbleTextureRegion) {
		this.setDefaultScriptKey("FurnitureItem");

		this.map = map;
		this.bubbleTextureRegion = bubbleTextureRegion;
		this.health = 100;

		this.delayedDelta = 0;

		this.uniqueId = uniqueId;

		this.delta = 0;
		this.x = x;
		this.y = y;
		this.z = 0;
		this.storyNum = storyNum;
		this.direction = direction;

		id = furnitureBase.id;
		category = furnitureBase.category;

		// companyId stays in step with the company passed in, and is "" when there is none.
		this.setCompany(company);
		if(company != null){
			companyId = company.id;
		}else{
			companyId = "";
		}

		canBuy = false;
		canMove = false;
		canTrash = false;
		canSell = false;
		if(furnitureBase != null){
			canBuy = furnitureBase.canBuy;
			canMove = furnitureBase.canMove;
			canTrash = furnitureBase.canTrash;
			canSell = furnitureBase.canSell;
		}

		lifetime = furnitureBase.lifetime;
		// A copy of the current game time. isExpired measures lifetime from this moment.
		creationTime = new GameDateTime(MainDateTime.dateTime);

		this.placement = placement;

		hidden = false;
		editing = false;
		open = false;
		converted = false;
		renderStatus = "default";
		// Lighting starts on only for bases with a positive lighting amount.
		if(furnitureBase.lightingAmount > 0){
			lightingOn = true;
		}else{
			lightingOn = false;
		}
		users = new ObjectMap<>();
		// New items start in the idle state.
		stateMachine = new StackStateMachine<>(this, new FurnitureItemState(this,"idle"));
		bubbleCategory = new Array<>(IconCategory.class);
		currentBubble = null;
		iconPositionTimer = 0f;
		issues = new Array<>(Issue.class);
		executeFunction("init", this);
	}

	// Setup the variables that weren't set during the load
	public void setupVariables(Company company, Characters characters, Map map, MapScreen mapScreen){
		this.map = map;
		this.mapScreen = mapScreen;
		this.setCompany(company);

		// Search for users in characters
		for(String key : users.keys()){
			Array<GameCharacter> usersArray = users.get(key);
			for(int i = 0; i < usersArray.size; i++){
				GameCharacter character = characters.getById(usersArray.get(i).getId());
				if(character != null){
					usersArray.set(i, character);
				}
			}
		}

		// Without company or mapScreen here, the fallback branch would dereference a null
		// mapScreen.
		if(super.getScriptIndex() == null){
			if(company != null){
				super.setScriptIndex(new ScriptIndex("FurnitureItem", company.getScriptIndex().getDirectory(), company.getScriptIndex().getAllScriptKeys()));
			}else{
				super.setScriptIndex(new ScriptIndex("FurnitureItem", mapScreen.campaign.getCurrentLevel().getScriptIndex().getDirectory(), mapScreen.campaign.getCurrentLevel().getScriptIndex().getAllScriptKeys()));
			}
		}
	}

	public void setMapScreen(MapScreen mapScreen){
		this.mapScreen = mapScreen;
	}

	public void load(){
		super.load(60);
	}

	public void setIcons(TextureRegion[] iconsTextureRegion){
		bubbleTextureRegion = iconsTextureRegion;
	}
	
	/**
	 * Matches exact, case-sensitive strings. Any other value maps to NORMAL, and a null argument
	 * throws NullPointerException.
	 */
	public static FurniturePlacementType placementFromString(String placement) {
		if(placement.equals("wall")){
			return FurniturePlacementType.ON_WALL;
		}else if(placement.equals("floor")) {
			return FurniturePlacementType.ON_FLOOR;
		}else if(placement.equals("table")) {
			return FurniturePlacementType.ON_TABLE;
		}else if(placement.equals("between_tiles")) {
			return FurniturePlacementType.BETWEEN_TILES;
		}else{
			return FurniturePlacementType.NORMAL;
		}
	}

	public void setPlacement(String placement) {
		this.placement = placementFromString(placement);
	}
	
	public void setPlacement(FurniturePlacementType placement) {
		this.placement = placement;
	}
	
	public FurniturePlacementType getPlacement() {
		return placement;
	}
	
	/**
	 * Compares after converting the string, so any unknown string matches NORMAL. For example,
	 * placementIs("xyz") is true for a NORMAL item.
	 */
	public boolean placementIs(String placement) {
		return this.placement == placementFromString(placement);
	}

	public int getDirection() {return direction;}
	public String getCompanyId() {return companyId;}
	public void setCompanyId(String companyId) {this.companyId = companyId;}
	public Company getCompany() {return company;}
	public void setCompany(Company company) {this.company = company;}
	
	/**
	 * Rebuilds the renderer cache for this item's story so the new status is drawn. Without a map
	 * screen only the field changes.
	 */
	public void setRenderStatus(String renderStatus) {
		this.renderStatus = renderStatus;
		if(mapScreen != null){
			mapScreen.generateRendererCache(storyNum);
		}
	}

	/**
	 * Reports "broken" instead of "default" while the item is broken; the stored field itself
	 * stays "default".
	 */
	public String getRenderStatus() {
		if(this.renderStatus.equals("default") && this.isBroken()){
			return "broken";
		}
		return this.renderStatus;
	}
	
	/**
	 * Draws the part of a wall item that covers one tile. The tokens are the status, then "below",
	 * then "small" and "open" when textures with them exist. Returns an empty string when the item
	 * is hidden, being edited, outside the tile, or has no region for it.
	 */
	public String renderOnWall(float x, float y, int tileX, int tileY, int storyNum, byte mapRotation, SpriteBatchWrapper batch, byte wallMode, float unitScale) {
		TextureRegion region;
		StringBuilder idContent = new StringBuilder();
		if (!this.hidden && !this.editing) {
			// For example, facing 3 (north) with map rotation 2 gives (3 + 2) % 4 = 1, so the
			// south-facing texture is used.
			int direction = (this.direction + mapRotation) % 4;
			// The tile must lie in [x, x + width) by [y, y + height), using the width and height
			// of the unrotated facing. An item at x = 4 and 2 wide accepts tiles 4 and 5, and
			// returns empty for tile 6.
			if (tileX < this.x || tileX >= this.x + this.getFurnitureBase().getWidth(this.direction) || tileY < this.y || tileY >= this.y + this.getFurnitureBase().getHeight(this.direction)) {
				return idContent.toString();
			}
			Array<String> renderStatus = new Array<>(String.class);
			if(this.renderStatus.equals("default")){
				if(this.isBroken()){
					renderStatus.add("broken");
				}else{
					renderStatus.add("default");
				}
			}else {
				renderStatus.add(this.renderStatus);
			}
			renderStatus.add("below");
			// Each optional token is kept only when a texture exists with it added, so a missing
			// variant falls back to the shorter token list.
			if(wallMode == TileCursor.WALL_MODE_SMALL){
				Array<String> tmpRenderStatus = new Array<>(renderStatus);
				tmpRenderStatus.add("small");
				if(this.getFurnitureBase().hasTexture(tmpRenderStatus.toArray())){
					renderStatus.add("small");
				}
			}
			if(this.open){
				Array<String> tmpRenderStatus = new Array<>(renderStatus);
				tmpRenderStatus.add("open");
				if(this.getFurnitureBase().hasTexture(tmpRenderStatus.toArray())){
					renderStatus.add("open");
				}
			}
			// Turns the tile offset inside the footprint into a texture row and column for the map
			// rotation. With rotation 1, width 2 and offset dx = 1, dy = 2, this gives row 2 - 1 -
			// 1 = 0 and column 2. With rotation 2, height 3 and width 2, offset (0, 0) gives row 2
			// and column 1.
			int regionY = MathUtils.floor(tileY - this.y);
			int regionX = MathUtils.floor(tileX - this.x);
			if (mapRotation == 1) {
				regionY = this.getFurnitureBase().getWidth(this.direction) - MathUtils.floor(tileX - this.x) - 1;
				regionX = MathUtils.floor(tileY - this.y);
			} else if (mapRotation == 2) {
				regionY = this.getFurnitureBase().getHeight(this.direction) - MathUtils.floor(tileY - this.y) - 1;
				regionX = this.getFurnitureBase().getWidth(this.direction) - MathUtils.floor(tileX - this.x) - 1;
			} else if (mapRotation == 3) {
				regionY = MathUtils.floor(tileX - this.x);
				regionX = this.getFurnitureBase().getHeight(this.direction) - MathUtils.floor(tileY - this.y) - 1;
			}
			if(this.getFurnitureBase().hasTexture(renderStatus.toArray())){
				if(this.getFurnitureBase().getTextureRegion(renderStatus.toArray(), direction, regionY, regionX) != null){
					region = this.getFurnitureBase().getTextureRegion(renderStatus.toArray(), direction, regionY, regionX);
					if (region != null) {
						// The returned string joins a layer prefix, category|id, the token list,
						// the column, the row and the rotated facing, and ends with "|".
						idContent.append("FURNITURE_WALL_").append(this.category).append("|").append(this.id).append("_").append(renderStatus).append("_").append(regionX).append("_").append(regionY).append("_").append(direction).append("|");
						batch.draw(region, x, y + this.z, (float)region.getRegionWidth() * unitScale, (float)region.getRegionHeight() * unitScale);
					}
				}
			}
		}
		return idContent.toString();
	}

	/**
	 * Draws one tile of a floor-placed item. Tokens are added in a fixed order: status, then
	 * season, placement id, "small" and "open", each only when a texture exists for it. The
	 * "shadow" variant is drawn first, even while editing. The main sprite follows, lifted by z,
	 * unless the item is being edited.
	 */
	public String renderFloor(float x, float y, int tileX, int tileY, int storyNum, byte mapRotation, SpriteBatchWrapper batch, byte wallMode, float unitScale) {
		TextureRegion region;
		StringBuilder idContent = new StringBuilder();
		if (!this.hidden && this.placementIs("floor")) {
			int direction = (this.direction + mapRotation) % 4;
			if (tileX < this.x || tileX >= this.x + this.getFurnitureBase().getWidth(this.direction) || tileY < this.y || tileY >= this.y + this.getFurnitureBase().getHeight(this.direction)) {
				return idContent.toString();
			}
			Array<String> renderStatus = new Array<>(String.class);
			if (this.renderStatus.equals("default")) {
				if (this.isBroken()) {
					renderStatus.add("broken");
				} else {
					renderStatus.add("default");
				}
			} else {
				renderStatus.add(this.renderStatus);
			}
			Array<String> tmpRenderStatus = new Array<>(renderStatus);
			// A season token from the current game date lets a base offer seasonal variants. The
			// token is used only if such a texture exists.
			tmpRenderStatus.add(MainDateTime.dateTime.getSeasonId());
			if(this.getFurnitureBase().hasTexture(tmpRenderStatus.toArray())){
				renderStatus.add(MainDateTime.dateTime.getSeasonId());
			}
			tmpRenderStatus = new Array<>(renderStatus);
			tmpRenderStatus.add(this.placement.getId());
			if(this.getFurnitureBase().hasTexture(tmpRenderStatus.toArray())){
				renderStatus.add(this.placement.getId());
			}
			if(wallMode == TileCursor.WALL_MODE_SMALL){
				tmpRenderStatus = new Array<>(renderStatus);
				tmpRenderStatus.add("small");
				if(this.getFurnitureBase().hasTexture(tmpRenderStatus.toArray())){
					renderStatus.add("small");
				}
			}
			if(this.open){
				tmpRenderStatus = new Array<>(renderStatus);
				tmpRenderStatus.add("open");
				if(this.getFurnitureBase().hasTexture(tmpRenderStatus.toArray())){
					renderStatus.add("open");
				}
			}
			int regionY = MathUtils.floor(tileY - this.y);
			int regionX = MathUtils.floor(tileX - this.x);
			if (mapRotation == 1) {
				regionY = this.getFurnitureBase().getWidth(this.direction) - MathUtils.floor(tileX - this.x) - 1;
				regionX = MathUtils.floor(tileY - this.y);
			} else if (mapRotation == 2) {
				regionY = this.getFurnitureBase().getHeight(this.direction) - MathUtils.floor(tileY - this.y) - 1;
				regionX = this.getFurnitureBase().getWidth(this.direction) - MathUtils.floor(tileX - this.x) - 1;
			} else if (mapRotation == 3) {
				regionY = MathUtils.floor(tileX - this.x);
				regionX = this.getFurnitureBase().getHeight(this.direction) - MathUtils.floor(tileY - this.y) - 1;
			}

			// Unlike the other layers, this checks only the region lookup; there is no hasTexture
			// check first.
			if(this.getFurnitureBase().getTextureRegion(renderStatus.toArray(), direction, regionY, regionX) != null){
				tmpRenderStatus = new Array<>(renderStatus);
				tmpRenderStatus.add("shadow");
				region = this.getFurnitureBase().getTextureRegion(tmpRenderStatus.toArray(), direction, regionY, regionX);
				if (region != null) {
					// The shadow is drawn at y without z, so it stays on the ground while bounce
					// lifts the sprite.
					batch.draw(region, x, y, (float)region.getRegionWidth() * unitScale, (float)region.getRegionHeight() * unitScale);
				}
				if(!this.editing){
					region = this.getFurnitureBase().getTextureRegion(renderStatus.toArray(), direction, regionY, regionX);
					if (region != null) {
						idContent.append("FURNITURE_FLOOR_").append(this.category).append("|").append(this.id).append("_").append(renderStatus).append("_").append(regionX).append("_").append(regionY).append("_").append(direction).append("|");
						batch.draw(region, x, y + this.z, (float)region.getRegionWidth() * unitScale, (float)region.getRegionHeight() * unitScale);
					}
				}
			}
		}
		return idContent.toString();
	}

	/**
	 * Same token and region logic as renderFloor, but for every placement except floor. A texture
	 * must exist for the full token list before the shadow or the sprite is drawn.
	 */
	public String render(float x, float y, int tileX, int tileY, int storyNum, byte mapRotation, SpriteBatchWrapper batch, byte wallMode, float unitScale) {
		TextureRegion region;
		StringBuilder idContent = new StringBuilder();
		if (!this.hidden && !this.placementIs("floor")) {
			int direction = (this.direction + mapRotation) % 4;
			if (tileX < this.x || tileX >= this.x + this.getFurnitureBase().getWidth(this.direction) || tileY < this.y || tileY >= this.y + this.getFurnitureBase().getHeight(this.direction)) {
				return idContent.toString();
			}
			Array<String> renderStatus = new Array<>(String.class);
			if (this.renderStatus.equals("default")) {
				if (this.isBroken()) {
					renderStatus.add("broken");
				} else {
					renderStatus.add("default");
				}
			} else {
				renderStatus.add(this.renderStatus);
			}
			Array<String> tmpRenderStatus = new Array<>(renderStatus);
			tmpRenderStatus.add(MainDateTime.dateTime.getSeasonId());
			if(this.getFurnitureBase().hasTexture(tmpRenderStatus.toArray())){
				renderStatus.add(MainDateTime.dateTime.getSeasonId());
			}
			tmpRenderStatus = new Array<>(renderStatus);
			tmpRenderStatus.add(this.placement.getId());
			if(this.getFurnitureBase().hasTexture(tmpRenderStatus.toArray())){
				renderStatus.add(this.placement.getId());
			}
			if(wallMode == TileCursor.WALL_MODE_SMALL){
				tmpRenderStatus = new Array<>(renderStatus);
				tmpRenderStatus.add("small");
				if(this.getFurnitureBase().hasTexture(tmpRenderStatus.toArray())){
					renderStatus.add("small");
				}
			}
			if(this.open){
				tmpRenderStatus = new Array<>(renderStatus);
				tmpRenderStatus.add("open");
				if(this.getFurnitureBase().hasTexture(tmpRenderStatus.toArray())){
					renderStatus.add("open");
				}
			}
			int regionY = MathUtils.floor(tileY - this.y);
			int regionX = MathUtils.floor(tileX - this.x);
			if (mapRotation == 1) {
				regionY = this.getFurnitureBase().getWidth(this.direction) - MathUtils.floor(tileX - this.x) - 1;
				regionX = MathUtils.floor(tileY - this.y);
			} else if (mapRotation == 2) {
				regionY = this.getFurnitureBase().getHeight(this.direction) - MathUtils.floor(tileY - this.y) - 1;
				regionX = this.getFurnitureBase().getWidth(this.direction) - MathUtils.floor(tileX - this.x) - 1;
			} else if (mapRotation == 3) {
				regionY = MathUtils.floor(tileX - this.x);
				regionX = this.getFurnitureBase().getHeight(this.direction) - MathUtils.floor(tileY - this.y) - 1;
			}

			if(this.getFurnitureBase().hasTexture(renderStatus.toArray())){
				if(this.getFurnitureBase().getTextureRegion(renderStatus.toArray(), direction, regionY, regionX) != null){
					tmpRenderStatus = new Array<>(renderStatus);
					tmpRenderStatus.add("shadow");
					region = this.getFurnitureBase().getTextureRegion(tmpRenderStatus.toArray(), direction, regionY, regionX);
					if (region != null) {
						batch.draw(region, x, y, (float)region.getRegionWidth() * unitScale, (float)region.getRegionHeight() * unitScale);
					}
					if(!this.editing){
						region = this.getFurnitureBase().getTextureRegion(renderStatus.toArray(), direction, regionY, regionX);
						if (region != null) {
							idContent.append("FURNITURE_NORMAL_").append(this.category).append("|").append(this.id).append("_").append(renderStatus).append("_").append(regionX).append("_").append(regionY).append("_").append(direction).append("|");
							batch.draw(region, x, y + this.z, (float)region.getRegionWidth() * unitScale, (float)region.getRegionHeight() * unitScale);
						}
					}
				}
			}
		}
		return idContent.toString();
	}

	/**
	 * Draws the "top" overlay layer, with the season, placement, small and open variants. It draws
	 * no shadow and nothing at all while hidden or being edited.
	 */
	public String renderTop(float x, float y, int tileX, int tileY, int storyNum, byte mapRotation, SpriteBatchWrapper batch, byte wallMode, float unitScale) {
		TextureRegion region;
		StringBuilder idContent = new StringBuilder();
		if (!this.hidden && !this.editing) {
			int direction = (this.direction + mapRotation) % 4;
			if (tileX < this.x || tileX >= this.x + this.getFurnitureBase().getWidth(this.direction) || tileY < this.y || tileY >= this.y + this.getFurnitureBase().getHeight(this.direction)) {
				return idContent.toString();
			}
			Array<String> renderStatus = new Array<>(String.class);
			if(this.renderStatus.equals("default")){
				if(this.isBroken()){
					renderStatus.add("broken");
				}else{
					renderStatus.add("default");
				}
			}else {
				renderStatus.add(this.renderStatus);
			}
			renderStatus.add("top");
			Array<String> tmpRenderStatus = new Array<>(renderStatus);
			tmpRenderStatus.add(MainDateTime.dateTime.getSeasonId());
			if(this.getFurnitureBase().hasTexture(tmpRenderStatus.toArray())){
				renderStatus.add(MainDateTime.dateTime.getSeasonId());
			}
			tmpRenderStatus = new Array<>(renderStatus);
			tmpRenderStatus.add(this.placement.getId());
			if(this.getFurnitureBase().hasTexture(tmpRenderStatus.toArray())){
				renderStatus.add(this.placement.getId());
			}
			if(wallMode == TileCursor.WALL_MODE_SMALL){
				tmpRenderStatus = new Array<>(renderStatus);
				tmpRenderStatus.add("small");
				if(this.getFurnitureBase().hasTexture(tmpRenderStatus.toArray())){
					renderStatus.add("small");
				}
			}
			if(this.open){
				tmpRenderStatus = new Array<>(renderStatus);
				tmpRenderStatus.add("open");
				if(this.getFurnitureBase().hasTexture(tmpRenderStatus.toArray())){
					renderStatus.add("open");
				}
			}
			int regionY = MathUtils.floor(tileY - this.y);
			int regionX = MathUtils.floor(tileX - this.x);
			if (mapRotation == 1) {
				regionY = this.getFurnitureBase().getWidth(this.direction) - MathUtils.floor(tileX - this.x) - 1;
				regionX = MathUtils.floor(tileY - this.y);
			} else if (mapRotation == 2) {
				regionY = this.getFurnitureBase().getHeight(this.direction) - MathUtils.floor(tileY - this.y) - 1;
				regionX = this.getFurnitureBase().getWidth(this.direction) - MathUtils.floor(tileX - this.x) - 1;
			} else if (mapRotation == 3) {
				regionY = MathUtils.floor(tileX - this.x);
				regionX = this.getFurnitureBase().getHeight(this.direction) - MathUtils.floor(tileY - this.y) - 1;
			}
			if(this.getFurnitureBase().hasTexture(renderStatus.toArray())){
				if(this.getFurnitureBase().getTextureRegion(renderStatus.toArray(), direction, regionY, regionX) != null){
					region = this.getFurnitureBase().getTextureRegion(renderStatus.toArray(), direction, regionY, regionX);
					if (region != null) {
						idContent.append("FURNITURE_TOP_").append(this.category).append("|").append(this.id).append("_").append(renderStatus).append("_").append(regionX).append("_").append(regionY).append("_").append(direction).append("|");
						batch.draw(region, x, y + this.z, (float)region.getRegionWidth() * unitScale, (float)region.getRegionHeight() * unitScale);
					}
				}
			}
		}
		return idContent.toString();
	}

	/**
	 * Draws the bubble background and then the current icon above the item. It returns early when
	 * hidden, when there are no bubble textures, or when there is no current icon with a positive
	 * icon number.
	 */
	public void renderBubbles(SpriteBatchWrapper batch) {
		if (this.hidden || bubbleTextureRegion == null) {
			return;
		}
		if (this.storyNum - MathUtils.floor(this.storyNum) >= 0.5f) {
			return;
		}
		if(bubbleCategory == null || currentBubble == null || currentBubble.iconNumber <= 0){
			return;
		}
		// Rotations 1 and 3 are swapped before the position is converted. playSound does the same.
		byte rotation = map.getRotation();
		if (rotation == 1) {
			rotation = 3;
		} else if (rotation == 3) {
			rotation = 1;
		}
		// The rotated tile position is projected to screen space: x = (rx + ry) / 2 and y = (ry -
		// rx) / 4 + story × 1.125 + 1.25. With rx = 4, ry = 2, story 0 and timer 0.7, the bubble
		// lands at (3.25, 0.78125), because floor(1.4) / 32 adds 1/32.
		float rotationX = Map.getRotationX(x, y, map.getWidth(), map.getHeight(), rotation);
		float rotationY = Map.getRotationY(x, y, map.getWidth(), map.getHeight(), rotation);
		batch.draw(bubbleTextureRegion[0], rotationX / 2 + rotationY / 2 + 0.25f, rotationY / 4 - rotationX / 4 + (float) storyNum * 1.125f + 1.25F + MathUtils.floor(iconPositionTimer * 2f) / 32f, 0.5f, 0.53125f);
		// The icon is 0.4375 square, set 1/32 to the right and 3/32 up, so it sits inside the 0.5
		// by 0.53125 bubble.
		batch.draw(currentBubble.getIcon(), rotationX / 2 + rotationY / 2 + 0.25f + 0.03125f, rotationY / 4 - rotationX / 4 + (float) storyNum * 1.125f + 1.25F + 0.03125f * 3 + MathUtils.floor(iconPositionTimer * 2f) / 32f, 0.4375f, 0.4375f);
	}

	/**
	 * Moves to the next icon and wraps at the end. With [A, B, C] and C showing, (2 + 1) % 3 = 0
	 * selects A. A current icon no longer in the list restarts at the first entry, and an empty
	 * list clears the current icon.
	 */
	public void nextBubble(){
		if(bubbleCategory.size > 0){
			if(currentBubble == null){
				currentBubble = bubbleCategory.first();
			}else if(bubbleCategory.size == 1) {
				currentBubble = bubbleCategory.first();
			}else if(bubbleCategory.contains(currentBubble, false)){
				int index = (bubbleCategory.indexOf(currentBubble, false)+1)%bubbleCategory.size;
				currentBubble = bubbleCategory.get(index);
			}else{
				currentBubble = bubbleCategory.first();
			}
		}else{
			currentBubble = null;
		}
	}
	
	/**
	 * Ignores unknown category names and icons already in the list. If nothing was showing, the
	 * first icon in the list becomes current.
	 */
	public void addBubble(String categoryName) {
		IconCategory bubble = IconCategoryLoader.get(categoryName);
		if(bubble != null){
			if(!bubbleCategory.contains(bubble, false)){
				bubbleCategory.add(bubble);
				if(currentBubble == null){
					currentBubble = bubbleCategory.first();
				}
			}
		}
	}

	/**
	 * The icon is removed before nextBubble runs. If it was the one showing, nextBubble no longer
	 * finds it and restarts at the first entry rather than the one that followed it.
	 */
	public void removeBubble(String categoryName){
		IconCategory bubble = IconCategoryLoader.get(categoryName);
		if(bubble != null){
			if(bubbleCategory != null && bubbleCategory.contains(bubble, false)){
				bubbleCategory.removeValue(bubble, false);
				if(currentBubble == null){
					this.nextBubble();
				}else if(bubble.equals(currentBubble)){
					this.nextBubble();
				}
			}
		}
	}

	/**
	 * Replaces the whole list with at most one icon. An unknown name leaves the list empty and the
	 * current icon null.
	 */
	public void setBubble(String categoryName){
		bubbleCategory.clear();
		IconCategory bubble = IconCategoryLoader.get(categoryName);
		if(bubble != null) {
			bubbleCategory.add(bubble);
		}
		currentBubble = bubble;
	}

	public boolean hasBubble(){
		return bubbleCategory.size > 0;
	}
	
	public void clearBubble() {
		bubbleCategory.clear();
		currentBubble = null;
	}
	
	public int getWidth() {
		return this.getFurnitureBase().getWidth(this.direction);
	}
	
	public int getHeight() {
		return this.getFurnitureBase().getHeight(this.direction);
	}

	public void setEditing(boolean isEditing){
		this.editing = isEditing;
	}

	/**
	 * Raises z to 1 and starts a half-second tween toward 0 with Bounce.OUT easing on the screen's
	 * tween manager. Without a map screen nothing happens. isSmoking reports false while z is not
	 * 0.
	 */
	public void bounce(){
		if(mapScreen != null){
			z = 1f;
			Tween.to(this, 1, .5f).target(0).ease(Bounce.OUT).start(mapScreen.tweenManager);
		}
	}

	/**
	 * Clears all four permission flags, so the item can no longer be bought, moved, sold or
	 * trashed.
	 */
	public void makeStatic(){
		this.canBuy = false;
		this.canMove = false;
		this.canSell = false;
		this.canTrash = false;
	}

	public void setName(String name, String downcaseName){
		this.name = name;
		this.downcaseName = downcaseName;
	}

	/**
	 * A custom name from setName wins. Otherwise the translated name of the furniture base is
	 * used.
	 */
	@Override
	public String toString(){
		if(name != null){
			return name;
		}
		return T.get(this.getFurnitureBase().name);
	}

	/**
	 * Falls back first to the custom name, then to the translated lower-case name of the base.
	 */
	public String getDowncaseName(){
		if(downcaseName != null){
			return downcaseName;
		}
		if(name != null){
			return name;
		}
		return T.get(this.getFurnitureBase().downcaseName);
	}
	
	/**
	 * When an owner is replaced by a different non-null character, the old owner is told to drop
	 * the chair. Passing null just clears the owner without telling anyone. Either way the
	 * "chair_disabled" script flag is reset to false.
	 */
	public void setWorkChairOwner(GameCharacter character) {
		if(this.workChairOwner != null && character != this.workChairOwner && character != null){
			this.workChairOwner.unsetWorkChair();
		}
		this.workChairOwner = character;
		setBoolean("chair_disabled", false);
	}
	
	public GameCharacter getWorkChairOwner() {
		return this.workChairOwner;
	}

	/**
	 * Looked up on every call, from the company map's furniture set when there is a company, or
	 * from FurnitureLoader otherwise. Size, texture and price queries all go through here.
	 */
	public FurnitureBase getFurnitureBase(){
		if(this.getCompany() != null) {
			return this.getCompany().getMap().getFurniture().getFurnitureBase(category, id);
		} else{
			return FurnitureLoader.get(category, id);
		}
	}

	/**
	 * Plays the sound at the item's rotated tile position, using the same 1 and 3 rotation swap as
	 * renderBubbles.
	 */
	public void playSound(String soundKey) {
		byte rotation = map.getRotation();
		if (rotation == 1) {
			rotation = 3;
		} else if (rotation == 3) {
			rotation = 1;
		}
		float rotationX = Map.getRotationX(x, y, map.getWidth(), map.getHeight(), rotation);
		float rotationY = Map.getRotationY(x, y, map.getWidth(), map.getHeight(), rotation);
		SoundPlayer.playAtPosition(soundKey, rotationX, rotationY);
	}

	/**
	 * Half the base price, scaled by health. A price of 200 at health 60 gives 200 / 2 × 60 / 100
	 * = 60. Items that cannot be sold, or are broken, are worth 0.
	 */
	public int getSalePrice(){
		if(this.canSell && !this.isBroken()){
			return MathUtils.floor(this.getFurnitureBase().price / 2 * this.health / 100);
		}else{
			return 0;
		}
	}

	/**
	 * Compares by the state type's key. It returns false when there is no current state.
	 */
	public boolean currentStateIs(String stateName) {
		FurnitureItemState currentState = stateMachine.getCurrentState();
		if(currentState != null){
			return currentState.type.getKey().equals(stateName);
		}
		return false;
	}

	public boolean hasNextState() {
		return stateMachine.hasNextState();
	}

	/**
	 * Drops the current state before entering the queued one. If nothing is queued, an idle state
	 * is added so the machine still has something to run.
	 */
	public void enterNextState() {
		FurnitureItemState state = stateMachine.getCurrentState();
		if(state != null){
			stateMachine.removeState(state);
		}
		if (stateMachine.enterNextState() == null) {
			addState("idle");
		}
	}

	public FurnitureItemState addState(FurnitureItemStateType type) {
		return addState(type.getKey());
	}

	/**
	 * No duplicates are created. If the current state or any stacked state already has this type,
	 * that state is returned. Otherwise a new state is pushed. Repeated open or close messages
	 * therefore queue only one state each.
	 */
	public FurnitureItemState addState(String type) {
		FurnitureItemState furnitureItemState = stateMachine.getCurrentState();
		if(furnitureItemState != null && furnitureItemState.type.getKey().equals(type)){
			return furnitureItemState;
		}

		for(State<FurnitureItem> s : stateMachine.getStateStack()){
			if(s instanceof FurnitureItemState){
				furnitureItemState = (FurnitureItemState)s;
				if(furnitureItemState.type.getKey().equals(type)) {
					return furnitureItemState;
				}
			}
		}

		FurnitureItemState state = new FurnitureItemState(this,type);
		stateMachine.addState(state);
		return state;
	}

	/**
	 * True for doors, non-walkable bases, bases with a seat, the item id "toilet", and items
	 * placed between tiles.
	 */
	public boolean updatePathFinderWhenMoved(){
		return getFurnitureBase().category.equals("doors") || !getFurnitureBase().walkable || getFurnitureBase().canSitSomewhere() || id.equals("toilet") || getPlacement() == FurniturePlacementType.BETWEEN_TILES;
	}

	/**
	 * Links the issue back to this item before storing it. Nothing stops the same issue being
	 * added twice.
	 */
	public void addIssue(Issue issue){
		issue.setFurnitureItem(this);
		issues.add(issue);
	}

	/**
	 * Returns a copy, so callers can add or remove issues while they iterate over it.
	 */
	public SnapshotArray<Issue> getIssues(){
		return new SnapshotArray<>(issues);
	}

	/**
	 * Negative or too-large indexes give null instead of throwing.
	 */
	public Issue getIssue(int index){
		if(index < 0){
			return null;
		}
		if(issues.size > index){
			return issues.get(index);
		}
		return null;
	}

	public boolean hasIssues(){
		return issues.size > 0;
	}

	/**
	 * Counts issues that are UNRESOLVED or PROCESSING. It works on a snapshot copy, so a state
	 * change during the loop cannot disturb the iteration.
	 */
	public boolean hasActiveIssues(){
		if(issues.size > 0){
			int activeIssues = 0;
			for(Issue i : new SnapshotArray<Issue>(issues)){
				if(i.getState() == IssueState.UNRESOLVED || i.getState() == IssueState.PROCESSING){
					activeIssues++;
				}
			}
			if(activeIssues > 0){
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears the issue's back-reference only if it points at this item, compared by uniqueId. The
	 * issue is removed from the list in every case.
	 */
	public void removeIssue(Issue issue){
		if(issue.getFurnitureItem().equals(this)){
			issue.setFurnitureItem(null);
		}
		issues.removeValue(issue, false);
	}

	/**
	 * Unlike removeIssue, this leaves the issue's back-reference untouched. An out-of-range index
	 * throws.
	 */
	public void removeIssueByIndex(int index){
		issues.removeIndex(index);
	}

	/**
	 * The buttons come from the script function "addQuickmenuButtons", which gets the menu and
	 * this item.
	 */
	public void addQuickMenuButtons(Quickmenu quickmenu) {
		executeFunction("addQuickmenuButtons", quickmenu, this);
	}

	/**
	 * Fields are read in the same order write emits them, and the version checks let older saves
	 * be loaded. Fields missing from an older version get fixed defaults. map, mapScreen and
	 * company are left unset for setupVariables to fill in.
	 */
	@Override
	public void read(Kryo kryo, Input input) {
		this.setDefaultScriptKey("FurnitureItem");

		// Saves at or below version 702 carry no uniqueId, so such items keep 0 and never compare
		// equal.
		if(SaveLoad.getVersion() > 702){
			uniqueId = input.readLong();
		}

		x = input.readFloat();
		y = input.readFloat();
		storyNum = input.readInt();
		direction = input.readInt();
		if(SaveLoad.getVersion() >= 772) {
			name = input.readString();
			downcaseName = input.readString();
		}
		hidden = input.readBoolean();
		open = input.readBoolean();
		converted = input.readBoolean();
		category = input.readString();
		id = input.readString();
		editing = false;
		canBuy = input.readBoolean();
		canMove = input.readBoolean();
		canTrash = input.readBoolean();
		canSell = input.readBoolean();
		lifetime = input.readInt();
		// Stored with a null marker, so the creation time can come back null.
		creationTime = kryo.readObjectOrNull(input, GameDateTime.class);
		if(SaveLoad.getVersion() >= 661) {
			health = input.readFloat();
		}else{
			health = 100;
		}
		renderStatus = input.readString();
		companyId = input.readString();
		lightingOn = input.readBoolean();
		// Placement is stored as its id string and converted back through placementFromString.
		this.setPlacement(input.readString());

		// Start StateMachine
		if (SaveLoad.getVersion() >= 595) {
			FurnitureItemState currentState = null;
			if(input.readBoolean()){
				currentState = kryo.readObject(input, FurnitureItemState.class);
				currentState.furnitureItem = this;
			}

			FurnitureItemState previousState = null;
			if(input.readBoolean()){
				previousState = kryo.readObject(input, FurnitureItemState.class);
				previousState.furnitureItem = this;
			}

			FurnitureItemState globalState = null;
			if(input.readBoolean()){
				globalState = kryo.readObject(input, FurnitureItemState.class);
				globalState.furnitureItem = this;
			}

			Array<FurnitureItemState> stateStack = new Array<>(FurnitureItemState.class);
			if(input.readBoolean()){
				int arraySize = input.readInt();
				stateStack = new Array<>(FurnitureItemState.class);
				FurnitureItemState state;
				for(int i = 0; i < arraySize; i++){
					state = kryo.readObject(input, FurnitureItemState.class);
					state.furnitureItem = this;
					stateStack.add(state);
				}
			}

			stateMachine = new StackStateMachine<>(this, globalState, currentState, previousState, stateStack);

			int mapSize = input.readInt();
			users = new ObjectMap<>();
			Array<GameCharacter> usersArray;
			for(int j = 0; j < mapSize; j++){
				String key = input.readString();
				int arraySize = input.readInt();
				usersArray = new Array<>(GameCharacter.class);
				GameCharacter character;
				for(int i = 0; i < arraySize; i++){
					character = kryo.readObject(input, GameCharacter.class);
					// Under the keys "clean" and "empty_trash_bin", a character is kept only if it
					// has a company and is alive. Under every other key, all stored characters are
					// kept.
					if(character.hasCompany() && !character.isDead() || (!key.equalsIgnoreCase("clean") && !key.equalsIgnoreCase("empty_trash_bin"))) {
						usersArray.add(character);
					}
				}
				users.put(key, usersArray);
			}
		}else{
			stateMachine = new StackStateMachine<>(this, new FurnitureItemState(this,"idle"));
			users = new ObjectMap<>();
		}

		// From version 879 the bubble icons are stored by name; blank or unknown names are
		// dropped. Versions 617 to 878 stored integers, which are read and thrown away so the
		// stream stays aligned, leaving no bubbles.
		if (SaveLoad.getVersion() >= 879) {
			bubbleCategory = new Array<>(IconCategory.class);
			int arraySize = input.readInt();
			String bubble;
			for (int i = 0; i < arraySize; i++) {
				bubble = input.readString();
				if(!bubble.trim().isEmpty()) {
					IconCategory iconCategory = IconCategoryLoader.get(bubble);
					if(iconCategory != null){
						bubbleCategory.add(iconCategory);
					}
				}
			}
			this.nextBubble();
		} else if (SaveLoad.getVersion() >= 617) {
			bubbleCategory = new Array<>(IconCategory.class);
			int arraySize = input.readInt();
			for (int i = 0; i < arraySize; i++) {
				input.readInt();
			}
			this.nextBubble();
		} else {
			bubbleCategory = new Array<>(IconCategory.class);
			currentBubble = null;
			iconPositionTimer = 0f;
		}

		// From version 649 only issue ids are stored, and each one is resolved through
		// IssueManager; ids it does not know are dropped. Versions 647 and 648 stored whole Issue
		// objects instead.
		issues = new Array<>(Issue.class);
		if(SaveLoad.getVersion() >= 649){
			int arraySize = input.readInt();
			for(int i = 0; i < arraySize; i++){
				long issueId = input.readLong();
				Issue issue = IssueManager.getIssue(issueId);
				if(issue != null) {
					issue.setFurnitureItem(this);
					issues.add(issue);
				}
			}
		}else if(SaveLoad.getVersion() >= 647) {
			int arraySize = input.readInt();
			for (int i = 0; i < arraySize; i++) {
				Issue issue = kryo.readObject(input, Issue.class);
				issue.setFurnitureItem(this);
				issues.add(issue);
			}
		}

		if(SaveLoad.getVersion() > 702) {
			delayedDelta = input.readFloat();
		}else{
			delayedDelta = 0;
		}
		// Script data is stored only from version 649 onward.
		if(SaveLoad.getVersion() >= 649){
			super.read(kryo, input);
		}
	}

	/**
	 * Writes the newest layout, which read mirrors field for field. The company id comes from the
	 * linked company rather than from companyId, and is "" without one.
	 */
	@Override
	public void write(Kryo kryo, Output output) {
		output.writeLong(uniqueId);
		output.writeFloat(x);
		output.writeFloat(y);
		output.writeInt(storyNum);
		output.writeInt(direction);
		output.writeString(name);
		output.writeString(downcaseName);
		output.writeBoolean(hidden);
		output.writeBoolean(open);
		output.writeBoolean(converted);
		output.writeString(category);
		output.writeString(id);
		output.writeBoolean(canBuy);
		output.writeBoolean(canMove);
		output.writeBoolean(canTrash);
		output.writeBoolean(canSell);
		output.writeInt(lifetime);
		kryo.writeObjectOrNull(output, creationTime, GameDateTime.class);
		output.writeFloat(health);
		output.writeString(renderStatus);
		if(this.getCompany() != null) {
			output.writeString(this.getCompany().id);
		}else{
			output.writeString("");
		}
		output.writeBoolean(lightingOn);
		output.writeString(placement.getId());

		if(stateMachine.getCurrentState() != null){
			output.writeBoolean(true);
			kryo.writeObject(output, stateMachine.getCurrentState());
		}else{
			output.writeBoolean(false);
		}

		if(stateMachine.getPreviousState() != null){
			output.writeBoolean(true);
			kryo.writeObject(output, stateMachine.getPreviousState());
		}else{
			output.writeBoolean(false);
		}

		if(stateMachine.getGlobalState() != null){
			output.writeBoolean(true);
			kryo.writeObject(output, stateMachine.getGlobalState());
		}else{
			output.writeBoolean(false);
		}

		// The stack is stored as a presence flag, a count, and then each state in order.
		if(stateMachine.getStateStack() != null){
			output.writeBoolean(true);
			output.writeInt(stateMachine.getStateStack().size);
			for(int i = 0; i < stateMachine.getStateStack().size; i++){
				kryo.writeObject(output, stateMachine.getStateStack().get(i));
			}
		}else{
			output.writeBoolean(false);
		}

		output.writeInt(users.size);
		for (String key : users.keys()) {
			output.writeString(key);
			Array<GameCharacter> usersArray = users.get(key);
			output.writeInt(usersArray.size);
			for (GameCharacter gameCharacter : usersArray) {
				kryo.writeObject(output, gameCharacter);
			}
		}

		if (bubbleCategory != null) {
			output.writeInt(bubbleCategory.size);
			for (IconCategory bubble : bubbleCategory) {
				output.writeString(bubble.getName());
			}
		} else {
			output.writeInt(0);
		}
		if(issues != null){
			output.writeInt(issues.size);
			// Only issue ids are written, from a snapshot copy. On read they are looked up again
			// through IssueManager.
			for(Issue issue : new SnapshotArray<Issue>(issues)){
				output.writeLong(issue.getId());
			}
		}else{
			output.writeInt(0);
		}
		output.writeFloat(delayedDelta);
		super.write(kryo, output);
	}

	/**
	 * Writes only layout fields. uniqueId, company, states, users, bubbles, issues and creation
	 * time are left out.
	 */
	@Override
	public void write(Json json) {
		json.writeValue("x", x);
		json.writeValue("y", y);
		json.writeValue("story", storyNum);
		json.writeValue("direction", direction);
		json.writeValue("hidden", hidden);
		json.writeValue("open", open);
		json.writeValue("converted", converted);
		json.writeValue("category", category);
		json.writeValue("id", id);
		json.writeValue("can_buy", canBuy);
		json.writeValue("can_move", canMove);
		json.writeValue("can_trash", canTrash);
		json.writeValue("can_sell", canSell);
		json.writeValue("lifetime", lifetime);
		json.writeValue("render_status", renderStatus);
		json.writeValue("placement", placement.getId());
		json.writeValue("health", health);
	}

	/**
	 * Missing keys fall back to defaults. category and id must be read before the furniture base
	 * lookups below, which take lighting and the default placement from the base. Creation time is
	 * reset to now, and the state machine, users, bubbles and issues all start empty.
	 */
	@Override
	public void read(Json json, JsonValue jsonData) {
		delta = 0;
		x = json.readValue("x", Float.class, 0f, jsonData);
		y = json.readValue("y", Float.class, 0f, jsonData);
		storyNum = json.readValue("story", Integer.class, 0, jsonData);
		direction = json.readValue("direction", Integer.class, 0, jsonData);
		hidden = json.readValue("hidden", Boolean.class, false, jsonData);
		open = json.readValue("open", Boolean.class, false, jsonData);
		converted = json.readValue("converted", Boolean.class, false, jsonData);
		category = json.readValue("category", String.class, "", jsonData);
		id = json.readValue("id", String.class, "", jsonData);
		editing = false;
		canBuy = json.readValue("can_buy", Boolean.class, false, jsonData);
		canMove = json.readValue("can_move", Boolean.class, false, jsonData);
		canTrash = json.readValue("can_trash", Boolean.class, false, jsonData);
		canSell = json.readValue("can_sell", Boolean.class, false, jsonData);
		lifetime = json.readValue("lifetime", Integer.class, 0, jsonData);
		creationTime = new GameDateTime(MainDateTime.dateTime);
		renderStatus = json.readValue("render_status", String.class, "default", jsonData);
		health = json.readValue("health", Float.class, 100f, jsonData);
		if(this.getFurnitureBase().lightingAmount > 0){
			lightingOn = true;
		}else{
			lightingOn = false;
		}
		this.setPlacement(json.readValue("placement", String.class, this.getFurnitureBase().placement.first().getId(), jsonData));
		stateMachine = new StackStateMachine<>(this, new FurnitureItemState(this,"idle"));
		users = new ObjectMap<>();
		bubbleCategory = new Array<>(IconCategory.class);
		this.currentBubble = null;
		iconPositionTimer = 0f;
		issues = new Array<>(Issue.class);
	}

	/**
	 * Game time piles up here until the next update. The icon timer instead advances by real frame
	 * time and wraps to 0 once it reaches 1; for example 0.98 plus 0.03 gives 0.
	 */
	public void addDelayedDelta(float delta) {
		delayedDelta += delta;
		iconPositionTimer += Gdx.graphics.getDeltaTime();
		if (iconPositionTimer >= 1f) iconPositionTimer = 0f;
	}
	
	/**
	 * The script update always runs. The state machine steps only when the combined delta is
	 * positive, so a zero delta leaves the states untouched.
	 */
	public void update(float delta) {
		delta += delayedDelta;
		delayedDelta = 0f;
		executeFunction("update", this, delta);
		this.delta = delta;
		if (delta > 0) {
			stateMachine.update();
		}
	}

	/**
	 * A lifetime of 0 or less never expires. With lifetime 60, the item is not expired after a
	 * difference of exactly 60 and is expired after 61.
	 */
	public boolean isExpired(){
		if(lifetime > 0 && creationTime.getMinuteDifference(MainDateTime.dateTime) > lifetime){
			return true;
		}else{
			return false;
		}
	}

	public boolean isDestroyed(){
		return health <= 0;
	}

	/**
	 * Health is clamped to 0–100. The "broken" sound plays only on the change into smoking. Going
	 * from 25 to 15 on a base that can break and smokes when broken, with z at 0, plays it once;
	 * later hits while already smoking stay silent.
	 */
	public float subHealth(float value) {
		boolean isSmoking = this.isSmoking();
		health += -value;
		if(health < 0) health = 0;
		if(health > 100) health = 100;
		if(!isSmoking && this.isSmoking()) {
			playSound("broken");
		}
		return health;
	}

	/**
	 * Same clamping and sound-on-change rule as subHealth, but the value is added.
	 */
	public float addHealth(float value) {
		boolean isSmoking = this.isSmoking();
		health += value;
		if(health < 0) health = 0;
		if(health > 100) health = 100;
		if(!isSmoking && this.isSmoking()) {
			playSound("broken");
		}
		return health;
	}

	/**
	 * Sets the value directly, then applies the same clamping and sound rule.
	 */
	public float setHealth(float value) {
		boolean isSmoking = this.isSmoking();
		health = value;
		if(health < 0) health = 0;
		if(health > 100) health = 100;
		if(!isSmoking && this.isSmoking()) {
			playSound("broken");
		}
		return health;
	}

	public float getHealth() {
		return health;
	}

	/**
	 * The limit of 20 is inclusive, and bases that cannot break are never broken.
	 */
	public boolean isBroken(){
		if(this.getFurnitureBase().canBreak && health <= 20){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Besides being broken and having a base that smokes when broken, z must be exactly 0, so a
	 * bouncing item does not count.
	 */
	public boolean isSmoking(){
		if(this.isBroken() && this.getFurnitureBase().smokeWhenBroken && z == 0){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * When broken, a zero or positive modifier becomes -1 and a negative one is kept. A modifier
	 * of 2 gives -1, and -3 stays -3.
	 */
	public int getWorkQualityModifier() {
		int qualityModifier = this.getFurnitureBase().workQualityModifier;
		if(isBroken()){
			if(qualityModifier < 0) {
				return qualityModifier;
			}else{
				return -1;
			}
		}else{
			return qualityModifier;
		}
	}

	/**
	 * A missing map screen is taken from the company, or else from the global MapScreen instance.
	 * The telegram is sent with zero delay; if no screen can be found, it is dropped.
	 */
	public void dispatchMessage(Telegraph receiver, int type, Object extraInfo) {
		if(mapScreen == null) {
			if (company != null) mapScreen = company.mapScreen;
			else mapScreen = MapScreen.getInstance();
		}
		if(mapScreen != null) mapScreen.messageDispatcher.dispatchMessage(0, this, receiver, type, extraInfo);
	}

	/**
	 * An item that is already open can always open. Items outside the "doors" category never can.
	 * For a door, it refuses while any character is inside the doorway band or moving across it.
	 * For a door facing east at (5, 3), a character in column 6 at y = 3.4 blocks it.
	 */
	public boolean canOpen(){
		if(open){
			return true;
		}
		if(this.category.equals("doors")){
			if(direction != FurnitureItem.DIRECTION_NORTH && direction != FurnitureItem.DIRECTION_SOUTH) {
				// Facing east or west, the check covers column x + 1 in rows y and y + 1 and looks
				// at each character's y movement. Facing north or south, it covers row y in
				// columns x and x - 1 and looks at x movement.
				Array<GameCharacter> characters = map.getCharacters().getAllAtPosition(MathUtils.floor(x) + 1, MathUtils.floor(y), MathUtils.floor(storyNum));
				characters.addAll(map.getCharacters().getAllAtPosition(MathUtils.floor(x) + 1, MathUtils.floor(y) + 1, MathUtils.floor(storyNum)));
				for(GameCharacter character : characters) {
					if (character.y > MathUtils.floor(y) && character.y < MathUtils.floor(y) + 1) {
						return false;
					} else if (MathUtils.floor(character.y) == MathUtils.floor(y) + 1 && MathUtils.floor(character.targetY) == MathUtils.floor(y)) {
						return false;
					} else if (MathUtils.floor(character.y) == MathUtils.floor(y) && MathUtils.floor(character.targetY) == MathUtils.floor(y) + 1) {
						return false;
					}
				}
			}else {
				Array<GameCharacter> characters = map.getCharacters().getAllAtPosition(MathUtils.floor(x), MathUtils.floor(y), MathUtils.floor(storyNum));
				characters.addAll(map.getCharacters().getAllAtPosition(MathUtils.floor(x) - 1, MathUtils.floor(y), MathUtils.floor(storyNum)));
				for(GameCharacter character : characters) {
					if (character.x > MathUtils.floor(x) - 1 && character.x < MathUtils.floor(x)) {
						return false;
					} else if (MathUtils.floor(character.x) == MathUtils.floor(x) - 1 && MathUtils.floor(character.targetX) == MathUtils.floor(x)) {
						return false;
					} else if (MathUtils.floor(character.x) == MathUtils.floor(x) && MathUtils.floor(character.targetX) == MathUtils.floor(x) - 1) {
						return false;
					}
				}
			}
		}else{
			return false;
		}
		return true;
	}

	/**
	 * Mirrors canOpen, but the tiles checked differ, and characters standing on a neighbouring
	 * tile block only while isMoving is true. Items outside the "doors" category cannot close, and
	 * an item already closed always can.
	 */
	public boolean canClose(){
		if(!open){
			return true;
		}
		if(this.category.equals("doors")){
			if(direction == FurnitureItem.DIRECTION_NORTH || direction == FurnitureItem.DIRECTION_SOUTH) {
				Array<GameCharacter> characters = map.getCharacters().getAllAtPosition(MathUtils.floor(x), MathUtils.floor(y), MathUtils.floor(storyNum));
				characters.addAll(map.getCharacters().getAllAtPosition(MathUtils.floor(x), MathUtils.floor(y) + 1, MathUtils.floor(storyNum)));
				for(GameCharacter character : characters) {
					if (character.y > MathUtils.floor(y) && character.y < MathUtils.floor(y) + 1) {
						return false;
					} else if (MathUtils.floor(character.y) == MathUtils.floor(y) + 1 && MathUtils.floor(character.targetY) == MathUtils.floor(y) && character.isMoving()) {
						return false;
					} else if (MathUtils.floor(character.y) == MathUtils.floor(y) && MathUtils.floor(character.targetY) == MathUtils.floor(y) + 1 && character.isMoving()) {
						return false;
					}
				}
			}else {
				Array<GameCharacter> characters = map.getCharacters().getAllAtPosition(MathUtils.floor(x), MathUtils.floor(y), MathUtils.floor(storyNum));
				characters.addAll(map.getCharacters().getAllAtPosition(MathUtils.floor(x) + 1, MathUtils.floor(y), MathUtils.floor(storyNum)));
				for(GameCharacter character : characters) {
					if (character.x > MathUtils.floor(x) && character.x < MathUtils.floor(x) + 1) {
						return false;
					} else if (MathUtils.floor(character.x) == MathUtils.floor(x) + 1 && MathUtils.floor(character.targetX) == MathUtils.floor(x) && character.isMoving()) {
						return false;
					} else if (MathUtils.floor(character.x) == MathUtils.floor(x) && MathUtils.floor(character.targetX) == MathUtils.floor(x) + 1 && character.isMoving()) {
						return false;
					}
				}
			}
		}else{
			return false;
		}
		return true;
	}

	/**
	 * Keys are lower-cased, the key's list is created on first use, and a character already listed
	 * is not added again.
	 */
	public void addUser(String key, GameCharacter character) {
		key = key.toLowerCase();
		if (!users.containsKey(key)) {
			users.put(key, new Array<>(GameCharacter.class));
		}
		if (!users.get(key).contains(character, false)) {
			users.get(key).add(character);
		}
	}

	/**
	 * Unknown keys and characters not listed are ignored.
	 */
	public void removeUser(String key, GameCharacter character) {
		key = key.toLowerCase();
		if (users.containsKey(key)) {
			if (users.get(key).contains(character, false)) {
				users.get(key).removeValue(character, false);
			}
		}
	}
	
	/**
	 * Drops the key itself, so hasUsers then reports false for it.
	 */
	public void removeAllUsers(String key) {
		key = key.toLowerCase();
		if (users.containsKey(key)) {
			users.remove(key);
		}
	}
	
	public boolean hasUser(String key, GameCharacter character) {
		key = key.toLowerCase();
		if (!users.containsKey(key)) {
			return false;
		}
		return users.get(key).contains(character, false);
	}
	
	public boolean hasUsers(String key) {
		key = key.toLowerCase();
		if (!users.containsKey(key)) {
			return false;
		}
		return users.get(key).size > 0;
	}
	
	/**
	 * Returns a copy, or an empty array for an unknown key, so callers cannot change the stored
	 * lists.
	 */
	public Array<GameCharacter> getUsers(String key) {
		key = key.toLowerCase();
		if (users.containsKey(key)) {
			return new Array<>(users.get(key));
		}
		return new Array<>(GameCharacter.class);
	}
	
	/**
	 * The type is matched against MessageType names ignoring case, and the message's ordinal is
	 * sent to each non-null user. If no MessageType matches, nothing is sent.
	 */
	public void notifyUsers(String type) {
		if (users == null) {
			return;
		}
		type = type.toLowerCase();
		if (!users.containsKey(type)) {
			return;
		}
		if (users.get(type) == null) {
			return;
		}
		for (GameCharacter character : users.get(type)) {
			if (character == null) {
				continue;
			}
			MessageType messageType = null;
			for(MessageType value : MessageType.values()) {
				if(value.name().equalsIgnoreCase(type)){
					messageType = value;
					break;
				}
			}
			if(messageType != null) {
				this.dispatchMessage(character, messageType.ordinal(), null);
			}
		}
	}
	
	/**
	 * For doors, OPEN and CLOSE messages first queue the matching state through addState, which
	 * avoids duplicates. Every message is then passed to the state machine, and its answer is
	 * returned.
	 */
	@Override
	public boolean handleMessage(Telegram msg) {
		if(msg.message == MessageType.OPEN.ordinal()){
			if(this.category.equals("doors")){
				this.addState("open");
			}
		}else if(msg.message == MessageType.CLOSE.ordinal()){
			if(this.category.equals("doors")){
				this.addState("close");
			}
		}
		return stateMachine.handleMessage(msg);
	}

	public MapScreen getMapScreen() {return mapScreen;}

	/**
	 * Builds a markup tag from the uniqueId.
	 */
	@Override
	public String getMarkup() { return "<FURNITUREITEM:" + uniqueId + ">"; }

	/**
	 * Compares only the placement order, so two different items of the same placement kind compare
	 * as 0.
	 */
	@Override
	public int compareTo(FurnitureItem furniture) {
		if (this.placement.getPlacementOrder() > (furniture).placement.getPlacementOrder()) {
			return 1;
		} else if (this.placement.getPlacementOrder() < (furniture).placement.getPlacementOrder()) {
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * Combines category and id with "|", so all items of the same base share one finance id.
	 */
	@Override
	public String getFinanceId() {
		return this.category + "|" + this.id;
	}

	@Override
	public String getFinanceName() {
		return T.get(this.getFurnitureBase().name);
	}

	public float getDelta() {
		return delta;
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	/**
	 * Matches on uniqueId alone. When the id is 0 the result is false, even when the object is
	 * compared with itself.
	 */
	@Override
	public boolean equals(Object o){
		if(!(o instanceof FurnitureItem)){
			return false;
		}
		if(((FurnitureItem) o).uniqueId != 0 && ((FurnitureItem) o).uniqueId == this.uniqueId) {
			return true;
		}
		return false;
	}

	/**
	 * Reduces the id modulo Integer.MAX_VALUE. An id of 2147483648 gives 1, and negative ids give
	 * negative hashes.
	 */
	@Override
	public int hashCode(){
		return (int) (this.uniqueId % (long) Integer.MAX_VALUE);
	}

}
