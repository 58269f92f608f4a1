package eu.valvavia.officemanagement101.menu;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.datetime.CalendarEvent;
import eu.valvavia.officemanagement101.datetime.GameDate;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.settings.Settings;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;

/**
 * Popup that shows one season of the game calendar as a grid of day buttons. It can follow the
 * live game date, let the player browse seasons, and offer to fast-forward to a day.
 */
public class PopupCalendar extends PopupBase
{
    private Table contentWrapperTable;
    private Table contentTable;
    private Label titleLabel;
    private boolean updatable = false;
    private boolean interactable = false;
    private GameDate selectedSeason;
    private GameDate previousDate;
    private Company company;

    public PopupCalendar (final Table dialogWrapperTable, final Company company, final MapScreen mapScreen)
    {
        // Defaults to the current game date, with live refresh and with buttons and tooltips
        // enabled.
        this(dialogWrapperTable, company, mapScreen, MainDateTime.dateTime, true, true);
    }

    public PopupCalendar (final Table dialogWrapperTable, final Company company, final MapScreen mapScreen, final GameDate date, boolean isUpdatable, boolean isInteractable)
    {
        this.wrapperTable = dialogWrapperTable;
        this.updatable = isUpdatable;
        this.interactable = isInteractable;
        this.mapScreen = mapScreen;
        this.company = company;
        // Built with new GameDate(...) rather than sharing date, because the arrow buttons call
        // subSeason/addSeason on selectedSeason.
        this.selectedSeason = new GameDate(date);
        this.previousDate = new GameDate(date);

        mainWindow = new Window("", UiSkin.skin, "calendar");
        mainWindow.setMovable(false);

        contentWrapperTable = new Table();
        mainWindow.add(contentWrapperTable);

        Stack headerStack = new Stack();

        Table headerTable = new Table(UiSkin.skin);
        headerTable.setBackground("calendar_header_bg");
        titleLabel = new Label(T.get("POPUP_CALENDAR_TITLE", selectedSeason.getSeason(), selectedSeason.getYearNumber()), UiSkin.skin);
        titleLabel.setAlignment(Align.center);
        headerTable.add(titleLabel).expandX().padTop(-1);
        headerStack.add(headerTable);

        Table headerButtonsTable = new Table(UiSkin.skin);

        ImageButton previousSeasonButton = new ImageButton(UiSkin.skin, "newspaper_left_arrow");
        previousSeasonButton.addListener(new ClickListener()
        {
            @Override
            public void clicked (InputEvent event, float x, float y)
            {
                // Going back stops at season 0 of year 1, the earliest season that can be
                // selected.
                if (selectedSeason.getSeasonNumber() > 0 || selectedSeason.getYearNumber() > 1)
                {
                    SoundPlayer.play("button_click");

                    selectedSeason.subSeason();
                    titleLabel.setText(T.get("POPUP_CALENDAR_TITLE", selectedSeason.getSeason(), selectedSeason.getYearNumber()));
                    // A live calendar marks the current game date. A fixed one keeps marking the
                    // date it was opened with.
                    if (updatable)
                        setContent(MainDateTime.dateTime, selectedSeason);
                    else
                        setContent(date, selectedSeason);
                }
            }
        });
        headerButtonsTable.add(previousSeasonButton).padLeft(1).center().left();

        ImageButton nextSeasonButton = new ImageButton(UiSkin.skin, "newspaper_right_arrow");
        nextSeasonButton.addListener(new ClickListener()
        {
            @Override
            public void clicked (InputEvent event, float x, float y)
            {
                // Going forward has no upper limit.
                SoundPlayer.play("button_click");
                selectedSeason.addSeason();
                titleLabel.setText(T.get("POPUP_CALENDAR_TITLE", selectedSeason.getSeason(), selectedSeason.getYearNumber()));
                if (updatable)
                    setContent(MainDateTime.dateTime, selectedSeason);
                else
                    setContent(date, selectedSeason);
            }
        });
        headerButtonsTable.add(nextSeasonButton).center().left();

        headerButtonsTable.add().expandX();

        ImageButton closeButton = new ImageButton(UiSkin.skin, "newspaper_close_button");
        closeButton.addListener(new ClickListener()
        {
            @Override
            public void clicked (InputEvent event, float x, float y)
            {
                SoundPlayer.play("button_click");
                close();
            }
        });
        headerButtonsTable.add(closeButton).padRight(1).top().right();

        // The arrows and the close button are only added when interactable. A non-interactive
        // calendar shows the title alone.
        if (interactable)
            headerStack.add(headerButtonsTable);
        contentWrapperTable.add(headerStack).expandX().fillX().spaceBottom(1);

        contentTable = new Table();
        contentWrapperTable.row();
        contentWrapperTable.add(contentTable).expandX().fillX();

        setContent(date, selectedSeason);

        contentWrapperTable.row();

        Stack mainStack = new Stack();

        Table mainWindowWrapperTable = new Table();
        mainWindowWrapperTable.add(mainWindow);
        mainStack.add(mainWindowWrapperTable);

        // Layered above the window in mainStack. The fast-forward confirmation dialog is placed
        // here so it covers the calendar.
        dialogTable = new Table();
        mainStack.add(dialogTable);

        // Replaces whatever the wrapper held before, such as an earlier popup.
        dialogWrapperTable.clear();
        dialogWrapperTable.add(mainStack);
        dialogWrapperTable.toFront();

        // Stays hidden until show() runs the open animation.
        mainWindow.setVisible(false);
    }

