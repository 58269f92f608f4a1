/*
 * Turns libGDX scroll, mouse-move and key events into actions on a shared MapScreen. Scrolling and
 * ordinary keys are forwarded to mapScreen.processInput. A mouse move is converted from screen
 * pixels to a tile and moves the tile cursor there. During furniture placement (mapState 3 or 4) a
 * move may also rotate the selected furniture toward a neighbouring table, wall or workchair, and
 * then sizes the cursor to the furniture's footprint. With Settings.debug set, Ctrl plus certain
 * function keys toggle debug features instead. The keysPressed list links keyDown and keyUp: a
 * release is forwarded only for a key recorded on press, and a recorded key is not acted on again
 * until it is released.
 */
package eu.valvavia.officemanagement101.map;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import eu.valvavia.officemanagement101.room.FurnitureItem;
import eu.valvavia.officemanagement101.room.FurniturePlacementType;
import eu.valvavia.officemanagement101.settings.Settings;

/**
 * Each handler returns false when it leaves an event unhandled, which lets libGDX pass the event
 * on to any later processor in an input multiplexer.
 */
public class MapInputProcessor extends InputAdapter {

    /**
     * Used only to unproject pointer positions, so the tile picked in mouseMoved depends on this
     * camera's current position and zoom.
     */
    private OrthographicCamera camera;
    private int mapWidth, mapHeight;
    private MapScreen mapScreen;
    /**
     * Keycodes whose press was consumed by processInput or by a debug shortcut, plus Ctrl in debug
     * mode. Lookups pass identity=false so boxed Integers are compared with equals, since Integer
     * instances above 127 are not guaranteed to be shared and an identity check could miss a held
     * key.
     */
    private Array<Integer> keysPressed;


    /**
     * Starts with no keys recorded. mapScreen is read on every event, so its popup, selection and
     * gameMap fields must be usable before input arrives.
     */
    public MapInputProcessor(OrthographicCamera camera, int mapWidth, int mapHeight, MapScreen mapScreen) {
        this.camera = camera;
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.mapScreen = mapScreen;
        keysPressed = new Array<Integer>();
    }

    /**
     * Forwards the wheel as code 1 for an amount of zero or less and as code 2 for a positive
     * amount; for example, amount -1 gives processInput(0, 1, 1, 1, 0f). The event counts as
     * handled only if processInput returns true.
     */
    @Override
    public boolean scrolled(int amount) {
        // While a popup or the popup table is open, the map ignores the wheel and returns false,
        // so the event stays unconsumed.
        if (mapScreen.popup != null || mapScreen.uiPopupTable.hasChildren()) return false;
        if (amount <= 0) {
            if (mapScreen.processInput(0, (byte) 1, 1, 1, 0f))
                return true;
        } else {
            if (mapScreen.processInput(0, (byte) 1, 1, 2, 0f))
                return true;
        }
        return false;
    }

    /**
     * Maps the pointer to a tile and moves the tile cursor there; in placement states it may also
     * re-orient the selected furniture and resize the cursor to its footprint. It returns false in
     * every case, so other processors still see the move.
     */
    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        // The same popup guard as scrolled, which leaves the cursor on its last tile while a popup
        // is open.
        if (mapScreen.popup != null || mapScreen.uiPopupTable.hasChildren()) return false;
        Vector3 vector = new Vector3(screenX, screenY, 0);
        // unproject turns screen pixels, whose y runs downward, into world units using the
        // camera's current view.
        camera.unproject(vector);
        // .03125f * 36f is 1.125 world units per story, so on story 2 the y value is lowered by
        // 2.25 before the selection offset is also removed. This lines the pointer up with the
        // floor of the selected story.
        float vectorY = vector.y - mapScreen.gameMap.getSelectedStoryNumber() * .03125f * 36f - mapScreen.tileCursor.getSelectionYOffset();
        // Inverse isometric step: with x = 5 and adjusted y = 1, tmpTileY = -1 + round(2 + 5) = 6
        // and tmpTileX = round(5 - 2) = 3. Rounding picks the nearest tile, and nothing here
        // limits the result to the map's bounds.
        int tmpTileY = -1 + Math.round(vectorY * 2 + vector.x),
                tmpTileX = Math.round(vector.x - vectorY * 2);
        // Both raw coordinates feed each rotation call, so each final axis can depend on both raw
        // axes and on the map's current rotation.
        int tileX = mapScreen.gameMap.getTileRotationX(tmpTileX, tmpTileY);
        int tileY = mapScreen.gameMap.getTileRotationY(tmpTileX, tmpTileY);

