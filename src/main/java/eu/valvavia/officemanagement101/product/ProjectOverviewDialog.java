/*
 * Shows the result of a submitted project as a popup. The constructor first records each
 * employee's experience gain and the client relationship, then submits the project, then builds a
 * dialog whose goal marks, counting total payment and summary rows appear on timed delays. Only
 * one dialog exists at a time; it is held in static fields along with the map screen, the host
 * table, the close callback and the saved time state. Opening sets the map's time state to 1, and
 * close() restores it, runs the callback and clears the host table. A click on the host table
 * jumps every pending animation to its end.
 */
package eu.valvavia.officemanagement101.product;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.character.Occupation;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.menu.Hover;
import eu.valvavia.officemanagement101.menu.LevelUpDialog;
import eu.valvavia.officemanagement101.menu.PopupBase;
import eu.valvavia.officemanagement101.menu.PopupDialog;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.IconButton;

public final class ProjectOverviewDialog {
	/**
	 * Time state saved when the dialog opened; -1 means none is saved, so a nested open does not
	 * overwrite the first saved state. close() restores it and resets it to -1.
	 */
	public static byte previousTimeState = -1;
	/**
	 * Screen whose time state is changed on open and restored on close; close() sets it back to
	 * null.
	 */
	public static MapScreen mapScreen;
	/**
	 * Payment shown in the counting label; it starts at 0 on each open and is raised toward the
	 * target by the label's repeating action.
	 */
	public static long paymentValue;
	/**
	 * Host table that holds the dialog's stack of layers; close() clears it and drops the
	 * reference.
	 */
	public static Table wrapperTable;
	/**
	 * The open dialog, or null when none is open; isOpen() and the host table's click listener
	 * both test it.
	 */
	public static PopupDialog dialog;
	/**
	 * Callback run once by close() and then cleared; the constructor may wrap it so the project's
	 * after-submit callback runs after it.
	 */
	public static Runnable closeRunnable;
	
	/**
	 * Opens the overview with no close callback.
	 */
	public ProjectOverviewDialog(MapScreen mapScreen, Project project, Table wrapperTable) {
		this(mapScreen, project, wrapperTable, null);
	}
	
	/**
	 * Builds and shows the overview. It has side effects on the game: it submits the project and
	 * changes the map's time state.
	 */
	public ProjectOverviewDialog(MapScreen mapScreen, Project project, Table wrapperTable, Runnable closeRunnable) {
		// Opening a second overview first closes the current one, which runs that one's callback
		// and restores its time state.
		if (dialog != null) {
			close();
		}
		
		if (mapScreen != null) {
			ProjectOverviewDialog.mapScreen = mapScreen;
			
			// Saves the current state only when none is saved yet. After the close() above, the
			// state is -1, so the saved value is the one that close() just restored.
			if (previousTimeState == -1) {
				previousTimeState = mapScreen.timeState;
				mapScreen.setTimeState((byte) 1);
			}
		}
		
		// Stored before the project is submitted so the wrap below can build on it.
		ProjectOverviewDialog.closeRunnable = closeRunnable;
		ProjectOverviewDialog.wrapperTable = wrapperTable;
		
		/* Calculate the experience gains before submitting the project */
		ObjectMap<Long, Float> employeeExperiences = project.getEmployeeExperiences();
		// Filled before submitProject() so the gains can be shown later; the second employee loop
		// reads them by character id.
		final ObjectMap<Long, Integer> experienceGains = new ObjectMap<>();
		for (final long id : employeeExperiences.keys()) {
			GameCharacter character = ProjectOverviewDialog.mapScreen.gameMap.getCharacters().getById(id);
			if (character != null && project.getCompany() == character.company && !character.isDead()) {
				// Averages the employee's project experience with a tenth of the project quality.
				// For example, experience 30 and quality 80 give (30 + 8) / 2 = 19.
				int experience = MathUtils.round((employeeExperiences.get(id) + project.getProjectQuality() / 10f) / 2f);
				
				// addExperience is called on a new Occupation built from the main occupation, and
				// its return value is kept as the gain to display.
				Occupation occupation = new Occupation(character.getMainOccupation());
				int experienceGain = occupation.addExperience(experience, character);
				
				experienceGains.put(character.getId(), experienceGain);
			}
		}
		
		// Taken before submitting, so the relationship row can show the change that submitting
		// caused. The value 50 is only a default; that row is skipped when there is no client.
		float previousRelationship = 50f;
		if (project.getClientCompany() != null) {
			previousRelationship = project.getCompany().getRelationship(project.getClientCompany());
		}
		
		// Everything read after this line (penalties, bonus, gift, relationship) reflects the
		// submitted state.
		project.submitProject();
		
		// The wrap keeps the order fixed: the caller's callback runs first, then the project's
		// after-submit callback.
		if (project.getAfterSubmitRunnable() != null) {
			final Runnable originalRunnable = closeRunnable;
			
			ProjectOverviewDialog.closeRunnable = new Runnable() {
				@Override
				public void run() {
					if (originalRunnable != null) {
						originalRunnable.run();
					}
					
					project.getAfterSubmitRunnable().run();
				}
			};
		}
		
		// Two layers in one stack. The project dialog sits below, and level-up dialogs open in the
		// upper table so they cover it.
		Stack wrapperStack = new Stack();
		Table projectWrapperTable = new Table(UiSkin.skin);
		wrapperStack.add(projectWrapperTable);
		Table subdialogWrapperTable = new Table(UiSkin.skin);
		wrapperStack.add(subdialogWrapperTable);
		
		// Removes whatever the host table held before, so only this dialog's stack remains.
		wrapperTable.clear();
		wrapperTable.add(wrapperStack);
		wrapperTable.toFront();
		
		// The dialog lives in the lower layer of the stack; the remaining arguments are passed as
		// given.
		dialog = new PopupDialog(projectWrapperTable, null, 300, 0f);
		Table contentTable = dialog.getContentTable();
		
		contentTable.row();
		/* Add header table */
		Table headerTable = new Table();
		
		/* Add the project category image */
		ImageButton.ImageButtonStyle projectCategoryImageButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("char_photo", Button.ButtonStyle.class));
		// Reuses the skin's photo button frame and shows the category thumbnail inside it.
		projectCategoryImageButtonStyle.imageUp = new TextureRegionDrawable(project.category.getThumbnail());
		ImageButton projectCategoryImageButton = new ImageButton(projectCategoryImageButtonStyle);
		headerTable.add(projectCategoryImageButton).spaceRight(2);
		
