package eu.valvavia.officemanagement101.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ImageTextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.utils.Align;

import eu.valvavia.newsmanager.NewsManager;
import eu.valvavia.newsmanager.NewsPost;
import eu.valvavia.officemanagement101.cursor.CursorClickListener;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.markup.MarkupParser;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;

/**
 * Builds the title-screen system windows: news list, single post, changelog and credits. Each menu
 * builds fresh widgets and hands them to showWindowStack. Back buttons use hideWindowStack to
 * build the next menu only after the current one is hidden.
 */
public class SystemMenu {

    private Stage uiStage;

    /**
     * Lists every news post, newest order as given by NewsManager, with an icon showing whether it
     * was read.
     */
    public void newsMenu() {
        Table contentWrapperTable = new Table();

        Window menuWindow = new Window(T.get("MENU_NEWS_TITLE"), UiSkin.skin, "title_window");
        menuWindow.getTitleLabel().setAlignment(Align.center);
        menuWindow.setMovable(false);
        menuWindow.setKeepWithinStage(false);
        contentWrapperTable.row().spaceBottom(1.0f).fillX();
        // The preferred height is min(376, stage height - 10) - 45, so short stages shrink the
        // window. A 300-high stage gives min(376, 290) - 45 = 245, and any stage 386 or taller
        // caps at 331. uiStage must be set before any menu is built.
        contentWrapperTable.add(menuWindow)
            .prefWidth(240.0f)
            .prefHeight(Math.min(376.0f, uiStage.getHeight() - 10) - 45.0f);

        Table contentTable = new Table();
        contentTable.row();
        for (final NewsPost newsPost : NewsManager.getPosts()) {
            // Opening the list clears the new flag on every post, not just the clicked ones.
            // setPost stores each change back before the button is built.
            newsPost.setNew(false);
            NewsManager.setPost(newsPost);

            // The skin style is copied per post so setting imageUp changes only this button, not
            // the shared style other buttons use.
            ImageTextButton.ImageTextButtonStyle newsButtonStyle =
                    new ImageTextButton.ImageTextButtonStyle(
                            UiSkin.skin.get(
                            "title_button_next_page", ImageTextButton.ImageTextButtonStyle.class
                    )
            );
            // The icon reflects the read state at build time. It changes because each return from
            // a post calls newsMenu again and rebuilds every button.
            newsButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable(newsPost.isRead()
                    ? "newspaper" : "newspaper_unread"
            );
            ImageTextButton newsButton = new ImageTextButton(newsPost.getTitle(), newsButtonStyle);
            newsButton.getImageCell().top().padTop(2.0f);
            newsButton.getLabel().setAlignment(Align.left);
            newsButton.getLabel().setWrap(true);
            newsButton.getLabelCell().expandX().fillX();

            contentTable.row().spaceBottom(1.0f);
            contentTable.add(newsButton)
                    .left()
                    .fillX()
                    .expandX();
            newsButton.addListener(new CursorClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SoundPlayer.play("button_click");
                    // The next menu is built only once the hide sequence reaches this action.
                    // Returning true marks the action finished, so it runs once.
                    hideWindowStack(new Action() {
                        @Override
                        public boolean act(float delta) {
                            // newsPost is final and captured per loop pass, so each button opens
                            // its own post by id, not the last one in the list.
                            newsPostMenu(newsPost.getId());
                            return true;
                        }
                    });
                }
            });
        }

        // The filler row takes the leftover height, so a short list stays at the top of the pane
        // instead of centring.
        contentTable.row();
        //filler
        contentTable.add()
                .expandY()
                .fillY();

        //crop
        ScrollPane filesScrollPane = new ScrollPane(contentTable,
                UiSkin.skin,
                "title_window"
        );
        // Overscroll is off so the content stops hard at both ends instead of bouncing past them.
        filesScrollPane.setOverscroll(false, false);
        // Horizontal scrolling is off, so wrapped labels take the pane width and only vertical
        // scrolling remains.
        filesScrollPane.setScrollingDisabled(true, false);
        filesScrollPane.setFadeScrollBars(false);
        // Once a drag starts scrolling, touch focus on the buttons inside is cancelled, so
        // dragging the list does not also click a post.
        filesScrollPane.setCancelTouchFocus(true);

        //window content
        menuWindow.row()
                .spaceBottom(1.0f)
                .fill();
        menuWindow.add(filesScrollPane)
                .expand();

        // buttons
        ImageButton.ImageButtonStyle backButtonStyle =
                new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window",
                        Button.ButtonStyle.class
                ));
        // The copied style lets this button use its own icon while keeping the title_window button
        // look.
        backButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_back");
        ImageButton backButton = new ImageButton(backButtonStyle);
        backButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        aboutMenu();
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(backButton, T.get("MENU_NEWS_TOOLTIP_BACK"));

        //button table
        Table windowButtonTable = new Table();
        menuWindow.row().spaceBottom(1.0f).fillX();
        menuWindow.add(windowButtonTable)
                .expandX()
                .padLeft(2.0f)
                .padRight(2.0f);

        windowButtonTable.add(backButton).spaceRight(1.0f);
        // The empty expanding cell keeps the back button at the left edge of the row.
        windowButtonTable.add().expandX();

        showWindowStack(contentWrapperTable, new Runnable() {
            @Override
            public void run() {
                // This gives the pane scroll focus so the mouse wheel works without hovering it
                // first. The stage check guards against the pane having been removed before the
                // callback runs.
                if (filesScrollPane.getStage() != null)
                    filesScrollPane.getStage().setScrollFocus(filesScrollPane);
            }
        });
    }

    /**
     * Shows one post with its date, markup content, a back button and, when the post has a link, a
     * button that opens it in the browser.
     */
    public void newsPostMenu(String id) {
        MarkupParser markupParser =
                new MarkupParser(null, new Color(0x6680a5ff), new Color(0x4a5d77ff));

        Table contentWrapperTable = new Table();

        final NewsPost newsPost = NewsManager.getPost(id);
        // An id with no stored post falls back to the list, so a post that has vanished never
        // produces an empty window.
        if (newsPost == null) {
            newsMenu();
            return;
        }

        // The post is marked read and stored before its window is built. When the back button
        // rebuilds the list, the post then shows the read newspaper icon.
        newsPost.setRead(true);
        NewsManager.setPost(newsPost);

        Window menuWindow = new Window(newsPost.getTitle(), UiSkin.skin, "title_window");
        menuWindow.getTitleLabel().setAlignment(Align.center);
        menuWindow.setMovable(false);
        menuWindow.setKeepWithinStage(false);
        contentWrapperTable.row().spaceBottom(1.0f).fillX();
        contentWrapperTable.add(menuWindow)
            .prefWidth(240.0f)
            .prefWidth(240.0f)
            .prefHeight(Math.min(376.0f, uiStage.getHeight() - 10) - 45.0f);

        Table contentTable = new Table(UiSkin.skin);
        contentTable.row();
        Label dateLabel = new Label(
            T.get("MENU_NEWS_POST_DATE_LABEL", T.getDateTime(newsPost.getDate())),
            UiSkin.skin,
            "title_row"
        );
        dateLabel.setWrap(true);
        contentTable.add(dateLabel).expandX().fillX();

        contentTable.row();
        // A wrapping width of 230 keeps the content under the 240 window width, because horizontal
        // scrolling is disabled for this pane.
        contentTable.add(markupParser.getMarkupWrappingGroup(newsPost.getContent(),
            230.0f,
            230.0f,
            "title_markupparser_content",
            false,
            false,
            true
        ))
                .left()
                .spaceTop(5.0f);

        contentTable.row();

        //filler
        contentTable.add().expand().fill();

        //crop
        ScrollPane contentScrollPane = new ScrollPane(contentTable,
                UiSkin.skin,
                "title_window"
        );
        contentScrollPane.setOverscroll(false, false);
        contentScrollPane.setScrollingDisabled(true, false);
        contentScrollPane.setFadeScrollBars(false);
        contentScrollPane.setCancelTouchFocus(true);

        //window content
        menuWindow.row()
                .spaceBottom(1.0f)
                .fill();
        menuWindow.add(contentScrollPane)
                .expand();

        // buttons
        ImageButton.ImageButtonStyle linkButtonStyle =
                new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window",
                        Button.ButtonStyle.class
                ));
        linkButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("globe");
        ImageButton linkButton = new ImageButton(linkButtonStyle);
        linkButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                if (!(newsPost.getLink().equals(""))) {
                    Gdx.net.openURI(newsPost.getLink());
                }
            }
        });
        Hover.tooltip(linkButton, T.get("MENU_NEWS_POST_TOOLTIP_OPEN_IN_BROWSER"));

        ImageButton.ImageButtonStyle backButtonStyle =
                new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window",
                        Button.ButtonStyle.class
                ));
        backButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_back");
        ImageButton backButton = new ImageButton(backButtonStyle);
        backButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        newsMenu();
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(backButton, T.get("MENU_NEWS_POST_TOOLTIP_BACK"));

        //button table
        Table windowButtonTable = new Table();
        menuWindow.row().spaceBottom(1.0f).fillX();
        menuWindow.add(windowButtonTable)
                .expandX()
                .padLeft(2.0f)
                .padRight(2.0f);

        windowButtonTable.add(backButton);
        // The empty expanding cell pushes the link button, when present, to the far right, with
        // the back button on the left.
        windowButtonTable.add().expandX();
        // The link button appears only for posts with a non-empty link. The listener repeats the
        // check so it never opens an empty URI.
        if (!(newsPost.getLink().equals(""))) {
            windowButtonTable.add(linkButton);
        }

        showWindowStack(contentWrapperTable, new Runnable() {
            @Override
            public void run() {
                if (contentScrollPane.getStage() != null)
                    contentScrollPane.getStage().setScrollFocus(contentScrollPane);
            }
        });
    }

    /**
     * Shows the changelog one line per row, with version lines styled as headings.
     */
    public void changelogMenu() {
        Table contentWrapperTable = new Table();

        Window menuWindow = new Window(T.get("MENU_CHANGELOG_TITLE"), UiSkin.skin, "title_window");
        menuWindow.getTitleLabel().setAlignment(Align.center);
        menuWindow.setMovable(false);
        menuWindow.setKeepWithinStage(false);
        contentWrapperTable.row().spaceBottom(1.0f).fillX();
        contentWrapperTable.add(menuWindow)
            .prefWidth(240.0f)
            .prefWidth(240.0f)
            .prefHeight(Math.min(376.0f, uiStage.getHeight() - 10) - 45.0f);

        Table contentTable = new Table(UiSkin.skin);

        // The changelog is read from the local file. A missing file or a directory shows the
        // translated default text instead.
        FileHandle handle = Gdx.files.local("changelog.txt");
        if (handle.exists()) {
            if (!handle.isDirectory()) {
                String content = handle.readString();
                // Everything before the first "Version " is dropped, so any header text in the
                // file never appears.
                content = content.substring(content.indexOf("Version ", 0));
                // Removing carriage returns lets CRLF files split cleanly on newline alone, with
                // no stray \r left at the end of each label.
                content = content.replaceAll("\r", "");
                // Blank lines inside the text become empty rows that act as spacing. Trailing
                // blank lines disappear because split drops trailing empty strings.
                for (String row : content.split("\n")) {
                    contentTable.row();

                    Label rowLabel = null;
                    // String.matches needs the whole line to match, so only lines ending in a
                    // colon become headings. "Version 1.2:" gets the title style, but "Version
                    // 1.2: fixes" stays a secondary row.
                    if (row.matches("Version (.+):")) {
                        rowLabel = new Label(row, UiSkin.skin, "title_row");
                    } else {
                        rowLabel = new Label(row, UiSkin.skin, "title_secondary_row");
                    }
                    rowLabel.setWrap(true);
                    contentTable.add(rowLabel).expandX().fillX();
                }
            } else {
                contentTable.row();
                contentTable.add(new Label(T.get("MENU_CHANGELOG_DEFAULT_DIALOG_TEXT"),
                        UiSkin.skin, "title_row"
                ));
            }
        } else {
            contentTable.row();
            contentTable.add(new Label(T.get("MENU_CHANGELOG_DEFAULT_DIALOG_TEXT"),
                    UiSkin.skin, "title_row"
            ));
        }

        contentTable.row();
        //filler
        contentTable.add().expand().fill();

        //crop
        ScrollPane contentScrollPane =
                new ScrollPane(contentTable, UiSkin.skin, "title_window");
        contentScrollPane.setOverscroll(false, false);
        contentScrollPane.setScrollingDisabled(true, false);
        contentScrollPane.setFadeScrollBars(false);
        contentScrollPane.setCancelTouchFocus(true);

        //window content
        menuWindow.row()
                .spaceBottom(1.0f)
                .fill();
        menuWindow.add(contentScrollPane)
                .expand();

        // buttons
        ImageButton.ImageButtonStyle backButtonStyle =
                new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window",
                        Button.ButtonStyle.class
                ));
        backButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_back");
        ImageButton backButton = new ImageButton(backButtonStyle);
        backButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        aboutMenu();
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(backButton, T.get("MENU_CHANGELOG_TOOLTIP_BACK"));

        //button table
        Table windowButtonTable = new Table();
        menuWindow.row().spaceBottom(1.0f).fillX();
        menuWindow.add(windowButtonTable)
                .expandX()
                .padLeft(2.0f)
                .padRight(2.0f);

        windowButtonTable.add(backButton);
        windowButtonTable.add().expandX();

        showWindowStack(contentWrapperTable, new Runnable() {
            @Override
            public void run() {
                if (contentScrollPane.getStage() != null)
                    contentScrollPane.getStage().setScrollFocus(contentScrollPane);
            }
        });
    }

    /**
     * Shows fixed credit sections, each a heading followed by one name per row.
     */
    public void creditsMenu() {
        Table contentWrapperTable = new Table();

        Window menuWindow = new Window(T.get("MENU_CREDITS_TITLE"), UiSkin.skin, "title_window");
        menuWindow.getTitleLabel().setAlignment(Align.center);
        menuWindow.setMovable(false);
        menuWindow.setKeepWithinStage(false);
        contentWrapperTable.row().spaceBottom(1.0f).fillX();
        contentWrapperTable.add(menuWindow)
            .prefWidth(240.0f)
            .prefWidth(240.0f)
            .prefHeight(Math.min(376.0f, uiStage.getHeight() - 10) - 45.0f);

        Table contentTable = new Table(UiSkin.skin);
        contentTable.row();
        Label gameDesignLabel =
                new Label(T.get("MENU_CREDITS_GAME_DESIGN"), UiSkin.skin, "title_row");
        contentTable.add(gameDesignLabel);
        contentTable.row();
        contentTable.add(new Label("Jordan Avery", UiSkin.skin, "title_secondary_row"));
        contentTable.row();
        contentTable.add(new Label("Morgan Blake", UiSkin.skin, "title_secondary_row"));

        // Each new section starts with a 5-unit gap so its heading separates from the previous
        // names.
        contentTable.row().spaceTop(5.0f);
        Label title2Label =
                new Label(T.get("MENU_CREDITS_WRITING"), UiSkin.skin, "title_row");
        contentTable.add(title2Label);
        contentTable.row();
        contentTable.add(new Label("Casey Avery", UiSkin.skin, "title_secondary_row"));
        contentTable.row();
        contentTable.add(new Label("Morgan Blake", UiSkin.skin, "title_secondary_row"));
        contentTable.row();
        contentTable.add(new Label("Jordan Avery", UiSkin.skin, "title_secondary_row"));

        contentTable.row().spaceTop(5.0f);
        Label programmingLabel =
                new Label(T.get("MENU_CREDITS_PROGRAMMING"), UiSkin.skin, "title_row");
        contentTable.add(programmingLabel);
        contentTable.row();
        contentTable.add(new Label("Jordan Avery", UiSkin.skin, "title_secondary_row"));

        contentTable.row().spaceTop(5.0f);
        Label artLabel =
                new Label(T.get("MENU_CREDITS_ART_AND_ANIMATION"), UiSkin.skin, "title_row");
        contentTable.add(artLabel);
        contentTable.row();
        contentTable.add(new Label("Jordan Avery", UiSkin.skin, "title_secondary_row"));
        contentTable.row();
        contentTable.add(new Label("Casey Avery", UiSkin.skin, "title_secondary_row"));
        contentTable.row();
        contentTable.add(new Label("Taylor Quinn", UiSkin.skin, "title_secondary_row"));

        contentTable.row().spaceTop(5.0f);
        Label musicLabel =
                new Label(T.get("MENU_CREDITS_MUSIC"), UiSkin.skin, "title_row");
        contentTable.add(musicLabel);
        contentTable.row();
        contentTable.add(new Label("Jordan Avery", UiSkin.skin, "title_secondary_row"));

        contentTable.row().spaceTop(5.0f);
        Label trailerMusicLabel =
                new Label(T.get("MENU_CREDITS_TRAILER_MUSIC"), UiSkin.skin, "title_row");
        contentTable.add(trailerMusicLabel);
        contentTable.row();
        contentTable.add(new Label("Sam Holloway", UiSkin.skin, "title_secondary_row"));

        contentTable.row().spaceTop(5.0f);
        Label testingLabel =
                new Label(T.get("MENU_CREDITS_ALPHA_TESTING"), UiSkin.skin, "title_row");
        contentTable.add(testingLabel);

        String[] testers = new String[] {"Ada Lindgren",
                "Ben Foster",
                "Cara Holm",
                "Dan Mercer",
                "Eli Varga",
                "Fay Norton",
                "Gus Pryce",
                "Hana Sato",
                "Ian Wolfe",
                "Jade Moreau",
                "Kai Brandt",
                "Lea Novak",
                "Max Keller",
                "Nia Olsen",
                "Oren Hale",
                "Pia Strand",
                "Quinn Harlow",
                "Rex Dalton",
                "Sofia Marin Ortega Ruiz",
                "Tess-Marie Lacroix",
                "Uma Patel",
                "Vic Romero",
                "Wes Albano",
                "Xena Ito",
                "Yuri Falk",
                "Zoe Tamm",
                "Alba Ricci",
                "Bram Koivu",
                "Cody Vale",
                "Dina Saar",
                "Emil Roth",
                "Finn T",
                "Goran Petric",
                "Hale Demir Kaya",
                "Ivo Mets",
                "Jonas Berger",
                "Kira Lopes",
                "Leon Nowak",
                "Mila Grant",
                "Nico Wong",
                "Oscar Peeters",
                "Paul Fraser",
                "Rafal Zielinski",
                "PixelForge",
                "Ray Dunmore",
                "GRAVEL",
                "Neil Hargreave",
                "Otto Lund",
                "Mario B. Souza",
                "QuietFox",
                "Marnie",
                "Example Pixel Studios",
                "Starwalker",
                "Joan Ferrer",
                "Nova Sentinel"};
        // Testers are listed one per row in array order, so reordering the array reorders the
        // screen.
        for (String name : testers) {
            contentTable.row();
            contentTable.add(new Label(name, UiSkin.skin, "title_secondary_row"));
        }

        contentTable.row().spaceTop(5.0f);
        Label specialThanksLabel =
                new Label(T.get("MENU_CREDITS_SPECIAL_THANKS"), UiSkin.skin, "title_row");
        contentTable.add(specialThanksLabel);
        contentTable.row();
        contentTable.add(new Label("Stella Varn", UiSkin.skin, "title_secondary_row"));
        contentTable.row();
        contentTable.add(new Label("Tomas Reiner", UiSkin.skin, "title_secondary_row"));
        contentTable.row();
        contentTable.add(new Label("Helen Marsh", UiSkin.skin, "title_secondary_row"));

        // The wider gap of 20 sets the developer and producer block apart from the people sections
        // above.
        contentTable.row().spaceTop(20.0f);
        Label companyTitleLabel =
                new Label(T.get("MENU_CREDITS_DEVELOPED_BY"), UiSkin.skin, "title_row");
        contentTable.add(companyTitleLabel);
        contentTable.row();
        contentTable.add(new Label("Example Studio", UiSkin.skin, "title_secondary_row"));

        contentTable.row().spaceTop(5.0f);
        Label producerTitleLabel =
                new Label(T.get("MENU_CREDITS_CO_PRODUCED_BY"), UiSkin.skin, "title_row");
        contentTable.add(producerTitleLabel);
        contentTable.row();
        contentTable.add(new Label("Sample Publishing Ltd", UiSkin.skin, "title_secondary_row"));

        //crop
        ScrollPane contentScrollPane =
                new ScrollPane(contentTable, UiSkin.skin, "title_window");
        contentScrollPane.setOverscroll(false, false);
        contentScrollPane.setScrollingDisabled(true, false);
        contentScrollPane.setFadeScrollBars(false);
        contentScrollPane.setCancelTouchFocus(true);

        //window content
        menuWindow.row()
                .spaceBottom(1.0f)
                .fill();
        menuWindow.add(contentScrollPane)
                .expand();

        // buttons
        ImageButton.ImageButtonStyle backButtonStyle =
                new ImageButton.ImageButtonStyle(UiSkin.skin.get("title_window",
                        Button.ButtonStyle.class
                ));
        backButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("title_back");
        ImageButton backButton = new ImageButton(backButtonStyle);
        backButton.addListener(new CursorClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundPlayer.play("button_click");
                hideWindowStack(new Action() {
                    @Override
                    public boolean act(float delta) {
                        aboutMenu();
                        return true;
                    }
                });
            }
        });
        Hover.tooltip(backButton, T.get("MENU_CREDITS_TOOLTIP_BACK"));

        //button table
        Table windowButtonTable = new Table();
        menuWindow.row().spaceBottom(1.0f).fillX();
        menuWindow.add(windowButtonTable)
                .expandX()
                .padLeft(2.0f)
                .padRight(2.0f);

        windowButtonTable.add(backButton);
        windowButtonTable.add().expandX();

        showWindowStack(contentWrapperTable, new Runnable() {
            @Override
            public void run() {
                if (contentScrollPane.getStage() != null)
                    contentScrollPane.getStage().setScrollFocus(contentScrollPane);
            }
        });
    }
}