        // Read before tileCursorPosition moves the cursor, so comparing them with tileX and tileY
        // tells whether the pointer changed tile and from which side it came. The rotation logic
        // below runs only on such a change.
        float oldCursorX = mapScreen.getTileCursorX();
        float oldCursorY = mapScreen.getTileCursorY();

        mapScreen.tileCursorPosition(tileX, tileY);
        // State 3 works on a furniture base taken from selectedFurnitureBases. first() throws on
        // an empty libGDX Array, so a selection must exist while this state is active.
        if (mapScreen.mapState == 3) {
            // Seats are turned toward an adjacent table. The direction codes in every branch below
            // map to neighbours as 0 = x+1, 2 = x-1, 3 = y+1 and 1 = y-1.
            if (mapScreen.selectedFurnitureBases.first().canSitSomewhere()) {
                if (oldCursorX != tileX || oldCursorY != tileY) {
                    // Off a table, the four neighbours are checked in the order x+1, x-1, y+1,
                    // y-1. A later table overrides an earlier choice only if no choice exists yet,
                    // the cursor just came from that side, or the seat already faces it. For
                    // example, tables at x+1 and x-1 with the cursor arriving from x-1 give 0 and
                    // then 2.
                    if (!mapScreen.gameMap.getFurniture().isTable(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber())) {
                        int direction = -1;
                        if (mapScreen.gameMap.getFurniture().isTable(tileX + 1, tileY, mapScreen.gameMap.getSelectedStoryNumber())) {
                            direction = 0;
                        }
                        if (mapScreen.gameMap.getFurniture().isTable(tileX - 1, tileY, mapScreen.gameMap.getSelectedStoryNumber()))
                            if (direction == -1 || oldCursorX == tileX - 1 || mapScreen.selectedFurnitureDirection == 2) {
                                direction = 2;
                            }
                        if (mapScreen.gameMap.getFurniture().isTable(tileX, tileY + 1, mapScreen.gameMap.getSelectedStoryNumber()))
                            if (direction == -1 || oldCursorY == tileY + 1 || mapScreen.selectedFurnitureDirection == 3) {
                                direction = 3;
                            }
                        if (mapScreen.gameMap.getFurniture().isTable(tileX, tileY - 1, mapScreen.gameMap.getSelectedStoryNumber()))
                            if (direction == -1 || oldCursorY == tileY - 1 || mapScreen.selectedFurnitureDirection == 1) {
                                direction = 1;
                            }
                        // With no adjacent table, direction stays -1 and the current rotation is
                        // kept.
                        if (direction != -1) {
                            mapScreen.rotateSelectedFurnitureBase(direction);
                        }
                    } else {
                        // On a table tile the seat follows the direction of travel: arriving from
                        // x+1 (moving toward smaller x) gives 2, from x-1 gives 0, from y+1 gives
                        // 1, and from y-1 gives 3. X is tested first, and a jump of more than one
                        // tile matches none of these and keeps the rotation.
                        int direction = -1;
                        if (oldCursorX == tileX + 1) {
                            direction = 2;
                        } else if (oldCursorX == tileX - 1) {
                            direction = 0;
                        } else if (oldCursorY == tileY + 1) {
                            direction = 1;
                        } else if (oldCursorY == tileY - 1) {
                            direction = 3;
                        }
                        if (direction != -1) {
                            mapScreen.rotateSelectedFurnitureBase(direction);
                        }

                    }
                }
            } else if(mapScreen.selectedFurnitureBases.first().isPlacement(FurniturePlacementType.ON_WALL)) {
                // Wall items keep their direction if the tile has a wall on that side. Otherwise
                // the opposite side is tried (2 with 0, 3 with 1), and failing that, the first
                // walled side in the order 2, 0, 3, 1. A tile with no wall on any side leaves the
                // rotation as it was.
                if (oldCursorX != tileX || oldCursorY != tileY) {
                    int direction = -1;
                    // When the current side already has a wall, direction stays -1, so no rotation
                    // call is made.
                    boolean currentRotationIsValid = false;
                    if (mapScreen.selectedFurnitureDirection == 2 && mapScreen.gameMap.isTileWall(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber(), (byte) 2)) {
                        currentRotationIsValid = true;
                    } else if (mapScreen.selectedFurnitureDirection == 0 && mapScreen.gameMap.isTileWall(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber(), (byte) 0)) {
                        currentRotationIsValid = true;
                    } else if (mapScreen.selectedFurnitureDirection == 3 && mapScreen.gameMap.isTileWall(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber(), (byte) 3)) {
                        currentRotationIsValid = true;
                    } else if (mapScreen.selectedFurnitureDirection == 1 && mapScreen.gameMap.isTileWall(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber(), (byte) 1)) {
                        currentRotationIsValid = true;
                    }
                    if(!currentRotationIsValid) {
                        if (mapScreen.selectedFurnitureDirection == 2 && mapScreen.gameMap.isTileWall(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber(), (byte) 0)) {
                            direction = 0;
                        } else if (mapScreen.selectedFurnitureDirection == 0 && mapScreen.gameMap.isTileWall(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber(), (byte) 2)) {
                            direction = 2;
                        } else if (mapScreen.selectedFurnitureDirection == 3 && mapScreen.gameMap.isTileWall(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber(), (byte) 1)) {
                            direction = 1;
                        } else if (mapScreen.selectedFurnitureDirection == 1 && mapScreen.gameMap.isTileWall(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber(), (byte) 3)) {
                            direction = 3;
                        }
                        if(direction == -1) {
                            if (mapScreen.gameMap.isTileWall(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber(), (byte) 2)) {
                                direction = 2;
                            } else if (mapScreen.gameMap.isTileWall(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber(), (byte) 0)) {
                                direction = 0;
                            } else if (mapScreen.gameMap.isTileWall(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber(), (byte) 3)) {
                                direction = 3;
                            } else if (mapScreen.gameMap.isTileWall(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber(), (byte) 1)) {
                                direction = 1;
                            }
                        }
                    }
                    if (direction != -1) {
                        mapScreen.rotateSelectedFurnitureBase(direction);
                    }
                }
            } else if (mapScreen.selectedFurnitureBases.first().id.equalsIgnoreCase("used_laptop")) {
                if (oldCursorX != tileX || oldCursorY != tileY) {
                    // used_laptop items turn toward an adjacent workchair, but only a chair whose
                    // own direction points back at the cursor tile counts: the chair at x+1 must
                    // have direction 2, at x-1 direction 0, at y+1 direction 1, and at y-1
                    // direction 3. Between several chairs, the same override rule as for tables
                    // decides. On a workchair tile no rotation is attempted.
                    if (!mapScreen.gameMap.getFurniture().isPositionWorkchair(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber())) {
                        int direction = -1;
                        if (mapScreen.gameMap.getFurniture().isPositionWorkchair(tileX + 1, tileY, mapScreen.gameMap.getSelectedStoryNumber())) {
                            FurnitureItem workChair = mapScreen.gameMap.getFurniture().getWorkchairAtLocation(tileX + 1, tileY, mapScreen.gameMap.getSelectedStoryNumber());
                            // The null check means that a workchair position with no chair
                            // returned leaves direction unchanged.
                            if (workChair != null && workChair.getDirection() == 2) {
                                direction = 0;
                            }
                        }
                        // Even when the guard passes, a chair facing another way keeps any earlier
                        // choice instead of clearing it.
                        if (mapScreen.gameMap.getFurniture().isPositionWorkchair(tileX - 1, tileY, mapScreen.gameMap.getSelectedStoryNumber()))
                            if (direction == -1 || oldCursorX == tileX - 1 || mapScreen.selectedFurnitureDirection == 2) {
                                FurnitureItem workChair = mapScreen.gameMap.getFurniture().getWorkchairAtLocation(tileX - 1, tileY, mapScreen.gameMap.getSelectedStoryNumber());
                                if (workChair != null && workChair.getDirection() == 0) {
                                    direction = 2;
                                }
                            }
                        if (mapScreen.gameMap.getFurniture().isPositionWorkchair(tileX, tileY + 1, mapScreen.gameMap.getSelectedStoryNumber()))
                            if (direction == -1 || oldCursorY == tileY + 1 || mapScreen.selectedFurnitureDirection == 3) {
                                FurnitureItem workChair = mapScreen.gameMap.getFurniture().getWorkchairAtLocation(tileX, tileY + 1, mapScreen.gameMap.getSelectedStoryNumber());
                                if (workChair != null && workChair.getDirection() == 1) {
                                    direction = 3;
                                }
                            }
                        if (mapScreen.gameMap.getFurniture().isPositionWorkchair(tileX, tileY - 1, mapScreen.gameMap.getSelectedStoryNumber()))
                            if (direction == -1 || oldCursorY == tileY - 1 || mapScreen.selectedFurnitureDirection == 1) {
                                FurnitureItem workChair = mapScreen.gameMap.getFurniture().getWorkchairAtLocation(tileX, tileY - 1, mapScreen.gameMap.getSelectedStoryNumber());
                                if (workChair != null && workChair.getDirection() == 3) {
                                    direction = 1;
                                }
                            }
                        if (direction != -1) {
                            mapScreen.rotateSelectedFurnitureBase(direction);
                        }
                    }

                }
            }
            // Areas are cleared first, then the footprint is set starting at the cursor tile.
            // Width and height are read for selectedFurnitureDirection after the rotation step;
            // for example, a 2×1 footprint at (4, 7) gives the area (4, 7) to (5, 7).
            mapScreen.tileCursor.clearAreas();
            mapScreen.setTileCursorArea(tileX, tileY, tileX + mapScreen.selectedFurnitureBases.first().getWidth(mapScreen.selectedFurnitureDirection) - 1, tileY + mapScreen.selectedFurnitureBases.first().getHeight(mapScreen.selectedFurnitureDirection) - 1);
        } else if (mapScreen.mapState == 4) {
            // State 4 applies the same seat, wall and laptop rules to the first entry of
            // selectedFurnitureItems through its furniture base, and rotates through
            // rotateSelectedFurnitureItem instead. first() again needs a non-empty selection.
            if (mapScreen.selectedFurnitureItems.first().getFurnitureBase().canSitSomewhere()) {
                if (oldCursorX != tileX || oldCursorY != tileY) {
                    if (!mapScreen.gameMap.getFurniture().isTable(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber())) {
                        int direction = -1;
                        if (mapScreen.gameMap.getFurniture().isTable(tileX + 1, tileY, mapScreen.gameMap.getSelectedStoryNumber())) {
                            direction = 0;
                        }
                        if (mapScreen.gameMap.getFurniture().isTable(tileX - 1, tileY, mapScreen.gameMap.getSelectedStoryNumber()))
                            if (direction == -1 || oldCursorX == tileX - 1 || mapScreen.selectedFurnitureDirection == 2) {
                                direction = 2;
                            }
                        if (mapScreen.gameMap.getFurniture().isTable(tileX, tileY + 1, mapScreen.gameMap.getSelectedStoryNumber()))
                            if (direction == -1 || oldCursorY == tileY + 1 || mapScreen.selectedFurnitureDirection == 3) {
                                direction = 3;
                            }
                        if (mapScreen.gameMap.getFurniture().isTable(tileX, tileY - 1, mapScreen.gameMap.getSelectedStoryNumber()))
                            if (direction == -1 || oldCursorY == tileY - 1 || mapScreen.selectedFurnitureDirection == 1) {
                                direction = 1;
                            }
                        if (direction != -1) {
                            mapScreen.rotateSelectedFurnitureItem(direction);
                        }
                    } else {
                        int direction = -1;
                        if (oldCursorX == tileX + 1) {
                            direction = 2;
                        } else if (oldCursorX == tileX - 1) {
                            direction = 0;
                        } else if (oldCursorY == tileY + 1) {
                            direction = 1;
                        } else if (oldCursorY == tileY - 1) {
                            direction = 3;
                        }
                        if (direction != -1) {
                            mapScreen.rotateSelectedFurnitureItem(direction);
                        }

                    }
                }
            } else if(mapScreen.selectedFurnitureItems.first().getFurnitureBase().isPlacement(FurniturePlacementType.ON_WALL)) {
                if (oldCursorX != tileX || oldCursorY != tileY) {
                    int direction = -1;
                    boolean currentRotationIsValid = false;
                    if (mapScreen.selectedFurnitureDirection == 2 && mapScreen.gameMap.isTileWall(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber(), (byte) 2)) {
                        currentRotationIsValid = true;
                    } else if (mapScreen.selectedFurnitureDirection == 0 && mapScreen.gameMap.isTileWall(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber(), (byte) 0)) {
                        currentRotationIsValid = true;
                    } else if (mapScreen.selectedFurnitureDirection == 3 && mapScreen.gameMap.isTileWall(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber(), (byte) 3)) {
                        currentRotationIsValid = true;
                    } else if (mapScreen.selectedFurnitureDirection == 1 && mapScreen.gameMap.isTileWall(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber(), (byte) 1)) {
                        currentRotationIsValid = true;
                    }
                    if(!currentRotationIsValid) {
                        if (mapScreen.selectedFurnitureDirection == 2 && mapScreen.gameMap.isTileWall(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber(), (byte) 0)) {
                            direction = 0;
                        } else if (mapScreen.selectedFurnitureDirection == 0 && mapScreen.gameMap.isTileWall(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber(), (byte) 2)) {
                            direction = 2;
                        } else if (mapScreen.selectedFurnitureDirection == 3 && mapScreen.gameMap.isTileWall(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber(), (byte) 1)) {
                            direction = 1;
                        } else if (mapScreen.selectedFurnitureDirection == 1 && mapScreen.gameMap.isTileWall(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber(), (byte) 3)) {
                            direction = 3;
                        }
                        if(direction == -1) {
                            if (mapScreen.gameMap.isTileWall(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber(), (byte) 2)) {
                                direction = 2;
                            } else if (mapScreen.gameMap.isTileWall(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber(), (byte) 0)) {
                                direction = 0;
                            } else if (mapScreen.gameMap.isTileWall(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber(), (byte) 3)) {
                                direction = 3;
                            } else if (mapScreen.gameMap.isTileWall(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber(), (byte) 1)) {
                                direction = 1;
                            }
                        }
                    }
                    if (direction != -1) {
                        mapScreen.rotateSelectedFurnitureItem(direction);
                    }
                }
            } else if (mapScreen.selectedFurnitureItems.first().getFurnitureBase().id.equalsIgnoreCase("used_laptop")) {
                if (oldCursorX != tileX || oldCursorY != tileY) {
                    if (!mapScreen.gameMap.getFurniture().isPositionWorkchair(tileX, tileY, mapScreen.gameMap.getSelectedStoryNumber())) {
                        int direction = -1;
                        if (mapScreen.gameMap.getFurniture().isPositionWorkchair(tileX + 1, tileY, mapScreen.gameMap.getSelectedStoryNumber())) {
                            FurnitureItem workChair = mapScreen.gameMap.getFurniture().getWorkchairAtLocation(tileX + 1, tileY, mapScreen.gameMap.getSelectedStoryNumber());
                            if (workChair != null && workChair.getDirection() == 2) {
                                direction = 0;
                            }
                        }
                        if (mapScreen.gameMap.getFurniture().isPositionWorkchair(tileX - 1, tileY, mapScreen.gameMap.getSelectedStoryNumber()))
                            if (direction == -1 || oldCursorX == tileX - 1 || mapScreen.selectedFurnitureDirection == 2) {
                                FurnitureItem workChair = mapScreen.gameMap.getFurniture().getWorkchairAtLocation(tileX - 1, tileY, mapScreen.gameMap.getSelectedStoryNumber());
                                if (workChair != null && workChair.getDirection() == 0) {
                                    direction = 2;
                                }
                            }
                        if (mapScreen.gameMap.getFurniture().isPositionWorkchair(tileX, tileY + 1, mapScreen.gameMap.getSelectedStoryNumber()))
                            if (direction == -1 || oldCursorY == tileY + 1 || mapScreen.selectedFurnitureDirection == 3) {
                                FurnitureItem workChair = mapScreen.gameMap.getFurniture().getWorkchairAtLocation(tileX, tileY + 1, mapScreen.gameMap.getSelectedStoryNumber());
                                if (workChair != null && workChair.getDirection() == 1) {
                                    direction = 3;
                                }
                            }
                        if (mapScreen.gameMap.getFurniture().isPositionWorkchair(tileX, tileY - 1, mapScreen.gameMap.getSelectedStoryNumber()))
                            if (direction == -1 || oldCursorY == tileY - 1 || mapScreen.selectedFurnitureDirection == 1) {
                                FurnitureItem workChair = mapScreen.gameMap.getFurniture().getWorkchairAtLocation(tileX, tileY - 1, mapScreen.gameMap.getSelectedStoryNumber());
                                if (workChair != null && workChair.getDirection() == 3) {
                                    direction = 1;
                                }
                            }
                        if (direction != -1) {
                            mapScreen.rotateSelectedFurnitureItem(direction);
                        }
                    }

                }
            }
            // The same footprint rule as in state 3, sized from the selected item's base.
            mapScreen.tileCursor.clearAreas();
            mapScreen.setTileCursorArea(tileX, tileY, tileX + mapScreen.selectedFurnitureItems.first().getFurnitureBase().getWidth(mapScreen.selectedFurnitureDirection) - 1, tileY + mapScreen.selectedFurnitureItems.first().getFurnitureBase().getHeight(mapScreen.selectedFurnitureDirection) - 1);
        }

