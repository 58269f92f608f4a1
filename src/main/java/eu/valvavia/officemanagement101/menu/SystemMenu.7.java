package eu.valvavia.officemanagement101.menu;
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
import com.badlogic.gdx.utils.Array;
import eu.valvavia.officemanagement101.cursor.CursorClickListener;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.settings.Settings;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.MusicPlayer;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.RadioListTable;
import java.util.Locale;

public class SystemMenu {

	private Stage uiStage;
	private MusicPlayer musicPlayer;
	
	/**
	 * Settings menu
	 */
	
	public void settingsSoundMenu() {
		// Bind content table to window
		Table contentTable = new Table();
		
		// Add window
		Window menuWindow = new Window(T.get("MENU_SOUND_SETTINGS_TITLE"), UiSkin.skin, "title_window");
		menuWindow.getTitleLabel().setAlignment(Align.center);
		// The window cannot be dragged. It is also not clamped to the stage, so its size comes
		// only from the layout height above.
		menuWindow.setMovable(false);
		menuWindow.setKeepWithinStage(false);
		contentTable.row().spaceBottom(1).fillX();
		// The height follows the stage but is capped. A 300 px stage gives min(376, 290) - 45 =
		// 245. Any stage of 386 px or more gives 376 - 45 = 331.
		contentTable.add(menuWindow).prefWidth(240).prefHeight(Math.min(376, this.uiStage.getHeight() - 10) - 45);

		// Add settings
		Table settingsTable = new Table();
		
		// Create custom input listener to prevent touching through actor onto parent
		InputListener stopTouchDown = new InputListener() {
		    // Calling stop() keeps the touch from bubbling up to parents such as the scroll pane,
		    // so dragging a slider does not also drag the list. Other listeners on the same slider
		    // still run. Returning false means this listener does not take touch focus.
		    public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
		        event.stop();
		        return false;
		    }
		};

		// Add global volume option
		settingsTable.row();
		Table globalVolumeTable = new Table();
		globalVolumeTable.add(new Label(T.get("MENU_SOUND_SETTINGS_GLOBAL_VOLUME_LABEL"), UiSkin.skin, "title_row")).spaceRight(5);
		final Label globalVolumeValueLabel = new Label(T.get("MENU_SOUND_SETTINGS_VOLUME_VALUE", Settings.getGlobalVolume()), UiSkin.skin, "title_secondary_row");
		globalVolumeTable.add(globalVolumeValueLabel);
		globalVolumeTable.add().expandX().fillX();
		settingsTable.add(globalVolumeTable).expandX().fillX();
		settingsTable.row();
		// The range is 0 to 100 in whole steps, which matches the division by 100 in the listeners
		// and the rounding on save.
		final Slider globalVolumeSlider = new Slider(0f, 100f, 1f, false, UiSkin.skin, "title_window");
		globalVolumeSlider.setValue(Settings.getGlobalVolume());
		settingsTable.add(globalVolumeSlider).expandX().fillX().spaceBottom(5);
		globalVolumeSlider.addListener(stopTouchDown);

		// Add music volume option
		settingsTable.row();
		Table musicVolumeTable = new Table();
		musicVolumeTable.add(new Label(T.get("MENU_SOUND_SETTINGS_MUSIC_VOLUME_LABEL"), UiSkin.skin, "title_row")).spaceRight(5);
		final Label musicVolumeValueLabel = new Label(T.get("MENU_SOUND_SETTINGS_VOLUME_VALUE", Settings.getMusicVolume()), UiSkin.skin, "title_secondary_row");
		musicVolumeTable.add(musicVolumeValueLabel);
		musicVolumeTable.add().expandX().fillX();
		settingsTable.add(musicVolumeTable).expandX().fillX();
		settingsTable.row();
		final Slider musicVolumeSlider = new Slider(0f, 100f, 1f, false, UiSkin.skin, "title_window");
		musicVolumeSlider.setValue(Settings.getMusicVolume());
		settingsTable.add(musicVolumeSlider).expandX().fillX().spaceBottom(5);
		musicVolumeSlider.addListener(stopTouchDown);

