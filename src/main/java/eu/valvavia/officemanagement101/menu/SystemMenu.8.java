package eu.valvavia.officemanagement101.menu;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import eu.valvavia.officemanagement101.cursor.CursorClickListener;
import eu.valvavia.officemanagement101.cursor.MouseCursor;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.settings.Settings;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.ExtendedCheckBox;
import eu.valvavia.officemanagement101.ui.RadioListTable;

public class SystemMenu {
  private Stage uiStage;
  private MapScreen mapScreen;

  /**
   * Settings > Interface.
   */
  public void settingsInterfaceMenu() {
    Table contentWrapperTable = new Table();

    Window menuWindow = new Window(T.get("MENU_INTERFACE_SETTINGS_TITLE"), UiSkin.skin, "title_window");
    menuWindow.getTitleLabel().setAlignment(Align.center);
    menuWindow.setMovable(false);
    menuWindow.setKeepWithinStage(false);
    contentWrapperTable.row().spaceBottom(1).fillX();
    // The height is capped at 376 or the stage height minus 10, whichever is smaller, then reduced
    // by 45. A 300 px stage gives 245; stages taller than 386 give 331.
    contentWrapperTable.add(menuWindow).prefWidth(240).prefHeight(Math.min(376, uiStage.getHeight() - 10) - 45);

    Table contentTable = new Table();

    // Stop touch down events on the sliders from propagating further
    InputListener stopTouchDown = new InputListener() {
      public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
        event.stop();
        return false;
      }
    };

    // Entry key 1 means 24h here and Monday below. The save handler compares getSelected() against
    // 1, so the keys passed to addEntry must keep this meaning.
    RadioListTable<Integer> timeHourFormatRadioListTable = new RadioListTable<Integer>(Settings.timeFormat24h ? 1 : 0);
    timeHourFormatRadioListTable.setBackground("title_subsection_bg");
    timeHourFormatRadioListTable.row();
    Label timeHourFormatSubTitle = new Label(T.get("MENU_INTERFACE_SETTINGS_TIME_FORMAT_SUBTITLE"), UiSkin.skin, "title_subheader");
    timeHourFormatSubTitle.setAlignment(Align.center);
    // Negative side padding widens the subtitle one pixel past each edge of its cell.
    timeHourFormatRadioListTable.add(timeHourFormatSubTitle).expandX().fillX().spaceTop(5).spaceBottom(1).padLeft(-1).padRight(-1);
    Table entryContentTable = new Table();
    entryContentTable.add(new Label(T.get("MENU_INTERFACE_SETTINGS_TIME_FORMAT_12H"), UiSkin.skin, "title_row")).expandX().fillX();
    timeHourFormatRadioListTable.row();
    timeHourFormatRadioListTable.addEntry(0, entryContentTable).expandX().fillX();
    Table entryContentTable1 = new Table();
    entryContentTable1.add(new Label(T.get("MENU_INTERFACE_SETTINGS_TIME_FORMAT_24H"), UiSkin.skin, "title_row")).expandX().fillX();
    timeHourFormatRadioListTable.row();
    timeHourFormatRadioListTable.addEntry(1, entryContentTable1).expandX().fillX();
    contentTable.row();
    contentTable.add(timeHourFormatRadioListTable).expandX().fillX().spaceTop(5).spaceBottom(5);

