package eu.valvavia.officemanagement101.menu;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ImageTextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.company.FinanceCategory;
import eu.valvavia.officemanagement101.cursor.CursorClickListener;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.saving.SaveLoad;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.ExtendedCheckBox;
import eu.valvavia.officemanagement101.ui.MessageCounter;
import eu.valvavia.ohrelay.FeedbackEntry;
import eu.valvavia.ohrelay.OhRelay;

import java.text.DateFormat;

/**
 * System menu.
 */
public class SystemMenu {
    private Stage uiStage;
    private MapScreen mapScreen;

    private OfficeManagement101 program;
    private Runnable mainCloseRunnable;

    /**
     * Builds the debug window and shows it on the window stack. Its controls act directly on the
     * map screen, the player company and the current level. The back button returns to the
     * settings menu.
     */
    public void debugMenu() {
        Table contentWrapperTable = new Table();
        final Window menuWindow = new Window(T.get("MENU_DEBUG_TITLE"), UiSkin.skin, "title_window");
        menuWindow.getTitleLabel().setAlignment(Align.center);
        menuWindow.setMovable(false);
        menuWindow.setKeepWithinStage(false);
        contentWrapperTable.row().spaceBottom(1f).fillX();
        // The window height is capped at 376 and shrunk on short stages, then 45 is taken off. A
        // 300-pixel stage gives min(376, 290) - 45 = 245, and a 600-pixel stage gives 376 - 45 =
        // 331.
        contentWrapperTable.add(menuWindow).prefWidth(240).prefHeight(Math.min(376, uiStage.getHeight() - 10) - 45);

        final Table contentTable = new Table();
        final ScrollPane filesScrollPane = new ScrollPane(contentTable, UiSkin.skin, "title_window");
        filesScrollPane.setOverscroll(false, false);
        // Horizontal scrolling is off and scroll bars never fade, so the debug list scrolls only
        // vertically with a visible bar.
        filesScrollPane.setScrollingDisabled(true, false);
        filesScrollPane.setFadeScrollBars(false);
        filesScrollPane.setCancelTouchFocus(true);
        menuWindow.row().spaceBottom(1f).fill();
        menuWindow.add(filesScrollPane).expand();

        // Debug console
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
            contentTable.row().top().expandX();

            Table consoleTable = new Table();
            final TextButton openConsoleButton = new TextButton(T.get("MENU_DEBUG_DEBUG_CONSOLE_BUTTON"), UiSkin.skin,
                    "title_window_button");
            consoleTable.add(openConsoleButton).spaceRight(1f);
            contentTable.add(consoleTable);
            openConsoleButton.addListener(
                    new CursorClickListener() {
                        public void clicked(InputEvent event, float x, float y) {
                            SoundPlayer.play("button_click");
                            mapScreen.openDebugConsole();
                        }
                    }
            );
        }

        // Show FPS
        contentTable.row().top().expandX();
        Table fpsRowTable = new Table();
        final ExtendedCheckBox fpsCheckBox =
                new ExtendedCheckBox(T.get("MENU_DEBUG_SHOW_FPS_CHECKBOX"), UiSkin.skin);
        // The initial state is copied from the map screen before the listener is attached, so
        // syncing it on open does not call showFPS or hideFPS.
        fpsCheckBox.setChecked(mapScreen.isFPSVisible());
        fpsRowTable.add(fpsCheckBox).expandX().fillX();
        contentTable.add(fpsRowTable).expandX().fillX();
        fpsCheckBox.addListener(
                new ChangeListener() {
                    public void changed(ChangeEvent event, Actor actor) {
                        if (fpsCheckBox.isChecked()) mapScreen.showFPS();
                        else mapScreen.hideFPS();
                    }
                }
        );

        // All furniture
        contentTable.row().top().expandX();
        Table allFurnitureRowTable = new Table();
        final ExtendedCheckBox allFurnitureCheckBox =
                                                           new ExtendedCheckBox(T.get("MENU_DEBUG_FURNITURE_DEBUG"), UiSkin.skin);
        // Same order as the FPS box: set first, listen after, so opening the menu never toggles
        // the furniture mode.
        allFurnitureCheckBox.setChecked(mapScreen.isAllFurnitureEnabled());
        allFurnitureRowTable.add(allFurnitureCheckBox).expandX().fillX();
        contentTable.add(allFurnitureRowTable).expandX().fillX();
        allFurnitureCheckBox.addListener(
                new ChangeListener() {
                    public void changed(ChangeEvent event, Actor actor) {
                        if (allFurnitureCheckBox.isChecked()) mapScreen.enableAllFurniture();
                        else mapScreen.limitFurniture();
                    }
                }
        );

