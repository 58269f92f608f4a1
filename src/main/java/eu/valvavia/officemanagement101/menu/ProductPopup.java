/*
 * Builds the popup that lists a company's contract projects, with extra tabs for subcontracting
 * and research categories. setContents draws the chosen tab; for the projects tab it adds a
 * toolbar of toggles, a name filter and a sort button, then calls generateProductTableContent,
 * which filters the projects and calls renderProject for each. renderProject builds a card once
 * and registers PopupUpdateListeners through addUpdateListener that refresh its buttons, labels
 * and progress bars, and remove the card when the project leaves the listed states. Staff
 * assignment goes through staffSelectDialog, which shows the eligible characters and calls a
 * caller-supplied Runnable after a pick or cancel. The company's uiVariables (selected tab, list
 * toggles, filter text) and each project's menuOpen flag carry view state across redraws.
 */
package eu.valvavia.officemanagement101.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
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
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;

import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.character.Job;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.product.ProductCategories;
import eu.valvavia.officemanagement101.product.ProductCategory;
import eu.valvavia.officemanagement101.product.Project;
import eu.valvavia.officemanagement101.product.ProjectOverviewDialog;
import eu.valvavia.officemanagement101.product.ProjectState;
import eu.valvavia.officemanagement101.product.ProjectTask;
import eu.valvavia.officemanagement101.product.Trends;
import eu.valvavia.officemanagement101.product.sorting.ProductCategorySorter;
import eu.valvavia.officemanagement101.product.sorting.ProjectSorter;
import eu.valvavia.officemanagement101.settings.Settings;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.AnimatedImageButton;
import eu.valvavia.officemanagement101.ui.DrawableAnimation;
import eu.valvavia.officemanagement101.ui.ExtendedTextField;
import eu.valvavia.officemanagement101.ui.IconButton;

/**
 * Relies on PopupBase members it inherits: init, drawTab, addUpdateListener, setCounterValue,
 * updateTimer, dialogTable, contentTable, mapScreen, popupId and activeTab.
 */
public class ProductPopup extends PopupBase {
	private static final int PROGRESS_BAR_HEIGHT = 21;
	/**
	 * The company's category loader; its categories list drives the cards on the research tab.
	 */
	private ProductCategories categoryLoader;
	private Trends trends;
	/**
	 * Project to scroll to on the next projects-tab build; generateProductTableContent clears it
	 * once it has been scrolled to, so later redraws keep their own position.
	 */
	private Project selectedProject;
	/**
	 * Six quality icons. Index 0 marks "no progress yet" and indices 1 to 5 are picked by 10-point
	 * quality bands, as traced in renderProject.
	 */
	private TextureRegionDrawable[] qualityIconRegions;
	/**
	 * At most one overview dialog is tracked: a new deliver click closes the old dialog first, and
	 * the dialog's close callback sets this back to null.
	 */
	private ProjectOverviewDialog projectOverviewDialog;
	private Company company;

	/**
	 * Builds the popup with no project preselected for scrolling.
	 */
	public ProductPopup(Table contentTable, MapScreen mapScreen, Company company, Trends trends) {
		this(contentTable, mapScreen, company, trends, null);
	}

	/**
	 * Sets up fields in an order the drawing needs. init comes first so popupId and the default
	 * tab exist, the saved tab is applied next, and the quality icons are loaded before drawTab
	 * because the project cards read them.
	 */
	public ProductPopup(Table contentTable, MapScreen mapScreen, Company company, Trends trends,
			Project selectedProject) {
		init(mapScreen, contentTable, "projects");
		categoryLoader = company.productCategoryLoader;
		this.company = company;
		this.trends = trends;
		this.selectedProject = selectedProject;
		projectOverviewDialog = null;

		// Reopens the tab the player last used in this popup, but only while the current level
		// still enables that tab; otherwise the default from init stays active.
		if (company.uiVariables.projectsPopupSelectedTab != ""
				&& company.getLevel().isPopupTabEnabled(popupId, company.uiVariables.projectsPopupSelectedTab)) {
			this.activeTab = company.uiVariables.projectsPopupSelectedTab;
		}

		// Loads atlas regions "quality_icon" 0 through 5 into the six slots, matching the index
		// range used by every quality image below.
		qualityIconRegions = new TextureRegionDrawable[6];
		for (int i = 0; i <= 5; i++) {
			qualityIconRegions[i] = new TextureRegionDrawable(UiSkin.atlas.findRegion("quality_icon", i));
		}

		if (company != null) {
			// Seeds the projects tab badge with the company's count of new projects before the
			// first draw.
			setCounterValue("projects", company.getProjects().getNewCount());
		}

		// Builds the visible contents only after every field above is set, since the projects tab
		// reads company, selectedProject and qualityIconRegions.
		drawTab();
	}

	@Override
	public void update(float delta) {
		super.update(delta);
	}

	/**
	 * Shows a dialog for assigning staff to project tasks.
	 */
	public void staffSelectDialog(ProjectTask projectTask, ImageButton selectedCharacterImageButton,
			Label selectedCharacterNameLabel, Company company, Runnable closeRunnable) {

		// Returns without calling closeRunnable when the level is not running, so callers'
		// follow-up work (starting the project, restoring scroll focus) does not happen either.
		if (!mapScreen.isLevelInProgress())
			return;

		// Candidates are the map characters holding the task's job, narrowed to those the task
		// itself accepts through canAssign.
		Array<GameCharacter> staff = new Array<GameCharacter>(GameCharacter.class);
		for (GameCharacter character : mapScreen.gameMap.getCharacters().getByJob(projectTask.getJob())) {
			if (projectTask.canAssign(character)) {
				staff.add(character);
			}
		}

		// With at least one candidate, opens a selectable list. With none, opens a message whose
		// OK button still runs closeRunnable, so the caller's callback fires on both paths.
		if (staff.size > 0) {
			PopupDialog dialog = new PopupDialog(dialogTable, T.get("Assign an employee to the project"), 300);

			Table contentTable = dialog.getContentTable();
			Table charactersTable = new Table();
			// The candidate list scrolls vertically only, with no overscroll bounce and with
			// scroll bars that stay visible over the content.
			ScrollPane charactersScrollPane = new ScrollPane(charactersTable, UiSkin.skin);
			charactersScrollPane.setOverscroll(false, false);
			charactersScrollPane.setScrollingDisabled(true, false);
			charactersScrollPane.setFadeScrollBars(false);
			charactersScrollPane.setScrollbarsOnTop(true);

			// Each candidate gets a character card from CharacterMenuGenerator with a single
			// "done" button placed in its buttons area.
			for (GameCharacter character : staff) {
				Table buttonsTable = new Table();
				IconButton selectButton = new IconButton("done", UiSkin.skin, "icon");
				buttonsTable.add(selectButton).top();
				Hover.tooltip(selectButton, T.get("Click to assign this employee to the task"));
				selectButton.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {

						// setEmployee reports success as a boolean. Only on success does the click
						// play a sound, add 5 to updateTimer, run closeRunnable and close the
						// dialog; on failure the dialog stays open for another choice.
						if (projectTask.setEmployee(character)) {
							SoundPlayer.play("button_click");
							updateTimer += 5;
							closeRunnable.run();

							dialog.close();
						}
					}
				});

				Stack characterStack = CharacterMenuGenerator.generateCharacterStack(mapScreen, this, null,
						contentTable, buttonsTable, character);

				// The card's header table is looked up by actor name; if the generator did not
				// name one, the card shows no estimate or bonus rows.
				Table characterHeaderTable = (Table) characterStack.findActor("characterHeaderTable");
				if (characterHeaderTable != null) {
					Label selectedCharacterProjectLabel = new Label("", UiSkin.skin);
					// Keyed by the character's name so each card owns one listener. The estimate
					// is rounded up to whole hours, so 3.2 remaining hours shows as 4.
					addUpdateListener(character.name, "characterProjectLabel", new PopupUpdateListener() {
						@Override
						public void update(float delta) {
							String estimationString = T.get("Estimated time to complete the task") + ": "
									+ Integer.toString(
											MathUtils.ceil(character.calculateRemainingTaskHours(projectTask)))
									+ T.get("h");
							selectedCharacterProjectLabel.setText(estimationString);
						}
					});
					characterHeaderTable.row();
					characterHeaderTable.add(selectedCharacterProjectLabel).fillX().colspan(2).padLeft(1);

					Label selectedCharacterQualityBonusLabel = new Label("", UiSkin.skin);
					// The bonus is 5 percent per job level above the task's level. A level 4
					// employee on a level 2 task shows 10 percent; equal or lower levels add no
					// row.
					if (character.getJobLevel(projectTask.getJob()) > projectTask.getLevel()) {
						String qualityBonus = (character.getJobLevel(projectTask.getJob()) - projectTask.getLevel()) * 5
								+ "% " + T.get("work quality bonus when working on this task.");
						selectedCharacterQualityBonusLabel.setText(qualityBonus);
						characterHeaderTable.row();
						characterHeaderTable.add(selectedCharacterQualityBonusLabel).fillX().colspan(2).padLeft(1);
					}
				}

				// Each card goes in its own row with a 2-pixel gap below.
				charactersTable.row().spaceBottom(2);
				charactersTable.add(characterStack).expandX().fillX();

			}

			contentTable.row();
			contentTable.add(charactersScrollPane).expandX().fillX();

