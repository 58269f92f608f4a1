/*
 * Builds a two-tab popup that lists the furniture the player can buy and the rooms the player can
 * build. Each item appears as a card in a scroll pane, and each card has a buy or build button
 * that hands the choice to the map screen and closes the popup. The constructors store the room
 * loader and any preselection, pick the active tab, and then call drawTab, which renders the tab
 * through the overridden setContents. Several values live outside the popup so they survive
 * redraws and reopening: the filter text, the locked-furniture toggle and the last tab are kept in
 * the company's uiVariables, and each base object's menuOpen flag keeps its card expanded. The
 * sort quick menu swaps the sorter and calls drawTab again.
 */
package eu.valvavia.officemanagement101.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Button.ButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;

import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.room.FurnitureBase;
import eu.valvavia.officemanagement101.room.FurnitureLoader;
import eu.valvavia.officemanagement101.room.RoomBase;
import eu.valvavia.officemanagement101.room.RoomsLoader;
import eu.valvavia.officemanagement101.room.sorting.FurnitureBaseSorter;
import eu.valvavia.officemanagement101.room.sorting.RoomBaseSorter;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.ExtendedTree;
import eu.valvavia.officemanagement101.ui.IconButton;
import eu.valvavia.officemanagement101.ui.WrappingGroup;

/**
 * Popup with a "furniture" tab and a "rooms" tab, both drawn by setContents and both sortable
 * through addSortQuickMenuButtons.
 */
public class FurniturePopup extends PopupBase {

  /**
   * When this is non-null at construction, the popup opens on the furniture tab.
   */
  private RoomBase selectedRoomFilter;
  /**
   * Furniture to expand and scroll to on the first draw. generateFurnitureTableContent sets it
   * back to null once its card is placed, so later rebuilds do not jump back to it.
   */
  private FurnitureBase selectedFurniture;
  public ExtendedTree.Node selectedFurnitureNode;
  /**
   * Holds the room sorter and sorts the rooms before the rooms tab lists them.
   */
  private RoomsLoader roomsLoader;

  /**
   * Construct popup for furniture selection
   */
  public FurniturePopup(Table contentTable, MapScreen mapScreen, RoomsLoader roomsLoader) {
    // Opens with no preselection, so the tab comes from the saved uiVariables value when the level
    // allows it.
    this(contentTable, mapScreen, roomsLoader, null, null);
  }

  /**
   * Construct popup for furniture selection
   */
  public FurniturePopup(Table contentTable, MapScreen mapScreen, RoomsLoader roomsLoader, FurnitureBase selectedFurniture) {
    // Preselects a piece of furniture without a room filter, which forces the furniture tab.
    this(contentTable, mapScreen, roomsLoader, selectedFurniture, null);
  }

  /**
   * Construct popup for furniture selection
   */
  public FurniturePopup(Table contentTable, MapScreen mapScreen, RoomsLoader roomsLoader, FurnitureBase selectedFurniture, RoomBase selectedRoomFilter) {
    // Passes "rooms" to init; the checks below may replace activeTab before anything is drawn.
    init(mapScreen, contentTable, "rooms");
    this.roomsLoader = roomsLoader;
    this.selectedFurniture = selectedFurniture;
    this.selectedRoomFilter = selectedRoomFilter;
    // Clears the saved search text so an old filter cannot hide the preselected furniture.
    if (selectedFurniture != null) {
      mapScreen.getPlayerCompany().uiVariables.furnitureFilterString = "";
    }
    // Restores the tab that was open last time, but only if the current campaign level still
    // enables that tab for this popup.
    if (mapScreen.getPlayerCompany().uiVariables.furniturePopupSelectedTab != "" && mapScreen.campaign.getCurrentLevel().isPopupTabEnabled(this.popupId, mapScreen.getPlayerCompany().uiVariables.furniturePopupSelectedTab))
      this.activeTab = mapScreen.getPlayerCompany().uiVariables.furniturePopupSelectedTab;
    // A preselection takes priority over the restored tab, because only the furniture tab can show
    // it.
    if (selectedFurniture != null || selectedRoomFilter != null)
      this.activeTab = "furniture";
    // Must run last: the fields and activeTab set above decide what setContents builds.
    drawTab();
  }

