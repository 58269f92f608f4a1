/*
 * Builds a company analytics popup with four tabs, all drawn by setContents: finances, debts,
 * trends and companies. The constructor picks the starting tab from its arguments and the saved
 * tab, then calls drawTab. Date picks, sorter choices, trend period changes and paid debts store
 * the new choice in a field, a shared setting or company data, then call drawTab so the whole tab
 * is rebuilt. The finances graph is made by calculateDataset filling graphData and
 * generateGraphImage turning it into a texture that this popup owns and disposes. Card expansion
 * survives redraws through two lists on the popup for finance and debt cards, and through each
 * Company's menuOpen flag for company cards.
 */
package eu.valvavia.officemanagement101.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import eu.valvavia.officemanagement101.character.CharacterStatisticsLoader;
import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.company.Debt;
import eu.valvavia.officemanagement101.company.Finance;
import eu.valvavia.officemanagement101.company.FinanceCategory;
import eu.valvavia.officemanagement101.company.FinancePeriod;
import eu.valvavia.officemanagement101.company.sorting.CompanySorter;
import eu.valvavia.officemanagement101.datetime.GameDate;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.extendedclass.RunnableArg;
import eu.valvavia.officemanagement101.graph.GraphData;
import eu.valvavia.officemanagement101.graph.Graphs;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.product.AgeGroup;
import eu.valvavia.officemanagement101.product.TrendPeriod;
import eu.valvavia.officemanagement101.product.Trends;
import eu.valvavia.officemanagement101.settings.Settings;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.IconButton;
import eu.valvavia.officemanagement101.ui.WrappingGroup;

/**
 * Holds the selections that must survive a drawTab rebuild: the date range, the trend period, the
 * expanded cards, the graph data and the current graph texture. Per-frame refreshes such as
 * relationship labels, gift button visibility and the new-company counter are registered with the
 * base popup through addUpdateListener.
 */
public class AnalyticsPopup extends PopupBase {
    /**
     * Company whose finances, debts and employees are shown. In company cards it is the side whose
     * relationship with each other company is read and changed, and the card whose reference
     * equals it is drawn as the own company.
     */
    private Company company;
    /**
     * Combined period for the chosen date range. The constructor may set it, and the finances tab
     * recomputes it on every draw from selectedBeginDate and selectedEndDate before the total and
     * category rows read it.
     */
    private FinancePeriod selectedFinancePeriod;
    /**
     * Bounds of the finances date range, set by the date pickers. Null means the finances tab
     * takes the current finance period's start and end on its next draw.
     */
    private GameDate selectedBeginDate;
    private GameDate selectedEndDate;
    /**
     * Trend period shown in the trends tab. It stays null until that tab is first drawn, which
     * then fills it with the current trend period.
     */
    private TrendPeriod selectedTrendPeriod;
    private Trends trends;
    /**
     * Finance categories whose cards are expanded. The list lives on the popup so a drawTab
     * rebuild reopens the same cards, and each card's click listener adds or removes its own
     * category.
     */
    private Array<FinanceCategory> openedFinanceCategories;
    /**
     * Same role as openedFinanceCategories, but for cards in the debts tab.
     */
    private Array<FinanceCategory> openedDebtCategories;
    /**
     * Graph input that each calculateDataset call replaces and generateGraphImage reads.
     */
    private GraphData graphData;
    /**
     * Only the latest graph texture is referenced. It is disposed before a replacement is made,
     * and again in dispose.
     */
    private Texture graphTexture;

    /**
     * Snapshot of the game clock, renewed each time the companies tab is drawn. The new-company
     * listener compares it with the level's latest companies update time and renews it after
     * appending cards.
     */
    private GameDateTime latestUpdateDateTime = new GameDateTime(MainDateTime.dateTime);

    /**
     * Opens with no company card forced open and no preset finance period.
     */
    public AnalyticsPopup(Table dialogTable, MapScreen mapScreen, Company company, Trends trends) {
        this(dialogTable, mapScreen, company, null, null, trends);
    }

    /**
     * Opens with the given company's card expanded. This also selects the companies tab when the
     * level enables that tab.
     */
    public AnalyticsPopup(Table dialogTable, MapScreen mapScreen, Company company, Company openCompany,
                          Trends trends) {
        this(dialogTable, mapScreen, company, openCompany, null, trends);
    }

    /**
     * Main constructor. It sets up the popup, records the company, date range and trends, chooses
     * the active tab and draws it.
     */
    public AnalyticsPopup(Table dialogTable, MapScreen mapScreen, Company company, Company openCompany,
                          FinancePeriod financePeriod, Trends trends) {
        // Both expansion lists start empty, so every finance and debt card starts collapsed.
        openedFinanceCategories = new Array<FinanceCategory>();
        openedDebtCategories = new Array<FinanceCategory>();

        init(mapScreen, dialogTable, "analytics");

        this.company = company;
        selectedFinancePeriod = financePeriod;
        // A given period fixes the finances range to its own start and end dates. Otherwise both
        // bounds stay null, and the finances tab fills them in from the current finance period.
        if (financePeriod != null) {
            selectedBeginDate = financePeriod.startDate;
            selectedEndDate = financePeriod.endDate;
        } else {
            selectedBeginDate = null;
            selectedEndDate = null;
        }
        this.trends = trends;

        // The tab is chosen in priority order. The openCompany check runs last, so it overrides
        // the finances tab requested by a period, which in turn overrides the tab saved in
        // uiVariables. Each choice applies only if the level enables that tab for this popup. If
        // none applies, activeTab keeps the value it had after init.
        if (selectedFinancePeriod != null && company.getLevel().isPopupTabEnabled(popupId, "finances")) {
            activeTab = "finances";
        } else if (company.uiVariables.analyticsPopupSelectedTab != "" &&
                company.getLevel().isPopupTabEnabled(popupId, company.uiVariables.analyticsPopupSelectedTab)) {
            activeTab = company.uiVariables.analyticsPopupSelectedTab;
        }
        if (openCompany != null && company.getLevel().isPopupTabEnabled(popupId, "companies")) {
            activeTab = "companies";
            // Setting menuOpen makes generateCompanyStack build this company's card already
            // expanded.
            openCompany.menuOpen = true;
        }
        // The companies tab button shows the level's count of new companies from the start, even
        // when another tab opens first.
        setCounterValue("companies", mapScreen.campaign.getCurrentLevel().getNewCompaniesCount());
        // Builds the first tab from the fields chosen above.
        drawTab();
    }


    /**
     * Rebuilds graphData from the company's finance periods between the two dates. It returns
     * every category that has a nonzero value in any period, in FinanceCategory order. Each period
     * becomes one x position (0, 1, 2, ...) labelled by its end date. With a null disabled list,
     * no category line is drawn and only the total sets the scale. With a list, categories not in
     * it are drawn and scaled, and showTotal adds a blue total line.
     */
    public Array<FinanceCategory> calculateDataset(GameDate beginDate, GameDate endDate, boolean showTotal,
                                                   Array<FinanceCategory> disabledFinanceCategories) {
        final Array<FinanceCategory> usedFinanceCategories = new Array<FinanceCategory>(FinanceCategory.class);
        graphData = new GraphData();
        // A fresh GraphData is used for every call, so lines and markers from an earlier legend
        // state never carry over.
        graphData.clearMarkers();
        graphData.yAxisMarkerSuffix = "";
        // The scale starts at 1000, so a range of small values still spans at least up to 1000
        // before rounding.
        graphData.maxValue = 1000;

        for (FinanceCategory category : FinanceCategory.values()) {
            // x restarts at 0 for each category, so the same period sits at the same x in every
            // line.
            int i = 0;

            Array<Vector2> dataset = new Array<Vector2>();
            boolean nonZero = false;
            for (FinancePeriod period : company.getFinancePeriods(beginDate, endDate)) {
                // Category totals are cut to whole numbers before plotting. nonZero records
                // whether the category moved at all in the range.
                long value = (long) period.getCategoryTotal(category).getTotal();
                if (value != 0) {
                    nonZero = true;
                }
                dataset.add(new Vector2(i, value));

                // Only drawn categories stretch the value range. Hiding a large category therefore
                // rescales the graph to the lines that remain.
                if (disabledFinanceCategories != null &&
                        !disabledFinanceCategories.contains(category, true)) {
                    if (value > graphData.maxValue) {
                        graphData.maxValue = value;
                    }
                    if (value < graphData.minValue) {
                        graphData.minValue = value;
                    }
                }
                // Adds one marker per period. The first line to reach a new index adds that
                // period's end-date marker, and later lines of the same length add none.
                if (graphData.xAxisMarkers.size < dataset.size) {
                    graphData.addMarker(period.endDate.getDay(), period.endDate.getSeasonShort(), period.endDate.getSeason());
                }
                i++;
            }
            // Categories whose values are all zero are neither drawn nor returned, so the legend
            // lists only categories that moved.
            if (nonZero) {
                usedFinanceCategories.add(category);
                // A disabled category still counts as used, so its legend button remains, but its
                // line is skipped.
                if (disabledFinanceCategories == null || disabledFinanceCategories.contains(category, true)) {
                    continue;
                }
                graphData.addDataset(category.name(), dataset.toArray(Vector2.class), category.getColor());
            }

        }
        // The total line is built from each period's overall total and always widens the scale,
        // whether or not categories are disabled.
        if (showTotal) {
            int i = 0;
            Array<Vector2> dataset = new Array<Vector2>();
            for (FinancePeriod period : company.getFinancePeriods(beginDate, endDate)) {
                long value = (long) period.getTotal().getTotal();
                dataset.add(new Vector2(i, value));
                if (value > graphData.maxValue) {
                    graphData.maxValue = value;
                }
                if (value < graphData.minValue) {
                    graphData.minValue = value;
                }
                if (graphData.xAxisMarkers.size < dataset.size) {
                    graphData.addMarker(period.endDate.getDay(), period.endDate.getSeasonShort(), period.endDate.getSeason());
                }
                i++;
            }
            // The total line is opaque blue, the same colour the legend's total button uses while
            // it is active.
            graphData.addDataset(T.get("POPUP_ANALYTICS_DATASET_TOTAL_NAME"),
                    dataset.toArray(Vector2.class), new Color(0f, 0f, 1f, 1f));
        }

        // Rounds the top of the scale up to one significant digit. For maxValue 3456, log10 gives
        // about 3.54, floored to 3, so rounder is 1000. The ceiling of 3.456 is 4, giving 4000.
        float rounder = (float)Math.pow(10, MathUtils.floor(MathUtils.log(10, graphData.maxValue)));
        graphData.maxValue = MathUtils.ceil(graphData.maxValue / rounder) * rounder;

        // A negative minimum is rounded outward the same way, then the range is made symmetric
        // around zero. minValue -1234 becomes -2000. With maxValue 4000, the smaller side grows,
        // so the graph runs from -4000 to 4000.
        if (graphData.minValue < 0) {
            rounder = (float)Math.pow(10, MathUtils.floor(MathUtils.log(10, -graphData.minValue)));
            graphData.minValue = -MathUtils.ceil(-graphData.minValue / rounder) * rounder;
            if (-graphData.minValue > graphData.maxValue) {
                graphData.maxValue = -graphData.minValue;
            } else if (-graphData.minValue < graphData.maxValue) {
                graphData.minValue = -graphData.maxValue;
            }
        } else if (graphData.minValue > 0) {
            rounder = (float)Math.pow(10, MathUtils.floor(MathUtils.log(10, graphData.minValue)));
            graphData.minValue = MathUtils.ceil(graphData.minValue / rounder) * rounder;
        }

        return usedFinanceCategories;
    }

