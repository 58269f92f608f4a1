/*
 * Shows a newspaper as a popup inside the map screen's UI: a title bar with a pause toggle and
 * close button, a date line, a letter-spaced headline, up to three fixed-width text columns with
 * photographs placed among them, and page buttons. The constructor calls init, which builds the
 * outer window and the empty content table and may start an entrance animation. It then calls
 * drawTab, which clears the content table and has setContents fill it for the current pageNr; the
 * page buttons change pageNr and call drawTab again. setContents seeds the shared MathUtils random
 * generator from the headline and date while it lays out the page, then reseeds it randomly. close
 * runs the caller's close runnable after the base close.
 */
package eu.valvavia.officemanagement101.menu;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.markup.MarkupParser;
import eu.valvavia.officemanagement101.newspaper.Newspaper;
import eu.valvavia.officemanagement101.newspaper.NewspaperImageAlignment;
import eu.valvavia.officemanagement101.settings.Settings;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.HorizontalGroup;
import eu.valvavia.officemanagement101.ui.IconButton;
import eu.valvavia.officemanagement101.ui.PlaceholderWidget;
import eu.valvavia.officemanagement101.ui.WrappingGroup;

import java.util.Random;

public class NewspaperPopup extends PopupBase {

    /**
     * Width of each of the three body columns, used for the column tables, their wrapping groups
     * and the photograph wrappers, so text wraps and images sit at one shared width.
     */
    private static final float NEWSPAPER_COLUMN_WIDTH = 95f;

    private Newspaper newspaper;
    private Runnable closeRunnable;
    /**
     * One-based page index; the previous and next buttons are only added while pageNr is above 1
     * or below the page count, which keeps it within 1..getPageCount().
     */
    private int pageNr;
    private MarkupParser markupParser;
    private boolean animate;


    /**
     * Create a popup showing the provided newspaper;
     *
     * @param wrapperTable the table of the main ui where the popup is wrapped into
     * @param newspaper    the newspaper to display
     * @param mapScreen    the mapscreen which the popup is a part of
     * @param closeRunnable runnable to be run when the popup is closed
     * @param animate true if popup should animate and false otherwise
     */
    public NewspaperPopup(Table wrapperTable, MapScreen mapScreen, Newspaper newspaper, Runnable closeRunnable, boolean animate) {
        this.newspaper = newspaper;
        this.closeRunnable = closeRunnable;
        this.pageNr = 1;
        this.markupParser =
                new MarkupParser(mapScreen, UiSkin.skin.getColor("newspaper_brown"), UiSkin.skin.getColor("dark_blue"));
        // Must be assigned before init runs, because init reads it to decide on the entrance
        // animation.
        this.animate = animate;
        // init creates contentTable, so drawTab, which clears and refills it, has to come after.
        init(mapScreen, wrapperTable, "newspaper");
        drawTab();
    }