		// Add interface sound volume option
		settingsTable.row();
		Table interfaceSoundVolumeTable = new Table();
		interfaceSoundVolumeTable.add(new Label(T.get("MENU_SOUND_SETTINGS_INTERFACE_SOUND_VOLUME_LABEL"), UiSkin.skin, "title_row")).spaceRight(5);
		final Label interfaceSoundVolumeValueLabel = new Label(T.get("MENU_SOUND_SETTINGS_VOLUME_VALUE", Settings.getInterfaceSoundVolume()), UiSkin.skin, "title_secondary_row");
		interfaceSoundVolumeTable.add(interfaceSoundVolumeValueLabel);
		interfaceSoundVolumeTable.add().expandX().fillX();
		settingsTable.add(interfaceSoundVolumeTable).expandX().fillX();
		settingsTable.row();
		final Slider interfaceSoundVolumeSlider = new Slider(0f, 100f, 1f, false, UiSkin.skin, "title_window");
		interfaceSoundVolumeSlider.setValue(Settings.getInterfaceSoundVolume());
		settingsTable.add(interfaceSoundVolumeSlider).expandX().fillX().spaceBottom(5);
		interfaceSoundVolumeSlider.addListener(stopTouchDown);

		// Add sound volume option
		settingsTable.row();
		Table soundVolumeTable = new Table();
		soundVolumeTable.add(new Label(T.get("MENU_SOUND_SETTINGS_SOUND_VOLUME_LABEL"), UiSkin.skin, "title_row")).spaceRight(5);
		final Label soundVolumeValueLabel = new Label(T.get("MENU_SOUND_SETTINGS_VOLUME_VALUE", Settings.getSoundVolume()), UiSkin.skin, "title_secondary_row");
		soundVolumeTable.add(soundVolumeValueLabel);
		soundVolumeTable.add().expandX().fillX();
		settingsTable.add(soundVolumeTable).expandX().fillX();
		settingsTable.row();
		final Slider soundVolumeSlider = new Slider(0f, 100f, 1f, false, UiSkin.skin, "title_window");
		soundVolumeSlider.setValue(Settings.getSoundVolume());
		settingsTable.add(soundVolumeSlider).expandX().fillX().spaceBottom(5);
		soundVolumeSlider.addListener(stopTouchDown);

		// Add ambient sound volume option
		settingsTable.row();
		Table ambientSoundVolumeTable = new Table();
		ambientSoundVolumeTable.add(new Label(T.get("MENU_SOUND_SETTINGS_AMBIENT_SOUND_VOLUME_LABEL"), UiSkin.skin, "title_row")).spaceRight(5);
		final Label ambientSoundVolumeValueLabel = new Label(T.get("MENU_SOUND_SETTINGS_VOLUME_VALUE", Settings.getAmbientSoundVolume()), UiSkin.skin, "title_secondary_row");
		ambientSoundVolumeTable.add(ambientSoundVolumeValueLabel);
		ambientSoundVolumeTable.add().expandX().fillX();
		settingsTable.add(ambientSoundVolumeTable).expandX().fillX();
		settingsTable.row();
		final Slider ambientSoundVolumeSlider = new Slider(0f, 100f, 1f, false, UiSkin.skin, "title_window");
		ambientSoundVolumeSlider.setValue(Settings.getAmbientSoundVolume());
		settingsTable.add(ambientSoundVolumeSlider).expandX().fillX().spaceBottom(5);
		ambientSoundVolumeSlider.addListener(stopTouchDown);

		//Expand empty space to fill up
		settingsTable.row().expandY().fillY();
		// This empty cell takes up the spare height, so the rows stay at the top when the pane is
		// taller than its content.
		settingsTable.add().expandY().fillY();

