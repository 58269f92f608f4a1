/*
 * Places a sprite on a tiled, multi-story map, walks it one tile at a time, animates it, draws it
 * in isometric screen space and saves it with Kryo. A path from map.getPath is stored by setPath.
 * Each moveToNextPathStep call turns the next node into a one-tile Move that sets the targets.
 * update then steps x, y or storyNum toward them on fixed ticks until arrival, when room
 * membership is refreshed and moving clears. Callers must call moveToNextPathStep again after each
 * arrival to go on. compareTo sorts by getDepth, which uses the same map rotation as render.
 */
package eu.valvavia.officemanagement101.character;

import com.badlogic.gdx.ai.msg.Telegram;
import com.badlogic.gdx.ai.msg.Telegraph;
import com.badlogic.gdx.ai.pfa.DefaultGraphPath;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.cache.SpriteBatchWrapper;
import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.map.Map;
import eu.valvavia.officemanagement101.map.Position;
import eu.valvavia.officemanagement101.pathfinding.FlatTiledNode;
import eu.valvavia.officemanagement101.room.Room;
import eu.valvavia.officemanagement101.scripting.ScriptIndexImplementer;
import eu.valvavia.officemanagement101.scripting.ScriptManager;
import eu.valvavia.officemanagement101.sound.SoundPlayer;

/**
 * Two objects are equal when their ids match, whatever their other state.
 */