    RadioListTable<Integer> firstDayOfTheWeekRadioListTable = new RadioListTable<Integer>(Settings.firstDayOfWeekIsMonday ? 1 : 0);
    firstDayOfTheWeekRadioListTable.setBackground("title_subsection_bg");
    firstDayOfTheWeekRadioListTable.row();
    Label firstDayOfTheWeekSubTitle = new Label(T.get("MENU_INTERFACE_SETTINGS_FIRST_DAY_OF_THE_WEEK_SUBTITLE"), UiSkin.skin, "title_subheader");
    firstDayOfTheWeekSubTitle.setAlignment(Align.center);
    firstDayOfTheWeekRadioListTable.add(firstDayOfTheWeekSubTitle).expandX().fillX().spaceTop(5).spaceBottom(1).padLeft(-1).padRight(-1);
    Table entryContentTable2 = new Table();
    entryContentTable2.add(new Label(T.get("MENU_INTERFACE_SETTINGS_FIRST_DAY_OF_THE_WEEK_SUNDAY"), UiSkin.skin, "title_row")).expandX().fillX();
    firstDayOfTheWeekRadioListTable.row();
    firstDayOfTheWeekRadioListTable.addEntry(0, entryContentTable2).expandX().fillX();
    Table entryContentTable3 = new Table();
    entryContentTable3.add(new Label(T.get("MENU_INTERFACE_SETTINGS_FIRST_DAY_OF_THE_WEEK_MONDAY"), UiSkin.skin, "title_row")).expandX().fillX();
    firstDayOfTheWeekRadioListTable.row();
    firstDayOfTheWeekRadioListTable.addEntry(1, entryContentTable3).expandX().fillX();
    contentTable.row();
    contentTable.add(firstDayOfTheWeekRadioListTable).expandX().fillX().spaceTop(5).spaceBottom(5);

    // If enabled players can see company balance
    contentTable.row();
    ExtendedCheckBox showBalanceCheckBox = new ExtendedCheckBox(T.get("MENU_INTERFACE_SETTINGS_SHOW_BALANCE_CHECKBOX_LABEL"), UiSkin.skin);
    showBalanceCheckBox.setChecked(Settings.showCompanyBalance);
    contentTable.add(showBalanceCheckBox).expandX().fillX().spaceBottom(5);
    // If enabled players can see company wages
    contentTable.row();
    ExtendedCheckBox showWagesCheckBox = new ExtendedCheckBox(T.get("MENU_INTERFACE_SETTINGS_SHOW_WAGES_CHECKBOX_LABEL"), UiSkin.skin);
    showWagesCheckBox.setChecked(Settings.showCompanyWages);
    contentTable.add(showWagesCheckBox).expandX().fillX().spaceBottom(5);
    // If enabled the custom mouse cursor is used
    contentTable.row();
    ExtendedCheckBox customMouseCursorCheckBox = new ExtendedCheckBox(T.get("MENU_INTERFACE_SETTINGS_CUSTOM_MOUSE_CURSOR_CHECKBOX_LABEL"), UiSkin.skin);
    customMouseCursorCheckBox.setChecked(Settings.customMouseCursorEnabled);
    contentTable.add(customMouseCursorCheckBox).expandX().fillX().spaceBottom(5);

    // Whether or not map and interface zoom is linked
    contentTable.row();
    ExtendedCheckBox zoomLinkedCheckBox = new ExtendedCheckBox(T.get("MENU_INTERFACE_SETTINGS_ZOOM_LINKED_CHECKBOX_LABEL"), UiSkin.skin);
    zoomLinkedCheckBox.setChecked(Settings.linkInterfaceZoomToMapZoom);
    contentTable.add(zoomLinkedCheckBox).expandX().fillX().spaceBottom(5);

    contentTable.row();
    Table mapZoomTable = new Table();
    mapZoomTable.add(new Label(T.get("MENU_INTERFACE_SETTINGS_MAP_ZOOM_LABEL"), UiSkin.skin, "title_row")).spaceRight(5);
    Label mapZoomValueLabel = new Label(T.get("MENU_INTERFACE_SETTINGS_MAP_ZOOM_VALUE", Settings.mapZoom), UiSkin.skin, "title_secondary_row");
    mapZoomTable.add(mapZoomValueLabel);
    mapZoomTable.add().expandX().fillX();
    contentTable.add(mapZoomTable).expandX().fillX();
    contentTable.row();
    // Whole steps from 1 to 10 keep the value integral, so the int cast on save loses nothing.
    Slider mapZoomSlider = new Slider(1, 10, 1, false, UiSkin.skin, "title_window");
    mapZoomSlider.setValue(Settings.mapZoom);
    contentTable.add(mapZoomSlider).expandX().fillX().spaceBottom(5);
    mapZoomSlider.addListener(stopTouchDown);

