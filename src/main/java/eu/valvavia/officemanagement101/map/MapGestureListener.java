/*
 * Turns libGDX gesture callbacks into actions on a MapScreen. Each handler unprojects the screen
 * point through the camera and converts it to isometric tile coordinates on the selected story,
 * then, depending on mapScreen.mapState, moves the tile cursor, confirms a placement, opens the
 * quick menu, or edits the cursor's rectangular areas. Area editing spans three calls: touchDown
 * picks an area and a pan operation, pan applies tile deltas measured from panStartX/panStartY,
 * and panStop applies the last delta and clears the operation. Drags with the right button, or on
 * Android, move the camera, and pinches step the zoom through MapScreen. While a popup is showing,
 * each handler except the screenshot branch of tap ignores input.
 */
package eu.valvavia.officemanagement101.map;

import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

/**
 * Holds the state that links touchDown, pan and panStop of one drag, plus the pinch distance of
 * the last zoom step.
 */
public class MapGestureListener extends GestureDetector.GestureAdapter
{
	/**
	 * Pan operations are chosen in touchDown and read by pan and panStop; PAN_NO_OPERATION means
	 * no area edit is in progress.
	 */
	private static final int PAN_NO_OPERATION=0;
	private static final int PAN_MOVE_AREA=1;
	private static final int PAN_NEW_AREA=2;
	private static final int PAN_RESIZE_RIGHT=3;
	private static final int PAN_RESIZE_DOWN=4;
	private static final int PAN_RESIZE_LEFT=5;
	private static final int PAN_RESIZE_UP=6;
	
	private OrthographicCamera camera;
    private int mapWidth;
	private int mapHeight;
	private MapScreen mapScreen;
	/**
	 * Tile the current drag is measured from; pan moves it to the last applied tile so each call
	 * adds only the new delta.
	 */
	private int panStartX,panStartY;
	/**
	 * initialDistance of the pinch that last changed the zoom; GestureDetector keeps
	 * initialDistance fixed for one pinch, so matching it limits each pinch to a single zoom step.
	 */
	private float lastInitialDistance;
	private int panOperation;
	/**
	 * Area being moved or resized. It is set in touchDown, or created in pan or panStop for a new
	 * area, and reset to null by panStop; while it is non-null, touchDown starts no new operation.
	 */
	private Area selectedArea;
    

	public MapGestureListener(OrthographicCamera camera,int mapWidth,int mapHeight,MapScreen mapScreen)
	{
		super();
		
		this.camera=camera;
                
        this.mapWidth=mapWidth;
        this.mapHeight=mapHeight;
		
		this.mapScreen=mapScreen;
		
		panStartX=0;
		panStartY=0;
		
		panOperation=PAN_NO_OPERATION;
		
		lastInitialDistance=0;
		
		selectedArea=null;
	}
	