		/* Add the center part of the header */
		if (project.isContract()) {
			/* Add the title and description (if contract) */
			Table headerCenterTable = new Table();
			// The colour tags are label markup. The title is quoted, followed by the level of the
			// main task and the category.
			headerCenterTable.add(new Label("[#663830]\"[#8F563B]" + project.toString() + "[#663830]\" " + T.get("L") + project.getMainTask().getLevel() + " " + project.category.toString(), UiSkin.skin)).left().top().expandY().fillY();
			headerCenterTable.row();
			if (project.hasClientCompany()) {
				headerCenterTable.add(new Label(T.get("contract to") + " " + project.getClientCompany().name, UiSkin.skin, "dialog")).left();
			} else {
				headerCenterTable.add(new Label(project.category.toString() + " " + T.get("contract"), UiSkin.skin, "dialog")).left();
			}
			headerTable.add(headerCenterTable).top();
		} else {
			/* Add only the title */
			headerTable.add(new Label(project.toString(), UiSkin.skin, "page_row")).top();
		}
		// An empty expanding cell pushes the client logo to the right edge.
		headerTable.add().expandX().fillX();
		
		/* Add the client logo if the project has a client */
		if (project.isContract() && project.hasClientCompany()) {
			Table headerRightTable = new Table();
			ImageButton.ImageButtonStyle clientLogoImageButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("char_photo", Button.ButtonStyle.class));
			clientLogoImageButtonStyle.imageUp = new TextureRegionDrawable(project.getClientCompany().getLogo());
			ImageButton clientLogoImageButton = new ImageButton(clientLogoImageButtonStyle);
			headerRightTable.add(clientLogoImageButton);
			