    contentTable.row();
    Table interfaceZoomTable = new Table();
    interfaceZoomTable.add(new Label(T.get("MENU_INTERFACE_SETTINGS_UI_ZOOM_LABEL"), UiSkin.skin, "title_row")).spaceRight(5);
    Label interfaceZoomValueLabel = new Label(
            T.get("MENU_INTERFACE_SETTINGS_UI_ZOOM_VALUE", Settings.interfaceZoom), UiSkin.skin, "title_secondary_row");
    interfaceZoomTable.add(interfaceZoomValueLabel);
    interfaceZoomTable.add().expandX().fillX();
    contentTable.add(interfaceZoomTable).expandX().fillX();
    contentTable.row();
    Slider interfaceZoomSlider = new Slider(1, 10, 1, false, UiSkin.skin, "title_window");
    interfaceZoomSlider.setValue(Settings.interfaceZoom);
    contentTable.add(interfaceZoomSlider).expandX().fillX().spaceBottom(10);
    interfaceZoomSlider.addListener(stopTouchDown);

    contentTable.row();
    Table tileSelectionYOffsetTable = new Table();
    tileSelectionYOffsetTable.add(new Label(T.get("MENU_INTERFACE_SETTINGS_TILE_SELECTION_Y_OFFSET_LABEL"), UiSkin.skin, "title_row")).spaceRight(5);
    Label tileSelectionYOffsetValueLabel = new Label(
            T.get("MENU_INTERFACE_SETTINGS_TILE_SELECTION_Y_OFFSET_VALUE", Settings.tileSelectionYOffset), UiSkin.skin, "title_secondary_row");
    tileSelectionYOffsetTable.add(tileSelectionYOffsetValueLabel);
    tileSelectionYOffsetTable.add().expandX().fillX();
    contentTable.add(tileSelectionYOffsetTable).expandX().fillX();
    contentTable.row();
    // With a step of 8 the offset can only be 0, 8, 16, 24 or 32.
    Slider tileSelectionYOffsetSlider = new Slider(0, 32, 8, false, UiSkin.skin, "title_window");
    tileSelectionYOffsetSlider.setValue(Settings.tileSelectionYOffset);
    contentTable.add(tileSelectionYOffsetSlider).expandX().fillX().spaceBottom(5);
    tileSelectionYOffsetSlider.addListener(stopTouchDown);

    contentTable.row();
    ExtendedCheckBox comicsMenuEnabledCheckBox = new ExtendedCheckBox(T.get("MENU_INTERFACE_SETTINGS_COMICS_MENU_ENABLED_CHECKBOX_LABEL"), UiSkin.skin);
    comicsMenuEnabledCheckBox.setChecked(Settings.comicsMenuEnabled);
    contentTable.add(comicsMenuEnabledCheckBox).expandX().fillX().spaceBottom(5);

    // This empty row soaks up the spare height, keeping the entries at the top when they are
    // shorter than the scroll pane.
    contentTable.row().expandY().fillY();
    contentTable.add().expandY().fillY();
    ScrollPane filesScrollPane = new ScrollPane(contentTable, UiSkin.skin, "title_window");
    filesScrollPane.setOverscroll(false, false);
    // Only vertical scrolling is allowed, and there is no elastic overscroll. The scrollbars stay
    // visible.
    filesScrollPane.setScrollingDisabled(true, false);
    filesScrollPane.setFadeScrollBars(false);
    // When the pane starts scrolling it cancels touch focus on its children, so a drag over a
    // checkbox does not also toggle it.
    filesScrollPane.setCancelTouchFocus(true);

    menuWindow.row().spaceBottom(1).fill();
    menuWindow.add(filesScrollPane).expand();