  @Override
  public void addSortQuickMenuButtons(final Quickmenu qm, final String tabId) {
    if (tabId.equalsIgnoreCase("furniture")) {
      for (final FurnitureBaseSorter sorter : FurnitureBaseSorter.values()) {
        qm.addButton(FurnitureLoader.getSorter() == sorter ? "sort_selected" : "sort", T.get("POPUP_QUICKMENU_BUTTON_SORT", sorter.toString()), new ButtonListener() {
          @Override
          public void activate() {
            // Changes only the sorter. drawTab then rebuilds the tab, and setContents sorts the
            // list with the new comparator.
            FurnitureLoader.setSorter(sorter);
            drawTab();
          }
        });
      }
    } else if (tabId.equalsIgnoreCase("rooms")) {
      for (final RoomBaseSorter sorter : RoomBaseSorter.values()) {
        qm.addButton(roomsLoader.getSorter() == sorter ? "sort_selected" : "sort", T.get("POPUP_QUICKMENU_BUTTON_SORT", sorter.toString()), new ButtonListener() {
          @Override
          public void activate() {
            roomsLoader.setSorter(sorter);
            drawTab();
          }
        });
      }
    }
  }

  /**
   * Appends one card to furnitureTable for each base that passes the filter and returns the scroll
   * offset that brings the preselected card to the top. If nothing preselected is placed, it
   * returns furnitureScrollPaneY unchanged. The caller must clear furnitureTable before calling
   * again, or cards are appended twice.
   */
  private float generateFurnitureTableContent(final Table furnitureTable, final ScrollPane furnitureScrollPane, Array<FurnitureBase> furnitureBases, float furnitureScrollPaneY) {
    final Company company = mapScreen.getPlayerCompany();
    for (final FurnitureBase furnitureBase : furnitureBases) {
      // A base is listed only if three tests all pass. It must be buyable, or all furniture must
      // be enabled. Its level must be at most the company's maximum, unless locked furniture is
      // being listed. Its raw name must contain the filter text, with both lowercased in the
      // current locale. For example, the filter "CH" matches the name "chair". An empty filter
      // matches every name.
      if ((furnitureBase.canBuy || mapScreen.isAllFurnitureEnabled()) && (furnitureBase.level <= company.getMaxFurnitureLevel() || company.uiVariables.listLockedFurniture) && furnitureBase.name.toLowerCase(T.getLocale()).contains(company.uiVariables.furnitureFilterString.toLowerCase(T.getLocale()))) {
        // Each card is a Stack that draws a shadow table underneath the table holding the header
        // and contents.
        Stack furnitureItemStack = new Stack();
        Table furnitureItemShadowTable = new Table(UiSkin.skin);
        furnitureItemShadowTable.setBackground("page_shadow");
        furnitureItemStack.add(furnitureItemShadowTable);
        Table furnitureItemTable = new Table();
        furnitureItemStack.add(furnitureItemTable);
        Table furnitureHeaderTable = new Table(UiSkin.skin);
        furnitureHeaderTable.setBackground("page");
        furnitureHeaderTable.row();
        {
          // The thumbnail uses the "char_photo" button style with the furniture thumbnail as its
          // image. No listener is attached, so it is display only.
          ImageButtonStyle furnitureImageButtonStyle = new ImageButtonStyle(UiSkin.skin.get("char_photo", ButtonStyle.class));
          furnitureImageButtonStyle.imageUp = new TextureRegionDrawable(furnitureBase.getThumbnail());
          ImageButton furnitureImageButton = new ImageButton(furnitureImageButtonStyle);
          furnitureHeaderTable.add(furnitureImageButton).left();
        }
        Table furnitureHeaderRightTable = new Table();
        furnitureHeaderRightTable.row();
        Table furnitureHeaderRightTableTopRow = new Table();
        Label nameLabel = new Label(T.get(furnitureBase.name), UiSkin.skin);
        furnitureHeaderRightTableTopRow.add(nameLabel).top().expandX().fillX().expandY();
        final IconButton buyButton = new IconButton("done", UiSkin.skin, "icon");
        // The buy button is shown only while a level is running and the furniture's level is
        // unlocked, or all furniture is enabled. Otherwise an empty expanding cell takes its
        // place, so locked furniture listed through the toggle keeps the same header layout.
        if (mapScreen.isLevelInProgress() && (furnitureBase.level <= company.getMaxFurnitureLevel() || mapScreen.isAllFurnitureEnabled())) {
          furnitureHeaderRightTableTopRow.add(buyButton).top();
        }
        else {
          furnitureHeaderRightTableTopRow.add().top().expandX().fillX();
        }
        // The tooltip is attached even when the button is not added to the layout.
        Hover.tooltip(buyButton, T.get("BUTTON_TOOLTIP_BUY_FURNITURE"));
        furnitureHeaderRightTable.add(furnitureHeaderRightTableTopRow).expand().fill();
        furnitureHeaderRightTable.row();
        Table furnitureHeaderRightTableBottomRow = new Table();
        {
          Label costLabel = new Label(T.get("POPUP_FURNITURE_COST_LABEL"), UiSkin.skin);
          furnitureHeaderRightTableBottomRow.add(costLabel).spaceRight(3);
          Label furnitureCostValueLabel = new Label(T.getNumber(furnitureBase.price), UiSkin.skin, "dialog_money");
          furnitureHeaderRightTableBottomRow.add(furnitureCostValueLabel);
          furnitureHeaderRightTableBottomRow.add().expandX().fillX();
          Table levelWrapperTable = new Table();
          // The wrapper table is touchable so the level tooltip reacts to hover. The star images
          // below are untouchable, so hits fall through to the wrapper.
          levelWrapperTable.setTouchable(Touchable.enabled);
          Stack levelStack = new Stack();
          {
          	// Five empty stars form the background. A second table of full stars is stacked on top
          	// with the same spacing, so full stars cover empty ones from the left.
          	Table levelBackgroundTable = new Table();
          	levelBackgroundTable.defaults().space(1);
          	Image[] emptyStars = new Image[5];
          	for(int i = 0; i < emptyStars.length; i++) {
            	emptyStars[i] = new Image(UiSkin.skin.getDrawable("star_empty"));
            	emptyStars[i].setTouchable(Touchable.disabled);
            	levelBackgroundTable.add(emptyStars[i]);
          	}
          	levelStack.add(levelBackgroundTable);
          	Table levelTable = new Table();
          	levelTable.defaults().space(1);
          	// Full stars are created for the first level positions, and the remaining positions
          	// get empty cells the size of star_full so the stars line up. For example, level 3
          	// gives three full stars and two blank cells. The loop stops at five, so a level above
          	// five still draws five full stars.
          	Image[] stars = new Image[furnitureBase.level];
          	for(int i = 0; i < emptyStars.length; i++) {
          		if(i < stars.length) {
            		stars[i] = new Image(UiSkin.skin.getDrawable("star_full"));
              	stars[i].setTouchable(Touchable.disabled);
              	levelTable.add(stars[i]);
          		}
          		else {
          			levelTable.add().size(UiSkin.skin.getDrawable("star_full").getMinWidth(), UiSkin.skin.getDrawable("star_full").getMinHeight());
          		}
          	}
          	levelStack.add(levelTable);
          }
          levelWrapperTable.add(levelStack);
          furnitureHeaderRightTableBottomRow.add(levelWrapperTable).right();
          Hover.tooltip(levelWrapperTable, T.get("POPUP_FURNITURE_LEVEL_LABEL", furnitureBase.level));
        }
        furnitureHeaderRightTable.add(furnitureHeaderRightTableBottomRow).expandX().fillX();
        furnitureHeaderTable.add(furnitureHeaderRightTable).expand().fill().spaceLeft(2);
        // The conditions are checked again on click because the level may end, or the furniture
        // level may change, while the popup stays open. On success the map screen starts placing
        // the furniture and the popup closes.
        buyButton.addListener(new ClickListener()
        {
          @Override
          public void clicked(final InputEvent event, final float x, final float y)
          {
            SoundPlayer.play("button_click");
            if (mapScreen.isLevelInProgress() && (furnitureBase.level <= company.getMaxFurnitureLevel() || mapScreen.isAllFurnitureEnabled()))
            {
              mapScreen.startBuyFurniture(furnitureBase);
              close();
            }
          }
        });
        furnitureItemTable.row().top();
        furnitureItemTable.add(furnitureHeaderTable).expandX().fillX();
        // content
        Table furnitureItemContentsTable = new Table();
        furnitureItemContentsTable.row().expand().fill();
        final Table expandableTable = new Table(UiSkin.skin);
        expandableTable.setBackground("page");
        expandableTable.row();
        final Button furnitureExpandImageButton = new Button(UiSkin.skin, "row_expander");
        // A preselected piece always opens expanded. menuOpen is stored on the base itself, so a
        // card's expanded state carries over into every rebuild.
        if (selectedFurniture != null && selectedFurniture == furnitureBase) {
          furnitureBase.menuOpen = true;
        }
        furnitureExpandImageButton.setChecked(furnitureBase.menuOpen);
        expandableTable.add(furnitureExpandImageButton);
        final Table openContentTable = new Table(UiSkin.skin);
        {
          openContentTable.row();
          Label descriptionLabel = new Label(T.get(furnitureBase.description), UiSkin.skin);
          descriptionLabel.setWrap(true);
          openContentTable.add(descriptionLabel).expandX().fillX().spaceBottom(1).padLeft(1);
          // The quality bar appears only for breakable furniture. The quality is multiplied by ten
          // for the progress value, so quality 7 is passed as 70 with the text "7/10".
          if(furnitureBase.canBreak) {
        	  openContentTable.row();
        	  Table qualityTable = generateHorizontalProgressTable(0, 0, furnitureBase.quality*10, 0, 0, T.get("POPUP_FURNITURE_QUALITY_LABEL"), furnitureBase.quality + "/10");
        	  qualityTable.setTouchable(Touchable.enabled);
        	  openContentTable.add(qualityTable).expandX().fillX().spaceBottom(1);
        	  Hover.tooltip(qualityTable, T.get("POPUP_FURNITURE_QUALITY_TOOLTIP"));
          }
          // The work quality bar appears only when the modifier is not zero, and uses the same
          // scaling. A modifier of -2 is passed as -20 with the text "-2/10".
          if(furnitureBase.workQualityModifier != 0) {
        	  openContentTable.row();
        	  Table workQualityModifierTable = generateHorizontalProgressTable(0, 0, furnitureBase.workQualityModifier*10, 0, 0, T.get("POPUP_FURNITURE_WORK_QUALITY_LABEL"), furnitureBase.workQualityModifier + "/10");
        	  workQualityModifierTable.setTouchable(Touchable.enabled);
        	  openContentTable.add(workQualityModifierTable).expandX().fillX().spaceBottom(1);
        	  Hover.tooltip(workQualityModifierTable, T.get("POPUP_FURNITURE_WORK_QUALITY_TOOLTIP"));
          }
        }
        // The description table is always built, but it is attached only when the card starts
        // expanded. The click listener attaches or detaches this same instance later.
        if (furnitureExpandImageButton.isChecked())
        {
          expandableTable.row();
          expandableTable.add(openContentTable).expandX().fillX().spaceTop(1);
        }
        furnitureItemContentsTable.add(expandableTable).expandX().fillX();
        // The contents row overlaps the header by one unit through padTop(-1). Clipping keeps its
        // drawing inside its own bounds.
        furnitureItemContentsTable.setClip(true);
        furnitureItemTable.row().padTop(-1).top().expandX().fillX();
        furnitureItemTable.add(furnitureItemContentsTable);
        // The expander is disabled so it only shows the state. Clicks anywhere on the touchable
        // card table toggle it instead.
        furnitureExpandImageButton.setDisabled(true);
        furnitureItemTable.setTouchable(Touchable.enabled);
        final ClickListener expandListener = new ClickListener()
        {
          @Override
          public void clicked(final InputEvent event, final float x, final float y)
          {
            // Clicks on the buy button also reach the card listener. The isOver check stops a
            // purchase from also toggling the card.
            if (buyButton.isOver())
            {
              return;
            }
            SoundPlayer.play("button_click");
            furnitureExpandImageButton.setChecked(!furnitureExpandImageButton.isChecked());
            furnitureBase.menuOpen = furnitureExpandImageButton.isChecked();
            if (!furnitureExpandImageButton.isChecked())
            {
              // Collapsing removes the cell itself from the table, not just its actor, so no empty
              // row remains. Afterwards getCell returns null, which the expand branch relies on to
              // avoid adding the contents twice.
              Cell cell = expandableTable.getCell(openContentTable);
              if (cell != null)
              {
                expandableTable.getCells().removeValue(cell, true);
                cell.clearActor();
              }
            }
            else
            {
              Cell cell = expandableTable.getCell(openContentTable);
              if (cell == null)
              {
                expandableTable.row();
                expandableTable.add(openContentTable).expandX().fillX().spaceTop(1);
              }
            }
          }
        };
        furnitureItemTable.addListener(expandListener);
        furnitureTable.row().spaceBottom(2);
        furnitureTable.add(furnitureItemStack).expandX().fillX();
        // Layout runs first so heights are real. The offset is the distance from the top of the
        // list to the top of the card: a list 500 high with the card's top at 380 gives 120, which
        // scrolls that card to the top of the view. The field is then reset to null so this
        // happens only once.
        if (selectedFurniture != null && selectedFurniture == furnitureBase) {
          furnitureScrollPane.layout();
          furnitureScrollPaneY = furnitureTable.getHeight() - furnitureItemStack.getTop();
          selectedFurniture = null;
        }
      }
    }
    return furnitureScrollPaneY;
  }