    /**
     * Renders graphData into a texture of the given size. The paddings come in the order top,
     * bottom, left, right. The popup keeps the returned texture as the one it will dispose.
     */
    public Texture generateGraphImage(int width, int height, int paddingTop, int paddingBottom, int paddingLeft,
                                      int paddingRight) {
        // The previous texture is released first, because each graph refresh creates a new one and
        // only the latest is referenced.
        if (graphTexture != null) {
            graphTexture.dispose();
        }
        if (graphData != null) {
            graphTexture = Graphs.generateGraphImage(graphData, width, height, paddingTop, paddingBottom,
                    paddingLeft, paddingRight);
        }
        return graphTexture;
    }

    /**
     * Builds one company card: a shadow table under a page table, with a header (logo, name, gift
     * button, relationship or CEO line) and a collapsible body. Other companies' cards show the
     * boss photo and a relationship comment. The own company's card shows the employee count and
     * averages. Clicking anywhere on the card toggles the body and stores the state in
     * company.menuOpen.
     */
    public Stack generateCompanyStack(final Company company) {
        final Stack companyStack = new Stack();
        // The name lets the companies tab's new-company listener find an existing card with
        // findActor and skip companies already shown.
        companyStack.setName("companyStack" + company.getId());
        Table projectShadowTable = new Table(UiSkin.skin);
        projectShadowTable.setBackground("page_shadow");
        companyStack.add(projectShadowTable);
        final Table companyTable = new Table();
        companyStack.add(companyTable);
        final Table companyHeaderTable = new Table(UiSkin.skin);
        companyHeaderTable.setBackground("page");

        final Button.ButtonStyle companyImageButtonStyle = UiSkin.skin.get("char_photo",
                Button.ButtonStyle.class);

        final Table companyHeaderTopTable = new Table();
        // Each card gets its own copy of the shared char_photo style, so setting imageUp to this
        // logo leaves the skin's style unchanged for other buttons.
        final ImageButton.ImageButtonStyle companyImageButtonStyle2 = new ImageButton.ImageButtonStyle(companyImageButtonStyle);
        if (company.getLogo() != null) {
            companyImageButtonStyle2.imageUp = new TextureRegionDrawable(company.getLogo());
        }
        final ImageButton companyImageButton = new ImageButton(companyImageButtonStyle2);
        companyHeaderTopTable.add(companyImageButton);

        final Table companyHeaderTopRightTable = new Table();
        final Table buttonRowTable = new Table();
        final Label nameLabel = new Label(company.name, UiSkin.skin);
        buttonRowTable.add(nameLabel).expandY().top();
        // Companies from Twitch get an extra icon beside their name, sized to the icon's own
        // dimensions.
        if (company.isFromTwitch()) {
            Image twitchImage = new Image(IconCategoryLoader.getIcon("twitch"));
            buttonRowTable.add(twitchImage).top().minWidth(twitchImage.getWidth()).minHeight(twitchImage.getHeight());
        }
        // This empty cell takes the remaining width, which pushes the gift button to the right
        // edge.
        buttonRowTable.add().expandY().expandX().fillX().top();
        final IconButton improveRelationsButton = new IconButton("gift", UiSkin.skin, "icon");
        Hover.tooltip(improveRelationsButton, T.get("POPUP_ANALYTICS_SEND_GIFT_TOOLTIP"));
        // Only other companies' cards get the gift button.
        if (company != this.company) {
            buttonRowTable.add(improveRelationsButton).top();
        }
        // Each update shows the gift button only while the relationship is at most 50 and the own
        // company has at least 10 experience. The click handler applies the same test.
        addUpdateListener(company.name, "improveRelationsButton", new PopupUpdateListener() {
            @Override
            public void update(float delta) {
                improveRelationsButton.setVisible((AnalyticsPopup.this.company.getRelationship(company.id) <= 50 &&
                                AnalyticsPopup.this.company.getExperience() >= 10));
            }
        });
        companyHeaderTopRightTable.add(buttonRowTable).expand().fill().colspan(2);
        companyHeaderTopRightTable.row();

        if (company != this.company) {
            final Label relationshipTitleLabel = new Label(T.get("POPUP_ANALYTICS_RELATIONS_LABEL", AnalyticsPopup.this.company.name), UiSkin.skin);
            companyHeaderTopRightTable.add(relationshipTitleLabel).spaceRight(3);
            final Label relationshipValueLabel = new Label("", UiSkin.skin);
            companyHeaderTopRightTable.add(relationshipValueLabel).expandX().fillX();
            // Relationship values map to five text bands of width 20. For example, 55 falls in
            // BELOW_60, and values of 80 or more use OVER_79. The tooltip shows the exact floored
            // number. The label is refreshed through the update listener, so gifts show up without
            // a redraw.
            addUpdateListener(company.name, "relationshipValueLabel", new PopupUpdateListener() {
                @Override
                public void update(float delta) {
                    int relationshipValue = MathUtils.floor(AnalyticsPopup.this.company.getRelationship(company.id));
                    String relationshipValueText = "";
                    if (relationshipValue < 20) {
                        relationshipValueText = "POPUP_ANALYTICS_COMPANY_RELATIONS_BELOW_20";
                    } else if (relationshipValue < 40) {
                        relationshipValueText = "POPUP_ANALYTICS_COMPANY_RELATIONS_BELOW_40";
                    } else if (relationshipValue < 60) {
                        relationshipValueText = "POPUP_ANALYTICS_COMPANY_RELATIONS_BELOW_60";
                    } else if (relationshipValue < 80) {
                        relationshipValueText = "POPUP_ANALYTICS_COMPANY_RELATIONS_BELOW_80";
                    } else {
                        relationshipValueText = "POPUP_ANALYTICS_COMPANY_RELATIONS_OVER_79";
                    }
                    relationshipValueLabel.setText(T.get(relationshipValueText));
                    Hover.tooltip(relationshipValueLabel,
                            T.get("POPUP_ANALYTICS_COMPANY_RELATIONS_TOOLTIP", relationshipValue));
                }
            });
        } else {
            // The own company's card shows its boss name in place of a relationship line.
            final Label ceoLabel = new Label(T.get("POPUP_ANALYTICS_CEO_LABEL", company.getBossName()), UiSkin.skin);
            companyHeaderTopRightTable.add(ceoLabel);
            companyHeaderTopRightTable.add().expandX().fillX();
        }

        companyHeaderTopTable.add(companyHeaderTopRightTable).expand().fill().spaceLeft(2f);
        companyHeaderTable.row();
        companyHeaderTable.add(companyHeaderTopTable).expandX().fillX();
        companyTable.row().top();
        companyTable.add(companyHeaderTable).expandX().fillX();

        final Table companyContentsTable = new Table();
        companyContentsTable.row().expand().fill();
        final Table companyContentsInnerTable = new Table(UiSkin.skin);
        companyContentsInnerTable.setBackground("page");
        companyContentsInnerTable.row();
        final Button companyExpandImageButton = new Button(UiSkin.skin, "row_expander");
        // The starting state comes from company.menuOpen, so a rebuilt tab restores the cards that
        // were open.
        companyExpandImageButton.setChecked(company.menuOpen);
        // The expander only displays state. Its listeners are cleared and it is disabled, so
        // clicks fall through to the card's listener, which flips its checked flag.
        companyExpandImageButton.clearListeners();
        companyExpandImageButton.setDisabled(true);
        companyContentsInnerTable.add(companyExpandImageButton).expandY().top();

        final Table openContentTable = new Table(UiSkin.skin);
        if (company != this.company) {
            openContentTable.row();
            final Table companyBossTable = new Table();
            final Button.ButtonStyle companyBossImageButtonStyle = UiSkin.skin.get("char_photo",
                    Button.ButtonStyle.class);
            // Each card gets its own style copy here as well, so the boss face stays on this
            // card's button.
            final ImageButton.ImageButtonStyle companyBossImageButtonStyle2 = new ImageButton.ImageButtonStyle(companyBossImageButtonStyle);
            if (company.getBossFace() != null) {
                companyBossImageButtonStyle2.imageUp = new TextureRegionDrawable(company.getBossFace());
            }
            final ImageButton companyBossImageButton = new ImageButton(companyBossImageButtonStyle2);
            companyBossTable.add(companyBossImageButton).top().spaceRight(1);

            final Label characterCommentsLabel = new Label("", UiSkin.skin, "speech");
            characterCommentsLabel.setWrap(true);
            companyBossTable.add(characterCommentsLabel).expandX().fillX().top();
            openContentTable.add(companyBossTable).expandX().fillX();
            // Non-Twitch companies show a translated comment chosen by relationship band:
            // floor(relationship / 20) + 1. A relationship of 47 gives band 3 and the key
            // COMPANY_RELATIONSHIP_COMMENT_<ID>_3, with the id in upper case. The text is filled
            // with this company's name, the player company's first boss name (empty if it has
            // none) and the other company's name. Twitch companies show their chat comment, or a
            // no-comment text.
            addUpdateListener(company.name, "characterCommentsLabel", new PopupUpdateListener() {
                @Override
                public void update(float delta) {
                    if (!company.isFromTwitch()) {
                        StringBuilder bossName = new StringBuilder("");
                        Array<GameCharacter> bosses = AnalyticsPopup.this.mapScreen.getPlayerCompany().getEmployeesByJob("boss");
                        if (bosses.size > 0) {
                            bossName.append(bosses.first().name);
                        }
                        characterCommentsLabel.setText("[#4A5D77]" +
                                T.get("COMPANY_RELATIONSHIP_COMMENT_" + company.id.toUpperCase() + "_" +
                                (MathUtils.floor(AnalyticsPopup.this.company.getRelationship(company.id) / 20) + 1),
                                        AnalyticsPopup.this.company.name, bossName, company.name));
                    } else {
                        if (company.hasChatComment()) {
                            characterCommentsLabel.setText("[#4A5D77]" + company.getChatComment());
                        } else {
                            characterCommentsLabel.setText("[#4A5D77]" +
                                    T.get("COMPANY_RELATIONSHIP_COMMENT_NO_COMMENT"));
                        }
                    }
                }
            });
        } else {
            // For the own company, the body lists the employee count and, when there are
            // employees, the floored averages of level and of each character statistic.
            Array<GameCharacter> employees = company.getEmployees();

            //---------
            // NUMBER OF EMPLOYEES
            //---------
            openContentTable.row();
            final Label employeeCountLabel = new Label(T.get("POPUP_ANALYTICS_NUMBER_OF_EMPLOYEES_LABEL", employees.size),
                    UiSkin.skin);
            openContentTable.add(employeeCountLabel).left().padLeft(1);
            openContentTable.add().expandX().fillX();

            if (employees.size > 0) {
                //---------
                // AVERAGE LEVEL
                //---------
                openContentTable.row();
                // The average main-occupation level is floored. Levels 3, 4 and 4 sum to 11, and
                // 11 / 3 = 3.67 becomes 3.
                float averageLevel = 0;
                //summ levels
                for (GameCharacter character : employees) {
                    averageLevel += character.getMainOccupation().getLevel();
                }
                //calculate average
                averageLevel = MathUtils.floor(averageLevel / employees.size);

                final Label averageLevelLabel = new Label(T.get("POPUP_ANALYTICS_AVERAGE_LEVEL_LABEL", (int) averageLevel),
                        UiSkin.skin);
                openContentTable.add(averageLevelLabel).left().padLeft(1);
                openContentTable.add().expandX().fillX();

                //---------
                // AVERAGE STATISTICS
                //---------
                for (int i = 0; i < CharacterStatisticsLoader.getCharStats().length; i++) {
                    //summ stat
                    float average = 0;
                    // Each statistic is averaged over all employees, except that the boss is left
                    // out of loyalty. With two staff at loyalty 60 and 80 plus a boss, the sum 140
                    // is divided by 2, giving 70. If the boss is the only employee, employeeCount
                    // drops to 0 and the loyalty row is skipped.
                    int employeeCount = employees.size;
                    boolean subBoss = false;
                    for (GameCharacter character : employees) {
                        //disregard boss and his loyalty (does not count towards average)
                        if (CharacterStatisticsLoader.getCharStats()[i].keyName.equalsIgnoreCase("loyalty") &&
                                character.getMainOccupation().job.isId("boss")) {
                            subBoss = true;
                            continue;
                        }
                        average += character.getStat(i);
                    }
                    if (subBoss) {
                        employeeCount--;
                    }

                    //calculate average, if there are any employees left
                    if (employeeCount > 0) {
                        openContentTable.row();
                        average = MathUtils.floor(average / employeeCount);
                        final Label averageLabel = new Label(T.get("POPUP_ANALYTICS_AVERAGE_STAT_LABEL",
                                CharacterStatisticsLoader.getCharStats()[i].getName(), (int) average),
                                UiSkin.skin);
                        openContentTable.add(averageLabel).left().padLeft(1);
                        openContentTable.add().expandX().fillX();
                    }
                }
            }
        }

        // A card that starts expanded gets its body row now. Collapsed cards add it only when
        // clicked.
        if (companyExpandImageButton.isChecked()) {
            companyContentsInnerTable.row();
            companyContentsInnerTable.add(openContentTable).expandX().fillX().spaceTop(1);
        }
        companyContentsTable.add(companyContentsInnerTable).expandX().fillX();
        // Clipping confines the body's drawing to the contents table's bounds.
        companyContentsTable.setClip(true);

        // The negative top padding pulls the body up by one unit so it meets the header's lower
        // edge.
        companyTable.row().padTop(-1).top().expandX().fillX();
        companyTable.add(companyContentsTable);
        companyTable.setTouchable(Touchable.enabled);
        companyTable.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Clicks on the gift button also reach this card listener. The card ignores them
                // while the pointer is over that button, so giving a gift does not expand or
                // collapse the card.
                if (improveRelationsButton.isOver()) {
                    return;
                }
                SoundPlayer.play("button_click");
                // Collapsing removes the body's cell from the cell list and clears its actor, so
                // the table stops reserving room for it. Expanding re-adds the body only if no
                // cell holds it yet, which avoids a second row. menuOpen is updated so the next
                // drawTab keeps the choice.
                companyExpandImageButton.setChecked(!companyExpandImageButton.isChecked());
                company.menuOpen = companyExpandImageButton.isChecked();
                if (!companyExpandImageButton.isChecked()) {
                    Cell cell = companyContentsInnerTable.getCell(openContentTable);
                    if (cell != null) {
                        companyContentsInnerTable.getCells().removeValue(cell, true);
                        cell.clearActor();
                    }
                } else {
                    Cell cell = companyContentsInnerTable.getCell(openContentTable);
                    if (cell == null) {
                        companyContentsInnerTable.row();
                        companyContentsInnerTable.add(openContentTable).expandX().fillX().spaceTop(1);
                    }
                }
            }
        });
        // A gift is granted only when the relationship is at most 50 and experience is at least
        // 10. At exactly 50 and 10 both checks pass; at 51, or with 9 experience, the click
        // changes nothing. A granted gift adds 10 to the relationship and takes 10 experience.
        // Visibility is then re-evaluated at once, and updateTimer is raised by 5.
        improveRelationsButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (AnalyticsPopup.this.company.getRelationship(company.id) <= 50 &&
                        AnalyticsPopup.this.company.getExperience() >= 10) {
                    SoundPlayer.play("button_click");
                    AnalyticsPopup.this.company.addToRelationship(company.id, 10f);
                    AnalyticsPopup.this.company.subExperience(10);
                }
                improveRelationsButton.setVisible((AnalyticsPopup.this.company.getRelationship(company.id) <= 50 &&
                        AnalyticsPopup.this.company.getExperience() >= 10));
                AnalyticsPopup.this.updateTimer += 5f;
            }
        });
        return companyStack;
    }

    /**
     * Only the companies tab offers sorting, with one button per CompanySorter and the active one
     * marked by the sort_selected icon. Choosing one stores it in mapScreen.selectedSorters and
     * redraws the tab, so the cards appear in the new order.
     */
    @Override
    public void addSortQuickMenuButtons(Quickmenu quickmenu, String tabId) {
        if (tabId.equalsIgnoreCase("companies")) {
            for (final CompanySorter sorter : CompanySorter.values()) {
                quickmenu.addButton(mapScreen.selectedSorters.companySorter ==
                        sorter ? "sort_selected" : "sort",
                        T.get("POPUP_QUICKMENU_BUTTON_SORT", sorter.toString()),
                new ButtonListener() {
                    @Override
                    public void activate() {
                        mapScreen.selectedSorters.companySorter = sorter;
                        drawTab();
                    }
                });
            }
        }
    }

    /**
     * Adds one calendar button per date, labelled with that date. Clicking a button runs
     * selectionRunnable with its date.
     */
    public void addDatepickerQuickMenuButtons(Quickmenu quickmenu, String tabId, GameDate[] dates, final RunnableArg<GameDate> selectionRunnable) {
        for (final GameDate date : dates) {
            quickmenu.addButton("calendar", date.getDate(), new ButtonListener() {
                @Override
                public void activate() {
                    selectionRunnable.run(date);
                }
            });
        }
    }

    /**
     * Draws the chosen tab into contentTable. The tab id is stored in company.uiVariables first,
     * so the constructor of the next popup for this company can restore it.
     */
    @Override
    public void setContents(final String tabId) {
        company.uiVariables.analyticsPopupSelectedTab = tabId;

        if (tabId.equalsIgnoreCase("finances")) {
            final Table topTable = new Table();
            // The pause toggle mirrors Settings.pauseGameOnFinanceReport and saves the settings on
            // every change.
            final IconButton pauseButton = new IconButton("pause", UiSkin.skin, "icon_toggle");
            pauseButton.setChecked(Settings.pauseGameOnFinanceReport);
            Hover.tooltip(pauseButton, T.get("POPUP_ANALYTICS_FINANCE_REPORT_PAUSE_TOGGLE_TOOLTIP"));
            pauseButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    SoundPlayer.play("button_click");
                    Settings.pauseGameOnFinanceReport = pauseButton.isChecked();
                    Settings.save();
                }
            });
            topTable.add(pauseButton).top();

            // This empty expanding cell pushes the date controls to the right side of the top bar.
            topTable.add().expandX();

            // Unset bounds default to the current finance period, so the first draw shows that
            // period alone.
            if (selectedBeginDate == null) {
                selectedBeginDate = company.getCurrentFinancePeriod().startDate;
            }
            if (selectedEndDate == null) {
                selectedEndDate = company.getCurrentFinancePeriod().endDate;
            }
            // The shown period is rebuilt from the current range on every draw. Picking new dates
            // and calling drawTab therefore refreshes every figure below.
            selectedFinancePeriod = company.getCombinedFinancePeriod(selectedBeginDate, selectedEndDate);

            final IconButton beginDateButton = new IconButton("calendar", UiSkin.skin, "icon");
            topTable.add(beginDateButton).spaceRight(1).top();

            final Label beginDateLabel = new Label(selectedBeginDate.getDate() + " - ", UiSkin.skin, "dialog");
            topTable.add(beginDateLabel);

            final IconButton endDateButton = new IconButton("calendar", UiSkin.skin, "icon");
            topTable.add(endDateButton).spaceRight(1).top();

            final Label endDateLabel = new Label(selectedEndDate.getDate(), UiSkin.skin, "dialog");
            topTable.add(endDateLabel);

            beginDateButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // The picker lists every finance period's start date, filled from the last
                    // slot backwards. The quickmenu therefore shows them in the reverse of the
                    // financePeriods order.
                    GameDate[] dates = new GameDate[company.financePeriods.size];
                    int i = company.financePeriods.size - 1;
                    for (FinancePeriod financePeriod : company.financePeriods) {
                        dates[i] = financePeriod.startDate;
                        i--;
                    }
                    // The picker opens at the pointer's screen position. Its runnable ignores an
                    // empty selection, stores the chosen begin date, may move the end date, and
                    // redraws the tab.
                    mapScreen.openDatepickerQuickmenu(AnalyticsPopup.this, tabId, dates,
                            new RunnableArg<GameDate>() {
                                @Override
                                public void run(GameDate... args) {
                                    if (args.length > 0) {
                                        selectedBeginDate = args[0];
                                        // When the new begin date lies after the current end
                                        // date, the range is reset to one week: the end becomes
                                        // the begin date plus 6 days.
                                        if (selectedBeginDate.compareTo(selectedEndDate) < 0) {
                                            selectedEndDate = new GameDate(selectedBeginDate);
                                            // addDay(6) makes a seven-day inclusive range. A begin
                                            // date on day 10 gives an end date on day 16.
                                            selectedEndDate.addDay(6);    //end day of the week
                                        }
                                        drawTab();
                                    }
                                }
                            }, Gdx.input.getX(), Gdx.input.getY());
                    // Marks the click as handled once the picker is open.
                    event.handle();
                }
            });
            endDateButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Same construction as the begin picker, but listing every period's end date
                    // in reverse order.
                    GameDate[] dates = new GameDate[company.financePeriods.size];
                    int i = company.financePeriods.size - 1;
                    for (FinancePeriod financePeriod : company.financePeriods) {
                        dates[i] = financePeriod.endDate;
                        i--;
                    }
                    mapScreen.openDatepickerQuickmenu(AnalyticsPopup.this, tabId, dates,
                            new RunnableArg<GameDate>() {
                                @Override
                                public void run(GameDate... args) {
                                    if (args.length > 0) {
                                        selectedEndDate = args[0];
                                        // When the new end date lies before the current begin
                                        // date, the range is reset to one week: the begin becomes
                                        // the end date minus 6 days.
                                        if (selectedEndDate.compareTo(selectedBeginDate) > 0) {
                                            selectedBeginDate = new GameDate(selectedEndDate);
                                            // subDay(6) mirrors the begin picker. An end date on
                                            // day 16 gives a begin date on day 10.
                                            selectedBeginDate.subDay(6);    //begin day of the week
                                        }
                                        drawTab();
                                    }
                                }
                            }, Gdx.input.getX(), Gdx.input.getY());
                    event.handle();
                }
            });

            contentTable.row();
            contentTable.add(topTable).expandX().fillX();

            final Table financesTable = new Table();
            ScrollPane financesScrollPane = new ScrollPane(financesTable, UiSkin.skin);
            // Scrolling is vertical only, with fixed, always-visible scroll bars. Overscroll is
            // off, so the list stops hard at its ends.
            financesScrollPane.setOverscroll(false, false);
            financesScrollPane.setScrollingDisabled(true, false);
            financesScrollPane.setFadeScrollBars(false);
            financesScrollPane.setScrollbarsOnTop(true);

            // The graph card appears only when there is more than one finance period and the range
            // is not exactly the first period's dates.
            if (company.financePeriods.size > 1 &&
                    (selectedBeginDate.equals(company.financePeriods.first().startDate) == false ||
                            selectedEndDate.equals(company.financePeriods.first().endDate) == false)) {
                Stack financeStack = new Stack();
                Table financeShadowTable = new Table(UiSkin.skin);
                financeShadowTable.setBackground("page_shadow");
                financeStack.add(financeShadowTable);
                Table financeTable = new Table();
                financeStack.add(financeTable);
                Table financeHeaderTable = new Table(UiSkin.skin);
                financeHeaderTable.setBackground("page");

                //-------------
                //FINANCE GRAPH
                //-------------
                final Image marketingGraphImage = new Image();
                // startDate is a copy, so widening the graph's range leaves selectedBeginDate and
                // the tables below unchanged.
                final GameDate startDate = new GameDate(selectedBeginDate);
                // If the begin date is within 20 days of the end (6 plus 14), the graph instead
                // starts two seasons and six days before the end. With begin on day 100 and end on
                // day 106, 100 >= 86, so the start moves back. The graph can thus cover more than
                // the selected range.
                if (startDate.getTotalDays() >= (selectedEndDate.getTotalDays() - 6 - 14)) {
                    //if the graph isn't wide enough with normal begin date, try to get at least 2 seasons of data
                    startDate.setDate(selectedEndDate);
                    startDate.subDay(6);
                    startDate.subSeason(2);
                }
                // startDate is replaced by the first finance period's start date whenever that
                // date lies after it.
                if (company.financePeriods.first().startDate.compareTo(startDate) < 0) {
                    startDate.setDate(company.financePeriods.first().startDate);
                }

                // The first call passes null, so only the total line is drawn. Every used category
                // is then put in the disabled list, matching the legend buttons below, which start
                // checked and grey.
                final Array<FinanceCategory> disabledFinanceCategories = new Array<FinanceCategory>(FinanceCategory.class);
                Array<FinanceCategory> usedFinanceCategories = calculateDataset(startDate, selectedEndDate, true, null);
                disabledFinanceCategories.addAll(usedFinanceCategories);
                // The graph width is the wrapper table's width minus 45, and the height is 100.
                // The legend below uses the same width so the two line up.
                marketingGraphImage.setDrawable(new TextureRegionDrawable(new TextureRegion(
                        generateGraphImage(MathUtils.floor(wrapperTable.getWidth()) - 45, 100, 7, 5, 10, 10))));
                financeHeaderTable.add(marketingGraphImage);

                //-------------
                //GRAPH LEGEND
                //-------------
                final Table legendWrapperTable = new Table(UiSkin.skin);
                legendWrapperTable.setBackground("graph_legend_bg");
                WrappingGroup categoryLegendWrappingGroup = new WrappingGroup();
                categoryLegendWrappingGroup.spaceHorizontal(4);
                final TextButton totalNameTextButton = new TextButton(T.get("POPUP_ANALYTICS_DATASET_TOTAL_NAME"), UiSkin.skin, "graph_legend_button");
                totalNameTextButton.getLabel().setColor(new Color(0f, 0f, 1f, 1f));
                categoryLegendWrappingGroup.addActor(totalNameTextButton);
                // Unlike the category buttons, the total button starts unchecked and blue.
                // Checking it greys the label and drops the total line from the next
                // calculateDataset call. The texture is rebuilt in place without a full drawTab.
                totalNameTextButton.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        SoundPlayer.play("button_click");
                        if (totalNameTextButton.isChecked()) {
                            totalNameTextButton.getLabel().setColor(new Color(0.4f, 0.4f, 0.4f, 1f));
                        } else {
                            totalNameTextButton.getLabel().setColor(new Color(0f, 0f, 1f, 1f));
                        }
                        calculateDataset(startDate, selectedEndDate, !totalNameTextButton.isChecked(), disabledFinanceCategories);
                        marketingGraphImage.setDrawable(new TextureRegionDrawable(new TextureRegion(
                                generateGraphImage(MathUtils.floor(wrapperTable.getWidth()) - 45, 100,
                                        7, 5, 10, 10))));
                    }
                });
                // Each used category gets a legend button that starts checked and grey, meaning
                // disabled. A click adds the category to disabledFinanceCategories or removes it,
                // switches the label between grey and the category colour, then rebuilds the
                // dataset and texture with the same startDate.
                for (final FinanceCategory category : usedFinanceCategories) {
                    final TextButton categoryNameTextButton = new TextButton(category.toString(), UiSkin.skin, "graph_legend_button");
                    categoryNameTextButton.getLabel().setColor(new Color(0.4f, 0.4f, 0.4f, 1f));
                    categoryNameTextButton.setChecked(true);
                    categoryLegendWrappingGroup.addActor(categoryNameTextButton);
                    categoryNameTextButton.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            SoundPlayer.play("button_click");
                            if (categoryNameTextButton.isChecked()) {
                                disabledFinanceCategories.add(category);
                                categoryNameTextButton.getLabel().setColor(new Color(0.4f, 0.4f, 0.4f, 1f));
                            } else {
                                disabledFinanceCategories.removeValue(category, true);
                                categoryNameTextButton.getLabel().setColor(category.getColor());
                            }
                            calculateDataset(startDate, selectedEndDate, !totalNameTextButton.isChecked(), disabledFinanceCategories);
                            marketingGraphImage.setDrawable(new TextureRegionDrawable(new TextureRegion(
                                    generateGraphImage(MathUtils.floor(wrapperTable.getWidth()) - 45, 100,
                                            7, 5, 10, 10))));
                        }
                    });
                }

                legendWrapperTable.add(categoryLegendWrappingGroup).fillX().expandX();
                financeHeaderTable.row();
                // The legend width matches the graph width, so wrapping legend buttons never
                // overflow past the graph.
                financeHeaderTable.add(legendWrapperTable).width(MathUtils.floor(wrapperTable.getWidth()) - 45);

                financeTable.row().top();
                financeTable.add(financeHeaderTable).expandX().fillX();
                financesTable.row().spaceBottom(2);
                financesTable.add(financeStack).expandX().fillX();
            }

            //------------------
            //FINANCE CATEGORIES
            //------------------

            Stack totalFinanceStack = new Stack();
            // The total card uses FinanceCategory.OTHER only for its column headings. Its figures
            // come from the whole selected period's total.
            Table totalFinanceShadowTable = new Table(UiSkin.skin);
            totalFinanceShadowTable.setBackground("page_shadow");
            totalFinanceStack.add(totalFinanceShadowTable);

            Table totalFinanceTable = new Table();
            totalFinanceStack.add(totalFinanceTable);
            Table totalFinanceHeaderTable = new Table(UiSkin.skin);
            totalFinanceHeaderTable.setBackground("page");

            final Label totalLabel = new Label(FinanceCategory.OTHER.getTotalTitle(), UiSkin.skin);
            totalLabel.setWrap(true);
            totalFinanceHeaderTable.row();
            Table totalLabelTitleTable = new Table(UiSkin.skin);
            totalLabelTitleTable.setBackground("page_row_highlight");
            totalLabelTitleTable.add(totalLabel).left().expandX();
            totalFinanceHeaderTable.add(totalLabelTitleTable).left().expandX().fillX().spaceRight(1);

            Table totalIncomeTitleTable = new Table(UiSkin.skin);
            totalIncomeTitleTable.setBackground("page_row_highlight");
            totalIncomeTitleTable.add(new Label(FinanceCategory.OTHER.getIncomeTitle(), UiSkin.skin));
            totalFinanceHeaderTable.add(totalIncomeTitleTable).minWidth(45).left().spaceRight(1);

            Table totalCostTitleTable = new Table(UiSkin.skin);
            totalCostTitleTable.setBackground("page_row_highlight");
            totalCostTitleTable.add(new Label(FinanceCategory.OTHER.getCostTitle(), UiSkin.skin));
            totalFinanceHeaderTable.add(totalCostTitleTable).minWidth(45).left().spaceRight(1);

            Table totalBalanceTitleTable = new Table(UiSkin.skin);
            totalBalanceTitleTable.setBackground("page_row_highlight");
            totalBalanceTitleTable.add(new Label(FinanceCategory.OTHER.getBalanceTitle(), UiSkin.skin));
            totalFinanceHeaderTable.add(totalBalanceTitleTable).minWidth(45).left();

            totalFinanceHeaderTable.row().spaceTop(1);
            totalFinanceHeaderTable.add().left().expandX().fillX().spaceRight(1);
            // The total row leaves the name column empty and shows the period's plus, minus and
            // balance strings, right-aligned under their headings.
            Label totalAmountValueLabel = new Label(selectedFinancePeriod.getTotal().getPlusString(), UiSkin.skin, "light_highlight_row");
            totalAmountValueLabel.setAlignment(Align.right);
            totalFinanceHeaderTable.add(totalAmountValueLabel).fillX().spaceRight(1);
            Label totalMinuesValueLabel = new Label(selectedFinancePeriod.getTotal().getMinusString(), UiSkin.skin, "light_highlight_row");
            totalMinuesValueLabel.setAlignment(Align.right);
            totalFinanceHeaderTable.add(totalMinuesValueLabel).fillX().spaceRight(1);
            Label totalTotalValueLabel = new Label(selectedFinancePeriod.getTotal().getTotalString(), UiSkin.skin, "light_highlight_row");
            totalTotalValueLabel.setAlignment(Align.right);
            totalFinanceHeaderTable.add(totalTotalValueLabel).fillX();

            totalFinanceTable.row().top();
            totalFinanceTable.add(totalFinanceHeaderTable).expandX().fillX();

            financesTable.row().spaceBottom(2);
            financesTable.add(totalFinanceStack).expandX().fillX();

            for (final FinanceCategory category : FinanceCategory.values()) {
                // Categories with no income and no cost in the range get no card.
                if (selectedFinancePeriod.getCategoryTotal(category).getMinus() == 0 &&
                selectedFinancePeriod.getCategoryTotal(category).getPlus() == 0) {
                    continue;
                }
                Stack financeStack = new Stack();
                Table financeShadowTable = new Table(UiSkin.skin);
                financeShadowTable.setBackground("page_shadow");
                financeStack.add(financeShadowTable);
                Table financeTable = new Table();
                financeStack.add(financeTable);
                Table financeHeaderTable = new Table(UiSkin.skin);
                financeHeaderTable.setBackground("page");

                final Label categoryLabel = new Label(category.toString(), UiSkin.skin);
                categoryLabel.setWrap(true);
                financeHeaderTable.row();
                Table labelTitleTable = new Table(UiSkin.skin);
                labelTitleTable.setBackground("page_row_highlight");
                labelTitleTable.add(categoryLabel).left().expandX();
                financeHeaderTable.add(labelTitleTable).left().expandX().fillX().spaceRight(1);

                Table amountTitleTable = new Table(UiSkin.skin);
                amountTitleTable.setBackground("page_row_highlight");
                amountTitleTable.add(new Label(category.getAmountTitle(), UiSkin.skin));
                financeHeaderTable.add(amountTitleTable).minWidth(45).left().spaceRight(1);

                Table incomeTitleTable = new Table(UiSkin.skin);
                incomeTitleTable.setBackground("page_row_highlight");
                incomeTitleTable.add(new Label(category.getIncomeTitle(), UiSkin.skin));
                // Categories with an empty income title get no income column. The header, the
                // summary value and every detail row make the same check, so the columns stay
                // aligned.
                if (category.getIncomeTitle().equals("") == false) {
                    financeHeaderTable.add(incomeTitleTable).minWidth(45).left().spaceRight(1);
                }

                Table costTitleTable = new Table(UiSkin.skin);
                costTitleTable.setBackground("page_row_highlight");
                costTitleTable.add(new Label(category.getCostTitle(), UiSkin.skin));
                financeHeaderTable.add(costTitleTable).minWidth(45).left().spaceRight(1);

                Table balanceTitleTable = new Table(UiSkin.skin);
                balanceTitleTable.setBackground("page_row_highlight");
                balanceTitleTable.add(new Label(category.getBalanceTitle(), UiSkin.skin));
                financeHeaderTable.add(balanceTitleTable).minWidth(45).left();

                final Label categoryTotalLabel = new Label(category.getTotalTitle(), UiSkin.skin);
                categoryTotalLabel.setWrap(true);
                financeHeaderTable.row().spaceTop(1);
                financeHeaderTable.add().left().expandX().fillX().spaceRight(1);
                // The summary row shows the category's amount, income, cost and balance for the
                // whole range. The first cell is left empty to sit under the name column.
                Label amountValueLabel = new Label(selectedFinancePeriod.getCategoryTotal(category).getAmountString(), UiSkin.skin, "light_highlight_row");
                amountValueLabel.setAlignment(Align.right);
                financeHeaderTable.add(amountValueLabel).fillX().right().spaceRight(1);
                Label plusValueLabel = new Label(selectedFinancePeriod.getCategoryTotal(category).getPlusString(), UiSkin.skin, "light_highlight_row");
                plusValueLabel.setAlignment(Align.right);
                if (category.getIncomeTitle().equals("") == false) {
                    financeHeaderTable.add(plusValueLabel).fillX().right().spaceRight(1);
                }
                Label minusValueLabel = new Label(selectedFinancePeriod.getCategoryTotal(category).getMinusString(), UiSkin.skin, "light_highlight_row");
                minusValueLabel.setAlignment(Align.right);
                financeHeaderTable.add(minusValueLabel).fillX().right().spaceRight(1);
                Label totalValueLabel = new Label(selectedFinancePeriod.getCategoryTotal(category).getTotalString(), UiSkin.skin, "light_highlight_row");
                totalValueLabel.setAlignment(Align.right);
                financeHeaderTable.add(totalValueLabel).fillX().right();

                financeTable.row().top();
                financeTable.add(financeHeaderTable).expandX().fillX();

                final Table financeContentsTable = new Table();
                financeContentsTable.row().expand().fill();
                final Table financeContentsRightTable = new Table(UiSkin.skin);
                financeContentsRightTable.setBackground("page");
                financeContentsRightTable.row();
                final Button categoryExpandImageButton = new Button(UiSkin.skin, "row_expander");
                // The starting state comes from openedFinanceCategories, so cards opened before a
                // drawTab are open again after it.
                categoryExpandImageButton.setChecked(openedFinanceCategories.contains(category, true));
                // As on company cards, the expander only displays state and passes clicks to the
                // card listener.
                categoryExpandImageButton.clearListeners();
                categoryExpandImageButton.setDisabled(true);
                financeContentsRightTable.add(categoryExpandImageButton).expandY();

                // The body repeats the header's column titles, then lists one row per finance
                // entry.
                final Table openContentTable = new Table(UiSkin.skin);

                //-------------------
                //FINANCE CATEGORIES
                //-------------------

                final Label detailsCategoryLabel = new Label(category.toString(), UiSkin.skin);
                categoryLabel.setWrap(true);
                openContentTable.row();
                Table detailsLabelTitleTable = new Table(UiSkin.skin);
                detailsLabelTitleTable.setBackground("page_row_highlight");
                detailsLabelTitleTable.add(detailsCategoryLabel).left().expandX();
                openContentTable.add(detailsLabelTitleTable).left().expandX().fillX().spaceRight(1);

                Table detailsAmountTitleTable = new Table(UiSkin.skin);
                detailsAmountTitleTable.setBackground("page_row_highlight");
                detailsAmountTitleTable.add(new Label(category.getAmountTitle(), UiSkin.skin));
                openContentTable.add(detailsAmountTitleTable).minWidth(45).left().spaceRight(1);

                Table detailsIncomeTitleTable = new Table(UiSkin.skin);
                detailsIncomeTitleTable.setBackground("page_row_highlight");
                detailsIncomeTitleTable.add(new Label(category.getIncomeTitle(), UiSkin.skin));
                if (category.getIncomeTitle().equals("") == false) {
                    openContentTable.add(detailsIncomeTitleTable).minWidth(45).left().spaceRight(1);
                }

                Table detailsCostTitleTable = new Table(UiSkin.skin);
                detailsCostTitleTable.setBackground("page_row_highlight");
                detailsCostTitleTable.add(new Label(category.getCostTitle(), UiSkin.skin));
                openContentTable.add(detailsCostTitleTable).minWidth(45).left().spaceRight(1);

                Table detailsBalanceTitleTable = new Table(UiSkin.skin);
                detailsBalanceTitleTable.setBackground("page_row_highlight");
                detailsBalanceTitleTable.add(new Label(category.getBalanceTitle(), UiSkin.skin));
                openContentTable.add(detailsBalanceTitleTable).minWidth(45).left();

                //--------------
                //FINANCE ITEMS
                //--------------
                for (final Finance finance : selectedFinancePeriod.get(category)) {
                    // One detail row per finance entry of this category in the selected period, in
                    // the same columns as the header.
                    final Label messagesLabel = new Label(finance.getName(), UiSkin.skin, "light_highlight_row");
                    messagesLabel.setWrap(true);
                    openContentTable.row().spaceTop(1);
                    openContentTable.add(messagesLabel).left().expandX().fillX().spaceRight(1);
                    Label detailsAmountValueLabel = new Label(finance.getAmountString(),
                            UiSkin.skin, "light_highlight_row");
                    detailsAmountValueLabel.setAlignment(Align.right);
                    openContentTable.add(detailsAmountValueLabel).fillX().right().bottom().spaceRight(1);
                    Label detailsPlusValueLabel = new Label(finance.getPlusString(),
                            UiSkin.skin, "light_highlight_row");
                    detailsPlusValueLabel.setAlignment(Align.right);
                    if (category.getIncomeTitle().equals("") == false) {
                        openContentTable.add(detailsPlusValueLabel).fillX().right().bottom().spaceRight(1);
                    }
                    Label detailsMinusValueLabel = new Label(finance.getMinusString(),
                            UiSkin.skin, "light_highlight_row");
                    detailsMinusValueLabel.setAlignment(Align.right);
                    openContentTable.add(detailsMinusValueLabel).fillX().right().bottom().spaceRight(1);
                    Label detailsTotalValueLabel = new Label(finance.getTotalString(),
                            UiSkin.skin, "light_highlight_row");
                    detailsTotalValueLabel.setAlignment(Align.right);
                    openContentTable.add(detailsTotalValueLabel).fillX().right().bottom();
                }

                if (categoryExpandImageButton.isChecked()) {
                    financeContentsRightTable.row();
                    financeContentsRightTable.add(openContentTable).expandX().fillX().spaceTop(1);
                }
                financeContentsTable.add(financeContentsRightTable).expandX().fillX();
                financeContentsTable.setClip(true);

                financeTable.row().padTop(-1).top().expandX().fillX();
                financeTable.add(financeContentsTable);
                financeTable.setTouchable(Touchable.enabled);
                // Toggling adds the category to openedFinanceCategories or removes it, and adds or
                // removes the body row with the same cell-list handling as company cards.
                financeTable.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        SoundPlayer.play("button_click");
                        categoryExpandImageButton.setChecked(!categoryExpandImageButton.isChecked());
                        if (!categoryExpandImageButton.isChecked()) {
                            openedFinanceCategories.removeValue(category, true);
                            Cell cell = financeContentsRightTable.getCell(openContentTable);
                            if (cell != null) {
                                financeContentsRightTable.getCells().removeValue(cell, true);
                                cell.clearActor();
                            }
                        } else {
                            openedFinanceCategories.add(category);
                            Cell cell = financeContentsRightTable.getCell(openContentTable);
                            if (cell == null) {
                                financeContentsRightTable.row();
                                financeContentsRightTable.add(openContentTable).expandX().fillX().spaceTop(1);
                            }
                        }
                    }
                });

                financesTable.row().spaceBottom(2);
                financesTable.add(financeStack).expandX().fillX();
            }
            contentTable.row();
            contentTable.add(financesScrollPane).expandX().fillX();
            // setScrollFocus is reached through the pane's stage, so the pane must already be
            // inside contentTable, and contentTable on a stage. Scroll-wheel input then goes to
            // this list.
            financesScrollPane.getStage().setScrollFocus(financesScrollPane);
            contentTable.row();
            // An empty expanding row takes the leftover height, so the list stays at the top.
            contentTable.add().expand().fill();

        } else if (tabId.equalsIgnoreCase("debts")) {
            //---------
            //TOP TABLE
            //---------
            Table topTable = new Table();
            // An empty row, 19 units high, takes the place of a top bar.
            topTable.add().height(19);

            contentTable.row();
            contentTable.add(topTable).expandX().fillX();

            //-------------------
            //FINANCE CATEGORIES
            //-------------------
            final Table financesTable = new Table();
            ScrollPane financesScrollPane = new ScrollPane(financesTable, UiSkin.skin);
            financesScrollPane.setOverscroll(false, false);
            financesScrollPane.setScrollingDisabled(true, false);
            financesScrollPane.setFadeScrollBars(false);
            financesScrollPane.setScrollbarsOnTop(true);

            //---------------
            //TOTAL LOAN SUM
            //---------------
            Stack totalFinanceStack = new Stack();
            Table totalFinanceShadowTable = new Table(UiSkin.skin);
            totalFinanceShadowTable.setBackground("page_shadow");
            totalFinanceStack.add(totalFinanceShadowTable);

            Table totalFinanceTable = new Table();
            totalFinanceStack.add(totalFinanceTable);
            Table totalFinanceHeaderTable = new Table(UiSkin.skin);
            totalFinanceHeaderTable.setBackground("page");

            // The debt tab opens with one card showing the company's total debt across all
            // categories.
            final Label totalLabel = new Label(T.get("POPUP_ANALYTICS_TOTAL_DEBT_LABEL"), UiSkin.skin);
            totalFinanceHeaderTable.row();
            Table totalLabelTitleTable = new Table(UiSkin.skin);
            totalLabelTitleTable.setBackground("page_row_highlight");
            totalLabelTitleTable.add(totalLabel).left().expandX().fillX();
            totalFinanceHeaderTable.add(totalLabelTitleTable).left().minWidth(70).spaceRight(1);
            Label totalTotalValueLabel = new Label(company.getDebtTotal().getTotalString(),
                    UiSkin.skin, "light_highlight_row");
            totalTotalValueLabel.setAlignment(Align.right);
            totalFinanceHeaderTable.add(totalTotalValueLabel).expandX().fillX();

            totalFinanceTable.row().top();
            totalFinanceTable.add(totalFinanceHeaderTable).expandX().fillX();

            financesTable.row().spaceBottom(2);
            financesTable.add(totalFinanceStack).expandX().fillX();

            //-------------
            //FINANCE ITEMS
            //-------------
            for (final FinanceCategory category : FinanceCategory.values()) {
                // Debt categories with no plus and no minus amount get no card.
                if (company.getDebtCategoryTotal(category).getMinus() == 0 &&
                        company.getDebtCategoryTotal(category).getPlus() == 0) {
                    continue;
                }
                final Debt debtCategoryTotal = company.getDebtCategoryTotal(category);
                Stack financeStack = new Stack();
                Table financeShadowTable = new Table(UiSkin.skin);
                financeShadowTable.setBackground("page_shadow");
                financeStack.add(financeShadowTable);
                Table financeTable = new Table();
                financeStack.add(financeTable);
                Table financeHeaderTable = new Table(UiSkin.skin);
                financeHeaderTable.setBackground("page");

                final Label categoryLabel = new Label(category.toString() + ":", UiSkin.skin);
                financeHeaderTable.row();
                Table labelTitleTable = new Table(UiSkin.skin);
                labelTitleTable.setBackground("page_row_highlight");
                labelTitleTable.add(categoryLabel).left().expandX().fillX();
                financeHeaderTable.add(labelTitleTable).minWidth(70).left().spaceRight(1);

                //DEADLINE
                Table totalDeadlineWrapperTable = new Table(UiSkin.skin);
                totalDeadlineWrapperTable.setBackground("page_row_lite_highlight");
                Image totalDeadlineImage = new Image(IconCategoryLoader.getIcon("calendar"));
                Hover.tooltip(totalDeadlineImage, T.get("POPUP_ANALYTICS_CLOSEST_DEADLINE_TOOLTIP"));
                totalDeadlineWrapperTable.add(totalDeadlineImage).right();
                // The deadline shown comes from the category total. Its tooltip labels it as the
                // closest deadline.
                final Label totalDeadlineLabel = new Label(debtCategoryTotal.getDeadline().getDate(), UiSkin.skin);
                totalDeadlineLabel.setAlignment(Align.left);
                Hover.tooltip(totalDeadlineLabel, T.get("POPUP_ANALYTICS_CLOSEST_DEADLINE_TOOLTIP"));
                totalDeadlineWrapperTable.add(totalDeadlineLabel);
                financeHeaderTable.add(totalDeadlineWrapperTable).right().spaceRight(1);

                //SUM
                final Label totalValueLabel = new Label(debtCategoryTotal.getTotalString(),
                        UiSkin.skin, "light_highlight_row");
                totalValueLabel.setAlignment(Align.right);
                financeHeaderTable.add(totalValueLabel).expandX().fillX();

                financeTable.row().top();
                financeTable.add(financeHeaderTable).expandX().fillX();

                final Table financeContentsTable = new Table();
                financeContentsTable.row().expand().fill();
                final Table financeContentsRightTable = new Table(UiSkin.skin);
                financeContentsRightTable.setBackground("page");
                final Button categoryExpandImageButton = new Button(UiSkin.skin, "row_expander");
                // The starting state comes from openedDebtCategories, so expanded debt cards
                // survive drawTab rebuilds such as the one after a payment.
                categoryExpandImageButton.setChecked(openedDebtCategories.contains(category, true));
                categoryExpandImageButton.clearListeners();
                categoryExpandImageButton.setDisabled(true);
                financeContentsRightTable.add(categoryExpandImageButton);

                final Table openContentTable = new Table(UiSkin.skin);

                //--------------
                //LOAN ITEMS
                //--------------
                for (final Debt finance : company.getDebts(category)) {
                    // One row per debt in this category: its name, its deadline with a calendar
                    // icon, its total and, while the level runs, a pay button.
                    final Label messagesLabel = new Label(finance.getName(), UiSkin.skin, "highlight_row");
                    openContentTable.row().spaceBottom(1);
                    openContentTable.add(messagesLabel).left().minWidth(100).spaceRight(1);

                    //DEADLINE
                    Table deadlineWrapperTable = new Table(UiSkin.skin);
                    deadlineWrapperTable.setBackground("page_row_lite_highlight");
                    Image deadlineImage = new Image(IconCategoryLoader.getIcon("calendar"));
                    Hover.tooltip(deadlineImage, T.get("POPUP_ANALYTICS_DEADLINE_TOOLTIP"));
                    deadlineWrapperTable.add(deadlineImage).right();
                    Label deadlineLabel = new Label(finance.getDeadline().getDate(), UiSkin.skin);
                    deadlineLabel.setAlignment(Align.left);
                    Hover.tooltip(deadlineLabel, T.get("POPUP_ANALYTICS_DEADLINE_TOOLTIP"));
                    deadlineWrapperTable.add(deadlineLabel).expandX().fillX();
                    openContentTable.add(deadlineWrapperTable).right().spaceRight(1).fillX();

                    //SUM
                    Label detailTotalLabel = new Label(finance.getTotalString(),
                            UiSkin.skin, "light_highlight_row");
                    detailTotalLabel.setAlignment(Align.right);
                    openContentTable.add(detailTotalLabel).right().expandX().fillX().spaceRight(1);

                    //PAY BUTTON
                    final IconButton payDebtButton = new IconButton("done", UiSkin.skin, "icon");
                    Hover.tooltip(payDebtButton, T.get("POPUP_ANALYTICS_PAY_DEBT_TOOLTIP"));
                    // The pay button is only placed while the level is in progress. The listener
                    // repeats that check, because the level can end while the rows are on screen.
                    if (mapScreen.isLevelInProgress()) {
                        openContentTable.add(payDebtButton).top();
                    }
                    payDebtButton.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            SoundPlayer.play("button_click");
                            // Marking the event handled makes the card listener, which returns on
                            // handled events, skip the expand toggle for clicks on this button.
                            event.handle();
                            if (!mapScreen.isLevelInProgress()) {
                                return;
                            }
                            // The payment is the debt's minus amount floored to whole money. If
                            // subMoney succeeds, the debt is removed from the array returned by
                            // getDebts(category) and the tab is redrawn. Otherwise a warning
                            // dialog with an okay button appears and nothing changes.
                            if (company.subMoney(MathUtils.floor(finance.getMinus()))) {
                                company.getDebts(category).removeValue(finance, true);
                                drawTab();
                            } else {
                                final PopupDialog dialog = new PopupDialog(dialogTable,
                                        T.get("POPUP_ANALYTICS_NOT_ENOUGH_MONEY_WARNING"));
                                final TextButton okayButton = dialog.addButton(T.get("DIALOG_BUTTON_OKAY"));
                                okayButton.addListener(new ClickListener() {
                                    @Override
                                    public void clicked(InputEvent event, float x, float y) {
                                        SoundPlayer.play("cancel");
                                    }
                                });
                                dialog.show();
                            }
                        }
                    });
                }

                if (categoryExpandImageButton.isChecked()) {
                    financeContentsRightTable.row();
                    financeContentsRightTable.add(openContentTable).expandX().fillX().spaceTop(1);
                }
                financeContentsTable.add(financeContentsRightTable).expandX().fillX();
                financeContentsTable.setClip(true);
                financeTable.row().padTop(-1).top().expandX().fillX();
                financeTable.add(financeContentsTable);
                categoryExpandImageButton.setDisabled(true);

                financeTable.setTouchable(Touchable.enabled);
                financeTable.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        // Clicks already handled by a pay button leave the card as it is.
                        if (event.isHandled()) {
                            return;
                        }
                        SoundPlayer.play("button_click");
                        categoryExpandImageButton.setChecked(!categoryExpandImageButton.isChecked());
                        if (!categoryExpandImageButton.isChecked()) {
                            openedDebtCategories.removeValue(category, true);
                            Cell cell = financeContentsRightTable.getCell(openContentTable);
                            if (cell != null) {
                                financeContentsRightTable.getCells().removeValue(cell, true);
                                cell.clearActor();
                            }
                        } else {
                            // Expanding records the category in openedDebtCategories so the card
                            // stays open after the redraw that follows a payment.
                            openedDebtCategories.add(category);
                            Cell cell = financeTable.getCell(openContentTable);
                            if (cell == null) {
                                financeContentsRightTable.row();
                                financeContentsRightTable.add(openContentTable).expandX().fillX().spaceTop(1);
                            }
                        }
                    }
                });

                financesTable.row().spaceBottom(2);
                financesTable.add(financeStack).expandX().fillX();
            }
            contentTable.row();
            contentTable.add(financesScrollPane).expandX().fillX();
            financesScrollPane.getStage().setScrollFocus(financesScrollPane);
            contentTable.row();
            contentTable.add().expand().fill();

        } else if (tabId.equalsIgnoreCase("trends")) {

            final Table trendsTable = new Table();
            // Trend rows are aligned top-left, with right padding to keep space for the scroll
            // bar.
            trendsTable.top().left().padRight(8);

            // The first draw of this tab shows the current trend period. Later draws keep the
            // period chosen in the select box.
            if (selectedTrendPeriod == null) {
                selectedTrendPeriod = trends.getCurrentTrendPeriod();
            }
            final SelectBox<TrendPeriod> periodSelectBox = new SelectBox<TrendPeriod>(UiSkin.skin);
            periodSelectBox.setItems(trends.trendPeriods);
            periodSelectBox.setSelected(selectedTrendPeriod);
            trendsTable.add(periodSelectBox).colspan(2);

            // For each age group the tab lists a heading, then the engineering, design and quality
            // values, then the popularity of every product category in that group's map.
            for (AgeGroup ageGroup : AgeGroup.values()) {
                trendsTable.row();
                trendsTable.add(new Label(ageGroup.toString(), UiSkin.skin, "popup_row")).left().expandX();
                trendsTable.row();
                trendsTable.add(new Label(T.get("Engineering"), UiSkin.skin, "popup_row")).left().expandX().fillX();
                trendsTable.add(new Label(Integer.toString(selectedTrendPeriod.getTrend(ageGroup).getEngineering()), UiSkin.skin,
                        "popup_row")).right();
                trendsTable.row();
                trendsTable.add(new Label(T.get("Design"), UiSkin.skin, "popup_row")).left().expandX().fillX();
                trendsTable.add(new Label(Integer.toString(selectedTrendPeriod.getTrend(ageGroup).getDesign()), UiSkin.skin,
                        "popup_row")).right();
                trendsTable.row();
                trendsTable.add(new Label(T.get("Quality"), UiSkin.skin, "popup_row")).left().expandX().fillX();
                trendsTable.add(new Label(Integer.toString(selectedTrendPeriod.getTrend(ageGroup).getQuality()), UiSkin.skin,
                        "popup_row")).right();
                for (final String categoryId : selectedTrendPeriod.getTrend(ageGroup).categoryPopularity.keys()) {
                    trendsTable.row();
                    // Category names come from the company's productCategoryLoader, using the keys
                    // of the popularity map.
                    trendsTable.add(new Label(company.productCategoryLoader.get(categoryId).name,
                            UiSkin.skin, "popup_row")).left().expandX().fillX();
                    trendsTable.add(new Label(Integer.toString(selectedTrendPeriod.getTrend(ageGroup).getCategoryPopularity(categoryId)),
                            UiSkin.skin, "popup_row")).right();
                }
            }

            final ScrollPane messagesScrollPane = new ScrollPane(trendsTable, UiSkin.skin);
            messagesScrollPane.setOverscroll(false, false);
            messagesScrollPane.setScrollingDisabled(true, false);
            messagesScrollPane.setFadeScrollBars(false);
            contentTable.row();
            contentTable.add(messagesScrollPane).left().top().expand().fill();
            messagesScrollPane.getStage().setScrollFocus(messagesScrollPane);

            // The listener is added only after setSelected. scene2d fires change events for
            // programmatic selections by default, so adding it earlier would redraw the tab while
            // it is being built.
            periodSelectBox.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    selectedTrendPeriod = periodSelectBox.getSelected();
                    drawTab();
                }
            });

        } else if (tabId.equalsIgnoreCase("companies")) {
            // Renews the snapshot, so the new-company listener only reacts to company updates that
            // happen after this draw.
            latestUpdateDateTime = new GameDateTime(MainDateTime.dateTime);

            //---------
            // TOP TABLE
            //---------
            Table topTable = new Table();
            topTable.add().expandX();
            ImageButton.ImageButtonStyle sortButtonStyle = new ImageButton.ImageButtonStyle(
                    UiSkin.skin.get("icon", Button.ButtonStyle.class));
            // A copy of the icon style is made, so setting the sort image leaves the skin's shared
            // icon style unchanged.
            sortButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("sort");
            ImageButton sortButton = new ImageButton(sortButtonStyle);
            Hover.tooltip(sortButton, T.get("POPUP_TOOLTIP_SORT", mapScreen.selectedSorters.companySorter));
            topTable.add(sortButton);
            sortButton.addListener(new ClickListener(Input.Buttons.LEFT) {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SoundPlayer.play("button_click");
                    // Opens the sort quickmenu at the pointer's screen position, for this popup
                    // and tab.
                    mapScreen.openSortQuickmenu(AnalyticsPopup.this, tabId, Gdx.input.getX(), Gdx.input.getY());
                }
            });

            contentTable.row();
            contentTable.add(topTable).expandX().fillX().spaceBottom(2).padTop(1);

            final Table companiesTable = new Table();
            // The value is always 0, so every draw of this tab scrolls back to the top.
            float companiessScrollPaneY = 0;
            ScrollPane companiesScrollPane = new ScrollPane(companiesTable, UiSkin.skin);
            companiesScrollPane.setOverscroll(false, false);
            companiesScrollPane.setScrollingDisabled(true, false);
            companiesScrollPane.setFadeScrollBars(false);
            companiesScrollPane.setScrollbarsOnTop(true);

            //----------------
            //COMPANIES DRAW
            //----------------

            //sort companies
            final Array<Company> companies = new Array<Company>(mapScreen.campaign.getCurrentLevel().getCompanies());

            // Sorting a copy leaves the level's own company list in its original order.
            companies.sort(mapScreen.selectedSorters.companySorter.getComparator());

            for (final Company company : companies) {
                companiesTable.row().spaceBottom(2);
                companiesTable.add(generateCompanyStack(company)).expandX().fillX();
                // Drawing a card marks that company as no longer new.
                company.setNew(false);
            }
            contentTable.row();
            contentTable.add(companiesScrollPane).expandX().fillX();
            companiesScrollPane.getStage().setScrollFocus(companiesScrollPane);
            contentTable.row();
            contentTable.add().expand().fill();

            // Layout runs first so the scroll pane knows its sizes before setScrollY.
            contentTable.layout();
            companiesScrollPane.setScrollY(companiessScrollPaneY);

            // The counter is recomputed after every shown company has been marked not new. The
            // listener below then keeps the button in step each update with the level's stored
            // count.
            setCounterValue(tabId, mapScreen.campaign.getCurrentLevel().calculateNewCompaniesCount());
            addUpdateListener(tabId, "tabButtonCounter", new PopupUpdateListener() {
                @Override
                public void update(float delta) {
                    setCounterValue(tabId, mapScreen.campaign.getCurrentLevel().getNewCompaniesCount());
                }
            });

            addUpdateListener(tabId, "newCompanyListener", new PopupUpdateListener() {
                @Override
                public void update(float delta) {
                    // When the snapshot lies at or before the level's latest company update
                    // time, the current companies are checked again. Only companies without a card
                    // are appended, at the end of the list rather than in sorted position, and the
                    // snapshot is then refreshed.
                    if (latestUpdateDateTime != null &&
                            mapScreen.campaign.getCurrentLevel().getLatestCompaniesUpdateDateTime() != null &&
                            latestUpdateDateTime.compareTo(mapScreen.campaign.getCurrentLevel().getLatestCompaniesUpdateDateTime()) >= 0) {
                        Array<Company> companies = new Array<Company>(mapScreen.campaign.getCurrentLevel().getCompanies());
                        companies.sort(mapScreen.selectedSorters.companySorter.getComparator());
                        for (Company company : companies) {
                            // findActor searches contentTable's descendants by the name that
                            // generateCompanyStack gives each card, so companies already shown are
                            // skipped.
                            Actor companyStack = contentTable.findActor("companyStack" + company.getId());
                            if (companyStack == null) {
                                companiesTable.row().spaceBottom(2);
                                companiesTable.add(generateCompanyStack(company)).expandX().fillX();
                                company.setNew(false);
                            }
                        }
                        latestUpdateDateTime = new GameDateTime(MainDateTime.dateTime);
                    }
                }
            });
        }
    }

    @Override
    public void resize() {
        super.resize();
    }

    @Override
    public void dispose() {
        // Frees the last graph texture, then lets the base popup do its own cleanup.
        if (graphTexture != null) {
            graphTexture.dispose();
        }
        super.dispose();
    }
}