    zoomLinkedCheckBox.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        // The inequality guard stops the sliders from echoing changes back and forth. setValue
        // fires the other slider's ChangeListener, which then finds equal values and does nothing.
        // Linking snaps the interface zoom to the map zoom, so the map value wins.
        if (zoomLinkedCheckBox.isChecked() && interfaceZoomSlider.getValue() != mapZoomSlider.getValue()) {
          interfaceZoomSlider.setValue(mapZoomSlider.getValue());
        }
        if (mapScreen != null) {
          // The live preview applies the slider's map zoom, but the interface zoom passed here is
          // the stored setting. The stored setting changes only on Save.
          mapScreen.updateZoom(mapZoomSlider.getValue(), Settings.interfaceZoom);
        }
      }
    });

    mapZoomSlider.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        mapZoomValueLabel.setText(T.get("MENU_INTERFACE_SETTINGS_MAP_ZOOM_VALUE", mapZoomSlider.getValue()));
        // Same guard as the checkbox listener. Moving the map slider while linked drags the
        // interface slider along, and the interface slider's own listener then stops on equality.
        if (zoomLinkedCheckBox.isChecked() && interfaceZoomSlider.getValue() != mapZoomSlider.getValue()) {
          interfaceZoomSlider.setValue(mapZoomSlider.getValue());
        }
        if (mapScreen != null) {
          mapScreen.updateZoom(mapZoomSlider.getValue(), Settings.interfaceZoom);
        }
      }
    });
    mapZoomSlider.addListener(new CursorClickListener());
    interfaceZoomSlider.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        interfaceZoomValueLabel.setText(T.get("MENU_INTERFACE_SETTINGS_UI_ZOOM_VALUE", interfaceZoomSlider.getValue()));
        if (zoomLinkedCheckBox.isChecked() && interfaceZoomSlider.getValue() != mapZoomSlider.getValue()) {
          // Mirror of the map slider case: while linked, the interface slider drives the map
          // slider.
          mapZoomSlider.setValue(interfaceZoomSlider.getValue());
        }
        if (mapScreen != null) {
          mapScreen.updateZoom(mapZoomSlider.getValue(), Settings.interfaceZoom);
        }
      }
    });
    interfaceZoomSlider.addListener(new CursorClickListener());
    tileSelectionYOffsetSlider.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        tileSelectionYOffsetValueLabel.setText(T.get("MENU_INTERFACE_SETTINGS_TILE_SELECTION_Y_OFFSET_VALUE", tileSelectionYOffsetSlider.getValue()));
      }
    });
    tileSelectionYOffsetSlider.addListener(new CursorClickListener());

    ImageButton.ImageButtonStyle saveButtonStyle = new ImageButton.ImageButtonStyle((Button.ButtonStyle)UiSkin.skin.get("title_window", Button.ButtonStyle.class));
    saveButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_confirm");
    ImageButton saveButton = new ImageButton(saveButtonStyle);
    saveButton.addListener(new CursorClickListener(){
      @Override
      public void clicked(InputEvent event, float x, float y) {
        // Only changes to balance, wages or the comics menu set this flag. Only then are the info
        // UI and bottom-left buttons rebuilt; other settings need just the zoom update.
        boolean updateInterface = false;
        SoundPlayer.play("button_click");
        Settings.timeFormat24h = timeHourFormatRadioListTable.getSelected() == 1;
        Settings.firstDayOfWeekIsMonday = firstDayOfTheWeekRadioListTable.getSelected() == 1;
        if (Settings.showCompanyBalance != showBalanceCheckBox.isChecked()) {
          updateInterface = true;
        }
        Settings.showCompanyBalance = showBalanceCheckBox.isChecked();
        if (Settings.showCompanyWages != showWagesCheckBox.isChecked()) {
          updateInterface = true;
        }
        Settings.showCompanyWages = showWagesCheckBox.isChecked();
        // The previous value is captured before it is overwritten, so the cursor is re-initialised
        // only when the checkbox actually changed.
        boolean oldCustomMouseCursor = Settings.customMouseCursorEnabled;
        Settings.customMouseCursorEnabled = customMouseCursorCheckBox.isChecked();
        Settings.linkInterfaceZoomToMapZoom = zoomLinkedCheckBox.isChecked();
        Settings.mapZoom = (int)mapZoomSlider.getValue();
        Settings.interfaceZoom = (int)interfaceZoomSlider.getValue();
        Settings.tileSelectionYOffset = (int)tileSelectionYOffsetSlider.getValue();
        if (Settings.comicsMenuEnabled != comicsMenuEnabledCheckBox.isChecked()) {
          updateInterface = true;
        }
        Settings.comicsMenuEnabled = comicsMenuEnabledCheckBox.isChecked();
        if (oldCustomMouseCursor != Settings.customMouseCursorEnabled) {
          MouseCursor.init();
          if (Settings.customMouseCursorEnabled) {
            // Width/512 and height/288 are integer divisions, so the scale steps per whole block.
            // At 1920x1080 both give 3, the scale is 1/4 and the cursor zoom is 4; at 1280x720
            // both give 2 and the zoom is 3. The smaller of the two fractions decides.
            float viewportScale = Math.min(1f / ((float)Math.floor(Gdx.graphics.getWidth() / 512) + 1f), 1f / ((float)Math.floor(Gdx.graphics.getHeight() / 288) + 1f));
            MouseCursor.setZoom(MathUtils.ceil(1f / viewportScale));
          }
        }
        if (mapScreen != null) {
          // This runs after the new zoom values are stored in Settings and before they are saved.
          mapScreen.updateZoom();
          if (updateInterface) {
            mapScreen.displayInfoUI();
            mapScreen.displayBottomLeftButtons();
          }
        }
        Settings.save();
        // The follow-up runs once, after the window stack is hidden, because act returns true. It
        // then reopens the settings menu with the confirmation dialog on top.
        hideWindowStack(new Action() {
          @Override
          public boolean act(float delta) {
            settingsMenu();
            messageDialog(T.get("MAIN_MENU_DIALOG_SETTINGS_SAVED"), T.get("MAIN_MENU_DIALOG_BUTTON_OKAY"), null);
            return true;
          }
        });
      }
    });
    Hover.tooltip(saveButton, T.get("MENU_INTERFACE_SETTINGS_TOOLTIP_SAVE"));

    ImageButton.ImageButtonStyle backButtonStyle = new ImageButton.ImageButtonStyle((Button.ButtonStyle)UiSkin.skin.get("title_window", Button.ButtonStyle.class));
    backButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_back");
    ImageButton backButton = new ImageButton(backButtonStyle);
    backButton.addListener(new CursorClickListener(){
      @Override
      public void clicked(InputEvent event, float x, float y) {
        SoundPlayer.play("button_click");
        // Back writes nothing to Settings. updateZoom() still runs because the slider previews may
        // have changed the map zoom while the window was open.
        hideWindowStack(new Action() {
          @Override
          public boolean act(float delta) {
            if (mapScreen != null) {
              mapScreen.updateZoom();
            }
            settingsMenu();
            return true;
          }
        });
      }
    });
    Hover.tooltip(backButton, T.get("MENU_INTERFACE_SETTINGS_TOOLTIP_BACK"));

    Table windowButtonTable = new Table();
    menuWindow.row().spaceBottom(1).fillX();
    menuWindow.add(windowButtonTable).expandX().padLeft(2).padRight(2);

    windowButtonTable.add(backButton).spaceRight(1);
    // The expanding empty cell pushes Back to the left edge and Save to the right.
    windowButtonTable.add().expandX();
    windowButtonTable.add(saveButton);

    showWindowStack(contentWrapperTable, new Runnable() {
      @Override
      public void run() {
        // The window may already be off the stage when this runs. Scroll focus lets the mouse
        // wheel scroll the list without first hovering over it.
        if (filesScrollPane.getStage() != null) {
          filesScrollPane.getStage().setScrollFocus(filesScrollPane);
        }
      }
    });
  }

}