        // Embed settings into scroll pane
	    final ScrollPane filesScrollPane = new ScrollPane(settingsTable, UiSkin.skin, "title_window");
	    filesScrollPane.setOverscroll(false, false);
	    // Only vertical scrolling is allowed. Overscroll is off, and the scroll bars stay visible
	    // instead of fading.
	    filesScrollPane.setScrollingDisabled(true, false);
	    filesScrollPane.setFadeScrollBars(false);
	    // When the pane starts scrolling it cancels other touch focus. The sliders avoid this
	    // because their touch-down events are stopped before reaching the pane.
	    filesScrollPane.setCancelTouchFocus(true);

	    // Bind scroll pane to window
	    menuWindow.row().spaceBottom(1).fill();
	    menuWindow.add(filesScrollPane).expand();

		// Preview change on slider
	    globalVolumeSlider.addListener(new ChangeListener() {
	    	@Override
	    	public void changed (ChangeEvent event, Actor actor) {
	    		// Casting to int truncates, while saving uses MathUtils.round. With a step of 1
	    		// both give the same number.
	    		globalVolumeValueLabel.setText(T.get("MENU_SOUND_SETTINGS_VOLUME_VALUE", (int) globalVolumeSlider.getValue()));
				// The global slider scales every channel, so all four are reapplied from the
				// current, unsaved slider values. Dividing by 100 maps the 0..100 slider to 0..1,
				// so 75 becomes 0.75.
				musicPlayer.setVolume(musicVolumeSlider.getValue() / 100, globalVolumeSlider.getValue() / 100);
				SoundPlayer.setEnvironmentVolume(soundVolumeSlider.getValue() / 100, globalVolumeSlider.getValue() / 100);
				SoundPlayer.setInterfaceVolume(interfaceSoundVolumeSlider.getValue() / 100, globalVolumeSlider.getValue() / 100);
				SoundPlayer.setAmbientVolume(ambientSoundVolumeSlider.getValue() / 100, globalVolumeSlider.getValue() / 100);
				SoundPlayer.play("menu");
	        }
	    });
	    globalVolumeSlider.addListener(new CursorClickListener());

	    // Preview change on slider
	    musicVolumeSlider.addListener(new ChangeListener() {
	    	@Override
	    	public void changed (ChangeEvent event, Actor actor) {
	    		musicVolumeValueLabel.setText(T.get("MENU_SOUND_SETTINGS_VOLUME_VALUE", (int) musicVolumeSlider.getValue()));
	    		// Music volume always takes both the music and the global slider, so changing one
	    		// keeps the other's current value.
	    		musicPlayer.setVolume(musicVolumeSlider.getValue() / 100, globalVolumeSlider.getValue() / 100);
	        }
	    });
	    musicVolumeSlider.addListener(new CursorClickListener());

	    // Preview change on slider
	    soundVolumeSlider.addListener(new ChangeListener() {
	    	@Override
	    	public void changed (ChangeEvent event, Actor actor) {
	    		soundVolumeValueLabel.setText(T.get("MENU_SOUND_SETTINGS_VOLUME_VALUE", (int) soundVolumeSlider.getValue()));
	    		SoundPlayer.setEnvironmentVolume(soundVolumeSlider.getValue() / 100, globalVolumeSlider.getValue() / 100);
	    		// Each channel previews with its own playback call, so the user hears the channel
	    		// being changed.
	    		SoundPlayer.playEnvironment("menu", 0f, false);
	        }
	    });
	    soundVolumeSlider.addListener(new CursorClickListener());