public class GraphicalObject extends ScriptIndexImplementer
        implements Telegraph, Comparable<GraphicalObject>, KryoSerializable {
	public final static int DIRECTION_NONE = -1;
	public final static int DIRECTION_EAST = 0;
	public final static int DIRECTION_SOUTH = 1;
	public final static int DIRECTION_WEST = 2;
	public final static int DIRECTION_NORTH = 3;
	/**
	 * The story directions are bytes outside the 0 to 3 facing range, so Move never uses them to
	 * index animations or change facing.
	 */
	public final static byte DIRECTION_STORY_DOWN = 4;
	public final static byte DIRECTION_STORY_UP = 5;

	public final static int ANIMATION_IDLE = 0;
	public final static int ANIMATION_MOVING = 1;
	/**
	 * A tile is 8 ticks of 0.125, a value exact in binary floating point, so repeated steps land
	 * exactly on integer targets and update's equality fallthrough is reached.
	 */
	public final static float MOVE_SPEED = 0.125f;

	protected long id;
	/**
	 * Seconds per movement tick; with 0.075 one tile takes 8 ticks, 0.6 seconds.
	 */
	public float updateTime;
	protected Texture texture;
	protected TextureRegion currentFrame;
	protected Animation<TextureRegion>[][] animation;
	public float x; // tile x
	public float y; // tile y
	/**
	 * Float because update moves it in fractions while changing stories.
	 */
	public float storyNum;
	public float targetX;
	public float targetY;
	public float targetStory;
	public boolean hidden;
	private float stateTime;
	/**
	 * Time left over from earlier update calls that has not yet filled a whole tick.
	 */
	private float frameTime;
	protected int direction;
	protected int currentAnimation;
	protected Map map;

	public DefaultGraphPath<FlatTiledNode> path;
	/**
	 * Index into path of the node last walked to; it advances when a step toward the next node
	 * starts.
	 */
	public int pathPosition;
	public Position pathTarget;
	public int pathEndDirection; // Direction to face after arriving at the destination tile.
	public boolean moving;

	private float delta;
	/**
	 * The room registered with the map's room list, kept so removeFromRoom can leave the same room
	 * later.
	 */
	protected Room currentRoom;

	/**
	 * Leaves map and room unset; read and setupVariables fill them in afterwards.
	 */
	public GraphicalObject() {
		updateTime = 0.075f;
		setDefaultScriptKey("GraphicalObject");
	}

	public GraphicalObject(float x, float y, float storyNum, long id, Map map)
	{
		setDefaultScriptKey("GraphicalObject");
		this.id = id;
		delta = 0;
		this.x = x;
		this.y = y;
		this.storyNum = storyNum;
		this.hidden = false;
		setStateTime(0f);
		this.frameTime = 0f;
		this.direction = DIRECTION_SOUTH;
		this.currentAnimation = ANIMATION_IDLE;
		this.map = map;
		updateTime = 0.075f;
		moving = false;
		pathPosition = 0;
		pathEndDirection = DIRECTION_NONE;
		pathTarget = null;

		// Room registration needs the map, so an object built without one has no room.
		if (this.map != null) {
			currentRoom = this.map.getRooms().setCharacterInRoom(this);
		} else {
			currentRoom = null;
		}

		// The init script runs last so it sees every field already set.
		ScriptManager.executeInit("GraphicalObject", this);
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	/**
	 * Attaches a map and reruns the init script, but does not register the object in a room.
	 */
	public void setupVariables(Map map) {
		this.map = map;
		ScriptManager.executeInit("GraphicalObject", this);
	}

	public Map getMap() {
		return map;
	}

	public void load() {
		super.load(50);
	}

	public void update(float delta)
	{
		// Stored for getDelta so scripts can read the current frame delta.
		this.delta = delta;
		ScriptManager.executeUpdate("GraphicalObject", this, delta);

		// The moving animation is advanced per tick further down rather than by real time, so walk
		// frames stay in step with movement.
		if (currentAnimation != ANIMATION_MOVING) {
			setStateTime(getStateTime() + delta);
		}
		frameTime += delta;
		// Turns frameTime into whole ticks: a delta of 0.2 with updateTime 0.075 runs two ticks
		// and carries 0.05 to the next call.
		while (frameTime >= updateTime) {
			frameTime -= updateTime;
			if (isMoving()) {
				// Only one axis moves per tick, x before y before story, so a target differing on
				// several axes is reached in an L shape.
				if (x < targetX) {

					x += MOVE_SPEED;
					setDirection(DIRECTION_EAST);
				} else if (x > targetX) {
					x -= MOVE_SPEED;
					setDirection(DIRECTION_WEST);
				} else if (y < targetY) {
					y += MOVE_SPEED;
					setDirection(DIRECTION_NORTH);
				} else if (y > targetY) {
					y -= MOVE_SPEED;
					setDirection(DIRECTION_SOUTH);
				} else if (storyNum < targetStory) {
					storyNum += MOVE_SPEED;
				} else if (storyNum > targetStory) {
					storyNum -= MOVE_SPEED;
				} else {
					// Leaving and re-entering updates room membership for the new tile.
					removeFromRoom();
					setInRoom();
					moving = false;
					// The end facing is applied only on the last node of the path, not after each
					// step.
					if (!hasNextPathStep() && pathEndDirection != DIRECTION_NONE) {
						direction = pathEndDirection;
						pathEndDirection = DIRECTION_NONE;
					}
				}

				// Skipped on the arrival tick, as moving is false by then; the modulo keeps
				// stateTime within one loop of the animation.
				if (moving && animation != null) {
					setStateTime(getStateTime() + animation[currentAnimation][direction].getFrameDuration());
					setStateTime(getStateTime() % animation[currentAnimation][direction].getAnimationDuration());
				}
			}
		}
	}

	public void render(SpriteBatchWrapper batch) {
		if (!hidden && animation != null) {
			// The animation row is the facing turned by the map rotation, so a character keeps its
			// facing relative to the map when the view turns.
			currentFrame = animation[currentAnimation][(direction + map.getRotation()) % 4].getKeyFrame(getStateTime(),
					true);
			if (currentFrame != null) {
				// rotations 1 and 3 are mirrored for screen coordinates
				byte rotation = map.getRotation();
				if (rotation == 1) {
					rotation = 3;
				} else if (rotation == 3) {
					rotation = 1;
				}
				float rotx = Map.getRotationX(x, y, map.getWidth(), map.getHeight(), rotation);
				float roty = Map.getRotationY(x, y, map.getWidth(), map.getHeight(), rotation);

				// Isometric projection, half a tile wide and a quarter tile tall per axis step,
				// with 1.125 per story; rotx 2, roty 0, story 0 draws at (1, -0.25).
				batch.draw(currentFrame, rotx / 2f + roty / 2f, (roty / 4f) - (rotx / 4f) + storyNum * 1.125f + 0.25f, 1,
						2);
			}
		}
	}

	public void playSound(String soundKey) {
		byte rotation = map.getRotation();
		if (rotation == 1) {
			rotation = 3;
		} else if (rotation == 3) {
			rotation = 1;
		}
		float rotx = Map.getRotationX(x, y, map.getWidth(), map.getHeight(), rotation);
		float roty = Map.getRotationY(x, y, map.getWidth(), map.getHeight(), rotation);

		// Sends the rotated tile position, not the screen position drawn by render.
		SoundPlayer.playAtPosition(soundKey, rotx, roty);
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	/**
	 * Prefers the horizontal axis; a point on the same tile leaves the facing unchanged, and the
	 * resulting facing is returned.
	 */
	public int setDirection(float x, float y) {
		if (x > this.x) {
			setDirection(DIRECTION_EAST);
		} else if (x < this.x) {
			setDirection(DIRECTION_WEST);
		} else if (y > this.y) {
			setDirection(DIRECTION_NORTH);
		} else if (y < this.y) {
			setDirection(DIRECTION_SOUTH);
		}
		return direction;
	}

	public void setAnimation(int animation) {
		// Restarts the animation only on a real change, so calling this every frame with the same
		// value does not freeze it on the first frame.
		if (currentAnimation != animation) {
			setStateTime(0f);
		}
		currentAnimation = animation;
	}

	public Animation<TextureRegion> getAnimation() {
		// Uses the unrotated facing, unlike render.
		return animation[currentAnimation][direction];
	}

	public boolean isMoving() {
		return moving;
	}

	/**
	 * For each direction, first checks that the neighbouring tile is inside the map and walkable,
	 * then asks the map whether the current tile may be left with a per-direction code;
	 * DIRECTION_NONE and out-of-range moves return false.
	 */
	public boolean directionIsWalkable(int direction) {
		if (direction == DIRECTION_SOUTH && y > 0) {
			if (!isPositionAllowed(MathUtils.floor(x), MathUtils.floor(y) - 1, MathUtils.round(storyNum))) {
				return false;
			}
			if (map.isTileWalkable(MathUtils.floor(x), MathUtils.floor(y), MathUtils.round(storyNum), (byte) 3)) {
				return true;
			} else {
				return false;
			}
		} else if (direction == DIRECTION_WEST && x > 0) {
			if (!isPositionAllowed(MathUtils.floor(x) - 1, MathUtils.floor(y), MathUtils.round(storyNum))) {
				return false;
			}
			if (map.isTileWalkable(MathUtils.floor(x), MathUtils.floor(y), MathUtils.round(storyNum), (byte) 0)) {
				return true;
			} else {
				return false;
			}
		} else if (direction == DIRECTION_EAST && x < map.getWidth()) {
			if (!isPositionAllowed(MathUtils.floor(x) + 1, MathUtils.floor(y), MathUtils.round(storyNum))) {
				return false;
			}
			if (map.isTileWalkable(MathUtils.floor(x), MathUtils.floor(y), MathUtils.round(storyNum), (byte) 2)) {
				return true;
			} else {
				return false;
			}
		} else if (direction == DIRECTION_NORTH && y < map.getHeight()) {
			if (!isPositionAllowed(MathUtils.floor(x), MathUtils.floor(y) + 1, MathUtils.round(storyNum))) {
				return false;
			}
			if (map.isTileWalkable(MathUtils.floor(x), MathUtils.floor(y), MathUtils.round(storyNum), (byte) 1)) {
				return true;
			} else {
				return false;
			}
		} else if (direction == DIRECTION_STORY_UP && storyNum < map.getNumberOfStories()) {
			if (!isPositionAllowed(MathUtils.floor(x), MathUtils.floor(y), MathUtils.round(storyNum) + 1)) {
				return false;
			}
			if (map.isTileWalkable(MathUtils.floor(x), MathUtils.floor(y), MathUtils.round(storyNum),
					(byte) 5)) {
				return true;
			} else {
				return false;
			}
		} else if (direction == DIRECTION_STORY_DOWN && storyNum > 0) {
			if (!isPositionAllowed(MathUtils.floor(x), MathUtils.floor(y), MathUtils.round(storyNum) - 1)) {
				return false;
			}
			if (map.isTileWalkable(MathUtils.floor(x), MathUtils.floor(y), MathUtils.round(storyNum),
					(byte) 4)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Starts a one-tile step only when idle and the direction is walkable; on refusal nothing
	 * changes and false is returned.
	 */
	public boolean Move(int direction) {
		if (!isMoving()) {
			if (directionIsWalkable(direction)) {
				if (direction == DIRECTION_SOUTH) {
					targetY = y - 1;
					targetX = x;
					targetStory = storyNum;
					moving = true;
					setDirection(direction);
					setAnimation(ANIMATION_MOVING);
					return true;
				} else if (direction == DIRECTION_WEST && x > 0) {
					targetX = x - 1;
					targetY = y;
					targetStory = storyNum;
					moving = true;
					setDirection(direction);
					setAnimation(ANIMATION_MOVING);
					return true;
				} else if (direction == DIRECTION_EAST && x < map.getWidth()) {
					targetX = x + 1;
					targetY = y;
					targetStory = storyNum;
					moving = true;
					setDirection(direction);
					setAnimation(ANIMATION_MOVING);
					return true;
				} else if (direction == DIRECTION_NORTH && y < map.getHeight()) {
					targetY = y + 1;
					targetX = x;
					targetStory = storyNum;
					moving = true;
					setDirection(direction);
					setAnimation(ANIMATION_MOVING);
					return true;
				} else if (direction == DIRECTION_STORY_UP && storyNum < map.getNumberOfStories()) {
					targetX = x;
					targetY = y;
					targetStory = storyNum + 1;
					moving = true;
					setAnimation(ANIMATION_IDLE);
					return true;
				} else if (direction == DIRECTION_STORY_DOWN && storyNum > 0) {
					targetX = x;
					targetY = y;
					targetStory = storyNum - 1;
					moving = true;
					setAnimation(ANIMATION_IDLE);
					return true;
				}
			}
		}
		return false;
	}

	public boolean isPositionAllowed(int x, int y, int storyNum) {
		// Bounds are inclusive at both ends before walkability is asked.
		if (x <= map.getWidth() && x >= 0 && y <= map.getHeight() && y >= 0) {
			if (map.isTileWalkable(x, y, storyNum)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Teleports without stepping; clears moving but leaves the path and the registered room as
	 * they were.
	 */
	public boolean setPosition(float x, float y, float storyNum) {
		if (isPositionAllowed(MathUtils.floor(x), MathUtils.floor(y), MathUtils.round(storyNum))) {
			this.x = x;
			this.y = y;
			this.storyNum = storyNum;
			moving = false;
			return true;
		}
		return false;
	}

	/**
	 * Compares floored tile coordinates only; the story is ignored.
	 */
	public boolean isAtPosition(Position position) {
		if (MathUtils.floor(x) == position.getX() && MathUtils.floor(y) == position.getY()) {
			return true;
		}
		return false;
	}

	public boolean isAtPosition(Array<Position> positions) {
		for (Position position : positions) {
			if (MathUtils.floor(x) == position.getX() && MathUtils.floor(y) == position.getY()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A one-node path means the object already stands on the target, so only the end facing is
	 * applied; both that case and a null or empty path end by clearing all path state below.
	 */
	public void setPath(DefaultGraphPath<FlatTiledNode> path, int endDirection) {
		if (path != null) {
			if (path.getCount() == 1) {
				if (endDirection != DIRECTION_NONE) {
					direction = endDirection;
					pathTarget = null;
					pathPosition = 0;
					this.path = null;
					pathEndDirection = DIRECTION_NONE;
				}
			} else if (path.getCount() > 0) {
				// pathTarget records the final node for saving and for callers.
				FlatTiledNode node = path.get(path.getCount() - 1);
				pathTarget = new Position(node.x, node.y, node.z);
				pathPosition = 0;
				this.path = path;
				pathEndDirection = endDirection;

				return;
			}
		}

		pathTarget = null;
		pathPosition = 0;
		this.path = null;
		pathEndDirection = DIRECTION_NONE;
	}

	public DefaultGraphPath<FlatTiledNode> findPathTo(float x, float y, float storyNum) {
		DefaultGraphPath<FlatTiledNode> path = null;
		// While a step is under way the search starts from the tile being entered, so the new path
		// begins where the current step ends.
		if (moving) {
			path = map.getPath(MathUtils.floor(targetX), MathUtils.floor(targetY), MathUtils.floor(targetStory),
					MathUtils.floor(x), MathUtils.floor(y), MathUtils.floor(storyNum));
		} else {
			path = map.getPath(MathUtils.floor(this.x), MathUtils.floor(this.y), MathUtils.floor(this.storyNum),
					MathUtils.floor(x), MathUtils.floor(y), MathUtils.floor(storyNum));
		}

		// map.getPath is expected to return an empty path rather than null when no route exists.
		if (path.getCount() <= 0) {
			return null; // No path found
		}

		return path;
	}

	/**
	 * Picks the target with the fewest path nodes, the earlier one on a tie; its own direction, or
	 * else the current end facing, becomes the end facing. Returns the stored path, which is null
	 * if the best path had one node or none.
	 */
	public DefaultGraphPath<FlatTiledNode> setShortestPath(Array<Position> positions) {
		DefaultGraphPath<FlatTiledNode> path = null;
		int endDirection = pathEndDirection;

		if (positions != null) {
			for (Position position : positions) {
				if (path == null) {
					path = findPathTo(position.x, position.y, position.storyNum);
					if (path != null) {
						endDirection = position.direction != DIRECTION_NONE ? position.direction : pathEndDirection;
					}
				} else {
					DefaultGraphPath<FlatTiledNode> newPath = findPathTo(position.x, position.y, position.storyNum);

					if (newPath != null && newPath.getCount() > 0 && newPath.getCount() < path.getCount()) {
						path = newPath;
						endDirection = position.direction != DIRECTION_NONE ? position.direction : pathEndDirection;
					}
				}
			}
		}

		setPath(path, endDirection);

		return this.path;
	}

	/**
	 * Same choice as setShortestPath, but nothing is stored on the object.
	 */
	public DefaultGraphPath<FlatTiledNode> findShortestPath(Array<Position> positions) {
		DefaultGraphPath<FlatTiledNode> path = null;

		if (positions != null) {
			for (Position position : positions) {
				if (path == null) {
					path = findPathTo(position.x, position.y, position.storyNum);
				} else {
					DefaultGraphPath<FlatTiledNode> newPath = findPathTo(position.x, position.y, position.storyNum);

					if (newPath != null && newPath.getCount() > 0 && newPath.getCount() < path.getCount()) {
						path = newPath;
					}
				}
			}
		}

		return path;
	}

	public DefaultGraphPath<FlatTiledNode> getPath() {
		return path;
	}

	/**
	 * pathTarget and pathEndDirection are left as they are.
	 */
	public void clearPath() {
		this.path = null;
		this.pathPosition = 0;
	}

	public boolean hasNextPathStep() {
		if (path != null) {
			return pathPosition < path.getCount() - 1;
		}
		return false;
	}

	/**
	 * Call after each arrival; returns true only when a step started. The next node is compared
	 * with the current position to pick one direction, x first.
	 */
	public boolean moveToNextPathStep() {
		if (this.moving) {
			return false;
		}

		boolean success = false;
		if (path != null) {
			if (pathPosition < path.getCount() - 1) {
				FlatTiledNode node = path.get(pathPosition + 1);
				if (node.x < x) {
					success = Move(DIRECTION_WEST);
				} else if (node.x > x) {
					success = Move(DIRECTION_EAST);
				} else if (node.y < y) {
					success = Move(DIRECTION_SOUTH);
				} else if (node.y > y) {
					success = Move(DIRECTION_NORTH);
				} else if (node.z < storyNum) {
					success = Move(DIRECTION_STORY_DOWN);
				} else if (node.z > storyNum) {
					success = Move(DIRECTION_STORY_UP);
				} else {
					Log.debug("Unknown path direction");
				}

				// pathPosition advances only if the step's target is exactly the node, that is
				// when the node is adjacent on one axis; otherwise the same node is tried again
				// after this step ends.
				if (success && targetX == node.x && targetY == node.y && targetStory == node.z) {
					pathPosition++;
					// Filling frameTime makes update run one tick at once, so the first 0.125 of
					// movement shows on the same frame; this also runs the update script.
					frameTime = updateTime - 0.0f;
					update(0.0f); // apply the first movement step immediately
				}
			} else if (pathEndDirection != DIRECTION_NONE) {
				direction = pathEndDirection;
				pathEndDirection = DIRECTION_NONE;
			}
		}
		return success;
	}

	public TextureRegion getImage() {
		// The idle, east-facing animation sampled at one frame duration.
		return animation[0][0].getKeyFrame(animation[0][0].getFrameDuration());
	}

	public TextureRegion getThumbnail() {
		// A 32 by 32 region starting 20 pixels down the frame.
		return new TextureRegion(animation[0][0].getKeyFrame(animation[0][0].getFrameDuration()), 0, 20, 32, 32);
	}

	public TextureRegion getFullThumbnail(int direction) {
		return new TextureRegion(animation[0][direction].getKeyFrame(animation[0][direction].getFrameDuration()), 0, 16,
				32, 48);
	}

	/**
	 * Uses the same rotation swap as render but ignores the story. For rotx 2, roty 0: ix is 1, iy
	 * is -0.5, and depth is 100 + 0.5 + 26 = 126.5.
	 */
	public float getDepth() {
		float rotx = x;
		float roty = y;
		if (map != null) {
			byte rotation = map.getRotation();
			if (rotation == 1) {
				rotation = 3;
			} else if (rotation == 3) {
				rotation = 1;
			}
			rotx = Map.getRotationX(x, y, map.getWidth(), map.getHeight(), rotation);
			roty = Map.getRotationY(x, y, map.getWidth(), map.getHeight(), rotation);
		}

		float ix = rotx / 2f - roty / 2f;
		float iy = -(roty / 4f) - rotx / 4f;
		return ix * 100 - iy + 26;
	}

	public int getDirection() {
		return direction;
	}

	public Room getCurrentRoom() {
		// Looked up from the map at the current tile, so it may differ from the cached currentRoom
		// while a step is under way.
		return map.getRooms().getRoomAtPosition(MathUtils.floor(x), MathUtils.floor(y), MathUtils.round(storyNum));
	}

	public void setInRoom() {
		currentRoom = map.getRooms().setCharacterInRoom(this);
	}

	public void removeFromRoom() {
		if (currentRoom != null) {
			currentRoom.removeCharacter(id);
		}
	}

	@Override
	public String getMarkup() {
		return "<GRAPHICALOBJECT:" + id + ">";
	}

	@Override
	public int compareTo(GraphicalObject go) {
		// The difference is scaled by 32 and truncated, so depths closer than 1/32 compare equal:
		// 0.02 times 32 is 0.64, which gives 0.
		return (int) ((this.getDepth() - go.getDepth()) * 32);
	}

	@Override
	public void dispose() {
		super.dispose();
		// texture must be set before dispose is called.
		texture.dispose();
	}

	@Override
	public void write(Kryo kryo, Output output) {
		// The field order here must match read exactly, or every later value is misread.
		output.writeLong(id);
		output.writeFloat(x);
		output.writeFloat(y);
		output.writeFloat(storyNum);
		output.writeFloat(targetX);
		output.writeFloat(targetY);
		output.writeFloat(targetStory);
		output.writeFloat(getStateTime());
		output.writeFloat(frameTime);
		output.writeInt(direction);
		output.writeInt(currentAnimation);
		output.writeBoolean(hidden);
		output.writeBoolean(moving);
		output.writeInt(pathEndDirection);
		output.writeBoolean(path != null);
		if (path != null) { // TODO: add all path points, instead of recording destination only
			FlatTiledNode node = path.get(path.getCount() - 1);
			output.writeFloat(node.x);
			output.writeFloat(node.y);
			output.writeInt(node.z);
		}
		super.write(kryo, output);
	}

	@Override
	public void read(Kryo kryo, Input input) {
		// Sets the same script key as the constructors, since Kryo can create the object without
		// them.
		setDefaultScriptKey("GraphicalObject");
		id = input.readLong();
		x = input.readFloat();
		y = input.readFloat();
		storyNum = input.readFloat();
		targetX = input.readFloat();
		targetY = input.readFloat();
		targetStory = input.readFloat();
		setStateTime(input.readFloat());
		frameTime = input.readFloat();
		direction = input.readInt();
		currentAnimation = input.readInt();
		hidden = input.readBoolean();
		moving = input.readBoolean();
		// The map is not in the stream, and neither are path nor pathPosition; only the target
		// survives, as pathTarget.
		pathEndDirection = input.readInt();
		if (input.readBoolean()) {
			float pathX = input.readFloat();
			float pathY = input.readFloat();
			int pathLevel = input.readInt();
			pathTarget = new Position(pathX, pathY, pathLevel);
		}

		super.read(kryo, input);
	}

	public float getStateTime() {
		return stateTime;
	}

	public void setStateTime(float stateTime) {
		this.stateTime = stateTime;
	}

	@Override
	public boolean handleMessage(Telegram msg) {
		// Ignores every telegram.
		return false;
	}

	public float getDelta() {
		return delta;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof GraphicalObject && id == ((GraphicalObject) o).id) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Negative ids give negative hashes; an id of Integer.MAX_VALUE maps to 0.
		return (int) (id % Integer.MAX_VALUE); // fold the long id into int range
	}
}