			// Cancel only plays a sound and runs closeRunnable. The dialog itself is closed
			// explicitly only on the select path above.
			TextButton cancelButton = dialog.addButton(T.get("Cancel"));
			cancelButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					SoundPlayer.play("cancel");
					closeRunnable.run();
				}
			});

			dialog.show();
		} else {
			PopupDialog dialog = new PopupDialog(dialogTable, T.get("No staff available for the project!"));
			TextButton okayButton = dialog.addButton(T.get("OK"));
			okayButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					SoundPlayer.play("button_click");
					closeRunnable.run();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Asks for confirmation before taking a character off a project. Nothing changes unless Remove
	 * is clicked.
	 */
	public void staffRemoveDialog(final Project project, final GameCharacter character, final ProjectState projectState,
			final Table wrapperTable) {

		if (!mapScreen.isLevelInProgress())
			return;

		PopupDialog dialog = new PopupDialog(dialogTable,
				T.get("Really remove ") + character.name + T.get(" from the project?"));
		TextButton okayButton = dialog.addButton(T.get("Remove"));
		okayButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				// Clears every task of the project held by this character, so someone assigned to
				// several tasks is removed from all of them.
				for (ProjectTask task : project.tasks) {
					if (task.getEmployee() == character) {
						task.removeEmployee();
					}
				}
				// Empties the wrapper and rebuilds it for the character's main job, so the
				// employee pictures reflect the removal.
				wrapperTable.clear();
				employeeImages(project, character.getMainOccupation().job, projectState, wrapperTable);
			}
		});

		// Cancel only plays a sound and leaves the assignments untouched.
		TextButton cancelButton = dialog.addButton(T.get("Cancel"));
		cancelButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("cancel");
			}
		});
		dialog.show();

	}

	/**
	 * Wraps a single job into a one-element array and delegates to the array overload.
	 */
	public void employeeImages(final Project project, final Job job, final ProjectState projectState, Table wrapperTable) {
		Array<Job> jobs = new Array<Job>();
		jobs.add(job);
		employeeImages(project, jobs, projectState, wrapperTable);
	}

	public void employeeImages(final Project project, final Array<Job> jobs, final ProjectState projectState, Table wrapperTable) {
		int employeeCount = 0;

	}

	/**
	 * Renders a project to the given table.
	 * 
	 * @return the table Stack holding the project
	 */
	public Stack renderProject(Project project, Table projectsTable, ScrollPane projectsScrollPane) {
		// The stack layers a shadow table under the card table, and the whole stack is what gets
		// added to, and later removed from, projectsTable.
		Stack projectStack = new Stack();
		// Removes the card once the project no longer qualifies for the list. The test matches the
		// filter in generateProductTableContent: neither in progress nor not started, and neither
		// delivered while delivered projects are listed, nor cancelled, failed or dismissed while
		// those are listed.
		addUpdateListener(project.categoryId + "_" + project.name, "projectStack", new PopupUpdateListener() {
			@Override
			public void update(float delta) {
				if (!project.isState(ProjectState.IN_PROGRESS) && !project.isState(ProjectState.NOT_STARTED)
						&& (!project.isState(ProjectState.DELIVERED) || !company.uiVariables.listDeliveredProjects)
						&& ((!project.isState(ProjectState.CANCELLED) && !project.isState(ProjectState.FAILED)
								&& !project.isState(ProjectState.DISMISSED))
								|| !company.uiVariables.listCancelledAndFailedProjects)) {
					// The card's row was added with a 2-pixel bottom space. Zeroing it first keeps
					// an empty gap from staying where the card was. Clearing the listeners
					// afterwards stops the removed card from reacting to clicks.
					if (projectStack.getParent() != null) {
						((Table) projectStack.getParent()).getCell(projectStack).space(0);
					}
					projectStack.remove();
					projectStack.clearListeners();
				}
			}
		});

		Table projectShadowTable = new Table(UiSkin.skin);
		projectShadowTable.setBackground("page_shadow");
		projectStack.add(projectShadowTable);

		Table projectTable = new Table();
		projectStack.add(projectTable);

		// Only contract projects get any content. For other projects an empty stack is still
		// appended to the list.
		if (project.isContract()) {
			// The main task is drawn in the header. The task loop further down skips it and lists
			// only the remaining tasks.
			ProjectTask mainTask = project.getMainTask();

			// Information table

			Table projectHeaderTable = new Table(UiSkin.skin);
			projectHeaderTable.setBackground("page");
			projectHeaderTable.row();

			// Top row

			Table projectHeaderTopTable = new Table();

			// Each image button gets its own style copied from the skin's "char_photo" style, so
			// setting imageUp here does not change the shared skin style.
			ImageButtonStyle projectCategoryImageButtonStyle = new ImageButtonStyle(
					UiSkin.skin.get("char_photo", ButtonStyle.class));
			projectCategoryImageButtonStyle.imageUp = new TextureRegionDrawable(project.category.getThumbnail());
			ImageButton projectCategoryImageButton = new ImageButton(projectCategoryImageButtonStyle);

			projectHeaderTopTable.add(projectCategoryImageButton);

			Table projectHeaderTopRightTable = new Table();

			Table projectHeaderTitleTable = new Table();

			// The "NEW" badge is added only for projects flagged new when the card is built. It is
			// named with the project id so it can be found by name.
			Label newLabel = new Label(T.get("NEW"), UiSkin.skin, "highlight_row");
			newLabel.setName("newLabel" + project.getId());
			if (project.isNew()) {
				projectHeaderTitleTable.add(newLabel).spaceRight(1f);
			}

			Label nameLabel = new Label(project.toString(), UiSkin.skin);
			nameLabel.setWrap(true);
			projectHeaderTitleTable.add(nameLabel);

			// An empty expanding cell pushes the state icons and the action buttons to the right
			// edge of the title row.
			projectHeaderTitleTable.add().fillX().expandX().top().expandY();

			// The three state icon cells are all created up front. The state listener below puts
			// at most one of them on screen at a time.
			Image stateDeliveredImage = new Image(IconCategoryLoader.getIcon("contract_completed"));
			Cell<Image> stateDeliveredImageCell = projectHeaderTitleTable.add(stateDeliveredImage).right();

			Image stateFailedImage = new Image(IconCategoryLoader.getIcon("fail_project"));
			Cell<Image> stateFailedImageCell = projectHeaderTitleTable.add(stateFailedImage).right();

			Image stateDismissedImage = new Image(IconCategoryLoader.getIcon("delete"));
			Cell<Image> stateDismissedImageCell = projectHeaderTitleTable.add(stateDismissedImage).right();

			Label stateDateLabel = new Label("", UiSkin.skin);
			projectHeaderTitleTable.add(stateDateLabel).right().spaceLeft(1f);

			ImageButtonStyle deliverProjectButtonStyle = new ImageButtonStyle(
					UiSkin.skin.get("icon", ButtonStyle.class));
			deliverProjectButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("contract_completed");
			AnimatedImageButton deliverProjectButton = new AnimatedImageButton(deliverProjectButtonStyle);
			deliverProjectButton.setBackgroundAnimation(1.5f, DrawableAnimation.PlayMode.LOOP,
					new String[] { "title_window_button_bg", "title_window_button_hover_bg" });
			Hover.tooltip(deliverProjectButton,
					T.get("Click to submit this project to the client"));
			Cell<AnimatedImageButton> deliverProjectButtonCell = projectHeaderTitleTable.add(deliverProjectButton)
					.right().top();

			ImageButtonStyle cancelProjectButtonStyle = new ImageButtonStyle(
					UiSkin.skin.get("icon", ButtonStyle.class));
			cancelProjectButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("delete");
			ImageButton cancelProjectButton = new ImageButton(cancelProjectButtonStyle);
			Cell<ImageButton> cancelProjectButtonCell = projectHeaderTitleTable.add(cancelProjectButton).right().top();

			// Opening the overview closes any earlier one first, so only one exists. Its close
			// callback clears the field and redraws the tab. The event is marked handled on every
			// click, so the card's expand toggle ignores it.
			deliverProjectButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					SoundPlayer.play("button_click");
					if (mapScreen.isLevelInProgress()) {
						if (projectOverviewDialog != null) {
							projectOverviewDialog.close();
						}
						projectOverviewDialog = new ProjectOverviewDialog(company.mapScreen, project, dialogTable,
								new Runnable() {
									@Override
									public void run() {
										projectOverviewDialog = null;

										drawTab();
									}
								});
					}

					event.handle();
				}
			});
			// Calls project.cancel with a callback. If cancelled and failed projects are hidden,
			// the callback removes the card right away, zeroing its spacing as the removal
			// listener does; otherwise the card stays and updateTimer is raised by 5.
			cancelProjectButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					SoundPlayer.play("button_click");
					if (mapScreen.isLevelInProgress()) {
						project.cancel(true, new Runnable() {
							@Override
							public void run() {
								if (!company.uiVariables.listCancelledAndFailedProjects) {
									if (projectStack.getParent() != null) {
										((Table) projectStack.getParent()).getCell(projectStack).space(0);
									}
									projectStack.remove();
									projectStack.clearListeners();
								} else {
									updateTimer += 5;
								}
							}
						}, dialogTable);
					}
					event.handle();
				}
			});

			// Rechecks both action buttons on every update. Deliver appears only for a completed
			// project still in progress while the level runs. Cancel appears only for an
			// unfinished project that is in progress or not started, while cancelling is allowed
			// and the level runs.
			addUpdateListener(project.categoryId + "_" + project.name, "deliverProjectButton",
					new PopupUpdateListener() {
						@Override
						public void update(float delta) {
							if (project.isCompleted() && project.isState(ProjectState.IN_PROGRESS)
									&& mapScreen.isLevelInProgress()) {
								deliverProjectButtonCell.setActor(deliverProjectButton);
							} else {
								deliverProjectButtonCell.clearActor();
							}

							if (project.isCompleted() || !company.uiVariables.canCancelProject
									|| !mapScreen.isLevelInProgress()
									|| (!project.isState(ProjectState.IN_PROGRESS)
											&& !project.isState(ProjectState.NOT_STARTED))) {
								cancelProjectButtonCell.clearActor();
							} else {
								// The same button serves two actions. For a not-started project it
								// shows the delete icon with a "dismiss" tooltip; for one in
								// progress it shows the fail icon with a "cancel" tooltip.
								if (project.isState(ProjectState.NOT_STARTED)) {
									cancelProjectButton.getStyle().imageUp = IconCategoryLoader
											.getTextureRegionDrawable("delete");
									Hover.tooltip(cancelProjectButton, T.get("Click to dismiss this project"));
								} else {
									cancelProjectButton.getStyle().imageUp = IconCategoryLoader
											.getTextureRegionDrawable("fail_project");
									Hover.tooltip(cancelProjectButton, T.get("Click to cancel this project"));
								}
								cancelProjectButtonCell.setActor(cancelProjectButton);
							}

							// Picks the first state that also has its date set. Delivered shows
							// the completed icon, dismissed shows the delete icon, and cancelled
							// and failed share the fail icon. The date label shows that date in
							// short form.
							if (project.isState(ProjectState.DELIVERED) && (project.getDeliverDateTime() != null)) {
								stateDeliveredImageCell.setActor(stateDeliveredImage);
								stateDismissedImageCell.clearActor();
								stateFailedImageCell.clearActor();
								stateDateLabel.setText(project.getDeliverDateTime().getShortDate());
							} else if (project.isState(ProjectState.DISMISSED)
									&& (project.getDismissDateTime() != null)) {
								stateDismissedImageCell.setActor(stateDismissedImage);
								stateFailedImageCell.clearActor();
								stateDeliveredImageCell.clearActor();
								stateDateLabel.setText(project.getDismissDateTime().getShortDate());
							} else if (project.isState(ProjectState.CANCELLED)
									&& (project.getCancelDateTime() != null)) {
								stateFailedImageCell.setActor(stateFailedImage);
								stateDismissedImageCell.clearActor();
								stateDeliveredImageCell.clearActor();
								stateDateLabel.setText(project.getCancelDateTime().getShortDate());
							} else if (project.isState(ProjectState.FAILED) && (project.getFailDateTime() != null)) {
								stateFailedImageCell.setActor(stateFailedImage);
								stateDismissedImageCell.clearActor();
								stateDeliveredImageCell.clearActor();
								stateDateLabel.setText(project.getFailDateTime().getShortDate());
							} else {
								stateDismissedImageCell.clearActor();
								stateDeliveredImageCell.clearActor();
								stateFailedImageCell.clearActor();
							}
						}
					});

			projectHeaderTopRightTable.row();
			projectHeaderTopRightTable.add(projectHeaderTitleTable).expandX().fillX().top();

			projectHeaderTopRightTable.row();
			projectHeaderTopRightTable.add().expand().fill();

			Table projectHeaderCategoryTable = new Table();

			Label categoryLabel = new Label(project.category.toString() + " " + T.get("contract"), UiSkin.skin);
			projectHeaderCategoryTable.add(categoryLabel).left().spaceRight(1f);

			projectHeaderCategoryTable.add().expandX();

			Label projectExpirationLabel = new Label("", UiSkin.skin);
			projectHeaderCategoryTable.add(projectExpirationLabel);

			projectHeaderTopRightTable.row();
			projectHeaderTopRightTable.add(projectHeaderCategoryTable).left().expandX().fillX();

			// Shows the offer's expiry season and day only while the project is not started and
			// has an expiration date; otherwise the label is blank.
			addUpdateListener(project.categoryId + "_" + project.name, "expirationLabel", new PopupUpdateListener() {
				@Override
				public void update(float delta) {
					if (project.isState(ProjectState.NOT_STARTED) && (project.getExpirationDateTime() != null)) {
						projectExpirationLabel.setText(T.get("POPUP_PROJECT_EXPIRATION_LABEL",
								project.getExpirationDateTime().getSeasonShort(), project.getExpirationDateTime().getDay()));
					} else {
						projectExpirationLabel.setText("");
					}
				}
			});

			projectHeaderTopTable.add(projectHeaderTopRightTable).expand().fill().left().top().spaceLeft(2);

			projectHeaderTable.add(projectHeaderTopTable).expandX().fillX();

			// The client, payment and relationship sections are built only when the project has a
			// client company.
			if (project.getClientCompany() != null) {
				projectHeaderTable.row().spaceTop(1);

				// Client
				Table clientTable = new Table(UiSkin.skin);

				//// Company logo
				ImageButtonStyle clientLogoImageButtonStyle = new ImageButtonStyle(
						UiSkin.skin.get("char_photo", ButtonStyle.class));
				clientLogoImageButtonStyle.imageUp = new TextureRegionDrawable(project.getClientCompany().getLogo());
				ImageButton clientLogoImageButton = new ImageButton(clientLogoImageButtonStyle);
				clientTable.add(clientLogoImageButton).top().spaceRight(1);

				Table clientRightTable = new Table(UiSkin.skin);
				clientRightTable.setBackground("page_row_lite_highlight");
				clientRightTable.row().expandY();
				Table clientRightTopTable = new Table();

				//// Client company name
				Label clientCompanyNameLabel = new Label(
						T.get("POPUP_PROJECT_CLIENT_COMPANY_NAME_LABEL", project.getClientCompany().name), UiSkin.skin);
				clientRightTopTable.add(clientCompanyNameLabel);

				clientRightTopTable.add().fillX().expandX();

				//// Client bonus
				if (project.getInt("bonus_probability") > 0) {
					Image giftImage = new Image(IconCategoryLoader.getIcon("money"));
					clientRightTopTable.add(giftImage);
					Label giftPercentageLabel = new Label(
							T.get("POPUP_PROJECT_BONUS_PROBABILITY_LABEL", project.getInt("bonus_probability")),
							UiSkin.skin);
					clientRightTopTable.add(giftPercentageLabel).spaceRight(5f);
					Hover.tooltip(giftImage,
							T.get("POPUP_PROJECT_BONUS_PROBABILITY_HOVER", project.getInt("bonus_probability")));
					Hover.tooltip(giftPercentageLabel,
							T.get("POPUP_PROJECT_BONUS_PROBABILITY_HOVER", project.getInt("bonus_probability")));
				}

				//// Client gift
				if (project.getInt("gift_probability") > 0) {
					Image giftImage = new Image(IconCategoryLoader.getIcon("gift"));
					clientRightTopTable.add(giftImage).spaceRight(2);
					Label giftPercentageLabel = new Label(
							T.get("POPUP_PROJECT_GIFT_PROBABILITY_LABEL", project.getInt("gift_probability")),
							UiSkin.skin);
					clientRightTopTable.add(giftPercentageLabel);

					Hover.tooltip(giftImage,
							T.get("POPUP_PROJECT_GIFT_PROBABILITY_HOVER", project.getInt("gift_probability")));
					Hover.tooltip(giftPercentageLabel,
							T.get("POPUP_PROJECT_GIFT_PROBABILITY_HOVER", project.getInt("gift_probability")));
				}

				clientRightTable.add(clientRightTopTable).fillX().expandX().top();

				clientRightTable.row();

				Table clientRightBottomTable = new Table();

				//// Deadline
				Image deadlineImage = new Image(IconCategoryLoader.getIcon("calendar"));
				Cell<Image> deadlineImageCell = clientRightBottomTable.add(deadlineImage).left().padLeft(-2).spaceRight(2);
				Label deadlineLabel = new Label("", UiSkin.skin);
				Cell<Label> deadlineLabelCell = clientRightBottomTable.add(deadlineLabel).left().padLeft(-2).spaceRight(2);
				// Rebuilds the deadline text on every update, because it depends on the project's
				// state and on the current date.
				addUpdateListener(project.categoryId + "_" + project.name, "deadlineLabel", new PopupUpdateListener() {
					@Override
					public void update(float delta) {
						// Before the project starts, the deadline is a length in days. The 28-day
						// check comes before the 7-day check because every multiple of 28 is also
						// a multiple of 7. Traced: 56 days shows 2 seasons, 14 shows 2 weeks, 45
						// shows 1 season and 17 days, and 10 shows 10 days.
						if (project.isState(ProjectState.NOT_STARTED) && project.getDeadlineDays() > 0) {

							if (project.getDeadlineDays() % 28 == 0) {
								deadlineLabel.setText(T.get("POPUP_PROJECT_UNSTARTED_PROJECT_DEADLINE_SEASONS_LABEL",
										MathUtils.floor(project.getDeadlineDays() / 28f)));
							} else if (project.getDeadlineDays() % 7 == 0) {
								deadlineLabel.setText(T.get("POPUP_PROJECT_UNSTARTED_PROJECT_DEADLINE_WEEKS_LABEL",
										MathUtils.floor(project.getDeadlineDays() / 7f)));
							} else if (project.getDeadlineDays() > 28) {
								deadlineLabel.setText(T.get("POPUP_PROJECT_UNSTARTED_PROJECT_DEADLINE_SEASONS_LABEL",
										MathUtils.floor(project.getDeadlineDays() / 28f)) + ", " + T.get(
												"POPUP_PROJECT_UNSTARTED_PROJECT_DEADLINE_LABEL", project.getDeadlineDays() % 28));
							} else {
								deadlineLabel.setText(T.get("POPUP_PROJECT_UNSTARTED_PROJECT_DEADLINE_LABEL", project.getDeadlineDays()));
							}
							Hover.tooltip(deadlineImage,
									T.get("POPUP_PROJECT_UNSTARTED_PROJECT_DEADLINE_HOVER", project.getDeadlineDays()));
							Hover.tooltip(deadlineLabel,
									T.get("POPUP_PROJECT_UNSTARTED_PROJECT_DEADLINE_HOVER", project.getDeadlineDays()));

							deadlineImageCell.setActor(deadlineImage);
							deadlineLabelCell.setActor(deadlineLabel);

						} else if (!project.isState(ProjectState.NOT_STARTED) && project.hasDeadline()) {
							Hover.tooltip(deadlineImage, T.get("Deadline"));
							Hover.tooltip(deadlineLabel, T.get("Deadline"));

							int currentYear = MainDateTime.dateTime.getYearNumber();
							int projectYear = project.getDeadline().getYearNumber();
							String deadlineColorString = "";
							// The date turns red when the deadline has passed while the project is
							// still in progress or not started, and always when the project has
							// failed. The colour comes from a markup tag built from the skin's
							// "red" colour.
							if ((project.hasDeadlinePassed() && (project.isState(ProjectState.IN_PROGRESS)
									|| project.isState(ProjectState.NOT_STARTED)) || project.isState(ProjectState.FAILED))) {
								deadlineColorString = "[#" + UiSkin.skin.getColor("red").toString() + "]";
							}
							String deadlineText = deadlineColorString + project.getDeadline().getSeason() + " "
									+ project.getDeadline().getDay();
							if (currentYear != projectYear) {
								deadlineText += ", " + T.get("Y") + projectYear;
							}
							deadlineLabel.setText(deadlineText);

							deadlineImageCell.setActor(deadlineImage);
							deadlineLabelCell.setActor(deadlineLabel);
						} else {
							// Without a deadline, both cells are emptied so the row takes no
							// space.
							deadlineImageCell.clearActor();
							deadlineLabelCell.clearActor();
						}
					}
				});
				clientRightBottomTable.add().fillX().expandX();

				//// Minimum quality image
				if (project.hasMinimumQuality()) {
					Label minimumQualityLabel = new Label(T.get("Minimum quality") + ":", UiSkin.skin);
					clientRightBottomTable.add(minimumQualityLabel).spaceRight(4);

					Image minimumQualityImage = new Image(
							qualityIconRegions[MathUtils
									.clamp(MathUtils.floor((project.getMinimumQuality() - 50) / 10f), 0, 4)
									+ 1]);
					clientRightBottomTable.add(minimumQualityImage).right().padTop(2);

					String qualityTooltip = T.get("Minimum quality the client expects from the project") + ": "
							+ MathUtils.round(project.getMinimumQuality()) + "%";
					Hover.tooltip(minimumQualityImage, qualityTooltip);

					addUpdateListener(project.categoryId + "_" + project.name, "minimumQualityLabel",
							new PopupUpdateListener() {
								@Override
								public void update(float delta) {
									// The label turns red only after work has started and the
									// current quality is still below the client's minimum.
									if (!project.isMinimumQualityReached() && project.getProgress() > 0) {
										minimumQualityLabel.setText("[#" + UiSkin.skin.getColor("red").toString() + "]"
												+ T.get("Minimum quality") + ":");
									} else {
										minimumQualityLabel.setText(T.get("Minimum quality") + ":");
									}
								}
							});
				} else {
					clientRightBottomTable.add(new Label(T.get("No quality requirements"), UiSkin.skin));
				}

				clientRightTable.add(clientRightBottomTable).fillX().expandX();

				clientTable.add(clientRightTable).fill().expand();

				projectHeaderTable.add(clientTable).expandX().fillX();

				projectHeaderTable.row();

				// Payment

				Table paymentTable = new Table();

				Table clientFaceTable = new Table(UiSkin.skin);

				ImageButtonStyle clientFaceImageButtonStyle = new ImageButtonStyle(
						UiSkin.skin.get("char_photo", ButtonStyle.class));
				clientFaceImageButtonStyle.imageUp = new TextureRegionDrawable(project.getClientCompany().getBossFace());
				ImageButton clientFaceImageButton = new ImageButton(clientFaceImageButtonStyle);
				clientFaceTable.add(clientFaceImageButton).top();

				paymentTable.add(clientFaceTable).spaceRight(1);

				Table paymentRightTable = new Table(UiSkin.skin);
				paymentRightTable.setBackground("page_row_lite_highlight");

				Table paymentTopTable = new Table();

				Label advancePaymentTitleLabel = new Label(T.get("Advance") + ":", UiSkin.skin);
				paymentTopTable.add(advancePaymentTitleLabel).left().spaceRight(1);

				Label advancePaymentLabel = new Label(Integer.toString(project.getAdvance()), UiSkin.skin,
						"dialog_money");
				Hover.tooltip(advancePaymentLabel, T.get("The payment received when beginning work"));
				paymentTopTable.add(advancePaymentLabel).left().spaceRight(1);

				paymentTopTable.add().fillX().expandX();

				Label paymentTitleLabel = new Label(T.get("Completion payment") + ":", UiSkin.skin);
				paymentTopTable.add(paymentTitleLabel).left().spaceRight(1);

				Label paymentLabel = new Label(Integer.toString(project.getPayment()), UiSkin.skin, "dialog_money");
				Hover.tooltip(paymentLabel,
						T.get("The payment received when the work has been submitted to the client"));
				paymentTopTable.add(paymentLabel).left().spaceRight(1);

				paymentRightTable.add(paymentTopTable).fillX().expandX();
				paymentRightTable.row();

				paymentRightTable.add().fill().expand();

				paymentRightTable.row();

				Table paymentBottomTable = new Table();

				// Each penalty row appears only when its amount is non-zero. The amount is shown
				// negated, for example a penalty of 200 displays as -200.
				if (project.getLatePenalty() != 0) {
					Label latePenaltyTitleLabel = new Label(T.get("Late penalty") + ":", UiSkin.skin);
					paymentBottomTable.add(latePenaltyTitleLabel).left().spaceRight(1);

					Label latePenaltyLabel = new Label(Integer.toString(-project.getLatePenalty()), UiSkin.skin,
							"dialog_money");
					Hover.tooltip(latePenaltyLabel,
							T.get("The sum that will be subtracted from completion payment when work is submitted after the deadline"));
					paymentBottomTable.add(latePenaltyLabel).left().spaceRight(1);
				}

				paymentBottomTable.add().fillX().expandX();

				if (project.getQualityPenalty() != 0) {
					Label qualityPenaltyTitleLabel = new Label(T.get("Quality penalty") + ":", UiSkin.skin);
					paymentBottomTable.add(qualityPenaltyTitleLabel).left().spaceRight(1);

					Label qualityPenaltyLabel = new Label(Integer.toString(-project.getQualityPenalty()), UiSkin.skin,
							"dialog_money");
					Hover.tooltip(qualityPenaltyLabel,
							T.get("The sum that will be subtracted from completion payment when work has lower quality than requested"));
					paymentBottomTable.add(qualityPenaltyLabel).left().spaceRight(1);
				}

				paymentRightTable.add(paymentBottomTable).fillX().expandX();

				paymentTable.add(paymentRightTable).fill().expand();

				projectHeaderTable.add(paymentTable).fillX().expandX().spaceTop(1);

				// The relationship tooltip is added only when the client is another company. The
				// floored value is banded in steps of 20: 15 is very bad, 65 is good, and 80 or
				// more is very good.
				if (company != project.getClientCompany()) {
					int relationshipValue = MathUtils.floor(company.getRelationship(project.getClientCompany().id));
					String relationshipValueText = project.getClientCompany().name + " "
							+ T.get("relations with") + " " + company.name + ": ";
					if (relationshipValue < 20) {
						relationshipValueText = relationshipValueText + T.get("Very bad");
					} else if (relationshipValue < 40) {
						relationshipValueText = relationshipValueText + T.get("Bad");
					} else if (relationshipValue < 60) {
						relationshipValueText = relationshipValueText + T.get("Neutral");
					} else if (relationshipValue < 80) {
						relationshipValueText = relationshipValueText + T.get("Good");
					} else {
						relationshipValueText = relationshipValueText + T.get("Very good");
					}
					Hover.tooltip(clientLogoImageButton, relationshipValueText);
					Hover.tooltip(clientCompanyNameLabel, relationshipValueText);
					Hover.tooltip(clientFaceImageButton, relationshipValueText);
				}
			}

			// A temporary project manager row is shown only while the project is not started, has
			// a manager and has at most two tasks.
			if (project.isState(ProjectState.NOT_STARTED)) {
				final GameCharacter projectManager = project.getProjectManager();
				if (projectManager != null && project.tasks.size <= 2) {
					Table projectHeaderProjectManagerTable = new Table();

					ImageButtonStyle projectManagerImageButtonStyle = new ImageButtonStyle(
							UiSkin.skin.get("char_photo", ButtonStyle.class));
					projectManagerImageButtonStyle.imageUp = new TextureRegionDrawable(projectManager.getThumbnail());
					ImageButton projectManagerImageButton = new ImageButton(projectManagerImageButtonStyle);

					projectHeaderProjectManagerTable.add(projectManagerImageButton);

					Table projectHeaderProjectManagerRightTable = new Table();
					projectHeaderProjectManagerRightTable.row();

					projectHeaderProjectManagerRightTable
							.add(new Label(projectManager.name + ", " + T.get("Temporary project manager"), UiSkin.skin))
							.left().top().padLeft(1);

					projectHeaderProjectManagerRightTable.row();
					projectHeaderProjectManagerRightTable.add().expand().fill();

					projectHeaderProjectManagerRightTable.row();
					projectHeaderProjectManagerRightTable
							.add(new Label(T.get("Project not started yet"), UiSkin.skin)).expandX().fillX().padBottom(1)
							.padLeft(1);

					projectHeaderProjectManagerTable.add(projectHeaderProjectManagerRightTable).expand().fill()
							.spaceLeft(1).top();

					projectHeaderTable.row();
					@SuppressWarnings("rawtypes")
					final Cell projectHeaderProjectManagerTableCell = projectHeaderTable
							.add(projectHeaderProjectManagerTable).expandX().fillX().left().spaceTop(1);

					// Once the project leaves the not-started state, this listener empties the
					// manager cell and zeroes its spacing, so the row collapses.
					addUpdateListener(project.categoryId + "_" + project.name, "projectHeaderProjectManagerTable",
							new PopupUpdateListener() {
								@Override
								public void update(float delta) {
									if (!project.isState(ProjectState.NOT_STARTED)) {
										projectHeaderProjectManagerTableCell.clearActor();
										projectHeaderProjectManagerTableCell.space(0);
									}
								}
							});
				}
			}

			Table projectHeaderEmployeeTable = new Table();

			ImageButtonStyle characterImageButtonStyle = new ImageButtonStyle(
					UiSkin.skin.get("char_photo", ButtonStyle.class));
			// The photo shows the assigned employee's thumbnail, or a character shadow while the
			// main task is unassigned.
			if (mainTask.isAssigned()) {
				characterImageButtonStyle.imageUp = new TextureRegionDrawable(mainTask.getEmployee().getThumbnail());
			} else {
				characterImageButtonStyle.imageUp = UiSkin.skin.getDrawable("character_shadow");
			}
			ImageButton selectedCharacterImageButton = new ImageButton(characterImageButtonStyle);
			projectHeaderEmployeeTable.add(selectedCharacterImageButton);

			Table projectHeaderEmployeeRightTable = new Table();

			projectHeaderEmployeeRightTable.row();

			Table taskDescriptionTable = new Table();

			taskDescriptionTable.row();
			final Label headerEmployeeNameLabel = new Label(T.get("Unfilled position"), UiSkin.skin);
			taskDescriptionTable.add(headerEmployeeNameLabel).left().top().padLeft(1);
			// Sets the same name text the listener below computes, so the first frame is already
			// correct.
			if (mainTask.isAssigned()) {
				headerEmployeeNameLabel.setText(mainTask.getEmployee().name);
			} else if (mainTask.isCompleted()) {
				headerEmployeeNameLabel.setText(T.get("Task completed"));
			}

			taskDescriptionTable.add(new Label(", " + mainTask.toShortString(), UiSkin.skin)).left().top();

			// Recomputes the name label on every update, but swaps the photo only when the text
			// actually changed. This avoids building a new drawable on every update.
			addUpdateListener(project.categoryId + "_" + project.name, "projectHeaderEmployeeRightTable",
					new PopupUpdateListener() {
						@Override
						public void update(float delta) {
							String oldText = headerEmployeeNameLabel.getText().toString();
							if (mainTask.isAssigned()) {
								headerEmployeeNameLabel.setText(mainTask.getEmployee().name);
							} else if (mainTask.isCompleted()) {
								headerEmployeeNameLabel.setText(T.get("Task completed"));
							} else {
								headerEmployeeNameLabel.setText(T.get("Unfilled position"));
							}

							if ((headerEmployeeNameLabel.getText() != null)
									&& !headerEmployeeNameLabel.getText().equals(oldText)) {
								if (mainTask.isAssigned()) {
									selectedCharacterImageButton.getStyle().imageUp = new TextureRegionDrawable(
											mainTask.getEmployee().getThumbnail());
								} else {
									selectedCharacterImageButton.getStyle().imageUp = UiSkin.skin
											.getDrawable("character_shadow");
								}
							}
						}
					});

			ImageButton editTaskButton = new ImageButton(IconCategoryLoader.getTextureRegionDrawable("edit"));
			Hover.tooltip(editTaskButton, T.get("Click to assign an employee"));
			Cell<ImageButton> editTaskButtonCell = taskDescriptionTable.add(editTaskButton).top().padTop(1);

			// Hides the edit button once the main task is done or the project is neither in
			// progress nor not started. Dropping the top padding lets the empty cell take no room.
			addUpdateListener(project.categoryId + "_" + project.name, "editTaskButtonCell",
					new PopupUpdateListener() {
						@Override
						public void update(float delta) {
							if (mainTask.isCompleted()
									|| (!project.isState(ProjectState.IN_PROGRESS)
											&& !project.isState(ProjectState.NOT_STARTED))) {
								editTaskButtonCell.clearActor();
								editTaskButtonCell.padTop(0);
							} else {
								editTaskButtonCell.setActor(editTaskButton);
								editTaskButtonCell.padTop(1);
							}
						}
					});
			taskDescriptionTable.add().expandX();

			taskDescriptionTable.add(new Label(T.get("Quality") + ":", UiSkin.skin)).top().spaceRight(4);

			final Image qualityImage = new Image();
			taskDescriptionTable.add(qualityImage).right().padTop(2).padRight(2).padBottom(2);

			addUpdateListener(project.categoryId + "_" + project.name, "qualityImage", new PopupUpdateListener() {
				@Override
				public void update(float delta) {
					// With no progress yet the neutral icon 0 is shown. Otherwise the project
					// quality picks icon 1 to 5 using the same banding as the minimum quality
					// icon.
					if (project.getProgress() == 0) {
						qualityImage.setDrawable(qualityIconRegions[0]);
					} else {
						qualityImage.setDrawable(qualityIconRegions[MathUtils
								.clamp(MathUtils.floor((project.getProjectQuality() - 50) / 10f), 0, 4) + 1]);
					}

					String qualityTooltip = T.get("Quality of the project") + ": " + MathUtils.round(project.quality) + "%";

					// The tooltip adds the skill share: 5 percent per level the assigned employee
					// has above the task level.
					if (!(mainTask.getEmployee() == null)
							&& mainTask.getEmployee().getJobLevel(mainTask.getJob()) > mainTask.getLevel()) {
						qualityTooltip = qualityTooltip + " (" + T.get("includes") + " "
								+ (mainTask.getEmployee().getJobLevel(mainTask.getJob()) - mainTask.getLevel()) * 5
								+ "% " + T.get("due to higher level employee skill") + ")";
					}

					Hover.tooltip(qualityImage, qualityTooltip);
				}
			});

			projectHeaderEmployeeRightTable.add(taskDescriptionTable).expandX().fillX().expandY().top();

			projectHeaderEmployeeRightTable.row();

			projectHeaderEmployeeRightTable.add().expand().fill();

			projectHeaderEmployeeRightTable.row();

			// The cell starts with an empty table. The listener below replaces it with a freshly
			// generated progress table on every update.
			Table taskProgressWrapperTable = new Table();
			final Cell<Table> mainTaskProgressTableCell = taskProgressWrapperTable.add(new Table()).expandX().fillX()
					.padBottom(1);
			addUpdateListener(project.categoryId + "_" + project.name, "mainTaskProgressTableCell",
					new PopupUpdateListener() {
						@Override
						public void update(float delta) {
							String estimationString = "";
							// The hour estimate is shown only when the main task is assigned, has
							// no active issues and the project is not completed. Values round up,
							// so 7.1 shows as 8h.
							if (mainTask.isAssigned() && !mainTask.hasActiveIssues() && !project.isCompleted()) {
								estimationString = ", " + T.get("est.") + " "
										+ Integer.toString(MathUtils.ceil(mainTask.calculateRemainingTaskHours()))
										+ T.get("h");
							}

							// When issues block the task, the bar uses the "project_icon" region 5
							// and gets an explanatory tooltip.
							if (mainTask.hasActiveIssues()) {
								Table wrapperTable = PopupBase.generateHorizontalProgressTable(
										MathUtils.floor(project.getProgress()), 0, 0, 0, 0, "", 60,
										Integer.toString(MathUtils.floor(project.getProgress())) + "%"
												+ estimationString,
										new TextureRegionDrawable(UiSkin.atlas.findRegion("project_icon", 5)));
								// If the old bar's tooltip is currently showing, Hover is pointed
								// at the replacement so it tracks the new actor.
								if (Hover.isShowing(mainTaskProgressTableCell.getActor())) {
									Hover.actor = wrapperTable;
								}
								Hover.tooltip(wrapperTable,
										T.get("Task obstructed by issues. Solve the issues to continue the project."));
								mainTaskProgressTableCell.setActor(wrapperTable);
							} else {
								mainTaskProgressTableCell.setActor(PopupBase.generateHorizontalProgressTable(
										MathUtils.floor(project.getProgress()), 0, 0, 0, 0, "", 60,
										Integer.toString(MathUtils.floor(project.getProgress())) + "%"
												+ estimationString));
							}
						}
					});
			IconButton redoTaskButton = new IconButton("delete", UiSkin.skin, "icon");
			if (mapScreen.isLevelInProgress()) {
				Hover.tooltip(redoTaskButton, T.get("Click to reset all progress to redo the task"));
			}
			// The redo button cell is created empty; visibility is decided on every update.
			final Cell<Actor> redoTaskButtonCell = taskProgressWrapperTable.add();
			addUpdateListener(project.categoryId + "_" + project.name, "redoTaskButtonCell", new PopupUpdateListener() {
				@Override
				public void update(float delta) {
					// Redo is never offered for a project manager task. It is also hidden when the
					// task has no progress, the project is not in progress, or the level is not
					// running.
					if (mainTask.getJob().isId("project_manager")
							|| mainTask.getProgress() <= 0
							|| !mainTask.getProject().isState(ProjectState.IN_PROGRESS)
							|| !mapScreen.isLevelInProgress()) {
						redoTaskButtonCell.clearActor();
						redoTaskButtonCell.top().padTop(0).spaceLeft(0);
					} else {
						redoTaskButtonCell.setActor(redoTaskButton);
						redoTaskButtonCell.top().padTop(1).spaceLeft(1);
					}
				}
			});
			projectHeaderEmployeeRightTable.add(taskProgressWrapperTable).expandX().fillX();
			projectHeaderEmployeeTable.add(projectHeaderEmployeeRightTable).expand().fill().spaceLeft(1).top();
			projectHeaderTable.row().spaceTop(1);
			projectHeaderTable.add(projectHeaderEmployeeTable).expandX().fillX().left();

			// Clicking the photo opens staff selection under the same rules as the edit button.
			// Whether the task was assigned is captured before the dialog opens.
			selectedCharacterImageButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					final boolean isAssigned = mainTask.isAssigned();
					if (!mainTask.isCompleted()
							&& (project.isState(ProjectState.NOT_STARTED) || project.isState(ProjectState.IN_PROGRESS))
							&& mapScreen.isLevelInProgress()) {
						SoundPlayer.play("button_click");
						staffSelectDialog(mainTask, selectedCharacterImageButton, headerEmployeeNameLabel, company,
								new Runnable() {
									@Override
									public void run() {
										// Starts the project only when this pick filled a
										// previously empty main task. Reassigning an already
										// staffed task does not start it again.
										if (mainTask.isAssigned() && !isAssigned) {
											project.startProject();
										}
										// Gives scroll focus back to the project list, since the
										// dialog may have taken it.
										if (projectsScrollPane != null && projectsScrollPane.getStage() != null) {
											projectsScrollPane.getStage().setScrollFocus(projectsScrollPane);
										}
									}
								});
						// The click is consumed only when the dialog opened. Otherwise it reaches
						// the card's expand toggle.
						event.handle();
					}
				}
			});

			// Same behaviour as clicking the photo, including starting the project when the first
			// employee is assigned.
			editTaskButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					final boolean isAssigned = mainTask.isAssigned();
					if (!mainTask.isCompleted()
							&& (project.isState(ProjectState.NOT_STARTED) || project.isState(ProjectState.IN_PROGRESS))
							&& mapScreen.isLevelInProgress()) {
						SoundPlayer.play("button_click");
						staffSelectDialog(mainTask, selectedCharacterImageButton, headerEmployeeNameLabel, company,
								new Runnable() {
									@Override
									public void run() {
										if (mainTask.isAssigned() && !isAssigned) {
											project.startProject();
										}
										if (projectsScrollPane != null && projectsScrollPane.getStage() != null) {
											projectsScrollPane.getStage().setScrollFocus(projectsScrollPane);
										}
									}
								});
						event.handle();
					}
				}
			});

			redoTaskButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// Repeats the visibility checks at click time, because the state can change
					// between updates. Resetting the main task keeps its employee.
					if (!mainTask.getJob().isId("project_manager") && mainTask.getProgress() > 0
							&& mainTask.getProject().isState(ProjectState.IN_PROGRESS)
							&& mapScreen.isLevelInProgress()) {
						SoundPlayer.play("button_click");
						mainTask.reset();
						updateTimer += 5;
						event.handle();
					}
				}
			});

			projectTable.row().top();
			projectTable.add(projectHeaderTable).expandX().fillX();

			// Expandable menu table
			Table projectContentsTable = new Table();
			projectContentsTable.row().expand().fill();

			Table expandableTable = new Table(UiSkin.skin);
			expandableTable.setBackground("page");
			expandableTable.row();
			// The expander state comes from project.menuOpen, so an open card stays open across
			// redraws.
			final Button projectExpandImageButton = new Button(UiSkin.skin, "row_expander");
			projectExpandImageButton.setChecked(project.menuOpen);

			// Clicking
			int minTasksForExpand = 1;
			if (project.isState(ProjectState.NOT_STARTED)) {
				minTasksForExpand++;
			}
			if (project.tasks.size > minTasksForExpand) {
				expandableTable.add(projectExpandImageButton);
			}
			// The expander loses its own listeners and is disabled, so it only shows the state.
			// The card-wide click listener below toggles it.
			projectExpandImageButton.clearListeners();
			projectExpandImageButton.setDisabled(true);

			Table openContentTable = new Table(UiSkin.skin);
			if (project.isState(ProjectState.DELIVERED)) {
				
			}
			
			// The counter counts every task, the skipped main task included, so listener keys
			// follow task positions. With the main task first, the other tasks are keyed "_task2",
			// "_task3" and so on.
			int i = 0;
			for (ProjectTask task : project.tasks) {
				i++;
				if (mainTask == task) {
					continue;
				}
				Table projectContentTaskEmployeeTable = new Table();

				ImageButtonStyle characterImageButtonStyle2 = new ImageButtonStyle(
						UiSkin.skin.get("char_photo", ButtonStyle.class));
				
				if (task.isAssigned()) {
					characterImageButtonStyle2.imageUp = new TextureRegionDrawable(task.getEmployee().getThumbnail());
				} else {
					characterImageButtonStyle2.imageUp = UiSkin.skin.getDrawable("character_shadow");
				}
				final ImageButton selectedCharacterImageButton2 = new ImageButton(characterImageButtonStyle2);
				
				projectContentTaskEmployeeTable.add(selectedCharacterImageButton2);

				Table projectHeaderEmployeeRightTable1 = new Table();

				projectHeaderEmployeeRightTable1.row();

				Table taskDescriptionTable1 = new Table();

				taskDescriptionTable1.row().expandY();
				final Label headerEmployeeNameLabel2 = new Label(T.get("Unfilled position"), UiSkin.skin);
				taskDescriptionTable1.add(headerEmployeeNameLabel2).left().top().padLeft(1);

				taskDescriptionTable1.add(new Label(", " + task.toShortString(), UiSkin.skin)).left().top();

				// Same name and photo refresh as the main task, keyed per task so each row has its
				// own listener.
				addUpdateListener(project.categoryId + "_" + project.name + "_task" + i,
						"projectContentTaskEmployeeTable", new PopupUpdateListener() {
							@Override
							public void update(float delta) {
								String oldText = headerEmployeeNameLabel2.getText().toString();
								if (task.isAssigned()) {
									headerEmployeeNameLabel2.setText(task.getEmployee().name);
								} else if (task.isCompleted()) {
									headerEmployeeNameLabel2.setText(T.get("Task completed"));
								} else {
									headerEmployeeNameLabel2.setText(T.get("Unfilled position"));
								}

								if ((headerEmployeeNameLabel2.getText() != null)
										&& !headerEmployeeNameLabel2.getText().equals(oldText)) {
									if (task.isAssigned()) {
										selectedCharacterImageButton2.getStyle().imageUp = new TextureRegionDrawable(
												task.getEmployee().getThumbnail());
									} else {
										selectedCharacterImageButton2.getStyle().imageUp = UiSkin.skin
												.getDrawable("character_shadow");
									}
								}
							}
						});
				final ImageButton editTaskButton2 = new ImageButton(IconCategoryLoader.getTextureRegionDrawable("edit"));
				if (mapScreen.isLevelInProgress())
					Hover.tooltip(editTaskButton2, T.get("Click to assign an employee"));

				final Cell<ImageButton> editTaskButtonCell2 = taskDescriptionTable1.add(editTaskButton2).top()
						.padTop(1);
				addUpdateListener(project.categoryId + "_" + project.name + "_task" + i, "editTaskButtonCell",
						new PopupUpdateListener() {
							@Override
							public void update(float delta) {
								// Unlike the main task's edit button, this one is also hidden
								// while the level is not running.
								if (task.isCompleted()
										|| (!project.isState(ProjectState.IN_PROGRESS)
												&& !project.isState(ProjectState.NOT_STARTED))
										|| !mapScreen.isLevelInProgress()) {
									editTaskButtonCell2.clearActor();
									editTaskButtonCell2.padTop(0);
								} else {
									editTaskButtonCell2.setActor(editTaskButton2);
									editTaskButtonCell2.padTop(1);
								}
							}
						});

				taskDescriptionTable1.add().expandX();

				taskDescriptionTable1.add(new Label(T.get("Quality") + ":", UiSkin.skin)).top().spaceRight(4);

				final Image qualityImage2 = new Image();
				taskDescriptionTable1.add(qualityImage2).right().right().padTop(2).padRight(2).padBottom(2);

				addUpdateListener(project.categoryId + "_" + project.name + "_task" + i, "qualityImage",
						new PopupUpdateListener() {
							@Override
							public void update(float delta) {
								// Same icon banding as the main task, but driven by this task's
								// own progress and quality.
								if (task.getProgress() == 0) {
									qualityImage2.setDrawable(qualityIconRegions[0]);
								} else {
									qualityImage2.setDrawable(qualityIconRegions[MathUtils.clamp(
											MathUtils.floor((task.getQuality() - 50) / 10f), 0, 4) + 1]);
								}

								String qualityTooltip = T.get("Quality of the task") + ": "
										+ MathUtils.round(task.getQuality()) + "%";
								
								// Adds the same 5 percent per level skill note as the main task's
								// tooltip.
								if (!(task.getEmployee() == null) && task.getEmployee().getJobLevel(task.getJob()) > task.getLevel()) {
									qualityTooltip = qualityTooltip + " ("+ T.get("includes") +" " + (task.getEmployee().getJobLevel(task.getJob()) - task.getLevel())*5 + "% "+ T.get("thanks to a higher level employee") +")";
								}
								
								
								Hover.tooltip(qualityImage2, qualityTooltip);
							}
						});

				projectHeaderEmployeeRightTable1.add(taskDescriptionTable1).expandX().fillX().expandY();

				projectHeaderEmployeeRightTable1.row();

				Table taskProgressWrapperTable1 = new Table();
				final Cell<Table> taskProgressTableCell = taskProgressWrapperTable1.add(new Table()).expandX().fillX()
						.padBottom(1);
				addUpdateListener(project.categoryId + "_" + project.name + "_task" + i, "taskProgressTableCell",
						new PopupUpdateListener() {
							@Override
							public void update(float delta) {
								String estimationString = "";
								// The estimate needs the task assigned, free of issues and not
								// completed; the main task's row checks whether the project is
								// completed instead.
								if (task.isAssigned() && !task.hasActiveIssues() && !task.isCompleted()) {
									estimationString = ", " + T.get("est.") + " "
											+ Integer.toString(MathUtils.ceil(task.calculateRemainingTaskHours()))
											+ T.get("h");
								}

								// The cell's current table is emptied and handed to the generator
								// instead of a new one.
								if (task.hasActiveIssues()) {
									Table wrapperTable = taskProgressTableCell.getActor();
									// The reused table is made touchable so its issue tooltip can
									// receive pointer hover.
									wrapperTable.setTouchable(Touchable.enabled);
									wrapperTable.clearChildren();
									Hover.tooltip(wrapperTable,
											T.get("Task obstructed by issues. Solve the issues to continue the project."));
									taskProgressTableCell.setActor(PopupBase.generateHorizontalProgressTable(
											MathUtils.floor(task.getProgress()), 0, 0, 0, 0, "", 60,
											Integer.toString(MathUtils.floor(task.getProgress())) + "%"
													+ estimationString,
											new TextureRegionDrawable(UiSkin.atlas.findRegion("project_icon", 5)),
											wrapperTable));
								} else {
									taskProgressTableCell.setActor(PopupBase.generateHorizontalProgressTable(
											MathUtils.floor(task.getProgress()), 0, 0, 0, 0, "", 60,
											Integer.toString(MathUtils.floor(task.getProgress())) + "%"
													+ estimationString));
								}
							}
						});
				final IconButton redoTaskButton2 = new IconButton("delete", UiSkin.skin, "icon");
				if (mapScreen.isLevelInProgress())
					Hover.tooltip(redoTaskButton2, T.get("Click to reset all progress to redo the task"));

				final Cell<Actor> redoTaskButtonCell2 = taskProgressWrapperTable1.add();
				addUpdateListener(project.categoryId + "_" + project.name + "_task" + i, "redoTaskButtonCell",
						new PopupUpdateListener() {
							@Override
							public void update(float delta) {
								// Unlike the main task's redo button, there is no project manager
								// exclusion here.
								if (task.getProgress() <= 0
										|| !task.getProject().isState(ProjectState.IN_PROGRESS)
										|| !mapScreen.isLevelInProgress()) {
									redoTaskButtonCell2.clearActor();
									redoTaskButtonCell2.top().padTop(0).spaceLeft(0);
								} else {
									redoTaskButtonCell2.setActor(redoTaskButton2);
									redoTaskButtonCell2.top().padTop(1).spaceLeft(1);
								}
							}
						});
				projectHeaderEmployeeRightTable1.add(taskProgressWrapperTable1).expandX().fillX();
				projectContentTaskEmployeeTable.add(projectHeaderEmployeeRightTable1).expand().fill().spaceLeft(1)
						.top();

				openContentTable.row().spaceTop(1);
				openContentTable.add(projectContentTaskEmployeeTable).expandX().fillX().left();

				// Events
				selectedCharacterImageButton2.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						if (!task.isCompleted()
								&& (project.isState(ProjectState.NOT_STARTED) || project.isState(ProjectState.IN_PROGRESS))
								&& mapScreen.isLevelInProgress()) {
							SoundPlayer.play("button_click");
							staffSelectDialog(task, selectedCharacterImageButton2, headerEmployeeNameLabel2, company,
									new Runnable() {
										@Override
										public void run() {
											if (projectsScrollPane != null && projectsScrollPane.getStage() != null) {
												projectsScrollPane.getStage().setScrollFocus(projectsScrollPane);
											}
										}
									});
						}
						event.handle();
					}
				});

				editTaskButton2.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						if (!task.isCompleted()
								&& (project.isState(ProjectState.NOT_STARTED) || project.isState(ProjectState.IN_PROGRESS))
								&& mapScreen.isLevelInProgress()) {
							SoundPlayer.play("button_click");
							staffSelectDialog(task, selectedCharacterImageButton2, headerEmployeeNameLabel2, company,
									new Runnable() {
										@Override
										public void run() {
											if (projectsScrollPane != null && projectsScrollPane.getStage() != null) {
												projectsScrollPane.getStage().setScrollFocus(projectsScrollPane);
											}
										}
									});
							// Here the event is consumed only when the dialog opened, so a click
							// on an inactive edit button falls through to the expand toggle.
							event.handle();
						}
					}
				});

				redoTaskButton2.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						if (task.getProgress() > 0
								&& task.getProject().isState(ProjectState.IN_PROGRESS)
								&& mapScreen.isLevelInProgress()) {
							SoundPlayer.play("button_click");
							// Redoing a secondary task resets its progress and also unassigns its
							// employee, unlike the main task's redo.
							task.reset();
							task.removeEmployee();
							updateTimer += 5;
							event.handle();
						}
					}
				});
			}

			// A card drawn while its menu is open shows its task rows at once.
			if (projectExpandImageButton.isChecked()) {
				expandableTable.row();
				expandableTable.add(openContentTable).expandX().fillX().spaceTop(1);
			}

			if (project.tasks.size > minTasksForExpand) {
				projectContentsTable.add(expandableTable).expandX();
			}
			// Clipping keeps the task rows from drawing outside the card's bounds.
			projectContentsTable.setClip(true);

			// The -1 top padding overlaps the header by one pixel, so the two backgrounds join
			// without a seam.
			projectTable.row().padTop(-1).top().expandX().fillX();
			projectTable.add(projectContentsTable);

			projectExpandImageButton.setDisabled(true);
			projectTable.setTouchable(Touchable.enabled);

			if (project.tasks.size > minTasksForExpand) {
				projectTable.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						// Inner buttons mark their clicks as handled, and such clicks must not
						// also expand or collapse the card.
						if (event.isHandled()) {
							return;
						}

						// The deliver and cancel buttons are checked by hover as well, so clicks
						// on them never toggle the card.
						if (deliverProjectButton.isOver() || cancelProjectButton.isOver()) {
							return;
						} else {
							SoundPlayer.play("button_click");

							// The new state is copied into project.menuOpen, so a redraw restores
							// it.
							projectExpandImageButton.setChecked(!projectExpandImageButton.isChecked());
							project.menuOpen = projectExpandImageButton.isChecked();

							if (!projectExpandImageButton.isChecked()) {
								// Collapsing removes the task rows' cell from the expandable
								// table, so no empty row keeps its height.
								Cell cell = expandableTable.getCell(openContentTable);
								if (cell != null) {
									expandableTable.getCells().removeValue(cell, true);
									cell.clearActor();
								}
							} else {
								Cell cell = projectTable.getCell(openContentTable);
								if (cell == null) {
									expandableTable.row();
									expandableTable.add(openContentTable).expandX().fillX().spaceTop(1);
								}
							}
						}
					}
				});
			}
		}
		
		
		// Every card is appended at the end of projectsTable with a 2-pixel gap, which the removal
		// paths zero out.
		projectsTable.row();
		projectsTable.add(projectStack).expandX().fillX().spaceBottom(2);
		return projectStack;
	}

	@Override
	public void addSortQuickMenuButtons(Quickmenu quickmenu, String tabId) {
		// Adds one sort button per ProjectSorter, only for the projects tab. The active sorter is
		// drawn with the "sort_selected" style, and choosing one redraws the tab.
		if (tabId.equalsIgnoreCase("projects")) {
			for (final ProjectSorter sorter : ProjectSorter.values()) {
				quickmenu.addButton(company.projects.getSorter() == sorter ? "sort_selected" : "sort",
						T.get("POPUP_QUICKMENU_BUTTON_SORT", sorter.toString()), new ButtonListener() {

							@Override
							public void activate() {
								company.projects.setSorter(sorter);
								drawTab();
							}

						});
			}
		}

	}

	/**
	 * Renders the listed projects into projectsTable and returns the scroll offset for
	 * selectedProject, or the given offset when that project is not rendered. Every project it
	 * passes over, shown or not, is marked no longer new.
	 */
	public float generateProductTableContent(final Table projectsTable, final ScrollPane projectsScrollPane,
			SnapshotArray<Project> projects, float projectsScrollPaneY) {
		final Array<String> listedProjects = new Array<String>(String.class);
		for (Project project : projects) {
			// Skips projects outside the visible states under the current toggles. This is the
			// same test the card removal listener uses.
			if (!project.isState(ProjectState.IN_PROGRESS) && !project.isState(ProjectState.NOT_STARTED)
					&& (!project.isState(ProjectState.DELIVERED) || !company.uiVariables.listDeliveredProjects)
					&& ((!project.isState(ProjectState.CANCELLED) && !project.isState(ProjectState.FAILED)
							&& !project.isState(ProjectState.DISMISSED))
							|| !company.uiVariables.listCancelledAndFailedProjects)) {
				project.setNew(false);
				continue;
			}
			// The filter is a case-insensitive substring match using the game locale. An empty
			// filter matches every name, since any string contains "".
			if (!project.name.toLowerCase(T.getLocale())
					.contains(company.uiVariables.projectFilterString.toLowerCase(T.getLocale()))) {
				project.setNew(false);
				continue;
			}
			// Finance ids of rendered projects are recorded so the listener below never adds a
			// card twice.
			listedProjects.add(project.getFinanceId());

			final Stack projectStack = renderProject(project, projectsTable, projectsScrollPane);

			project.setNew(false);

			if (selectedProject != null && selectedProject == project) {
				// Layout runs first so the stack's position is known. The offset is table height
				// minus the card's top, the distance from the list's top edge. For a 900-pixel
				// table with the card top at 700, it scrolls to 200.
				projectsScrollPane.layout();

				projectsScrollPaneY = projectsTable.getHeight() - projectStack.getTop();

				selectedProject = null;
			}
		}

		// Runs on every update and appends cards for projects that newly qualify, such as fresh
		// contracts. They go at the end of the list rather than in sorted order until the tab is
		// redrawn.
		addUpdateListener("projectsScrollPane", "projectsScrollPane", new PopupUpdateListener() {
			@Override
			public void update(float delta) {
				for (Project project : company.projects.getProjects()) {
					if (!project.isState(ProjectState.IN_PROGRESS) && !project.isState(ProjectState.NOT_STARTED)
							&& (!project.isState(ProjectState.DELIVERED)
									|| !company.uiVariables.listDeliveredProjects)
							&& ((!project.isState(ProjectState.CANCELLED) && !project.isState(ProjectState.FAILED)
									&& !project.isState(ProjectState.DISMISSED))
									|| !company.uiVariables.listCancelledAndFailedProjects)) {
						continue;
					}
					if (!project.name.toLowerCase(T.getLocale())
							.contains(company.uiVariables.projectFilterString.toLowerCase(T.getLocale()))) {
						continue;
					}
					if (listedProjects.contains(project.getFinanceId(), false)) {
						continue;
					}

					renderProject(project, projectsTable, projectsScrollPane);
					listedProjects.add(project.getFinanceId());
				}
			}
		});

		return projectsScrollPaneY;
	}

	@Override
	public void setContents(final String tabId) {
		// Stores the tab so the constructor can reopen it next time.
		company.uiVariables.projectsPopupSelectedTab = tabId;

		if (tabId.equalsIgnoreCase("projects")) {
			// With no projects, shows a hint and a listener that redraws the tab as soon as the
			// first project exists.
			if (company.projects.getProjects().size == 0) {
				Label noProjectsLabel = new Label(T.get("No projects started."), UiSkin.skin, "popup");
				contentTable.row();
				contentTable.add(noProjectsLabel);

				Label hireLabel = new Label(T.get("Hire a Manager to look for new contracts."), UiSkin.skin, "popup");
				contentTable.row();
				contentTable.add(hireLabel);

				setCounterValue(tabId, company.getProjects().calculateNewCount());

				addUpdateListener("projects", "noProjectsLabel", new PopupUpdateListener() {
					@Override
					public void update(float delta) {
						if (company.projects.getProjects().size > 0) {
							drawTab();
						}
					}
				});
			} else {
				Table topTable = new Table();

				// The pause toggle edits the global pauseGameOnCompletedProject setting and saves
				// settings on every change.
				final IconButton pauseButton = new IconButton("pause", UiSkin.skin, "icon_toggle");
				pauseButton.setChecked(Settings.pauseGameOnCompletedProject);
				Hover.tooltip(pauseButton, T.get("Toggle if the game pauses when a project is completed"));
				topTable.add(pauseButton).spaceLeft(1);

				pauseButton.addListener(new ChangeListener() {

					@Override
					public void changed(ChangeEvent event, Actor actor) {
						SoundPlayer.play("button_click");
						Settings.pauseGameOnCompletedProject = pauseButton.isChecked();
						Settings.save();
					}
				});

				final IconButton showDeliveredProjectsButton = new IconButton("contract_completed", UiSkin.skin,
						"icon_toggle");
				showDeliveredProjectsButton.setChecked(company.uiVariables.listDeliveredProjects);
				Hover.tooltip(showDeliveredProjectsButton, T.get("Toggle listing of completed projects"));
				topTable.add(showDeliveredProjectsButton).spaceLeft(1);

				final IconButton showFailedProjectsButton = new IconButton("fail_project", UiSkin.skin, "icon_toggle");
				showFailedProjectsButton.setChecked(company.uiVariables.listCancelledAndFailedProjects);
				Hover.tooltip(showFailedProjectsButton, T.get("Toggle listing of cancelled and failed projects"));
				topTable.add(showFailedProjectsButton).spaceLeft(1);

				topTable.add().expandX();

				// The filter field starts from the player company's saved filter text.
				final ExtendedTextField filterTextField = new ExtendedTextField(
						mapScreen.getPlayerCompany().uiVariables.projectFilterString, UiSkin.skin, "search");
				// Programmatic change events let setText("") below fire the ChangeListener, so
				// clearing the field also rebuilds the list.
				filterTextField.setProgrammaticChangeEvents(true);
				filterTextField.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						// A click in the rightmost 9 pixels of the field clears its text.
						if (x >= filterTextField.getWidth() - 9) {
							filterTextField.setText("");
						}
						event.handle();
					}
				});

				topTable.add(filterTextField).spaceRight(1);

				ImageButtonStyle sortButtonStyle = new ImageButtonStyle(
						UiSkin.skin.get("icon", ButtonStyle.class));
				sortButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("sort");
				ImageButton sortButton = new ImageButton(sortButtonStyle);
				Hover.tooltip(sortButton, T.get("POPUP_TOOLTIP_SORT",company.projects.getSorter()));
				topTable.add(sortButton);
				// Listens to mouse button 0 only and opens the sort quickmenu at the pointer
				// position.
				sortButton.addListener(new ClickListener(0) {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						SoundPlayer.play("button_click");
						mapScreen.openSortQuickmenu(ProductPopup.this, tabId, Gdx.input.getX(),
								Gdx.input.getY());
					}
				});

				contentTable.row();
				contentTable.add(topTable).expandX().fillX().spaceBottom(2).padTop(1);

				final Table projectsTable = new Table();
				float projectsScrollPaneY = 0;

				final ScrollPane projectsScrollPane = new ScrollPane(projectsTable, UiSkin.skin);
				projectsScrollPane.setOverscroll(false, false);
				projectsScrollPane.setScrollingDisabled(true, false);
				projectsScrollPane.setFadeScrollBars(false);
				projectsScrollPane.setScrollbarsOnTop(true);

				// Sorting before generating sets the card order. Cards added later by the update
				// listener are appended unsorted.
				company.projects.sort();
				projectsScrollPaneY = generateProductTableContent(projectsTable, projectsScrollPane,
						company.projects.getProjects(), projectsScrollPaneY);

				showDeliveredProjectsButton.addListener(new ChangeListener() {
					@Override
					public void changed(ChangeEvent event, Actor actor) {
						SoundPlayer.play("button_click");
						company.uiVariables.listDeliveredProjects = showDeliveredProjectsButton.isChecked();
						// Each toggle or filter change clears the list and rebuilds it from offset
						// 0, so the view returns to the top.
						projectsTable.clear();
						generateProductTableContent(projectsTable, projectsScrollPane, company.projects.getProjects(),
								0);
					}
				});
				showFailedProjectsButton.addListener(new ChangeListener() {
					@Override
					public void changed(ChangeEvent event, Actor actor) {
						SoundPlayer.play("button_click");
						company.uiVariables.listCancelledAndFailedProjects = showFailedProjectsButton.isChecked();
						projectsTable.clear();
						generateProductTableContent(projectsTable, projectsScrollPane, company.projects.getProjects(),
								0);
					}
				});
				filterTextField.addListener(new ChangeListener() {
					@Override
					public void changed(ChangeEvent event, Actor actor) {
						mapScreen.getPlayerCompany().uiVariables.projectFilterString = filterTextField.getText();
						projectsTable.clear();
						generateProductTableContent(projectsTable, projectsScrollPane, company.projects.getProjects(),
								0);
					}
				});

				contentTable.row();
				contentTable.add(projectsScrollPane).expandX().fillX();
				if ((projectsScrollPane != null) && (projectsScrollPane.getStage() != null)) {
					projectsScrollPane.getStage().setScrollFocus(projectsScrollPane);
				}

				contentTable.row();
				contentTable.add().expand().fill();

				// The badge is computed once now, then refreshed from getNewCount on every update.
				setCounterValue(tabId, company.getProjects().calculateNewCount());
				addUpdateListener(tabId, "tabButtonCounter", new PopupUpdateListener() {
					@Override
					public void update(float delta) {
						setCounterValue(tabId, company.getProjects().getNewCount());
					}
				});

				// Laying out before setScrollY gives the scroll pane its content height; without
				// it the requested offset could be clamped.
				contentTable.layout();

				projectsScrollPane.setScrollY(projectsScrollPaneY);
			}
		} else if (tabId.equalsIgnoreCase("subcontracting")) {
			// Shows a sort selector preset to the category loader's current sorter, above an empty
			// scrolling list.
			Table topTable = new Table();

			topTable.add().expandX();

			Label sortingLabel = new Label(T.get("Sort by") + ": ", UiSkin.skin, "dialog");
			topTable.add(sortingLabel);

			SelectBox<ProductCategorySorter> sortingSelectBox = new SelectBox<ProductCategorySorter>(UiSkin.skin);
			sortingSelectBox.setItems(ProductCategorySorter.values());
			sortingSelectBox.setSelected(company.productCategoryLoader.getSorter());
			topTable.add(sortingSelectBox).prefWidth(100);

			contentTable.row();
			contentTable.add(topTable).expandX().fillX();

			Table projectsTable = new Table();
			ScrollPane projectsScrollPane = new ScrollPane(projectsTable, UiSkin.skin);
			projectsScrollPane.setOverscroll(false, false);
			projectsScrollPane.setScrollingDisabled(true, false);
			projectsScrollPane.setFadeScrollBars(false);
			projectsScrollPane.setScrollbarsOnTop(true);

			contentTable.row();
			contentTable.add(projectsScrollPane).expandX().fillX();
			// Scroll focus can only be set once the pane is on a stage.
			if (projectsScrollPane.getStage() != null) {
				projectsScrollPane.getStage().setScrollFocus(projectsScrollPane);
			}

			contentTable.row();
			contentTable.add().expand().fill();
		} else if (tabId.equalsIgnoreCase("research")) {
			Table topTable = new Table();

			topTable.add().expandX();

			Label sortingLabel = new Label(T.get("Sort by") + ": ", UiSkin.skin, "dialog");
			topTable.add(sortingLabel);

			SelectBox<ProductCategorySorter> sortingSelectBox = new SelectBox<ProductCategorySorter>(UiSkin.skin);
			sortingSelectBox.setItems(ProductCategorySorter.values());
			sortingSelectBox.setSelected(company.productCategoryLoader.getSorter());
			topTable.add(sortingSelectBox).prefWidth(100);

			contentTable.row();
			contentTable.add(topTable).expandX().fillX();

			Table projectsTable = new Table();
			ScrollPane projectsScrollPane = new ScrollPane(projectsTable, UiSkin.skin);
			projectsScrollPane.setOverscroll(false, false);
			projectsScrollPane.setScrollingDisabled(true, false);
			projectsScrollPane.setFadeScrollBars(false);
			projectsScrollPane.setScrollbarsOnTop(true);

			// Sorts the categories with the loader's current sorter before listing them.
			company.productCategoryLoader.sort();

			// Each category gets a card with its name, a start button and a wrapped description
			// spanning both columns.
			for (final ProductCategory productCategory : categoryLoader.categories) {
				Stack projectStack = new Stack();

				Table projectShadowTable = new Table(UiSkin.skin);
				projectShadowTable.setBackground("page_shadow");
				projectStack.add(projectShadowTable);

				Table projectTable = new Table();
				projectStack.add(projectTable);

				Table projectHeaderTable = new Table(UiSkin.skin);
				projectHeaderTable.setBackground("page");
				projectHeaderTable.row();

				Label nameLabel = new Label(productCategory.name, UiSkin.skin);
				projectHeaderTable.add(nameLabel).expandX().fillX();

				TextButton startProjectButton = new TextButton(T.get("Start project"), UiSkin.skin);
				projectHeaderTable.add(startProjectButton).right();

				projectHeaderTable.row();

				Label descriptionLabel = new Label(productCategory.description, UiSkin.skin);
				descriptionLabel.setWrap(true);
				projectHeaderTable.add(descriptionLabel).expandX().fillX().colspan(2);

				projectTable.row().top();
				projectTable.add(projectHeaderTable).expandX().fillX();

				projectsTable.row().spaceBottom(2);
				projectsTable.add(projectStack).expandX().fillX();
			}

			contentTable.row();
			contentTable.add(projectsScrollPane).expandX().fillX();
			if (projectsScrollPane.getStage() != null) {
				projectsScrollPane.getStage().setScrollFocus(projectsScrollPane);
			}

			contentTable.row();
			contentTable.add().expand().fill();
		}
	}

	@Override
	public void close() {
		// Closes the tracked overview dialog and drops the reference before the popup itself
		// closes.
		if (projectOverviewDialog != null) {
			ProjectOverviewDialog.close();
			projectOverviewDialog = null;
		}
		super.close();
	}

	@Override
	public void resize() {
		super.resize();
	}

	@Override
	public void dispose() {
		super.dispose();
	}

}