			headerTable.add(headerRightTable).top();
		}
		
		contentTable.add(headerTable).expandX().fillX();
		contentTable.row();
		
		/* Add client face and comment table */
		Table clientTable = new Table();
		
		// Shows the client boss's face when there is a client, and otherwise the skin's generic
		// client face.
		ImageButton.ImageButtonStyle clientFaceImageButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("char_photo", Button.ButtonStyle.class));
		if (project.getClientCompany() != null) {
			clientFaceImageButtonStyle.imageUp = new TextureRegionDrawable(project.getClientCompany().getBossFace());
		} else {
			clientFaceImageButtonStyle.imageUp = new TextureRegionDrawable(UiSkin.skin.getRegion("client_face"));
		}
		ImageButton clientFaceImageButton = new ImageButton(clientFaceImageButtonStyle);
		clientTable.add(clientFaceImageButton).top().spaceRight(2);
		
		// The speech label stays hidden and becomes visible after half a second; the host table's
		// click listener can finish its text early through finishSpeech().
		Label clientLabel = dialog.SpeechLabel(mapScreen, project.getClientComment(), Actions.sequence(Actions.delay(0.5f), Actions.visible(true)));
		clientLabel.setVisible(false);
		clientTable.add(clientLabel).expandX().fillX().top().left();
		
		contentTable.add(clientTable).expandX().fillX().padTop(1f);
		contentTable.row();
		
		/* Add highlight table */
		Table highlightTable = dialog.addHighlight();
		highlightTable.defaults().left();
		highlightTable.row();
		
		paymentValue = 0;
		// The target is the base payment plus any bonus, minus the late and quality penalties. For
		// example, payment 1000, bonus 200 and late penalty 150 give 1050. The result can be zero
		// or negative.
		long paymentValueTargetTemp = project.getPayment();
		if (project.getBonusPayment() != 0) {
			paymentValueTargetTemp += project.getBonusPayment();
		}
		// The late penalty only applies when the project has a deadline and that deadline has
		// passed.
		if (project.hasDeadline() && project.hasDeadlinePassed()) {
			/* Missed deadline */
			paymentValueTargetTemp -= project.getLatePenalty();
		}
		if (project.hasMinimumQuality() && !project.isMinimumQualityReached()) {
			/* Achieved bad quality */
			paymentValueTargetTemp -= project.getQualityPenalty();
		}
		// Final copy so the animation runnables and the skip listener can read it.
		final long paymentValueTarget = paymentValueTargetTemp;
		
		/* Add the payment table */
		final Table projectParametersTable = new Table(UiSkin.skin);
		final Label paymentLabel = new Label(" " + Long.toString(paymentValue), UiSkin.skin, "dialog_money");
		final Container<Label> paymentLabelContainer = new Container<Label>(paymentLabel);
		Container<Label> paymentTitleLabelContainer = new Container<Label>(new Label(T.get("Total payment") + ": ", UiSkin.skin));
		projectParametersTable.add(paymentTitleLabelContainer);
		projectParametersTable.add(paymentLabelContainer);
		
		/* Calculate action delay for goals */
		float actionDelay = 1.5f;
		// The payment appears after both goal marks. With both goals the quality mark shows at 1.5
		// s, the deadline mark at 2.5 s and the payment at 3.5 s. With no goals the payment shows
		// at 1.5 s.
		if (project.hasMinimumQuality()) {
			actionDelay += 1f;
		}
		if (project.hasDeadline()) {
			actionDelay += 1f;
		}
		
		/* Set transform for animation but keep concealed */
		paymentTitleLabelContainer.setTransform(true);
		// Revealed only by the delayed action, at the same moment as the amount.
		paymentTitleLabelContainer.setVisible(false);
		paymentTitleLabelContainer.addAction(Actions.sequence(Actions.delay(actionDelay), Actions.visible(true)));
		
		/* Set transform for animation but keep concealed */
		paymentLabelContainer.setTransform(true);
		paymentLabelContainer.setVisible(false);
		// Starts at a fifth of its size and grows to full size over half a second once revealed.
		paymentLabelContainer.setScale(0.2f, 0.2f);
		// The origin is centred so the scale-up grows from the middle instead of from the
		// bottom-left corner.
		paymentLabelContainer.setOrigin(paymentLabelContainer.getPrefWidth() / 2f, paymentLabelContainer.getPrefHeight() / 2f);
		// After the grow, a repeating 0.01 s tick counts the label up. For a target below 1, the
		// first tick already reaches it and stops the loop; a target of -300 jumps straight to
		// -300.
		paymentLabelContainer.addAction(Actions.sequence(Actions.delay(actionDelay), Actions.visible(true), Actions.scaleTo(1, 1, 0.5f, Interpolation.sineOut), Actions.forever(Actions.sequence(Actions.delay(0.01f), Actions.run(new Runnable() {
			@Override
			public void run() {
				// Each tick adds a fiftieth of the target, and at least 1. A target of 900 climbs in
				// steps of 18 and reaches 900 after 50 ticks. The clamp then sets the exact value, and
				// clearActions ends the forever loop.
				paymentValue += Math.max(1, MathUtils.floor(paymentValueTarget / 50f));
				if (paymentValue >= paymentValueTarget) {
					paymentValue = paymentValueTarget;
					paymentLabelContainer.clearActions();
				}
				paymentLabel.setText(" " + Long.toString(paymentValue));
			}
		})))));
		
		projectParametersTable.add().expandX().fillX();
		
		/* Deadline */
		if (project.hasDeadline()) {
			// Comes one second after the quality mark when both goals exist, and otherwise at 1.5
			// s.
			float goalActionDelay = 1.5f;
			if (project.hasMinimumQuality()) {
				goalActionDelay += 1f;
			}
			
			Table goalWrapperTable = new Table();
			goalWrapperTable.add(new Label(T.get("Deadline") + ": ", UiSkin.skin));
			
			String imageName = "project_goal_positive";
			if (project.hasDeadlinePassed()) {
				imageName = "project_goal_negative";
			}
			
			goalWrapperTable.add(new Image(UiSkin.skin.getDrawable(imageName)));
			projectParametersTable.add(goalWrapperTable).spaceRight(2);
			
			goalWrapperTable.setTransform(true);
			goalWrapperTable.setVisible(false);
			goalWrapperTable.addAction(Actions.sequence(Actions.delay(goalActionDelay), Actions.visible(true)));
		}
		// The quality mark always shows at 1.5 s, so it is the first goal revealed.
		if (project.hasMinimumQuality()) {
			Table goalWrapperTable = new Table();
			goalWrapperTable.add(new Label(T.get("Quality") + ": ", UiSkin.skin)).spaceLeft(10);
			
			String imageName = "project_goal_positive";
			if (!project.isMinimumQualityReached()) {
				imageName = "project_goal_negative";
			}
			
			goalWrapperTable.add(new Image(UiSkin.skin.getDrawable(imageName)));
			projectParametersTable.add(goalWrapperTable);
			
			goalWrapperTable.setTransform(true);
			goalWrapperTable.setVisible(false);
			goalWrapperTable.addAction(Actions.sequence(Actions.delay(1.5f), Actions.visible(true)));
		}
		
		highlightTable.add(projectParametersTable).expandX().fillX().padLeft(4);
		
		/* List of work hours */
		final Table experiencesWrapperTable = new Table(UiSkin.skin);
		experiencesWrapperTable.defaults().top().expandY();
		
		/* Scrollpane for list of work hours */
		final ScrollPane experiencesScrollPane = new ScrollPane(experiencesWrapperTable, UiSkin.skin);
		experiencesScrollPane.setOverscroll(false, false);
		// Scrolling is vertical only; rows are full width and the list grows downward.
		experiencesScrollPane.setScrollingDisabled(true, false);
		experiencesScrollPane.setFadeScrollBars(false);
		experiencesScrollPane.setScrollbarsOnTop(true);
		highlightTable.row();
		// One 14-pixel row of height at minimum, or two when more than one employee has recorded
		// experience.
		float minHeight = 14f;
		if (employeeExperiences.size > 1) {
			minHeight = 28f;
		}
		
		final Cell<ScrollPane> experiencesScrollPaneCell = highlightTable.add(experiencesScrollPane).padLeft(4).padRight(0).expandX().fillX().minHeight(minHeight);
		
		// Summary rows start one second after the payment appears, then follow at one-second steps
		// counted by i.
		actionDelay += 1f;
		int i = 0;
		boolean hasPenaltyOrBonus = false;
		boolean hasPenalty = false;
		// The base contract payment row is worth showing only when a bonus or a penalty makes the
		// total differ from it, or when a bonus was possible.
		if (project.getBonusPayment() != 0 || project.getInt("bonus_probability") > 0) {
			hasPenaltyOrBonus = true;
		}
		if (project.hasDeadline() && project.hasDeadlinePassed()) {
			/* Missed deadline */
			hasPenaltyOrBonus = true;
			hasPenalty = true;
		}
		if (project.hasMinimumQuality() && !project.isMinimumQualityReached()) {
			/* Achieved bad quality */
			hasPenaltyOrBonus = true;
			hasPenalty = true;
		}
		// Each summary row is built now but added to the list only when its delayed action runs,
		// so the list fills one row per second.
		if (hasPenaltyOrBonus) {
			final Table contractPaymentWrapperTable = new Table(UiSkin.skin);
			String text = T.get("Contract payment") + ": [#8EEA2C]$" + project.getPayment();
			final Label contractPaymentLabel = new Label(text, UiSkin.skin);
			final Container<Label> contractPaymentLabelContainer = new Container<Label>(contractPaymentLabel);
			contractPaymentLabelContainer.setHeight(14);
			contractPaymentWrapperTable.add(contractPaymentLabelContainer).height(14);
			contractPaymentWrapperTable.add().expandX();
			
			// Rows are added inside the action, not up front, so each one appears at its own
			// delay.
			experiencesWrapperTable.addAction(Actions.sequence(Actions.delay(actionDelay + i), Actions.run(new Runnable() {
				@Override
				public void run() {
					experiencesWrapperTable.add(contractPaymentWrapperTable).expandX().fillX();
					experiencesWrapperTable.row();
					contractPaymentWrapperTable.invalidateHierarchy();
					ProjectOverviewDialog.wrapperTable.validate();
					
					// The pane is trimmed to whole rows of 14 pixels. For example, a height of 40
					// becomes a maximum of 28, so no row is cut in half. Layout is validated again
					// so the new limit takes effect.
					if (experiencesScrollPane.getHeight() % 14 != 0) {
						experiencesScrollPaneCell.maxHeight(MathUtils.floor(experiencesScrollPane.getHeight() / 14) * 14);
						contractPaymentWrapperTable.invalidateHierarchy();
						ProjectOverviewDialog.wrapperTable.validate();
					}
					
					// Scrolls to the newest row and gives the pane scroll focus so the mouse wheel
					// moves it.
					experiencesScrollPane.setScrollY(experiencesScrollPane.getScrollHeight());
					experiencesScrollPane.getStage().setScrollFocus(experiencesScrollPane);
				}
			})));
			i += 1;
		}
		// The bonus row appears when a bonus was paid or when one had a chance of being paid.
		if (project.getBonusPayment() != 0 || project.getInt("bonus_probability") > 0) {
			final Table bonusWrapperTable = new Table(UiSkin.skin);
			String text = null;
			// A paid bonus shows its amount and chance. Without one, the chance is hidden when a
			// penalty applied and shown otherwise.
			if (project.getBonusPayment() != 0) {
				text = T.get("Bonus") + ": [#8EEA2C]$" + project.getBonusPayment() + "[WHITE] (" + project.getInt("bonus_probability") + "% chance)";
			} else if (hasPenalty) {
				text = T.get("Bonus") + ": [#D95763]none";
			} else {
				text = T.get("Bonus") + ": [#D95763]none[WHITE] (" + project.getInt("bonus_probability") + "% chance)";
			}
			final Label bonusLabel = new Label(text, UiSkin.skin);
			final Container<Label> bonusLabelContainer = new Container<Label>(bonusLabel);
			bonusLabelContainer.setHeight(14);
			bonusWrapperTable.add(bonusLabelContainer).height(14);
			bonusWrapperTable.add().expandX();
			
			experiencesWrapperTable.addAction(Actions.sequence(Actions.delay(actionDelay + i), Actions.run(new Runnable() {
				@Override
				public void run() {
					experiencesWrapperTable.add(bonusWrapperTable).expandX().fillX();
					experiencesWrapperTable.row();
					bonusWrapperTable.invalidateHierarchy();
					ProjectOverviewDialog.wrapperTable.validate();
					
					if (experiencesScrollPane.getHeight() % 14 != 0) {
						experiencesScrollPaneCell.maxHeight(MathUtils.floor(experiencesScrollPane.getHeight() / 14) * 14);
						bonusWrapperTable.invalidateHierarchy();
						ProjectOverviewDialog.wrapperTable.validate();
					}
					
					experiencesScrollPane.setScrollY(experiencesScrollPane.getScrollHeight());
					experiencesScrollPane.getStage().setScrollFocus(experiencesScrollPane);
				}
			})));
			i += 1;
		}
		if (project.hasDeadline() && project.hasDeadlinePassed()) {
			/* Missed deadline */
			final Table penaltyWrapperTable = new Table(UiSkin.skin);
			// The penalty is negated for display, so the row shows it as a negative dollar amount.
			String text = T.get("Late penalty") + ": [#D95763]$" + (-project.getLatePenalty());
			final Label penaltyLabel = new Label(text, UiSkin.skin);
			final Container<Label> penaltyLabelContainer = new Container<Label>(penaltyLabel);
			penaltyLabelContainer.setHeight(14);
			penaltyWrapperTable.add(penaltyLabelContainer).height(14);
			penaltyWrapperTable.add().expandX();
			
			experiencesWrapperTable.addAction(Actions.sequence(Actions.delay(actionDelay + i), Actions.run(new Runnable() {
				@Override
				public void run() {
					experiencesWrapperTable.add(penaltyWrapperTable).expandX().fillX();
					experiencesWrapperTable.row();
					penaltyWrapperTable.invalidateHierarchy();
					ProjectOverviewDialog.wrapperTable.validate();
					
					if (experiencesScrollPane.getHeight() % 14 != 0) {
						experiencesScrollPaneCell.maxHeight(MathUtils.floor(experiencesScrollPane.getHeight() / 14) * 14);
						penaltyWrapperTable.invalidateHierarchy();
						ProjectOverviewDialog.wrapperTable.validate();
					}
					
					experiencesScrollPane.setScrollY(experiencesScrollPane.getScrollHeight());
					experiencesScrollPane.getStage().setScrollFocus(experiencesScrollPane);
				}
			})));
			i += 1;
		}
		if (project.hasMinimumQuality() && !project.isMinimumQualityReached()) {
			/* Achieved bad quality */
			final Table penaltyWrapperTable = new Table(UiSkin.skin);
			// Shown as a negative amount in the same way as the late penalty.
			String text = T.get("Quality penalty") + ": [#D95763]$" + (-project.getQualityPenalty());
			final Label penaltyLabel = new Label(text, UiSkin.skin);
			final Container<Label> penaltyLabelContainer = new Container<Label>(penaltyLabel);
			penaltyLabelContainer.setHeight(14);
			penaltyWrapperTable.add(penaltyLabelContainer).height(14);
			penaltyWrapperTable.add().expandX();
			
			experiencesWrapperTable.addAction(Actions.sequence(Actions.delay(actionDelay + i), Actions.run(new Runnable() {
				@Override
				public void run() {
					experiencesWrapperTable.add(penaltyWrapperTable).expandX().fillX();
					experiencesWrapperTable.row();
					penaltyWrapperTable.invalidateHierarchy();
					ProjectOverviewDialog.wrapperTable.validate();
					
					if (experiencesScrollPane.getHeight() % 14 != 0) {
						experiencesScrollPaneCell.maxHeight(MathUtils.floor(experiencesScrollPane.getHeight() / 14) * 14);
						penaltyWrapperTable.invalidateHierarchy();
						ProjectOverviewDialog.wrapperTable.validate();
					}
					
					experiencesScrollPane.setScrollY(experiencesScrollPane.getScrollHeight());
					experiencesScrollPane.getStage().setScrollFocus(experiencesScrollPane);
				}
			})));
			i += 1;
		}
		
		/* Work experience for characters */
		for (final long id : employeeExperiences.keys()) {
			// Uses the same filter as the first loop, so each character shown here has a gain
			// stored in experienceGains.
			final GameCharacter character = ProjectOverviewDialog.mapScreen.gameMap.getCharacters().getById(id);
			
			if (character != null && project.getCompany().equals(character.company) && !character.isDead()) {
				// The gain was computed before submitting; it is read back here by character id.
				final int experienceGain = experienceGains.get(character.getId());
				
				final Table experienceWrapperTable = new Table(UiSkin.skin);
				
				// Built for every listed employee, but only attached to the row when a level-up is
				// available now.
				final IconButton levelupButton = new IconButton("levelup", UiSkin.skin, "icon");
				levelupButton.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						event.handle();
						
						// The state is checked again at click time, because an earlier level-up
						// may have used it up.
						if (character.canLevelUp()) {
							/* Add the level up dialog open when clicked */
							SoundPlayer.play("button_click");
							
							// Opens in the upper layer of the stack. The callback hides this
							// button once the character has no level-up left.
							LevelUpDialog levelUpDialog = new LevelUpDialog(subdialogWrapperTable, character, new Runnable() {
								@Override
								public void run() {
									if (!character.canLevelUp()) {
										levelupButton.setVisible(false);
									}
								}
							});
							levelUpDialog.show();
						}
					}
				});
				Hover.tooltip(levelupButton, T.get("POPUP_PROJECT_SUBMIT_LEVELUP_BUTTON_HOVER", character.name));
				
				// A character who cannot level up gets no button, and the label starts at the
				// row's left edge.
				if (character.canLevelUp()) {
					experienceWrapperTable.add(levelupButton).spaceRight(2);
				}
				
				// Work time is divided by 60 and rounded for the hours shown; for example, 150
				// gives 3h.
				String text = character.getMainOccupation().shortString() + " [#ADD3EA]" + character.toString() + " [#8EEA2C]+" + experienceGain + "[WHITE] " + T.get("XP") + " (" + MathUtils.round(project.getWorkTime(character.getId()) / 60f) + T.get("h") + ")";
				final Label experienceLabel = new Label(text, UiSkin.skin);
				final Container<Label> experienceLabelContainer = new Container<Label>(experienceLabel);
				
				Table characterHoverWrapperTable = new Table(UiSkin.skin);
				
				/* Add the character image on the left */
				ImageButton.ImageButtonStyle characterImageButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("char_photo", Button.ButtonStyle.class));
				characterImageButtonStyle.imageUp = new TextureRegionDrawable(character.getThumbnail());
				ImageButton characterImageButton = new ImageButton(characterImageButtonStyle);
				characterHoverWrapperTable.add(characterImageButton);
				
				/* Add the character stats on the right */
				Table characterHoverRightWrapperTable = new Table(UiSkin.skin);
				
				/* Character occupation Level */
				characterHoverRightWrapperTable.add(PopupBase.generateHorizontalProgressTable(0, 0, character.getMainOccupation().getExperience() * 100 / Occupation.EXPERIENCE_NEXT_LEVEL[character.getMainOccupation().level - 1], 0, 0, T.get("XP"), 0, character.getMainOccupation().getExperience() + "/" + Occupation.EXPERIENCE_NEXT_LEVEL[character.getMainOccupation().level - 1])).width(200);
				characterHoverRightWrapperTable.row().spaceTop(1);
				
				/* Add the total wage during project */
				Table wageTable = new Table(UiSkin.skin);
				wageTable.setBackground("page_row_highlight");
				wageTable.add(new Label(T.get("Total wage during project") + ": ", UiSkin.skin)).left();
				wageTable.add().expandX();
				// The character's project salary is rounded up to a whole amount.
				wageTable.add(new Label(" " + MathUtils.ceil(project.getSalary(id)), UiSkin.skin, "dialog_money")).right();
				
				characterHoverRightWrapperTable.add(wageTable).expandX().fillX();
				
				characterHoverWrapperTable.add(characterHoverRightWrapperTable).expandY().fillY().spaceLeft(1);
				
				// Hovering the employee row shows the photo, experience bar and wage panel.
				Hover.tooltip(experienceLabelContainer, characterHoverWrapperTable);
				
				// Every summary row is fixed at 14 pixels, which the whole-row trim in the add
				// actions depends on.
				experienceLabelContainer.setHeight(14);
				experienceWrapperTable.add(experienceLabelContainer).height(14);
				experienceWrapperTable.add().expandX();
				
				experiencesWrapperTable.addAction(Actions.sequence(Actions.delay(actionDelay + i), Actions.run(new Runnable() {
					@Override
					public void run() {
						experiencesWrapperTable.add(experienceWrapperTable).expandX().fillX();
						experiencesWrapperTable.row();
						experienceWrapperTable.invalidateHierarchy();
						ProjectOverviewDialog.wrapperTable.validate();
						
						if (experiencesScrollPane.getHeight() % 14 != 0) {
							experiencesScrollPaneCell.maxHeight(MathUtils.floor(experiencesScrollPane.getHeight() / 14) * 14);
							experienceWrapperTable.invalidateHierarchy();
							ProjectOverviewDialog.wrapperTable.validate();
						}
						
						experiencesScrollPane.setScrollY(experiencesScrollPane.getScrollHeight());
						experiencesScrollPane.getStage().setScrollFocus(experiencesScrollPane);
					}
				})));
				i += 1;
			}
		}
		// The company row is added for every project. It shows the main task's level as XP and the
		// project's total time in hours.
		final Table experienceWrapperTable = new Table(UiSkin.skin);
		String text = T.get("Company") + " [#ADD3EA]" + project.getCompany().name + " [#8EEA2C]+" + project.getMainTask().getLevel() + "[WHITE] " + T.get("XP") + " (" + MathUtils.round(project.getTotalTime() / 60f) + T.get("h") + ")";
		final Label experienceLabel = new Label(text, UiSkin.skin);
		final Container<Label> experienceLabelContainer = new Container<Label>(experienceLabel);
		experienceLabelContainer.setHeight(14);
		experienceWrapperTable.add(experienceLabelContainer).height(14);
		experienceWrapperTable.add().expandX();
		
		// Uses the next one-second slot after any penalty, bonus and employee rows.
		experiencesWrapperTable.addAction(Actions.sequence(Actions.delay(actionDelay + i), Actions.run(new Runnable() {
			@Override
			public void run() {
				experiencesWrapperTable.add(experienceWrapperTable).expandX().fillX();
				experiencesWrapperTable.row();
				experienceWrapperTable.invalidateHierarchy();
				ProjectOverviewDialog.wrapperTable.validate();
				
				if (experiencesScrollPane.getHeight() % 14 != 0) {
					experiencesScrollPaneCell.maxHeight(MathUtils.floor(experiencesScrollPane.getHeight() / 14) * 14);
					experienceWrapperTable.invalidateHierarchy();
					ProjectOverviewDialog.wrapperTable.validate();
				}
				
				experiencesScrollPane.setScrollY(experiencesScrollPane.getScrollHeight());
				experiencesScrollPane.getStage().setScrollFocus(experiencesScrollPane);
			}
		})));
		i += 1;
		
		/* Company relationship gain */
		if (project.getClientCompany() != null) {
			// The change is floored. For example, 50 to 53.7 gives +3, and 50 to 47.5 gives -3. A
			// change that floors to 0 adds no row.
			int relationshipChange = MathUtils.floor(project.getCompany().getRelationship(project.getClientCompany()) - previousRelationship);
			if (relationshipChange != 0) {
				final Table experienceWrapperTable2 = new Table(UiSkin.skin);
				text = T.get("Relations with") + " [#ADD3EA]" + project.getClientCompany().name + " ";
				if (relationshipChange > 0) {
					text += "[#8EEA2C]+" + relationshipChange;
				} else {
					text += "[#D95763]" + relationshipChange; /* The relationshipChange is negative so no other hyphen is needed */
				}
				final Label experienceLabel2 = new Label(text, UiSkin.skin);
				final Container<Label> experienceLabelContainer2 = new Container<Label>(experienceLabel2);
				experienceLabelContainer2.setHeight(14);
				experienceWrapperTable2.add(experienceLabelContainer2).height(14);
				experienceWrapperTable2.add().expandX();
				
				experiencesWrapperTable.addAction(Actions.sequence(Actions.delay(actionDelay + i), Actions.run(new Runnable() {
					@Override
					public void run() {
						experiencesWrapperTable.add(experienceWrapperTable2).expandX().fillX();
						experiencesWrapperTable.row();
						experienceWrapperTable2.invalidateHierarchy();
						ProjectOverviewDialog.wrapperTable.validate();
						
						if (experiencesScrollPane.getHeight() % 14 != 0) {
							experiencesScrollPaneCell.maxHeight(MathUtils.floor(experiencesScrollPane.getHeight() / 14) * 14);
							experienceWrapperTable2.invalidateHierarchy();
							ProjectOverviewDialog.wrapperTable.validate();
						}
						
						experiencesScrollPane.setScrollY(experiencesScrollPane.getScrollHeight());
						experiencesScrollPane.getStage().setScrollFocus(experiencesScrollPane);
					}
				})));
				i += 1;
			}
		}
		
		/* Add the the gift if it exists */
		if (project.getInt("gift_probability", 0) > 0) {
			// The gift row appears only when a gift was possible. Its text follows the same rules
			// as the bonus row: the chance is shown unless nothing was received and a penalty
			// applied.
			final Table bonusWrapperTable = new Table(UiSkin.skin);
			String text2 = null;
			if (project.getBoolean("gift_received", false)) {
				text2 = T.get("Received a gift") + " (" + project.getInt("gift_probability", 0) + "% " + T.get("chance") + ")";
			} else if (hasPenalty) {
				text2 = T.get("No gift received");
			} else {
				text2 = T.get("No gift received") + " (" + project.getInt("gift_probability", 0) + "% " + T.get("chance") + ")";
			}
			final Label bonusLabel = new Label(text2, UiSkin.skin);
			final Container<Label> bonusLabelContainer = new Container<Label>(bonusLabel);
			bonusLabelContainer.setHeight(14);
			bonusWrapperTable.add(bonusLabelContainer).height(14);
			bonusWrapperTable.add().expandX();
			
			experiencesWrapperTable.addAction(Actions.sequence(Actions.delay(actionDelay + i), Actions.run(new Runnable() {
				@Override
				public void run() {
					experiencesWrapperTable.add(bonusWrapperTable).expandX().fillX();
					experiencesWrapperTable.row();
					bonusWrapperTable.invalidateHierarchy();
					ProjectOverviewDialog.wrapperTable.validate();
					
					if (experiencesScrollPane.getHeight() % 14 != 0) {
						experiencesScrollPaneCell.maxHeight(MathUtils.floor(experiencesScrollPane.getHeight() / 14) * 14);
						bonusWrapperTable.invalidateHierarchy();
						ProjectOverviewDialog.wrapperTable.validate();
					}
					
					experiencesScrollPane.setScrollY(experiencesScrollPane.getScrollHeight());
					experiencesScrollPane.getStage().setScrollFocus(experiencesScrollPane);
				}
			})));
			i += 1;
		}
		
		/* Add button to close dialog */
		TextButton confirmButton = dialog.addButton(T.get("OK"));
		// The dialog's own actions and listeners on the OK button are replaced. It appears after 4
		// seconds with a bounce, and clicking it calls close().
		confirmButton.clearActions();
		// The 4 second delay is fixed and does not grow with the number of rows.
		confirmButton.addAction(Actions.sequence(Actions.delay(4), Actions.visible(true), Actions.scaleTo(1, 1, 0.5f, Interpolation.bounceOut)));
		confirmButton.clearListeners();
		confirmButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				/* Close the dialog */
				SoundPlayer.play("button_click");
				event.handle();
				
				close();
			}
		});
		
		/* Add the click listener to finish the text quickly */
		wrapperTable.addListener(new ClickListener() {
			// A one-shot skip: the first click on the host table while a dialog is open
			// fast-forwards everything.
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Guards against a click that arrives after close() has nulled the dialog.
				if (dialog != null) {
					/* If text hasn't finished quickly finish the text */
					event.getListenerActor().act(100);
					
					/* Show the final payment immediately */
					paymentLabelContainer.setVisible(true);
					// Acting the host table for 100 seconds runs the delayed reveals and rows. The
					// payment loop only advances one tick per act call, so the final value is set
					// directly.
					paymentLabelContainer.setScale(1, 1);
					// Setting the value and clearing the counter's actions stops the counting tick
					// from running again.
					paymentValue = paymentValueTarget;
					paymentLabelContainer.clearActions();
					paymentLabel.setText(" " + Long.toString(paymentValue));
					
					// Completes the client's speech text as well.
					dialog.finishSpeech();
					// The listener removes itself, so later clicks reach the dialog's controls
					// normally.
					event.getListenerActor().removeListener(this);
				}
			}
		});
		
		dialog.show();
	}
	
	/**
	 * 
	 * @return true if opened, false if not
	 */
	public static boolean isOpen() {
		// True from construction until close() runs.
		return dialog != null;
	}
	
	/**
	 * Does nothing when no dialog is open, so calling it twice is harmless.
	 */
	public static void close() {
		if (dialog != null) {
			/* Close the dialog */
			dialog.close();
			
			/* Run the close runnable */
			if (closeRunnable != null) {
				// The callback runs while the static fields still hold this dialog's screen and
				// host table.
				closeRunnable.run();
			}
			// Cleared so a later close() cannot run the same callback twice.
			closeRunnable = null;
			
			/* Dispose of the dialog */
			dialog = null;
			
			/* Set the previous time state to it's previous state */
			mapScreen.setTimeState(previousTimeState);
			// Resetting to -1 lets the next open save a fresh time state.
			previousTimeState = -1;
			mapScreen = null;
			
			/* Clear the wrapper table */
			wrapperTable.clear();
			// Dropped together with the dialog, so the next open must supply its own host table.
			wrapperTable = null;
		}
	}
}