    @Override
    public void setContents(String tabId) {
        // Mark newspaper as read.
        newspaper.setNew(false);

        Table titleTable = new Table(UiSkin.skin);
           IconButton pauseButton = new IconButton("pause", UiSkin.skin, "icon_toggle");
        pauseButton.setChecked(Settings.pauseGameOnNewspaper);
        Hover.tooltip(pauseButton, T.get("POPUP_NEWSPAPER_PAUSE_TOGGLE_TOOLTIP"));
        pauseButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                SoundPlayer.play("button_click");
                // The toggle writes straight into the global setting and saves it at once; it does
                // not change the pause state of the popup now showing.
                Settings.pauseGameOnNewspaper = pauseButton.isChecked();
                Settings.save();
            }
        });
        titleTable.add(pauseButton).top().left();
        // The empty expanding cells on both sides of the logo centre it between the pause toggle
        // and the close button.
        titleTable.add().expandX();
        titleTable.add(new Image(UiSkin.skin, "newspaper_logo")).spaceRight(10f).padTop(2f);
        titleTable.add().expandX();
        ImageButton closeButton = new ImageButton(UiSkin.skin, "newspaper_close_button");
        closeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                close();
            }
        });

        titleTable.add(closeButton).top().right();
        contentTable.row().top().left().expandX().fillX();
        contentTable.add(titleTable);

        contentTable.row().top().left().expandX().fillX();
        Table dateTable = new Table(UiSkin.skin);
        // Renders as the day of week, a comma and the date's string form, in the newspaper label
        // style.
        dateTable.add(new Label(newspaper.getDate().getDayOfWeek() + ", " + newspaper.getDate().toString(), UiSkin.skin, "newspaper"));
        dateTable.add().expandX();
        contentTable.add(dateTable).padLeft(4f).padRight(4f);

        contentTable.row().top().left().expandX().fillX();
        contentTable.add(new Image(UiSkin.skin, "newspaper_horizontal_separator")).padLeft(4f).padRight(4f);

        // Add headline.
        String headline =
                new String(T.get(newspaper.getHeadline(), newspaper.getTextParameters())).toUpperCase(T.getLocale());
        if (newspaper.getPageCount() > 1) {
            // With several pages the page position is appended, e.g. page 2 of 3 gives "HEADLINE
            // (2/3)".
            headline += " (" + pageNr + "/" + newspaper.getPageCount() + ")";
        }
        // Putting a space after every character makes the markup parser produce one actor per
        // letter; a word gap becomes three spaces (letter+space, space+space) and is swapped for a
        // SPACE:2 marker. In this copy each uppercase G is drawn as a UI image instead of a font
        // glyph.
        String headline1 =
                headline.replaceAll("(.)", "$1 ").replaceAll("G ", "<IMAGE_UI:font_uppercase_g> ").replaceAll("   ",
                        " <SPACE:2> ");
        // The second copy leaves a SPACE:6 gap wherever the first shows the G image, so the G is
        // drawn only once.
        String headline2 =
                headline.replaceAll("(.)", "$1 ").replaceAll("G ", "<SPACE:6> ").replaceAll("   ", " <SPACE:2> ");
        HorizontalGroup headlineGroup1 = markupParser.getMarkupHorizontalGroup(headline1, "default");
        headlineGroup1.space(1f);
        HorizontalGroup headlineGroup2 = markupParser.getMarkupHorizontalGroup(headline2, "default");
        headlineGroup2.space(1f);
        // The stack overlays both headline copies; the 1-wide empty cell in front of the second
        // shifts it one unit to the right of the first.
        Stack headlineStack = new Stack();
        headlineStack.add(headlineGroup1);
        Table headlineLabel2WrapperTable = new Table();
        headlineLabel2WrapperTable.add().width(1f);
        headlineLabel2WrapperTable.add(headlineGroup2);
        headlineStack.add(headlineLabel2WrapperTable);

        contentTable.row().top().left().expandX();
        contentTable.add(headlineStack).padLeft(5f).padRight(5f).spaceTop(1f).spaceBottom(1f);

        // Add three columns for body content.
        Table newspaperContentTable = new Table(UiSkin.skin);
        // Each column table starts with one wrapping group; every line-break token later appends a
        // fresh wrapping group as a new row, so paragraphs start on their own line.
        Table[] newspaperContentTables = new Table[3];
        newspaperContentTables[0] = new Table(UiSkin.skin);
        newspaperContentTable.add(newspaperContentTables[0]).expandY().fillY().width(NEWSPAPER_COLUMN_WIDTH).spaceRight(8f);
        newspaperContentTables[1] = new Table(UiSkin.skin);
        newspaperContentTable.add(newspaperContentTables[1]).expandY().fillY().width(NEWSPAPER_COLUMN_WIDTH).spaceRight(8f);
        newspaperContentTables[2] = new Table(UiSkin.skin);
        newspaperContentTable.add(newspaperContentTables[2]).expandY().fillY().width(NEWSPAPER_COLUMN_WIDTH);
        WrappingGroup[] contentWrappingGroups = new WrappingGroup[3];
        for (int i = 0; i < contentWrappingGroups.length; i++) {
            contentWrappingGroups[i] = new WrappingGroup();
            contentWrappingGroups[i].spaceHorizontal(2f);
            contentWrappingGroups[i].setWidth(NEWSPAPER_COLUMN_WIDTH);
            newspaperContentTables[i].add(contentWrappingGroups[i]).width(NEWSPAPER_COLUMN_WIDTH);
        }
        int column = 0;
        int imageNr = 0;
        // Each photograph is centred between two expanding cells in a clipped table. Its wrapper
        // height is the image height plus padding, rounded up to a multiple of 15 and capped at
        // 105. For example, 50 gives ceil(3.33)*15 = 60, and 110 gives 120, capped to 105.
        TextureRegion[] imageTextureRegions =
                newspaper.getImages(pageNr, mapScreen.campaign.getCurrentLevel());
        NewspaperImageAlignment imageAlignment = newspaper.getImageAlignement(pageNr);
        Array<Actor> imageWrapperActors = new Array<>(Actor.class);
        for (TextureRegion imageTextureRegion : imageTextureRegions) {
            Table photographWrapperTable = new Table(UiSkin.skin);
            Table photographTable = new Table(UiSkin.skin);
            photographTable.setClip(true);
            photographTable.setBackground("newspaper_photo_bg");
            Image photographImage = new Image(new TextureRegionDrawable(imageTextureRegion));
            photographTable.add().expand();
            photographTable.add(photographImage).width(photographImage.getPrefWidth()).height(photographImage.getPrefHeight());
            photographTable.add().expand();
            photographWrapperTable.add(photographTable).width(NEWSPAPER_COLUMN_WIDTH)
                    .height(Math.min(105, (MathUtils.ceil(
                            (photographImage.getHeight() + photographTable.getPadTop() + photographTable.getPadBottom()) / 15) *
                            15)));
            imageWrapperActors.add(photographWrapperTable);

            // Only the first three images are used; any further ones are ignored.
            if (imageWrapperActors.size >= 3) {
                // Stop at 3 images.
                break;
            }
        }

        // Use the same seed for the random number generator, in order to be consistent when the
        // newspaper is redrawn. The seed is taken from the newspaper content.
        int hash = 1;
        // Same 31-multiplier combination as a typical hashCode, so the same headline and date
        // always give the same seed and a redraw picks the same random column.
        hash = hash * 31 + newspaper.getHeadline().hashCode();
        hash = hash * 31 + newspaper.getDate().hashCode();
        MathUtils.random.setSeed(hash);

        // Maps image index to column: one image follows the alignment (random column 0-2 for any
        // other alignment value), two images go to columns 0 and 2, three to columns 0, 1 and 2.
        int[] imageColumns = new int[imageWrapperActors.size];
        if (imageWrapperActors.size != 0) {
            if (imageWrapperActors.size == 1) {
                if (imageAlignment.equals(NewspaperImageAlignment.LEFT)) {
                    imageColumns[0] = 0;
                } else if (imageAlignment.equals(NewspaperImageAlignment.CENTER)) {
                    imageColumns[0] = 1;
                } else if (imageAlignment.equals(NewspaperImageAlignment.RIGHT)) {
                    imageColumns[0] = 2;
                } else {
                    imageColumns[0] = MathUtils.random(0, 2);
                }
            } else if (imageWrapperActors.size == 2) {
                imageColumns[0] = 0;
                imageColumns[1] = 2;
            } else if (imageWrapperActors.size == 3) {
                imageColumns[0] = 0;
                imageColumns[1] = 1;
                imageColumns[2] = 2;
            }
        }
        // Paragraph breaks become "\n\t\n", and every "\n" is padded with spaces, so splitting on
        // runs of spaces yields each line break as a token of its own and keeps a separate token
        // between the two breaks of a paragraph gap.
        String contentString = new String(T.get(newspaper.getText(pageNr),
                newspaper.getTextParameters())).replaceAll("\n\n", "\n\t\n").replaceAll(
                "\n", " \n ");
        for (String stringPiece : contentString.split(" +")) {
            Array<Actor> actors = new Array<>(Actor.class);
            // A line break becomes a placeholder that starts a new wrapping-group row below. Once
            // column has passed the last column, no actors are made, so the remaining text is
            // dropped.
            if (stringPiece.equals("\n")) {
                if (column < contentWrappingGroups.length) {
                    actors.add(new PlaceholderWidget(0, 0));
                }
            } else {
                if (column < contentWrappingGroups.length) {
                    actors = markupParser.getActorsFromMarkup(stringPiece, "newspaper_content",
                            newspaper.getTextParameters());
                }
            }
            for (Actor wordActor : actors) {
                if (wordActor instanceof PlaceholderWidget) {
                    contentWrappingGroups[column] = new WrappingGroup();
                    contentWrappingGroups[column].spaceHorizontal(2f);
                    contentWrappingGroups[column].setWidth(NEWSPAPER_COLUMN_WIDTH);
                    newspaperContentTables[column].row();
                    newspaperContentTables[column].add(contentWrappingGroups[column]).width(NEWSPAPER_COLUMN_WIDTH);
                } else {
                    contentWrappingGroups[column].addActor(wordActor);
                    contentWrappingGroups[column].invalidate();
                    // Only columns 0 and 1 reserve room here: if the next unplaced image belongs
                    // to the current column, its height counts against the 105-unit column limit
                    // before the image is actually added.
                    float imageHeight = 0;
                    if (imageNr < imageColumns.length && imageColumns.length > 0 && column < 2 &&
                            imageColumns[imageNr] == column) {
                        imageHeight = ((Table) imageWrapperActors.get(imageNr)).getPrefHeight();
                    }
                    // The first test is a real overflow. The second, for column 1 only, fires once
                    // twice the text height plus the image exceeds 105. For example, text 40 and
                    // image 30 pass the first test (70) but fail the second (110), so the image is
                    // placed in the middle of column 1's text.
                    if (newspaperContentTables[column].getPrefHeight() + imageHeight > 105 ||
                            (column == 1 && newspaperContentTables[column].getPrefHeight() * 2 + imageHeight > 105)) {
                        // If the actor does not fit, remove it.
                        // Then add images if possible. If images do not fit either, move the text to the next column.
                        // Then, when columns are full, add images.
                        boolean nextColumn = false;
                        // Only the real overflow moves on to the next column; the column-1 doubled
                        // test alone just inserts the image and keeps the word in the same column.
                        if (newspaperContentTables[column].getPrefHeight() + imageHeight > 105) {
                            nextColumn = true;
                        }
                        // The word is taken out so any image added below comes before it; it is
                        // added back at the end of this block.
                        contentWrappingGroups[column].removeActor(wordActor);
                        if (imageNr < imageColumns.length && imageColumns[imageNr] == column && column < 2) {
                            contentWrappingGroups[column].addActor(imageWrapperActors.get(imageNr));
                            imageNr++;
                        }
                        // Past the last column, break drops this word and the rest of this piece's
                        // actors.
                        if (nextColumn) {
                            column++;
                            if (column >= contentWrappingGroups.length) break;
                        }
                        // On arriving at column 2, its image goes at the top of that column. An
                        // image of full height (105) ends the processing of this piece's remaining
                        // actors.
                        if (imageNr < imageColumns.length && column == 2) {
                            if (imageColumns[imageNr] == column) {
                                contentWrappingGroups[column].addActor(imageWrapperActors.get(imageNr));
                                if (((Table) imageWrapperActors.get(imageNr)).getPrefHeight() >= 105) {
                                    imageNr++;
                                    break;
                                }
                                imageNr++;
                            }
                        } else if (imageNr < imageColumns.length && column == 1 && imageColumns[imageNr] == column &&
                                ((Table) imageWrapperActors.get(imageNr)).getPrefHeight() >= 90) {
                            contentWrappingGroups[column].addActor(imageWrapperActors.get(imageNr));
                            if (((Table) imageWrapperActors.get(imageNr)).getPrefHeight() >= 105) {
                                column++;
                            }
                            imageNr++;
                        }
                        // Reached after the column-1 branch above has moved on to column 2, so
                        // that column's image is also placed before the word.
                        if (imageNr < imageColumns.length && column == 2 && imageColumns[imageNr] == column) {
                            contentWrappingGroups[column].addActor(imageWrapperActors.get(imageNr));
                            if (((Table) imageWrapperActors.get(imageNr)).getPrefHeight() >= 105) {
                                imageNr++;
                                break;
                            }
                            imageNr++;
                        }
                        // The word goes back in, either into the same column after a mid-column
                        // image or at the start of the next column.
                        contentWrappingGroups[column].addActor(wordActor);
                    }
                }
            }
        }
        for (int i = 0; i < newspaperContentTables.length; i++) {
            // An expanding empty row under each column pushes the text to the top.
            newspaperContentTables[i].row();
            newspaperContentTables[i].add().expandY().fillY();
        }

        // Images not yet placed, because the text ended before their column filled, are appended
        // in order to the end of their columns; imageNr only advances when the image's column
        // matches the column being visited.
        while (imageNr < imageColumns.length && column < 3) {
            if (imageColumns[imageNr] == column) {
                contentWrappingGroups[column].addActor(imageWrapperActors.get(imageNr));
                imageNr++;
            }
            column++;
        }

        // The button table is stacked over the columns so the page buttons sit in their
        // bottom-right corner.
        Stack newspaperContentStack = new Stack();
        newspaperContentStack.add(newspaperContentTable);

        // Add next/previous page buttons.
        Table outroButtonTable = new Table(UiSkin.skin);
        // The expanding empty first row pushes the button row to the bottom, and the expanding
        // cell before the buttons pushes them right.
        outroButtonTable.row().expandY();
        outroButtonTable.add();
        outroButtonTable.row();
        outroButtonTable.add().expandX();
        TextButton previousPageButton =
                new TextButton(T.get("POPUP_NEWSPAPER_PREVIOUS_PAGE_BUTTON"), UiSkin.skin, "newspaper");
        previousPageButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                // drawTab rebuilds the whole content for the new page, including the headline's
                // page counter and the images of that page.
                pageNr--;
                drawTab();
            }
        });
        if (pageNr > 1) {
            outroButtonTable.add(previousPageButton);
        }

        TextButton nextPageButton =
                new TextButton(T.get("POPUP_NEWSPAPER_NEXT_PAGE_BUTTON"), UiSkin.skin, "newspaper");
        nextPageButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                pageNr++;
                drawTab();
            }
        });
        if (pageNr < newspaper.getPageCount()) {
            outroButtonTable.add(nextPageButton);
        }

        newspaperContentStack.add(outroButtonTable);

        contentTable.row().expand().fill();
        contentTable.add(newspaperContentStack);

        // Set back the seed randomly, in order not to always use the same numbers for other aspects of the game.
        MathUtils.random.setSeed(new Random().nextLong());
}

    @Override
    public void init(MapScreen mapScreen, Table wrapperTable, String popupId) {
        // Replaces the base setup. The active tab is the id of the current level's first popup
        // tab, or the empty string if there is none; it is passed to setContents, which does not
        // read it.
        updateListeners = new ObjectMap<>();
        this.mapScreen = mapScreen;
        this.popupId = popupId;
        Array<PopupTab> tabs = this.mapScreen.campaign.getCurrentLevel().getPopupTabs(this.popupId);
        if (tabs.size > 0) {
            activeTab = tabs.first().getId();
        } else {
            activeTab = "";
        }
        this.wrapperTable = wrapperTable;
        font = UiSkin.skin.getFont("default");
        updateTimer = 0;

        // Create the outer window and its content table.
        this.wrapperTable.clear();
        mainWindow = new Window("", UiSkin.skin.get("newspaper", Window.WindowStyle.class));
        mainWindow.setMovable(false);
        mainWindow.row().expand();
        Table contentWrapperTable = new Table();
        contentWrapperTable.row();
        // The content table is created here and kept in the inherited field; drawTab later clears
        // and refills it.
        contentWrapperTable.add(contentTable = new Table()).top().left().expand().fill();
        mainWindow.add(contentWrapperTable).fill();

        Stack mainStack = new Stack();
        mainStack.add(mainWindow);
        dialogTable = new Table();
        mainStack.add(dialogTable);

        this.wrapperTable.row().expand();
        // Negative padding lets the window reach slightly past the wrapper's top and bottom, and
        // its height is limited to 170.
        this.wrapperTable.add(mainStack).fill().padTop(-4f).padBottom(-1f).maxHeight(170f);
        this.wrapperTable.layout();

        if (animate) {
            // Animate the appearance of the newspaper.
            mainWindow.setTransform(true);
            mainWindow.setScale(0.25f, 0.25f);
            mainWindow.setOrigin(Align.center);
            // Over 0.3 seconds the window grows from a quarter of its size to full size with
            // exp5In while turning one full revolution, both at once.
            mainWindow.addAction(Actions.parallel(Actions.scaleTo(1, 1, 0.3f, Interpolation.exp5In),
                    Actions.rotateBy(-360f, 0.3f, Interpolation.linear)));
        }
    }

    @Override
    public void drawTab() {
        // setContents only adds rows, so the old page must be cleared first or pages would pile
        // up.
        contentTable.clear();
        setContents(activeTab);
    }

    @Override
    public void close() {
        // The base close runs first, then the optional callback passed to the constructor; a null
        // runnable is skipped.
        super.close();
        if (closeRunnable != null) {
            closeRunnable.run();
        }
    }
}