  @Override
  public void setContents(final String tabId) {
    final Company company = this.mapScreen.getPlayerCompany();
    company.uiVariables.furniturePopupSelectedTab = tabId;
    if (tabId.equalsIgnoreCase("furniture")) {
      {
        Table topTable = new Table();
        ImageButtonStyle upgradeButtonStyle = new ImageButtonStyle(UiSkin.skin.get("icon", ButtonStyle.class));
        upgradeButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("unlock");
        ImageButton upgradeButton = new ImageButton(upgradeButtonStyle);
        Hover.tooltip(upgradeButton, T.get("POPUP_FURNITURE_UPGRADE_TOOLTIP"));
        topTable.add(upgradeButton).padTop(1);
        // ClickListener(0) reacts only to the primary mouse button, as do the sort buttons below.
        upgradeButton.addListener(new ClickListener(0)
        {
          @Override
          public void clicked(final InputEvent event, final float x, final float y)
          {
            SoundPlayer.play("button_click");
            mapScreen.openUpgradingPopup();
          }
        });
        final IconButton listLockedFurnitureButton = new IconButton("lock", UiSkin.skin, "icon_toggle");
        // The toggle starts from the saved company setting. Its change listener, registered after
        // the first generation, rebuilds the list.
        listLockedFurnitureButton.setChecked(company.uiVariables.listLockedFurniture);
        Hover.tooltip(listLockedFurnitureButton, T.get("POPUP_FURNITURE_TOGGLE_LOCKED_FURNITURE_TOOLTIP"));
        topTable.add(listLockedFurnitureButton).spaceLeft(1);
        topTable.add().expandX();
        // The search field starts with the saved filter text. Programmatic change events are
        // turned on so the setText("") below also fires the ChangeListener and rebuilds the list.
        final TextField filterTextField = new TextField(mapScreen.getPlayerCompany().uiVariables.furnitureFilterString, UiSkin.skin, "search");
        filterTextField.setProgrammaticChangeEvents(true);
        filterTextField.addListener(new ClickListener() {
          @Override
          public void clicked(final InputEvent event, final float x, final float y) {
            // A click in the rightmost 9 units of the field empties it. Handling the event keeps
            // the click from spreading to other listeners.
            if (x >= filterTextField.getWidth() - 9) {
              // Clear form
              filterTextField.setText("");
            }
            event.handle();
          }
        });
        topTable.add(filterTextField).spaceRight(1);
        ImageButtonStyle sortButtonStyle = new ImageButtonStyle(UiSkin.skin.get("icon", ButtonStyle.class));
        sortButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("sort");
        ImageButton sortButton = new ImageButton(sortButtonStyle);
        // The tooltip names the sorter active when the tab was built; choosing a sorter redraws
        // the tab with a fresh tooltip.
        Hover.tooltip(sortButton, T.get("POPUP_TOOLTIP_SORT", FurnitureLoader.getSorter()));
        topTable.add(sortButton).padTop(1);
        sortButton.addListener(new ClickListener(0)
        {
          @Override
          public void clicked(final InputEvent event, final float x, final float y)
          {
            SoundPlayer.play("button_click");
            mapScreen.openSortQuickmenu(FurniturePopup.this, tabId, Gdx.input.getX(), Gdx.input.getY());
          }
        });
        contentTable.row();
        contentTable.add(topTable).expandX().fillX().spaceBottom(2);
        final Table furnitureTable = new Table();
        float furnitureScrollPaneY = 0f;
        final ScrollPane furnitureScrollPane = new ScrollPane(furnitureTable, UiSkin.skin);
        furnitureScrollPane.setOverscroll(false, false);
        furnitureScrollPane.setScrollingDisabled(true, false);
        furnitureScrollPane.setFadeScrollBars(false);
        furnitureScrollPane.setScrollbarsOnTop(true);
        // The array is sorted in place once. The listeners below reuse this same sorted array
        // whenever they rebuild.
        final Array<FurnitureBase> furnitureBases = mapScreen.gameMap.getFurniture().getAllFurnitureBases();
        furnitureBases.sort(FurnitureLoader.getSorter().getComparator());
        // Note: this function creates the actual pieces of furniture and returns the new scroll y position if a furniture is selected, or just 0
        furnitureScrollPaneY = generateFurnitureTableContent(furnitureTable, furnitureScrollPane, furnitureBases, furnitureScrollPaneY);
        // The locked-furniture toggle changes the level test in generateFurnitureTableContent. The
        // rebuild passes 0 and ignores the result, so the scroll position is not moved.
        listLockedFurnitureButton.addListener(new ChangeListener()
        {
          @Override
          public void changed(final ChangeEvent event, final Actor actor) {
            SoundPlayer.play("button_click");
            company.uiVariables.listLockedFurniture = listLockedFurnitureButton.isChecked();
            furnitureTable.clear();
            generateFurnitureTableContent(furnitureTable, furnitureScrollPane, furnitureBases, 0f);
          }
        });
        filterTextField.addListener(new ChangeListener() {
          @Override
          public void changed(final ChangeEvent event, final Actor actor) {
            // The text is stored in uiVariables so it is kept when the popup reopens. Every change
            // clears the list and rebuilds it.
            mapScreen.getPlayerCompany().uiVariables.furnitureFilterString = filterTextField.getText();
            furnitureTable.clear();
            generateFurnitureTableContent(furnitureTable, furnitureScrollPane, furnitureBases, 0f);
          }
        });
        contentTable.row();
        contentTable.add(furnitureScrollPane).expandX().fillX();
        // contentTable must already be on a stage, otherwise getStage returns null. Scroll focus
        // lets the mouse wheel scroll the list without hovering it first.
        furnitureScrollPane.getStage().setScrollFocus(furnitureScrollPane);
        contentTable.row();
        // An empty cell takes up the remaining height, which keeps the list at the top of the
        // popup.
        contentTable.add().expand().fill();
        // Layout must run before setScrollY. The scroll pane limits the offset to its laid-out
        // scroll range, so without layout the restored offset would be lost.
        contentTable.layout();
        furnitureScrollPane.setScrollY(furnitureScrollPaneY);
      }
    } else if (tabId.equalsIgnoreCase("rooms")) {
      {
        Table topTable = new Table();
        {
          topTable.add().expandX();
          ImageButtonStyle sortButtonStyle = new ImageButtonStyle(UiSkin.skin.get("icon", ButtonStyle.class));
          sortButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("sort");
          ImageButton sortButton = new ImageButton(sortButtonStyle);
          Hover.tooltip(sortButton, T.get("POPUP_TOOLTIP_SORT", roomsLoader.getSorter()));
          topTable.add(sortButton);
          sortButton.addListener(new ClickListener(0) {
            @Override
            public void clicked(final InputEvent event, final float x, final float y)
            {
              SoundPlayer.play("button_click");
              mapScreen.openSortQuickmenu(FurniturePopup.this, tabId, Gdx.input.getX(), Gdx.input.getY());
            }
          });
          contentTable.row();
          contentTable.add(topTable).expandX().fillX().spaceBottom(2).padTop(1);
        }
        Table roomsTable = new Table();
        ScrollPane roomsScrollPane = new ScrollPane(roomsTable, UiSkin.skin);
        roomsScrollPane.setOverscroll(false, false);
        roomsScrollPane.setScrollingDisabled(true, false);
        roomsScrollPane.setFadeScrollBars(false);
        roomsScrollPane.setScrollbarsOnTop(true);
        // Sorts with the room sorter currently set on roomsLoader before the buildable rooms are
        // read from the company.
        roomsLoader.sort();
        for (final RoomBase roomBase : mapScreen.getPlayerCompany().getBuildableRooms()) {
          Stack projectStack = new Stack();
          {
            Table projectShadowTable = new Table(UiSkin.skin);
            projectShadowTable.setBackground("page_shadow");
            projectStack.add(projectShadowTable);
            Table roomTable = new Table();
            projectStack.add(roomTable);
            Table roomHeaderTable = new Table(UiSkin.skin);
            roomHeaderTable.setBackground("page");
            roomHeaderTable.row();
            //top
            Table headerTopTable = new Table();
            //roomPhoto
            {
              ImageButtonStyle roomImageButtonStyle = new ImageButtonStyle(UiSkin.skin.get("char_photo", ButtonStyle.class));
              // Rooms may have no thumbnail. In that case the image is left as the char_photo
              // style provides it.
              if(roomBase.getThumbnail() != null)
                roomImageButtonStyle.imageUp = new TextureRegionDrawable(roomBase.getThumbnail());
              ImageButton roomImageButton = new ImageButton(roomImageButtonStyle);
              headerTopTable.add(roomImageButton).spaceRight(2);
            }
            //headerTopRightTable
            Table headerTopRightTable = new Table();
            Table headerTopRightTableTopRow = new Table();
            Label nameLabel = new Label(T.get(roomBase.name), UiSkin.skin);
            headerTopRightTableTopRow.add(nameLabel).top().expandX().fillX().expandY();
            final IconButton buildButton = new IconButton("done", UiSkin.skin, "icon");
            // The tooltip shows the cost of the smallest allowed room: price × minDimension ×
            // minDimension2. For example, price 50 with a 3 by 4 minimum gives 600. The cost label
            // below shows the unit price followed by a suffix.
            Hover.tooltip(buildButton, T.get("POPUP_ROOMS_BUILD_TOOLTIP", roomBase.price * roomBase.minDimension * roomBase.minDimension2));
            // The build button is added only while a level is running. Unlike furniture cards, no
            // placeholder cell takes its place.
            if (mapScreen.isLevelInProgress()) {
              headerTopRightTableTopRow.add(buildButton).top();
            }
            headerTopRightTable.add(headerTopRightTableTopRow).expand().fill();
            headerTopRightTable.row();
            Table headerTopRightTableBottomRow = new Table();
            {
              Label costLabel = new Label(T.get("POPUP_ROOM_COST_LABEL"), UiSkin.skin);
              headerTopRightTableBottomRow.add(costLabel).spaceRight(3);
              Label roomCostValueLabel = new Label(T.getNumber(roomBase.price), UiSkin.skin, "dialog_money");
              headerTopRightTableBottomRow.add(roomCostValueLabel).spaceRight(3);
              Label selectedRoomPriceSuffixLabel = new Label(T.get("POPUP_ROOM_COST_SUFFIX_LABEL"), UiSkin.skin);
              headerTopRightTableBottomRow.add(selectedRoomPriceSuffixLabel).expandX().fillX();
            }
            headerTopRightTable.add(headerTopRightTableBottomRow).expandX().fillX();
            headerTopTable.add(headerTopRightTable).expand().fill();
            roomHeaderTable.add(headerTopTable).expandX().fillX();
            buildButton.addListener(new ClickListener()
            {
              @Override
              public void clicked(final InputEvent event, final float x, final float y)
              {
                SoundPlayer.play("button_click");
                if (mapScreen.isLevelInProgress())
                {
                  // The level check runs again on click, then room building starts on the map and
                  // the popup closes.
                  mapScreen.startBuildRoom(roomBase);
                  close();
                }
              }
            });
            roomTable.row().top();
            roomTable.add(roomHeaderTable).expandX().fillX();
            //room contents
            Table roomContentsTable = new Table();
            roomContentsTable.row().expand().fill();
            final Table expandableTable = new Table(UiSkin.skin);
            expandableTable.setBackground("page");
            expandableTable.row();
            final Button roomExpandImageButton = new Button(UiSkin.skin, "row_expander");
            roomExpandImageButton.setChecked(roomBase.menuOpen);
            expandableTable.add(roomExpandImageButton);
            final Table openContentTable = new Table(UiSkin.skin);
            {
              openContentTable.row();
              Label descriptionLabel = new Label(T.get(roomBase.getDescription()), UiSkin.skin);
              descriptionLabel.setWrap(true);
              openContentTable.add(descriptionLabel).expandX().fillX().padLeft(1);
              openContentTable.row();
              Label selectedRoomSizeLabel = new Label(T.get("POPUP_ROOMS_MINIMUM_SIZE_LABEL", roomBase.minDimension, roomBase.minDimension2), UiSkin.skin);
              openContentTable.add(selectedRoomSizeLabel).expandX().fillX().padLeft(1);
              openContentTable.row();
              openContentTable.add(new Label(T.get("POPUP_ROOMS_INCLUDED_FURNITURE_LABEL"), UiSkin.skin)).expandX().fillX().padLeft(1);

              openContentTable.row();
              WrappingGroup furnitureGroup = new WrappingGroup();
              furnitureGroup.space(1);
              // Each included-furniture entry is a pair of strings used to look up a furniture
              // base, which is shown as a thumbnail with its translated name as a tooltip.
              for (String[] furniture : roomBase.includedFurniture) {
                FurnitureBase furnitureBase = mapScreen.gameMap.getFurniture().getFurnitureBase(furniture[0], furniture[1]);
                ImageButtonStyle furnitureImageButtonStyle = new ImageButtonStyle(UiSkin.skin.get("char_photo", ButtonStyle.class));
                furnitureImageButtonStyle.imageUp = new TextureRegionDrawable(furnitureBase.getThumbnail());
                ImageButton furnitureImageButton = new ImageButton(furnitureImageButtonStyle);
                Hover.tooltip(furnitureImageButton, T.get(furnitureBase.name));
                furnitureGroup.addActor(furnitureImageButton);
              }
              openContentTable.add(furnitureGroup).expandX().fillX();

              openContentTable.row();
              if (roomBase.canDoOfficeWork) {
                openContentTable.row();
                // The bonus text is built with the fixed value 1 for every office-work room.
                Label selectedRoomWorkQualityBonusLabel = new Label(T.get("POPUP_ROOMS_WORK_QUALITY_BONUS_LABEL", 1), UiSkin.skin);
                openContentTable.add(selectedRoomWorkQualityBonusLabel).expandX().fillX().padLeft(1);
              }
            }
            expandableTable.row();
            // The room contents follow the same attach-only-when-expanded rule as the furniture
            // cards, based on roomBase.menuOpen.
            if (roomExpandImageButton.isChecked())
            {
              expandableTable.row();
              expandableTable.add(openContentTable).expandX().fillX().spaceTop(1);
            }
            roomContentsTable.add(expandableTable).expandX().fillX();
            roomContentsTable.setClip(true);
            roomTable.row().padTop(-1).top().expandX().fillX();
            roomTable.add(roomContentsTable);
            roomExpandImageButton.setDisabled(true);
            roomTable.setTouchable(Touchable.enabled);
            // Same toggle logic as the furniture cards. Clicks on the build button are ignored
            // here, and the state is written back to roomBase.menuOpen so it lasts across redraws.
            roomTable.addListener(new ClickListener()
            {
              @Override
              public void clicked(final InputEvent event, final float x, final float y)
              {
                if (buildButton.isOver())
                {
                  return;
                }
                SoundPlayer.play("button_click");
                roomExpandImageButton.setChecked(!roomExpandImageButton.isChecked());
                roomBase.menuOpen = roomExpandImageButton.isChecked();
                if (!roomExpandImageButton.isChecked())
                {
                  Cell cell = expandableTable.getCell(openContentTable);
                  if (cell != null)
                  {
                    expandableTable.getCells().removeValue(cell, true);
                    cell.clearActor();
                  }
                }
                else
                {
                  Cell cell = expandableTable.getCell(openContentTable);
                  if (cell == null)
                  {
                    expandableTable.row();
                    expandableTable.add(openContentTable).expandX().fillX().spaceTop(1);
                  }
                }
              }
            });
          }
          roomsTable.row().spaceBottom(2);
          roomsTable.add(projectStack).expandX().fillX();
        }
        contentTable.row();
        contentTable.add(roomsScrollPane).expandX().fillX();
        // Needs contentTable on a stage for the same reason as on the furniture tab, and gives the
        // room list mouse-wheel focus.
        roomsScrollPane.getStage().setScrollFocus(roomsScrollPane);
        contentTable.row();
        contentTable.add().expand().fill();
      }
    }
  }

  /**
   * Adds nothing to PopupBase's resize.
   */
  public void resize()
  {
    super.resize();
  }

  /**
   * Adds nothing to PopupBase's dispose.
   */
  public void dispose()
  {
    super.dispose();
  }
}