	@Override
	public boolean longPress(float x, float y)
	{
		// Ignore the gesture while a popup is open or the popup table has content.
		if (!(mapScreen.popup == null && !mapScreen.uiPopupTable.hasChildren()))
		{
			return false;
		}
		// Long press only acts on Android; on Desktop the quick menu opens from a second tap on
		// the cursor tile instead.
		if (Gdx.app.getType()==ApplicationType.Android)
		{
			// screen coordinates to isometric tile coordinates on the selected story
			Vector3 vector=new Vector3(x,y,0);
			camera.unproject(vector);
			// Subtracts an offset proportional to the selected story number and the cursor's
			// selection offset, so the point is measured on that story's floor.
			float vectorY=vector.y-mapScreen.gameMap.getSelectedStoryNumber()*0.03125f*36f-mapScreen.tileCursor.getSelectionYOffset();
			// Inverse isometric projection: with vector.x=10 and vectorY=2,
			// tmpTileY=round(4+10)-1=13 and tmpTileX=round(10-4)=6; gameMap then maps both through
			// the current map rotation.
			int tmpTileY=Math.round(vectorY*2+vector.x)-1;
			int tmpTileX=Math.round(vector.x-vectorY*2);
			int tileX=mapScreen.gameMap.getTileRotationX(tmpTileX,tmpTileY);
			int tileY=mapScreen.gameMap.getTileRotationY(tmpTileX,tmpTileY);
			if (mapScreen.mapState==0)
			{
				Gdx.input.vibrate(100);
				mapScreen.tileCursorPosition(tileX,tileY);
				// The quick menu is positioned at the rounded screen coordinates of the press, not
				// at world coordinates.
				mapScreen.openQuickmenu(MathUtils.round(x),MathUtils.round(y),tileX,tileY);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean tap(float x,float y,int count,int button)
	{
		// screenshot area selection
		if (mapScreen.mapState==7)
		{
			// In state 7, a left click saves the screenshot area and a right click returns to
			// state 0. The tap is consumed either way, and this runs before the popup check.
			if (button==Input.Buttons.LEFT)
			{
				mapScreen.saveScreenshotArea();
			} else if (button==Input.Buttons.RIGHT)
			{
				mapScreen.setMapState(0);
			}
			return true;
		}
		if (!(mapScreen.popup == null && !mapScreen.uiPopupTable.hasChildren()))
		{
			return false;
		}
		// Same screen-to-tile conversion as in longPress.
		Vector3 vector=new Vector3(x,y,0);
		camera.unproject(vector);
		float vectorY=vector.y-mapScreen.gameMap.getSelectedStoryNumber()*0.03125f*36f-mapScreen.tileCursor.getSelectionYOffset();
		int tmpTileY=Math.round(vectorY*2+vector.x)-1;
		int tmpTileX=Math.round(vector.x-vectorY*2);
		int tileX=mapScreen.gameMap.getTileRotationX(tmpTileX,tmpTileY);
		int tileY=mapScreen.gameMap.getTileRotationY(tmpTileX,tmpTileY);
		// processInput sees the click first; when it returns true, no tile action runs.
		if (mapScreen.processInput(0,(byte)1,0,button,0))
		{
			return true;
		}
		if (button==Input.Buttons.LEFT)
		{
			// A left click closes any open quick menu, except in states 5 and 6.
			if (mapScreen.quickmenu!=null
				&& mapScreen.mapState!=5
				&& mapScreen.mapState!=6)
			{
				mapScreen.quickmenu.close();
				mapScreen.quickmenu=null;
			}
			// On Android in states 5 and 6, tapping a map tile outside every cursor area places
			// the area at the tap with the last area's width and height added: a 3 by 2 area
			// tapped at (4,7) becomes (4,7,7,9).
			if (Gdx.app.getType()==ApplicationType.Android
				&& (mapScreen.mapState==5
				|| mapScreen.mapState==6)
				&& (tileX>=0 && tileX<mapWidth && tileY>=0 && tileY<mapHeight)
				&& !mapScreen.tileCursor.isInArea(tileX,tileY))
			{
				Area area=mapScreen.tileCursor.getAreas().peek();
				mapScreen.setTileCursorArea(tileX,tileY,area.getWidth()+tileX,area.getHeight()+tileY);
			}
			// A tap on the tile the cursor already occupies confirms the current action; any other
			// tap moves the cursor there.
			if (mapScreen.getTileCursorX() == tileX
				&& mapScreen.getTileCursorY() == tileY)
			{
				if (Gdx.app.getType()==ApplicationType.Desktop && mapScreen.mapState==3)
				{
					Area area=mapScreen.tileCursor.getAreas().first();
					// Furniture is placed only when the tap hits the first area's x1/y1 corner,
					// the areas are valid or all furniture is enabled, and MapScreen allows the
					// area.
					if (tileX==area.x1 && tileY==area.y1 && (mapScreen.tileCursor.areAreasValid() || mapScreen.isAllFurnitureEnabled()) && mapScreen.isAllowedTileCursorArea())
					{
						mapScreen.placeBoughtFurniture();
					}
				} else if (Gdx.app.getType()==ApplicationType.Desktop && mapScreen.mapState==4)
				{
					Area area=mapScreen.tileCursor.getAreas().first();
					if (tileX==area.x1 && tileY==area.y1 && (mapScreen.tileCursor.areAreasValid() || mapScreen.isAllFurnitureEnabled()) && mapScreen.isAllowedTileCursorArea())
					{
						mapScreen.placeMovedFurniture();
					}
				} else if (Gdx.app.getType()==ApplicationType.Desktop && mapScreen.mapState==1)
				{
					// Character placement only needs the tapped tile to be an allowed cursor
					// position.
					if (mapScreen.isAllowedTileCursorPosition(tileX,tileY))
					{
						mapScreen.placeHiredCharacter();
					}
				} else if (Gdx.app.getType()==ApplicationType.Desktop && mapScreen.mapState==2)
				{
					if (mapScreen.isAllowedTileCursorPosition(tileX,tileY))
					{
						mapScreen.placeMovedCharacter();
					}
				} else if (mapScreen.mapState==0 && Gdx.app.getType()==ApplicationType.Desktop)
				{
					// On Desktop in state 0, a second tap on the cursor tile opens the quick menu.
					mapScreen.openQuickmenu(MathUtils.round(x),MathUtils.round(y),tileX,tileY);
				}
			} else
			{
				mapScreen.tileCursorPosition(tileX,tileY);
				// In states 3 and 4, the cursor area is rebuilt at the new tile with the selected
				// furniture's footprint for the current direction. The -1 makes the bounds
				// inclusive, so a piece 2 tiles wide at tileX 4 spans x 4 to 5.
				if (mapScreen.mapState==3)
				{
					mapScreen.tileCursor.clearAreas();
					mapScreen.setTileCursorArea(tileX,tileY,tileX+mapScreen.selectedFurnitureBases.first().getWidth(mapScreen.selectedFurnitureDirection)-1,tileY+mapScreen.selectedFurnitureBases.first().getHeight(mapScreen.selectedFurnitureDirection)-1);
				} else if (mapScreen.mapState==4)
				{
					mapScreen.tileCursor.clearAreas();
					mapScreen.setTileCursorArea(tileX,tileY,tileX+mapScreen.selectedFurnitureItems.first().getFurnitureBase().getWidth(mapScreen.selectedFurnitureDirection)-1,tileY+mapScreen.selectedFurnitureItems.first().getFurnitureBase().getHeight(mapScreen.selectedFurnitureDirection)-1);
				}
			}
		}
		
		// Left clicks are reported as unhandled even after they have been acted on.
		return false;
	}
	
	@Override
	public boolean touchDown(float x,float y,int pointer,int button)
	{
		if (!(mapScreen.popup == null && !mapScreen.uiPopupTable.hasChildren()))
		{
			return false;
		}
		// Only a left press in state 5 or 6 can begin an area edit.
		if (button==Input.Buttons.LEFT
			&& (mapScreen.mapState==5
			|| mapScreen.mapState==6))
		{
			Vector3 vector=new Vector3(x,y,0);
			camera.unproject(vector);
			float vectorY=vector.y-mapScreen.gameMap.getSelectedStoryNumber()*0.03125f*36f-mapScreen.tileCursor.getSelectionYOffset();
			int tmpTileY=Math.round(vectorY*2+vector.x)-1;
			int tmpTileX=Math.round(vector.x-vectorY*2);
			int tileX=mapScreen.gameMap.getTileRotationX(tmpTileX,tmpTileY);
			int tileY=mapScreen.gameMap.getTileRotationY(tmpTileX,tmpTileY);
			// Starting requires a tile within 1..mapWidth and 1..mapHeight and no edit already in
			// progress.
			if ((tileX>0 && tileX<=mapWidth && tileY>0 && tileY<=mapHeight) && selectedArea==null)
			{
				if (mapScreen.tileCursor.isInArea(tileX,tileY))
				{
					Area area=mapScreen.tileCursor.getAreaAt(tileX,tileY);
					selectedArea=area;
					// The press tile picks the operation: (x2,y2) is tested first, then (x1,y1),
					// (x1,y2) and (x2,y1), and any other tile moves the area. Because (x2,y2)
					// comes first, an area whose corners coincide always gets PAN_RESIZE_RIGHT.
					if (tileX==area.x2 && tileY==area.y2)
					{
						panOperation=PAN_RESIZE_RIGHT;
						panStartY=tileY;
						panStartX=tileX;
						return true;
					} else if (tileX==area.x1 && tileY==area.y1)
					{
						panOperation=PAN_RESIZE_LEFT;
						panStartY=tileY;
						panStartX=tileX;
						return true;
					} else if (tileY==area.y2 && tileX==area.x1)
					{
						panOperation=PAN_RESIZE_UP;
						panStartY=tileY;
						panStartX=tileX;
						return true;
					} else if (tileY==area.y1 && tileX==area.x2)
					{
						panOperation=PAN_RESIZE_DOWN;
						panStartY=tileY;
						panStartX=tileX;
						return true;
					} else
					{
						panOperation=PAN_MOVE_AREA;
						panStartY=tileY;
						panStartX=tileX;
						return true;
					}
				} else if (Gdx.app.getType()==ApplicationType.Desktop)
				{
					panOperation=PAN_NEW_AREA;
					panStartY=tileY;
					panStartX=tileX;
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean pan(float x,float y,float deltaX,float deltaY)
	{
		if (!(mapScreen.popup == null && !mapScreen.uiPopupTable.hasChildren()))
		{
			return false;
		}
		// A left-only drag edits the area chosen in touchDown, and the cursor follows the pointer
		// tile on every such call.
		if (!Gdx.input.isButtonPressed(Input.Buttons.RIGHT) && Gdx.input.isButtonPressed(Input.Buttons.LEFT))
		{
			Vector3 vector=new Vector3(x,y,0);
			camera.unproject(vector);
			float vectorY=vector.y-mapScreen.gameMap.getSelectedStoryNumber()*0.03125f*36f-mapScreen.tileCursor.getSelectionYOffset();
			int tmpTileY=Math.round(vectorY*2+vector.x)-1;
			int tmpTileX=Math.round(vector.x-vectorY*2);
			int tileX=mapScreen.gameMap.getTileRotationX(tmpTileX,tmpTileY);
			int tileY=mapScreen.gameMap.getTileRotationY(tmpTileX,tmpTileY);
			mapScreen.tileCursorPosition(tileX,tileY);
			if ((mapScreen.mapState==5
				|| mapScreen.mapState==6)
				&& (tileX>0 && tileX<=mapWidth && tileY>0 && tileY<=mapHeight))
			{
				// The new area is created on the first pan call, then stretched from the press
				// tile to the current tile.
				if (panOperation==PAN_NEW_AREA && Gdx.app.getType()==ApplicationType.Desktop)
				{
					if (selectedArea==null)
					{
						selectedArea=new Area(panStartX,panStartY,tileX,tileY);
						mapScreen.tileCursor.addArea(selectedArea);
					}
					mapScreen.setTileCursorArea(panStartX,panStartY,tileX,tileY,selectedArea);
					return true;
				} else if (panOperation==PAN_MOVE_AREA)
				{
					// Moving shifts the selected area and every other area by the same tile delta,
					// so the group keeps its shape. With panStartX=5 and tileX=7 each x grows by
					// 2, and panStart then advances so the next call applies only the next delta.
					mapScreen.setTileCursorArea(MathUtils.floor(selectedArea.x1)+tileX-panStartX,MathUtils.floor(selectedArea.y1)+tileY-panStartY,MathUtils.floor(selectedArea.x2)+tileX-panStartX,MathUtils.floor(selectedArea.y2)+tileY-panStartY,selectedArea);
					for (Area area : mapScreen.tileCursor.getAreas())
					{
						if (area!=selectedArea)
						{
							area.set(MathUtils.floor(area.x1)+tileX-panStartX,MathUtils.floor(area.y1)+tileY-panStartY,MathUtils.floor(area.x2)+tileX-panStartX,MathUtils.floor(area.y2)+tileY-panStartY);
						}
					}
					panStartX=tileX;
					panStartY=tileY;
					return true;
				} else if (panOperation==PAN_RESIZE_RIGHT)
				{
					// Each axis is applied separately, and only if the extent stays positive; a
					// rejected axis keeps its panStart. For x1=3, x2=5, panStartX=5 and tileX=2,
					// the check gives 5-3+2-5=-1, so x2 stays put.
					if (MathUtils.floor(selectedArea.x2)-MathUtils.floor(selectedArea.x1)+tileX-panStartX>0)
					{
						mapScreen.setTileCursorArea(MathUtils.floor(selectedArea.x1),MathUtils.floor(selectedArea.y1),MathUtils.floor(selectedArea.x2)+tileX-panStartX,MathUtils.floor(selectedArea.y2),selectedArea);
						panStartX=tileX;
					}
					if (MathUtils.floor(selectedArea.y2)-MathUtils.floor(selectedArea.y1)+tileY-panStartY>0)
					{
						mapScreen.setTileCursorArea(MathUtils.floor(selectedArea.x1),MathUtils.floor(selectedArea.y1),MathUtils.floor(selectedArea.x2),MathUtils.floor(selectedArea.y2)+tileY-panStartY,selectedArea);
						panStartY=tileY;
					}
					return true;
				} else if (panOperation==PAN_RESIZE_LEFT)
				{
					// PAN_RESIZE_LEFT moves x1 and y1, so the delta is subtracted when checking
					// the remaining extent.
					if (MathUtils.floor(selectedArea.x2)-MathUtils.floor(selectedArea.x1)-tileX+panStartX>0)
					{
						mapScreen.setTileCursorArea(MathUtils.floor(selectedArea.x1)+tileX-panStartX,MathUtils.floor(selectedArea.y1),MathUtils.floor(selectedArea.x2),MathUtils.floor(selectedArea.y2),selectedArea);
						panStartX=tileX;
					}
					if (MathUtils.floor(selectedArea.y2)-MathUtils.floor(selectedArea.y1)-tileY+panStartY>0)
					{
						mapScreen.setTileCursorArea(MathUtils.floor(selectedArea.x1),MathUtils.floor(selectedArea.y1)+tileY-panStartY,MathUtils.floor(selectedArea.x2),MathUtils.floor(selectedArea.y2),selectedArea);
						panStartY=tileY;
					}
					return true;
				} else if (panOperation==PAN_RESIZE_UP)
				{
					// PAN_RESIZE_UP moves x1 and y2.
					if (MathUtils.floor(selectedArea.x2)-MathUtils.floor(selectedArea.x1)-tileX+panStartX>0)
					{
						mapScreen.setTileCursorArea(MathUtils.floor(selectedArea.x1)+tileX-panStartX,MathUtils.floor(selectedArea.y1),MathUtils.floor(selectedArea.x2),MathUtils.floor(selectedArea.y2),selectedArea);
						panStartX=tileX;
					}
					if (MathUtils.floor(selectedArea.y2)-MathUtils.floor(selectedArea.y1)+tileY-panStartY>0)
					{
						mapScreen.setTileCursorArea(MathUtils.floor(selectedArea.x1),MathUtils.floor(selectedArea.y1),MathUtils.floor(selectedArea.x2),MathUtils.floor(selectedArea.y2)+tileY-panStartY,selectedArea);
						panStartY=tileY;
					}
					return true;
				} else if (panOperation==PAN_RESIZE_DOWN)
				{
					// PAN_RESIZE_DOWN moves x2 and y1.
					if (MathUtils.floor(selectedArea.x2)-MathUtils.floor(selectedArea.x1)+tileX-panStartX>0)
					{
						mapScreen.setTileCursorArea(MathUtils.floor(selectedArea.x1),MathUtils.floor(selectedArea.y1),MathUtils.floor(selectedArea.x2)+tileX-panStartX,MathUtils.floor(selectedArea.y2),selectedArea);
						panStartX=tileX;
					}
					if (MathUtils.floor(selectedArea.y2)-MathUtils.floor(selectedArea.y1)-tileY+panStartY>0)
					{
						mapScreen.setTileCursorArea(MathUtils.floor(selectedArea.x1),MathUtils.floor(selectedArea.y1)+tileY-panStartY,MathUtils.floor(selectedArea.x2),MathUtils.floor(selectedArea.y2),selectedArea);
						panStartY=tileY;
					}
					return true;
				}
			}
		}
		// Pressing the right button during an edit finishes it through panStop, with button 0
		// (Input.Buttons.LEFT), at the pointer position plus this call's delta; the camera move
		// below then still runs.
		if ((Gdx.input.isButtonPressed(Input.Buttons.RIGHT) && Gdx.input.isButtonPressed(Input.Buttons.LEFT)) && panOperation!=PAN_NO_OPERATION)
		{
			panStop(x+deltaX,y+deltaY,0,0);
		}
		// Camera panning needs the right button held, or Android, where any drag not used above
		// moves the view.
		if (!(Gdx.input.isButtonPressed(Input.Buttons.RIGHT) || (Gdx.app.getType()==ApplicationType.Android)))
		{
			return false;
		}
		// Panning by hand stops following a character.
		mapScreen.setFollowedGameCharacter(null);
		// Deltas are scaled by zoom so the map keeps pace with the pointer. deltaY is not negated
		// because screen y grows downward while world y grows upward.
		camera.translate(-deltaX*camera.zoom,deltaY*camera.zoom);
		// Floors the position to a multiple of 1/32 world unit, so 5.07 becomes 162/32=5.0625.
		camera.position.x=MathUtils.floor(camera.position.x*32f)/32f;
		camera.position.y=MathUtils.floor(camera.position.y*32f)/32f;
		
		return true;
	}
	
	@Override
	public boolean panStop(float x,float y,int pointer,int button)
	{
		if (!(mapScreen.popup == null && !mapScreen.uiPopupTable.hasChildren()))
		{
			return false;
		}
		// Finishing needs a left button in state 5 or 6 and a release tile inside the map.
		// Otherwise panOperation and selectedArea are left as they were.
		if (button==Input.Buttons.LEFT
			&& (mapScreen.mapState==5
			|| mapScreen.mapState==6))
		{
			Vector3 vector=new Vector3(x,y,0);
			camera.unproject(vector);
			float vectorY=vector.y-mapScreen.gameMap.getSelectedStoryNumber()*0.03125f*36f-mapScreen.tileCursor.getSelectionYOffset();
			int tmpTileY=Math.round(vectorY*2+vector.x)-1;
			int tmpTileX=Math.round(vector.x-vectorY*2);
			int tileX=mapScreen.gameMap.getTileRotationX(tmpTileX,tmpTileY);
			int tileY=mapScreen.gameMap.getTileRotationY(tmpTileX,tmpTileY);
			if ((mapScreen.mapState==5
				|| mapScreen.mapState==6)
				&& (tileX>0 && tileX<=mapWidth && tileY>0 && tileY<=mapHeight))
			{
				// The new area is created here if no pan call did. If the areas then overlap or
				// are not connected, all areas are cleared and only the new one is kept.
				if (panOperation==PAN_NEW_AREA)
				{
					if (selectedArea==null)
					{
						selectedArea=new Area(panStartX,panStartY,tileX,tileY);
						mapScreen.tileCursor.addArea(selectedArea);
					}
					if (mapScreen.tileCursor.areAreasOverlapping() || !mapScreen.tileCursor.areAreasConnected())
					{
						mapScreen.tileCursor.clearAreas();
						selectedArea=new Area(panStartX,panStartY,tileX,tileY);
						mapScreen.tileCursor.addArea(selectedArea);
					}
					mapScreen.setTileCursorArea(panStartX,panStartY,tileX,tileY,selectedArea);
				} else if (panOperation==PAN_MOVE_AREA)
				{
					// Applies the remaining delta since pan's last panStart; panStart is not
					// advanced because the operation ends below.
					mapScreen.setTileCursorArea(MathUtils.floor(selectedArea.x1)+tileX-panStartX,MathUtils.floor(selectedArea.y1)+tileY-panStartY,MathUtils.floor(selectedArea.x2)+tileX-panStartX,MathUtils.floor(selectedArea.y2)+tileY-panStartY,selectedArea);
					for (Area area : mapScreen.tileCursor.getAreas())
					{
						if (area!=selectedArea)
						{
							area.set(MathUtils.floor(area.x1)+tileX-panStartX,MathUtils.floor(area.y1)+tileY-panStartY,MathUtils.floor(area.x2)+tileX-panStartX,MathUtils.floor(area.y2)+tileY-panStartY);
						}
					}
				} else if (panOperation==PAN_RESIZE_RIGHT)
				{
					// Uses the same per-axis positive-extent checks as pan.
					if (MathUtils.floor(selectedArea.x2)-MathUtils.floor(selectedArea.x1)+tileX-panStartX>0)
					{
						mapScreen.setTileCursorArea(MathUtils.floor(selectedArea.x1),MathUtils.floor(selectedArea.y1),MathUtils.floor(selectedArea.x2)+tileX-panStartX,MathUtils.floor(selectedArea.y2),selectedArea);
					}
					if (MathUtils.floor(selectedArea.y2)-MathUtils.floor(selectedArea.y1)+tileY-panStartY>0)
					{
						mapScreen.setTileCursorArea(MathUtils.floor(selectedArea.x1),MathUtils.floor(selectedArea.y1),MathUtils.floor(selectedArea.x2),MathUtils.floor(selectedArea.y2)+tileY-panStartY,selectedArea);
					}
				} else if (panOperation==PAN_RESIZE_LEFT)
				{
					if (MathUtils.floor(selectedArea.x2)-MathUtils.floor(selectedArea.x1)-tileX+panStartX>0)
					{
						mapScreen.setTileCursorArea(MathUtils.floor(selectedArea.x1)+tileX-panStartX,MathUtils.floor(selectedArea.y1),MathUtils.floor(selectedArea.x2),MathUtils.floor(selectedArea.y2),selectedArea);
					}
					if (MathUtils.floor(selectedArea.y2)-MathUtils.floor(selectedArea.y1)-tileY+panStartY>0)
					{
						mapScreen.setTileCursorArea(MathUtils.floor(selectedArea.x1),MathUtils.floor(selectedArea.y1)+tileY-panStartY,MathUtils.floor(selectedArea.x2),MathUtils.floor(selectedArea.y2),selectedArea);
					}
				} else if (panOperation==PAN_RESIZE_UP)
				{
					if (MathUtils.floor(selectedArea.x2)-MathUtils.floor(selectedArea.x1)-tileX+panStartX>0)
					{
						mapScreen.setTileCursorArea(MathUtils.floor(selectedArea.x1)+tileX-panStartX,MathUtils.floor(selectedArea.y1),MathUtils.floor(selectedArea.x2),MathUtils.floor(selectedArea.y2),selectedArea);
					}
					if (MathUtils.floor(selectedArea.y2)-MathUtils.floor(selectedArea.y1)+tileY-panStartY>0)
					{
						mapScreen.setTileCursorArea(MathUtils.floor(selectedArea.x1),MathUtils.floor(selectedArea.y1),MathUtils.floor(selectedArea.x2),MathUtils.floor(selectedArea.y2)+tileY-panStartY,selectedArea);
					}
				} else if (panOperation==PAN_RESIZE_DOWN)
				{
					if (MathUtils.floor(selectedArea.x2)-MathUtils.floor(selectedArea.x1)+tileX-panStartX>0)
					{
						mapScreen.setTileCursorArea(MathUtils.floor(selectedArea.x1),MathUtils.floor(selectedArea.y1),MathUtils.floor(selectedArea.x2)+tileX-panStartX,MathUtils.floor(selectedArea.y2),selectedArea);
					}
					if (MathUtils.floor(selectedArea.y2)-MathUtils.floor(selectedArea.y1)-tileY+panStartY>0)
					{
						mapScreen.setTileCursorArea(MathUtils.floor(selectedArea.x1),MathUtils.floor(selectedArea.y1)+tileY-panStartY,MathUtils.floor(selectedArea.x2),MathUtils.floor(selectedArea.y2),selectedArea);
					}
				}
				// Clearing both ends the edit, so the next touchDown can pick an area again.
				panOperation=PAN_NO_OPERATION;
				selectedArea=null;
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean zoom(float initialDistance,float distance)
	{
		if (!(mapScreen.popup == null && !mapScreen.uiPopupTable.hasChildren()))
		{
			return false;
		}
		// Later events of a pinch that has already changed the zoom are swallowed.
		if (lastInitialDistance==initialDistance)
		{
			return true;
		}
		// Pinching in calls subCameraZoom and spreading calls addCameraZoom. If MapScreen refuses
		// the step, lastInitialDistance stays unchanged, so later events of the same pinch try
		// again.
		if (initialDistance>distance)
		{
			if (!mapScreen.subCameraZoom())
			{
				return true;
			}
			lastInitialDistance=initialDistance;
		} else if (initialDistance<distance)
		{
			if (!mapScreen.addCameraZoom())
			{
				return true;
			}
			lastInitialDistance=initialDistance;
		}
		// camera.zoom is ZOOM_CONSTANT divided by MapScreen's zoom level, so a higher level shows
		// less of the map. This also runs when both distances are equal, and the position is
		// snapped to the 1/32 grid as in pan.
		camera.zoom=MapScreen.ZOOM_CONSTANT/mapScreen.getCameraZoom();
		camera.position.x=MathUtils.floor(camera.position.x*32f)/32f;
		camera.position.y=MathUtils.floor(camera.position.y*32f)/32f;
		return true;
	}

}