    @Override
    public void update (float delta)
    {
        super.update(delta);

        // Rebuilds only when the game date has changed since the last rebuild, not on every frame.
        if (updatable && !previousDate.equals(MainDateTime.dateTime))
        {
            // A non-interactive calendar jumps to the new season when the game crosses into it. An
            // interactive one keeps the season the player browsed to.
            if (!interactable && previousDate.getSeasonNumber() != MainDateTime.dateTime.getSeasonNumber())
                selectedSeason = new GameDate(MainDateTime.dateTime);
            setContent(MainDateTime.dateTime, selectedSeason);
            previousDate = new GameDate(MainDateTime.dateTime);
        }
    }

    /**
     * Rebuilds the day grid for selectedSeason. Days equal to date are drawn as selected, and days
     * after it as disabled.
     */
    public void setContent (final GameDate date, final GameDate selectedSeason)
    {
        // Keeps the passed object itself, so later arrow clicks change the caller's GameDate.
        this.selectedSeason = selectedSeason;
        if (titleLabel != null)
            titleLabel.setText(T.get("POPUP_CALENDAR_TITLE", selectedSeason.getSeason(), selectedSeason.getYearNumber()));

        contentTable.clear();

        Table daysTable = new Table(UiSkin.skin);
        for (int i = 0; i < 7; i++)
        {
            // Sunday-first order maps column i to weekday index (i+6)%7, so i=0 gives 6, i=1 gives
            // 0 and i=6 gives 5. Indices 5 and 6 get the weekend style.
            int dayOfWeek = (i + 6) % 7;
            if (Settings.firstDayOfWeekIsMonday)
                dayOfWeek = i;
            String skin = "calendar_col_header";
            if (dayOfWeek >= 5)
                skin = "calendar_col_header_weekend";
            Label dayOfWeekLabel = new Label(T.get(GameDate.DAYS_OF_WEEK_SHORT[dayOfWeek]), UiSkin.skin, skin);
            dayOfWeekLabel.setAlignment(Align.center);
            daysTable.add(dayOfWeekLabel).fillX().spaceRight(1);
        }
        daysTable.row().spaceTop(1);
        // Day numbers are placed in columns without checking getDayOfWeekInt. The grid matches the
        // header only if day 1 has weekday index 0. In Sunday-first mode the grid starts at day 0,
        // which shifts every day one column right.
        int dateNr = 0;
        if (Settings.firstDayOfWeekIsMonday)
            dateNr = 1;
        int column = 0;
        // Always places day 28, then keeps going until the row is full. Monday-first places days
        // 1..28, exactly 4 rows. Sunday-first places days 0..34, 5 rows. Cells outside the
        // selected season come out blank.
        do
        {
            GameDate tmpDate = new GameDate(this.selectedSeason);
            tmpDate.setDay(dateNr);

            String skin = "calendar_date";
            if (tmpDate.getDayOfWeekInt() >= 5)
                skin += "_weekend";
            if (tmpDate.equals(date))
                skin += "_selected";
            else if (tmpDate.compareTo(date) > 0)
                skin += "_disabled";

            boolean markedDate = false;
            // Events are marked only on days inside the selected season, and only when a company
            // is set and has at least one event on that day.
            if (tmpDate.getSeasonNumber() == this.selectedSeason.getSeasonNumber() && tmpDate.getYearNumber() == this.selectedSeason.getYearNumber() && company != null && company.getCalendarEvents(tmpDate.getId()) != null &&
                company.getCalendarEvents(tmpDate.getId()).size > 0)
            {
                markedDate = true;
                skin += "_marked";
            }

            boolean showDate = true;
            String text = Integer.toString(dateNr);
            // Padding cells from neighbouring seasons get no number, no click handler and no event
            // tooltip.
            if (tmpDate.getSeasonNumber() != this.selectedSeason.getSeasonNumber() || tmpDate.getYearNumber() != this.selectedSeason.getYearNumber())
            {
                text = "";
                showDate = false;
            }
            final TextButton dateButton = new TextButton(text, UiSkin.skin, skin);

            String tooltip = "";
            // Fast-forwarding is offered only on a live calendar while a level is running.
            if (updatable && mapScreen != null && mapScreen.isLevelInProgress())
            {
                if (MainDateTime.dateTime.compareTo(tmpDate) > 0)
                    tooltip += T.get("POPUP_CALENDAR_FAST_FORWARD_TOOLTIP");
                if (showDate && interactable)
                {
                    dateButton.addListener(new ClickListener()
                    {
                        @Override
                        public void clicked (InputEvent event, float x, float y)
                        {
                            // Checked again at click time, because the game date may have moved
                            // since the grid was built.
                            if (MainDateTime.dateTime.compareTo(tmpDate) > 0)
                            {
                                SoundPlayer.play("button_click");

                                final PopupDialog dialog = new PopupDialog(dialogTable, T.get("POPUP_CALENDAR_FAST_FORWARD_CONFIRMATION", tmpDate.toString()));
                                final TextButton okayButton = dialog.addButton(T.get("DIALOG_BUTTON_OKAY"));
                                okayButton.addListener(new ClickListener()
                                {
                                    @Override
                                    public void clicked (InputEvent event, float x, float y)
                                    {
                                        SoundPlayer.play("button_click");

                                        // The dialog closes itself through addButton. The calendar
                                        // stays open and refreshes in update once the date
                                        // changes.
                                        mapScreen.skipDay(new GameDateTime(tmpDate));
                                    }
                                });
                                TextButton cancelButton = dialog.addButton(T.get("DIALOG_BUTTON_CANCEL"));
                                cancelButton.addListener(new ClickListener()
                                {
                                    @Override
                                    public void clicked (InputEvent event, float x, float y)
                                    {
                                        SoundPlayer.play("cancel");
                                    }
                                });

                                dialog.show();

                                // Marks the click as handled so it does not reach other listeners.
                                event.handle();
                            }
                        }
                    });
                }
            }
            if (markedDate && showDate)
            {
                // Event lines are appended after the fast-forward hint, one per line.
                for (CalendarEvent event : company.getCalendarEvents(tmpDate.getId()))
                {
                    if (!tooltip.equals(""))
                        tooltip += "\n";
                    tooltip += event.toString();
                }
            }
            // Tooltips are attached only in interactive mode.
            if (!tooltip.equals("") && interactable)
                Hover.tooltip(dateButton, tooltip);

            daysTable.add(dateButton).fillX().spaceRight(1);

            dateNr++;
            column++;
            if (column >= 7)
            {
                column = 0;
                daysTable.row().spaceTop(1);
            }
        }
        while (dateNr <= 28 || column > 0);

        contentTable.row().spaceTop(1);
        contentTable.add(daysTable).expandX().fillX();
    }

    @Override
    public void setContents (final String tabId)
    {

    }

    /**
     * Grows from 10% to full size around the window's centre over 0.3 s. setTransform is required
     * for the scale to take effect on a Window. The origin uses the preferred size because layout
     * may not have run yet.
     */
    public void show ()
    {
        mainWindow.setVisible(true);
        mainWindow.setTransform(true);
        mainWindow.setScale(0.1f, 0.1f);
        mainWindow.setOrigin(mainWindow.getPrefWidth() / 2, mainWindow.getPrefHeight() / 2);
        mainWindow.addAction(sequence(scaleTo(1, 1, 0.3f, Interpolation.exp10Out)));
    }

    @Override
    public void close ()
    {
        Hover.close(Hover.actor);

        mainWindow.clearActions();
        mainWindow.clearListeners();
        // wrapperTable must still be on a stage here, or getStage() returns null.
        wrapperTable.getStage().setScrollFocus(null);
        wrapperTable.clear();

        // Flag for the popup owner to drop this popup.
        removePopup = true;

        mainWindow.clear();
        mainWindow.setVisible(false);
        mainWindow.remove();
    }

    public Table getContentTable ()
    {
        return contentTable;
    }
}