        return false;
    }

    /**
     * Debug shortcuts are Ctrl plus F1, F2, F4 to F9 or F11, and each acts once per press. Any
     * other key not already recorded is forwarded to processInput and is recorded only if
     * processInput handles it.
     */
    @Override
    public boolean keyDown(int keycode) {
        boolean processed = false;
        switch (keycode) {
            case Input.Keys.CONTROL_LEFT: // CTRL is the modifier for the debug shortcuts
            case Input.Keys.CONTROL_RIGHT:
                // In debug mode Ctrl is recorded here, so the check at the end finds it already
                // held and does not forward it, yet keyUp will forward its release. Outside debug
                // mode Ctrl goes to processInput like any other key.
                if (Settings.debug && !keysPressed.contains(keycode, false)) {
                    keysPressed.add(keycode);
                }
                break;
            case Input.Keys.F1:
                if (Settings.debug) {
                    // In debug mode F1 is swallowed even without Ctrl. The console opens only with
                    // Ctrl held and F1 not already recorded, so holding both keys opens it once.
                    if ((keysPressed.contains(Input.Keys.CONTROL_LEFT, false) || keysPressed.contains(Input.Keys.CONTROL_RIGHT, false)) && !keysPressed.contains(keycode, false)) {
                        keysPressed.add(keycode);
                        mapScreen.openDebugConsole();
                    }
                    processed = true;
                }
                break;
            case Input.Keys.F2:
                if (Settings.debug) {
                    if ((keysPressed.contains(Input.Keys.CONTROL_LEFT, false) || keysPressed.contains(Input.Keys.CONTROL_RIGHT, false)) && !keysPressed.contains(keycode, false)) {
                        keysPressed.add(keycode);
                        mapScreen.weather.changeWeather();
                    }
                    processed = true;
                }
                break;
            case Input.Keys.F5:
                // F5 and F4 test Ctrl in the outer condition, so without Ctrl they fall through to
                // processInput even in debug mode, unlike F1, F2 and F6 to F9.
                if (Settings.debug && (keysPressed.contains(Input.Keys.CONTROL_LEFT, false) || keysPressed.contains(Input.Keys.CONTROL_RIGHT, false))) {
                    if (!keysPressed.contains(keycode, false)) {
                        keysPressed.add(keycode);
                        mapScreen.addSpeechBubble("");
                    }
                    processed = true;
                }
                break;
            case Input.Keys.F4:
                if (Settings.debug && (keysPressed.contains(Input.Keys.CONTROL_LEFT, false) || keysPressed.contains(Input.Keys.CONTROL_RIGHT, false))) {
                    if (!keysPressed.contains(keycode, false)) {
                        keysPressed.add(keycode);
                        mapScreen.addOM101Logo();
                    }
                    processed = true;
                }
                break;
            case Input.Keys.F6:
                if (Settings.debug) {
                    if ((keysPressed.contains(Input.Keys.CONTROL_LEFT, false) || keysPressed.contains(Input.Keys.CONTROL_RIGHT, false)) && !keysPressed.contains(keycode, false)) {
                        keysPressed.add(keycode);
                        mapScreen.renderingEnabled = !mapScreen.renderingEnabled;
                    }
                    processed = true;
                }
                break;
            case Input.Keys.F7:
                if (Settings.debug) {
                    if ((keysPressed.contains(Input.Keys.CONTROL_LEFT, false) || keysPressed.contains(Input.Keys.CONTROL_RIGHT, false)) && !keysPressed.contains(keycode, false)) {
                        keysPressed.add(keycode);
                        mapScreen.gameMap.lightingSystemEnabled = !mapScreen.gameMap.lightingSystemEnabled;
                    }
                    processed = true;
                }
                break;
            case Input.Keys.F8:
                if (Settings.debug) {
                    if ((keysPressed.contains(Input.Keys.CONTROL_LEFT, false) || keysPressed.contains(Input.Keys.CONTROL_RIGHT, false)) && !keysPressed.contains(keycode, false)) {
                        keysPressed.add(keycode);
                        // The cursor's hidden flag is copied from tileCursorDisabled in the same
                        // step, so the two stay equal after each toggle.
                        mapScreen.tileCursorDisabled = !mapScreen.tileCursorDisabled;
                        mapScreen.tileCursor.hidden = mapScreen.tileCursorDisabled;
                    }
                    processed = true;
                }
                break;
            case Input.Keys.F9:
                if (Settings.debug) {
                    if ((keysPressed.contains(Input.Keys.CONTROL_LEFT, false) || keysPressed.contains(Input.Keys.CONTROL_RIGHT, false)) && !keysPressed.contains(keycode, false)) {
                        keysPressed.add(keycode);
                        // Hiding also empties the text and showing restores it from watermarkText,
                        // so a hidden label carries no text.
                        if (mapScreen.uiWatermarkLabel.isVisible()) {
                            mapScreen.uiWatermarkLabel.setVisible(false);
                            mapScreen.uiWatermarkLabel.setText("");
                        } else {
                            mapScreen.uiWatermarkLabel.setVisible(true);
                            mapScreen.uiWatermarkLabel.setText(mapScreen.watermarkText);
                        }
                    }
                    processed = true;
                }
                break;
            case Input.Keys.F11:
                if (Settings.debug && (keysPressed.contains(Input.Keys.CONTROL_LEFT, false) || keysPressed.contains(Input.Keys.CONTROL_RIGHT, false)) && !keysPressed.contains(keycode, false)) {
                    keysPressed.add(keycode);
                    // The UI is hidden when it is visible or not yet disabled. It is shown again
                    // only when it is both hidden and disabled, for example on a second Ctrl+F11
                    // after the first disabled it, if isUIVisible() then reports false.
                    if (mapScreen.isUIVisible() || !mapScreen.uiDisabled) {
                        mapScreen.uiDisabled = true;
                        mapScreen.hideUI();
                    } else {
                        mapScreen.uiDisabled = false;
                        mapScreen.showUI();
                    }
                }
                // processed is set outside the condition, so F11 is never forwarded to
                // processInput, in debug mode or out of it.
                processed = true;
                break;
        }
        // Unconsumed keys go to processInput with 0f. A key already recorded, such as a repeat or
        // Ctrl in debug mode, is neither forwarded nor acted on, and the method returns false.
        if(!processed)
            if (!keysPressed.contains(keycode, false)) {
                if (mapScreen.processInput(0, (byte) 0, 0, keycode, 0f)) {
                    // Only handled keys are recorded, so keyUp later forwards their release.
                    keysPressed.add(keycode);
                    return true;
                } else {
                    return false;
                }
            }
        return processed;
    }

    /**
     * Forwards the release with 1f, where keyDown sent 0f, then drops the key so its next press is
     * handled again. Keys that were never recorded, such as those processInput rejected, return
     * false without being forwarded. Debug F-keys and, in debug mode, Ctrl are recorded too, so
     * their releases also reach processInput.
     */
    @Override
    public boolean keyUp(int keycode) {
        if (keysPressed.contains(keycode, false)) {
            mapScreen.processInput(0, (byte) 0, 0, keycode, 1f);
            // The cast boxes the keycode for removeValue, and identity=false removes the entry by
            // value.
            keysPressed.removeValue((Integer) keycode, false);
            return true;
        } else
            return false;
    }
}