	    // Preview change on slider
	    interfaceSoundVolumeSlider.addListener(new ChangeListener() {
	    	@Override
	    	public void changed (ChangeEvent event, Actor actor) {
	    		interfaceSoundVolumeValueLabel.setText(T.get("MENU_SOUND_SETTINGS_VOLUME_VALUE", (int) interfaceSoundVolumeSlider.getValue()));
	    		SoundPlayer.setInterfaceVolume(interfaceSoundVolumeSlider.getValue() / 100, globalVolumeSlider.getValue() / 100);
	    		SoundPlayer.play("menu");
	        }
	    });
	    interfaceSoundVolumeSlider.addListener(new CursorClickListener());

	    // Preview change on slider
	    ambientSoundVolumeSlider.addListener(new ChangeListener() {
	    	@Override
	    	public void changed (ChangeEvent event, Actor actor) {
	    		ambientSoundVolumeValueLabel.setText(T.get("MENU_SOUND_SETTINGS_VOLUME_VALUE", (int) ambientSoundVolumeSlider.getValue()));
	    		SoundPlayer.setAmbientVolume(ambientSoundVolumeSlider.getValue() / 100, globalVolumeSlider.getValue() / 100);
	    		SoundPlayer.playAmbientOnce("menu");
	        }
	    });
	    ambientSoundVolumeSlider.addListener(new CursorClickListener());