        // Money
        contentTable.row().top().expandX();
        Table moneyRowTable = new Table();
        final TextButton minus10KMoneyButton = new TextButton(T.get("MENU_DEBUG_MINUS_10K_MONEY_BUTTON"), UiSkin.skin, "title_window_button");
        moneyRowTable.add(minus10KMoneyButton).spaceRight(1f);
        final TextButton minusMoneyButton = new TextButton(T.get("MENU_DEBUG_MINUS_MONEY_BUTTON"), UiSkin.skin, "title_window_button");
        moneyRowTable.add(minusMoneyButton).spaceRight(1f);
        final TextButton plusMoneyButton = new TextButton(T.get("MENU_DEBUG_PLUS_MONEY_BUTTON"), UiSkin.skin, "title_window_button");
        moneyRowTable.add(plusMoneyButton).spaceRight(1f);
        final TextButton plus10KMoneyButton = new TextButton(T.get("MENU_DEBUG_PLUS_10K_MONEY_BUTTON"), UiSkin.skin, "title_window_button");
        moneyRowTable.add(plus10KMoneyButton).spaceRight(1f);
        contentTable.add(moneyRowTable);

        // Experience
        contentTable.row().top().expandX();
        Table experienceRowTable = new Table();
        final TextButton minus10ExpButton = new TextButton(T.get("MENU_DEBUG_MINUS_10_EXPERIENCE_BUTTON"), UiSkin.skin, "title_window_button");
        experienceRowTable.add(minus10ExpButton).spaceRight(1f);
        final TextButton minusExpButton = new TextButton(T.get("MENU_DEBUG_MINUS_EXPERIENCE_BUTTON"), UiSkin.skin, "title_window_button");
        experienceRowTable.add(minusExpButton).spaceRight(1f);
        final TextButton plusExpButton = new TextButton(T.get("MENU_DEBUG_PLUS_EXPERIENCE_BUTTON"), UiSkin.skin, "title_window_button");
        experienceRowTable.add(plusExpButton).spaceRight(1f);
        final TextButton plus10ExpButton = new TextButton(T.get("MENU_DEBUG_PLUS_10_EXPERIENCE_BUTTON"), UiSkin.skin, "title_window_button");
        experienceRowTable.add(plus10ExpButton).spaceRight(1f);
        contentTable.add(experienceRowTable);

        // Add CVs
        contentTable.row().top().expandX();
        final TextButton addCVsButton = new TextButton(T.get("MENU_DEBUG_ADD_CVS_BUTTON"), UiSkin.skin, "title_window_button");
        contentTable.add(addCVsButton).spaceTop(1f);

        minus10KMoneyButton.addListener(
                new CursorClickListener() {
                    public void clicked(InputEvent event, float x, float y) {
                        // The click sound and the finance record only happen when subMoney reports
                        // success. A refused withdrawal leaves no trace in the current period.
                        if (mapScreen.getPlayerCompany().subMoney(10000L)) {
                            SoundPlayer.play("button_click");
                            // Withdrawals put the amount in the last argument and deposits put it
                            // in the one before, matching the plus buttons below.
                            mapScreen.getPlayerCompany().getCurrentFinancePeriod()
                                     .add(FinanceCategory.OTHER, "DEBUG", "DEBUG", 0,
                                          10000);
                        }
                    }
                }
        );
        minusMoneyButton.addListener(
                new CursorClickListener() {
                    public void clicked(InputEvent event, float x, float y) {
                        if (mapScreen.getPlayerCompany().subMoney(1000L)) {
                            SoundPlayer.play("button_click");
                            mapScreen.getPlayerCompany().getCurrentFinancePeriod()
                                     .add(FinanceCategory.OTHER, "DEBUG", "DEBUG", 0,
                                          1000);
                        }
                    }
                }
        );
        plusMoneyButton.addListener(
                new CursorClickListener() {
                    public void clicked(InputEvent event, float x, float y) {
                        SoundPlayer.play("button_click");
                        // Deposits are not checked for a result, so they always play the sound and
                        // record the entry.
                        mapScreen.getPlayerCompany().addMoney(1000);
                        mapScreen.getPlayerCompany().getCurrentFinancePeriod()
                                 .add(FinanceCategory.OTHER, "DEBUG", "DEBUG", 1000, 0);
                    }
                }
        );
        plus10KMoneyButton.addListener(
                new CursorClickListener() {
                    public void clicked(InputEvent event, float x, float y) {
                        SoundPlayer.play("button_click");
                        mapScreen.getPlayerCompany().addMoney(10000);
                        mapScreen.getPlayerCompany().getCurrentFinancePeriod()
                                 .add(FinanceCategory.OTHER, "DEBUG", "DEBUG", 10000, 0);
                    }
                }
        );
        minus10ExpButton.addListener(
                new CursorClickListener() {
                    public void clicked(InputEvent event, float x, float y) {
                        SoundPlayer.play("button_click");
                        // Experience changes are not written to any finance period.
                        mapScreen.getPlayerCompany().subExperience(10);
                    }
                }
        );
        minusExpButton.addListener(
                new CursorClickListener() {
                    public void clicked(InputEvent event, float x, float y) {
                        SoundPlayer.play("button_click");
                        mapScreen.getPlayerCompany().subExperience(1);
                    }
                }
        );
        plusExpButton.addListener(
                new CursorClickListener() {
                    public void clicked(InputEvent event, float x, float y) {
                        SoundPlayer.play("button_click");
                        mapScreen.getPlayerCompany().addExperience(1);
                    }
                }
        );
        plus10ExpButton.addListener(
                new CursorClickListener() {
                    public void clicked(InputEvent event, float x, float y) {
                        SoundPlayer.play("button_click");
                        mapScreen.getPlayerCompany().addExperience(10);
                    }
                }
        );
        addCVsButton.addListener(
                new CursorClickListener() {
                    public void clicked(InputEvent event, float x, float y) {
                        SoundPlayer.play("button_click");
                        // Each click adds five random CVs to the current level.
                        for (int i = 0; i < 5; i ++) {
                            mapScreen.campaign.getCurrentLevel().getCvCharacters().addRandom();
                        }
                    }
                }
        );

        // Custom watermark text
        contentTable.row();
        contentTable.add(new Label(
                T.get("MENU_DEBUG_WATERMARK_TEXT_LABEL"),
                UiSkin.skin,
                "title_row"
        )).spaceTop(5f);
        contentTable.row();
        final TextField watermarkTextField = new TextField(
                mapScreen.watermarkText,
                UiSkin.skin,
                "title_window"
        );
        contentTable.add(watermarkTextField).fillX().expandX();
        watermarkTextField.addListener(
                new ChangeListener() {
                    public void changed(ChangeEvent event, Actor actor) {
                        // The stored text follows every edit. The on-screen label is only
                        // rewritten while it is visible.
                        mapScreen.watermarkText = watermarkTextField.getText();
                        if (mapScreen.uiWatermarkLabel.isVisible()) {
                            mapScreen.uiWatermarkLabel.setText(mapScreen.watermarkText);
                        }
                    }
                }
        );

        // Newspaper loader
        contentTable.row();
        // This empty expanding cell pushes the newspaper loader to the bottom of the scroll
        // content.
        contentTable.add().expand();
        Table newspaperLoaderTable = new Table();
        contentTable.row();
        contentTable.add(newspaperLoaderTable).fillX().expandX();
        final TextField newspaperFileNameTextField = new TextField(
                mapScreen.debugNewspaperFileName,
                UiSkin.skin,
                "title_window"
        );
        // The filter and the 32-character limit restrict what can be typed as a file name.
        newspaperFileNameTextField.setTextFieldFilter(SaveLoad.DEBUG_FILENAME_FILTER);
        newspaperFileNameTextField.setMessageText(T.get("MENU_DEBUG_NEWSPAPER_FILE_LABEL"));
        newspaperFileNameTextField.setMaxLength(32);
        final TextButton loadNewspaperButton = new TextButton(
                T.get("MENU_DEBUG_NEWSPAPER_LOAD_BUTTON"),
                UiSkin.skin,
                "title_window_button"
        );
        loadNewspaperButton.addListener(
                new CursorClickListener() {
                    public void clicked(InputEvent event, float x, float y) {
                        // Blank or whitespace-only names are ignored with no sound.
                        if (!newspaperFileNameTextField.getText().trim().isEmpty()) {
                            SoundPlayer.play("button_click");
                            // The trimmed name is stored before the load is tried, so the field
                            // keeps the last attempt even when loading fails.
                            mapScreen.debugNewspaperFileName = newspaperFileNameTextField.getText().trim();
                            if (mapScreen.campaign.getCurrentLevel().addNewspaperFromFile(
                                    null,
                                    mapScreen.debugNewspaperFileName
                            ) != null) {
                                // The menu closes only when the level returns a newspaper. On a
                                // null result the window stays open so the name can be corrected.
                                close(true);
                            }
                        }
                    }
                }
        );
        newspaperLoaderTable.add(newspaperFileNameTextField).fillX().expandX().spaceRight(2f);
        newspaperLoaderTable.add(loadNewspaperButton);