		// Add confirm button
	    ImageButton.ImageButtonStyle saveButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
	    saveButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_confirm");
		ImageButton saveButton = new ImageButton(saveButtonStyle);
		saveButton.addListener(new CursorClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				// Apply settings
				Settings.setGlobalVolume(MathUtils.round(globalVolumeSlider.getValue()));
				Settings.setSoundVolume(MathUtils.round(soundVolumeSlider.getValue()));
				Settings.setInterfaceSoundVolume(MathUtils.round(interfaceSoundVolumeSlider.getValue()));
				Settings.setAmbientSoundVolume(MathUtils.round(ambientSoundVolumeSlider.getValue()));
				SoundPlayer.updateVolume();
				Settings.setMusicVolume(MathUtils.round(musicVolumeSlider.getValue()));
				musicPlayer.updateVolume();

				// Settings are saved only after every value has been set.
				Settings.save();

				// The next menu and the confirmation dialog are built inside the action passed to
				// hideWindowStack, not straight away. Returning true finishes the action after one
				// run.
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
		Hover.tooltip(saveButton, T.get("MENU_SOUND_SETTINGS_TOOLTIP_SAVE"));

		// Add back button
	    ImageButton.ImageButtonStyle backButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
	    backButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_back");
		ImageButton backButton = new ImageButton(backButtonStyle);
		backButton.addListener(new CursorClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				hideWindowStack(new Action() {
					@Override
					public boolean act(float delta) {
						// Reset settings
						SoundPlayer.updateVolume();
						musicPlayer.updateVolume();

						settingsMenu();
						return true;
					}
				});
			}
		});
		Hover.tooltip(backButton, T.get("MENU_SOUND_SETTINGS_TOOLTIP_BACK"));
		
		// Add buttons to window
		final Table windowButtonTable = new Table();
		menuWindow.row().spaceBottom(1).fillX();
		menuWindow.add(windowButtonTable).expandX().padLeft(2).padRight(2);
		// An empty expanding cell between the two buttons pushes back to the left edge and save to
		// the right.
		windowButtonTable.add(backButton).spaceRight(1);
		windowButtonTable.add().expandX();
		windowButtonTable.add(saveButton);

		// Show content
		showWindowStack(contentTable, new Runnable() {
			@Override
			public void run() {
				// Fix scrolling
			    if (filesScrollPane.getStage() != null)
			    	filesScrollPane.getStage().setScrollFocus(filesScrollPane);
			}
		});		
	}

	public void settingsLanguageMenu() {
		// Bind content table to window
		Table contentWrapperTable = new Table();
		
		// Add window
		Window menuWindow = new Window(T.get("MENU_LANGUAGE_SETTINGS_TITLE"), UiSkin.skin, "title_window");
		menuWindow.getTitleLabel().setAlignment(Align.center);
		menuWindow.setMovable(false);
		menuWindow.setKeepWithinStage(false);
		contentWrapperTable.row().spaceBottom(1).fillX();
		// This uses the same height rule as the sound menu: min(376, stage height - 10) - 45.
		contentWrapperTable.add(menuWindow).prefWidth(240).prefHeight(Math.min(376, this.uiStage.getHeight() - 10) - 45);

		// Add content table holding the locale list
		final Table contentTable = new Table();
		
		// The locales are copied into a typed libGDX Array before the entries are built.
		Array<Locale> locales = new Array<Locale>(Locale.class);
		for (Locale locale : T.getAllLocales())
			locales.add(locale);
		// The current locale is passed in, so the list opens with the active language selected.
		final RadioListTable<Locale> localeRadioListTable = new RadioListTable<Locale>(T.getLocale());
		
		// Add one entry per locale
		localeRadioListTable.row();
		for (Locale locale : locales) {
			Table entryContentTable = new Table();
			// Each language name is shown in its own language, for example German as "Deutsch".
			entryContentTable.add(new Label(locale.getDisplayLanguage(locale), UiSkin.skin, "title_row")).expandX().fillX();
			// A new row is started before each entry, so every locale sits on its own line.
			localeRadioListTable.row();
			localeRadioListTable.addEntry(locale, entryContentTable).expandX().fillX();
		}

		// Add locale list to content table
		contentTable.row();
		contentTable.add(localeRadioListTable).expandX().fillX().spaceTop(5).spaceBottom(5);
		
		//Expand empty space to fill up
		contentTable.row();
		contentTable.add().expandY().fillY();

        // Embed locale list into scroll pane
	    final ScrollPane filesScrollPane = new ScrollPane(contentTable, UiSkin.skin, "title_window");
	    filesScrollPane.setOverscroll(false, false);
	    filesScrollPane.setScrollingDisabled(true, false);
	    filesScrollPane.setFadeScrollBars(false);
	    filesScrollPane.setCancelTouchFocus(true);

	    // Bind scroll pane to window
	    menuWindow.row().spaceBottom(1).fill();
	    menuWindow.add(filesScrollPane).expand();

		// Add okay button
	    ImageButton.ImageButtonStyle okayButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
	    okayButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_confirm");
		ImageButton okayButton = new ImageButton(okayButtonStyle);
		okayButton.addListener(new CursorClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				// Apply settings
				Settings.language = localeRadioListTable.getSelected().toString();

				// The save happens before the window stack is hidden, so the value is written even
				// if the follow-up menu fails to build.
				Settings.save();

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
		Hover.tooltip(okayButton, T.get("MENU_LANGUAGE_SETTINGS_TOOLTIP_SAVE"));

		// Add back button
	    ImageButton.ImageButtonStyle backButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
	    backButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_back");
		ImageButton backButton = new ImageButton(backButtonStyle);
		backButton.addListener(new CursorClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				hideWindowStack(new Action() {
					@Override
					public boolean act(float delta) {						
						// Back writes nothing, so the stored language stays as it was.
						settingsMenu();
						return true;
					}
				});
			}
		});
		Hover.tooltip(backButton, T.get("MENU_LANGUAGE_SETTINGS_TOOLTIP_BACK"));
		
		// Add buttons to window
		final Table windowButtonTable = new Table();
		menuWindow.row().spaceBottom(1).fillX();
		menuWindow.add(windowButtonTable).expandX().padLeft(2).padRight(2);
		windowButtonTable.add(backButton);
		windowButtonTable.add().expandX();
		windowButtonTable.add(okayButton);

		// Show content
		showWindowStack(contentWrapperTable, new Runnable() {
			@Override
			public void run() {
				// Fix scrolling
			    if (filesScrollPane.getStage() != null)
			    	filesScrollPane.getStage().setScrollFocus(filesScrollPane);
			}
		});
	}
}