        // Back button
        final ImageButton.ImageButtonStyle backButtonStyle =
                new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
        // The style was copied from the skin's "title_window" style above, so setting an icon here
        // does not change that shared style.
        backButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_back");
        final ImageButton backButton = new ImageButton(backButtonStyle);
        backButton.addListener(
                new CursorClickListener() {
                    public void clicked(InputEvent event, float x, float y) {
                        SoundPlayer.play("button_click");
                        // The action returns true, so it completes after one run. The settings
                        // menu opens once the window stack has been hidden.
                        hideWindowStack(
                                new Action() {
                                    @Override
                                    public boolean act(float delta) {
                                        settingsMenu();
                                        return true;
                                    }
                                }
                        );
                    }
                }
        );
        Hover.tooltip(backButton, T.get("MENU_DEBUG_TOOLTIP_BACK"));

        Table windowButtonTable = new Table();
        menuWindow.row().spaceBottom(1f).fillX();
        menuWindow.add(windowButtonTable).expandX().padLeft(2f).padRight(2f);

        windowButtonTable.add(backButton).spaceRight(5f);

        windowButtonTable.add().expandX();

        // When this runnable runs, the scroll pane may no longer be on a stage. Scroll focus is
        // only set if it still is.
        showWindowStack(
                contentWrapperTable,
                new Runnable() {
                    public void run() {
                        if (filesScrollPane.getStage() != null) {
                            filesScrollPane.getStage().setScrollFocus(filesScrollPane);
                        }
                    }
                }
        );
    }

    /**
     * Lists previously sent feedback entries with their new-reply counts and offers a button for
     * new feedback. Back returns to the main menu.
     */
    public void feedbackMenu() {
        // With no sent entries there is nothing to list, so the send form opens directly.
        if (OhRelay.getEntries().size <= 0) {
            sendFeedbackMenu();
        } else {
            Table contentWrapperTable = new Table();
            final Window menuWindow = new Window(T.get("MENU_FEEDBACK_TITLE"), UiSkin.skin, "title_window");
            menuWindow.getTitleLabel().setAlignment(Align.center);
            menuWindow.setMovable(false);
            menuWindow.setKeepWithinStage(false);
            contentWrapperTable.row().spaceBottom(1f).fillX();
            contentWrapperTable.add(menuWindow).prefWidth(240).prefWidth(240)
                               .prefHeight(Math.min(376, uiStage.getHeight() - 10) - 45);

            // Contents
            final Table contentTable = new Table(UiSkin.skin);
            // The new-feedback button, the sent-entries table and a filler cell each take a row of
            // this table.
            contentTable.row().spaceBottom(10f);

            // Button for giving new feedback
            final ImageTextButton.ImageTextButtonStyle newFeedbackButtonStyle =
                    new ImageTextButton.ImageTextButtonStyle(
                            UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class)
                    );
            // This is a copy of the skin style, so the feedback icon applies to this button only.
            newFeedbackButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("feedback");
            ImageTextButton newFeedbackButton = new ImageTextButton(T.get("MENU_FEEDBACK_GIVE_MORE_FEEDBACK"),
                                                                    newFeedbackButtonStyle);
            newFeedbackButton.getLabel().setAlignment(Align.left);
            newFeedbackButton.getLabelCell().expandX().fillX();
            newFeedbackButton.addListener(
                    new CursorClickListener() {
                        public void clicked(InputEvent event, float x, float y) {
                            SoundPlayer.play("button_click");
                            hideWindowStack(
                                    new Action() {
                                        @Override
                                        public boolean act(float delta) {
                                            sendFeedbackMenu();
                                            return true;
                                        }
                                    }
                            );
                        }
                    }
            );
            contentTable.add(newFeedbackButton).fillX().expandX();
            contentTable.row();

            // Table for sent feedback entries
            final Table sentFeedbackMenuTable = new Table(UiSkin.skin);
            sentFeedbackMenuTable.setBackground("title_subsection_bg");
            sentFeedbackMenuTable.row();
            final Label gameControlsSubTitle = new Label(
                    T.get("MENU_SENT_FEEDBACK_HEADER_TITLE"),
                    UiSkin.skin,
                    "title_subheader"
            );
            gameControlsSubTitle.setAlignment(Align.center);
            // The negative side padding lets the header extend one pixel past each side of the
            // subsection background.
            sentFeedbackMenuTable.add(gameControlsSubTitle)
                                 .expandX().fillX().spaceBottom(1f).padLeft(-1f).padRight(-1f);

            // One formatter is shared by all entries: short date and short time in the locale
            // returned by T.
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, T.getLocale());
            for (final FeedbackEntry feedbackEntry : OhRelay.getEntries()) {
                // Each entry builds its own style copy, so setting imageUp on it never touches the
                // skin's shared style.
                final ImageTextButton.ImageTextButtonStyle feedbackEntryButtonStyle =
                        new ImageTextButton.ImageTextButtonStyle(
                                UiSkin.skin.get("title_button_next_page", ImageTextButton.ImageTextButtonStyle.class)
                        );
                feedbackEntryButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("feedback");
                // Entries without a date show only their type. When a date is present, two spaces
                // separate it from the type.
                String dateText = "";
                if (feedbackEntry.getDate() != null) {
                    dateText = df.format(feedbackEntry.getDate()) + "  ";
                }
                ImageTextButton feedbackEntryButton = new ImageTextButton(dateText + feedbackEntry.getType().toString(),
                                                                          feedbackEntryButtonStyle);
                feedbackEntryButton.getLabel().setAlignment(Align.left);
                feedbackEntryButton.getLabelCell().expandX().fillX();
                // The counter shows how many new replies this entry has.
                feedbackEntryButton.add(new MessageCounter(
                        UiSkin.skin,
                        "message_count_bg",
                        "message_count_digit",
                        feedbackEntry.getNewRepliesCount()
                ));
                sentFeedbackMenuTable.row().padBottom(1f);
                sentFeedbackMenuTable.add(feedbackEntryButton).fillX().expandX();
                // The loop variable is final and captured here, so each button opens its own
                // entry.
                feedbackEntryButton.addListener(
                        new CursorClickListener() {
                            public void clicked(InputEvent event, float x, float y) {
                                SoundPlayer.play("button_click");
                                hideWindowStack(
                                        new Action() {
                                            @Override
                                            public boolean act(float delta) {
                                                sentFeedbackMenu(feedbackEntry);
                                                return true;
                                            }
                                        }
                                );
                            }
                        }
                );
            }
            contentTable.add(sentFeedbackMenuTable).fillX().expandX();
            contentTable.row();
            // The expanding empty row keeps the buttons at the top when the list is shorter than
            // the window.
            contentTable.add().expandY().fillY();

            // Scroll pane for all the above
            final ScrollPane contentScrollPane = new ScrollPane(contentTable, UiSkin.skin, "title_window");
            contentScrollPane.setOverscroll(false, false);
            // Only vertical scrolling is allowed. Scroll bars stay visible, and the scroll pane
            // can cancel touch focus on its children.
            contentScrollPane.setScrollingDisabled(true, false);
            contentScrollPane.setFadeScrollBars(false);
            contentScrollPane.setCancelTouchFocus(true);
            menuWindow.row().spaceBottom(1f).fill();
            menuWindow.add(contentScrollPane).expand();

            // Back button
            final ImageButton.ImageButtonStyle backButtonStyle =
                    new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window", Button.ButtonStyle.class));
            backButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_back");
            final ImageButton backButton = new ImageButton(backButtonStyle);
            backButton.addListener(
                    new CursorClickListener() {
                        public void clicked(InputEvent event, float x, float y) {
                            SoundPlayer.play("button_click");
                            hideWindowStack(
                                    new Action() {
                                        @Override
                                        public boolean act(float delta) {
                                            // Going back rebuilds the main menu from the stored
                                            // program and close runnable, passing false as the
                                            // third argument.
                                            mainMenu(program, mainCloseRunnable, false);
                                            return true;
                                        }
                                    }
                            );
                        }
                    }
            );
            Hover.tooltip(backButton, T.get("MENU_FEEDBACK_TOOLTIP_BACK"));

            Table windowButtonTable = new Table();
            menuWindow.row().spaceBottom(1f).fillX();
            menuWindow.add(windowButtonTable).expandX().padLeft(2f).padRight(2f);

            windowButtonTable.add(backButton);

            windowButtonTable.add().expandX();

            // When the window stack is shown, the content gets scroll focus so wheel scrolling
            // works without clicking it first.
            showWindowStack(
                    contentWrapperTable,
                    new Runnable() {
                        public void run() {
                            if (contentScrollPane.getStage() != null) {
                                contentScrollPane.getStage().setScrollFocus(contentScrollPane);
                            }
                        }
                    }
            );
        }
    }

    /**
     * The send form opens with the type name of the relay's temporary entry.
     */
    public void sendFeedbackMenu() {
        sendFeedbackMenu(OhRelay.getTemporaryEntry().getType().name());
    }
}
