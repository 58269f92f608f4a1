/*
 * Builds a popup that offers a character's next occupation level with an optional new perk, and
 * applies both only when the player confirms. The constructor lays out the header, the current
 * perks and a select box of up to three candidate perks, and wires the OK and Cancel buttons; show
 * displays the popup. While the popup is open, a given map screen is switched to time state 1.
 * Both buttons end in close, which restores the earlier time state.
 */
package eu.valvavia.officemanagement101.menu;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;

import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.character.Occupation;
import eu.valvavia.officemanagement101.character.Perk;
import eu.valvavia.officemanagement101.character.PerksLoader;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.WrappingGroup;

import java.util.Random;

public class LevelUpDialog {
	private PopupDialog dialog;
	/**
	 * Saved time state of the map screen, or -1 when none is saved; close restores it and resets
	 * it to -1, so a second close does not restore it again.
	 */
	private byte previousTimeState = -1;
	/**
	 * Null when the dialog is created without a map screen; the OK button then checks the global
	 * MapScreen instance instead.
	 */
	private MapScreen mapScreen;
	
	/**
	 * The overloads pass null for the missing map screen or close callback.
	 */
	public LevelUpDialog(Table dialogWrapperTable, final GameCharacter character) {
		this(dialogWrapperTable, character, null, null);
	}
	
	public LevelUpDialog(Table dialogWrapperTable, final GameCharacter character, MapScreen mapScreen) {
		this(dialogWrapperTable, character, mapScreen, null);
	}
	
	public LevelUpDialog(Table dialogWrapperTable, final GameCharacter character, Runnable closeRunnable) {
		this(dialogWrapperTable, character, null, closeRunnable);
	}
	
	public LevelUpDialog(Table dialogWrapperTable, final GameCharacter character, MapScreen mapScreen, final Runnable closeRunnable) {
		if (mapScreen != null) {
			this.mapScreen = mapScreen;
			// Always -1 here, since the field initializer has just run.
			if (previousTimeState == -1) {
				previousTimeState = mapScreen.timeState;
				mapScreen.setTimeState((byte) 1);
			}
		}
		
		dialog = new PopupDialog(dialogWrapperTable, 280);
		
		Table contentTable = dialog.getContentTable();
		contentTable.row();
		
		Table headerTable = new Table();
		
		ImageButton.ImageButtonStyle characterImageButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("char_photo", Button.ButtonStyle.class));
		characterImageButtonStyle.imageUp = new TextureRegionDrawable(character.getThumbnail());
		ImageButton characterImageButton = new ImageButton(characterImageButtonStyle);
		headerTable.add(characterImageButton).spaceRight(2);
		
		Table headerRightTable = new Table(UiSkin.skin);
		// The title shows the level to be reached, one above the current one.
		Label titleLabel = new Label(T.get("POPUP_LEVEL_UP_STRING", character.getMainOccupation().shortString(), character.toString(), character.getMainOccupation().getLevel() + 1), UiSkin.skin);
		titleLabel.setWrap(true);
		titleLabel.setAlignment(Align.left);
		headerRightTable.add(titleLabel).top().left();
		// A copy, so the preview level-up does not change the character's occupation.
		Occupation tmpOccupation = new Occupation(character.getMainOccupation());
		tmpOccupation.addLevel(); //get experience required to progress to next level
		// Percent of the next threshold already earned, e.g. 50 experience against a threshold of
		// 200 gives 25, shown next to the raw 50/200 text.
		Table experienceTable = PopupBase.generateHorizontalProgressTable(0, 0, (tmpOccupation.getExperience() * 100) / Occupation.EXPERIENCE_NEXT_LEVEL[tmpOccupation.level - 1], 0, 0, T.get("POPUP_LEVEL_UP_EXPERIENCE_LABEL"), 0, tmpOccupation.getExperience() + "/" + Occupation.EXPERIENCE_NEXT_LEVEL[tmpOccupation.level - 1]);
		headerRightTable.row();
		headerRightTable.add(experienceTable).expandX().fillX();
		headerTable.add(headerRightTable).expandX().fillX();
		
		contentTable.add(headerTable).expandX().fillX();
		
		// Owned perks are listed with their descriptions as tooltips; the row is left out when
		// there are none.
		if (character.getPerks().size > 0) {
			contentTable.row();
			WrappingGroup perkWrappingGroup = new WrappingGroup();
			perkWrappingGroup.space(1);
			contentTable.add(perkWrappingGroup).expandX().fillX().left().spaceBottom(1);
			
			perkWrappingGroup.addActor(new Label(T.get("POPUP_LEVEL_UP_PERKS_LABEL"), UiSkin.skin, "dialog"));
			for (Perk perk : character.getPerks()) {
				Label perkNameLabel = new Label(perk.toString(), UiSkin.skin, "light_highlight_row");
				Hover.tooltip(perkNameLabel, perk.getDescription());
				perkWrappingGroup.addActor(perkNameLabel);
			}
		}
		
		// Candidates are perks not yet owned that are offered on level-up and do not conflict with
		// the main job.
		Array<Perk> perks = new Array<>(character.getPerks());
		Array<Perk> allPerks = PerksLoader.getAllExcept(perks);
		// Iterates over a copy, so removing from allPerks does not disturb the loop.
		for (Perk perk : new SnapshotArray<Perk>(allPerks)) {
			if (!perk.isLevelupChoice) {
				allPerks.removeValue(perk, true);
			}
		}
		for (Perk perk : new SnapshotArray<Perk>(allPerks)) {
			if (perk.isConflictingWithJob(character.getMainOccupation().job)) {
				allPerks.removeValue(perk, true);
			}
		}
		
		final SelectBox<Perk> perkSelectBox = new SelectBox<>(UiSkin.skin);
		// With no candidates the select box stays empty and its selection is null, which the OK
		// handler skips.
		if (allPerks.size > 0) {
			if (allPerks.size > 3) {
				int hash = 1;
				hash = 31 * hash + character.hashCode();
				hash = 31 * hash + character.getMainOccupation().getLevel();
				// Seeding from the character hash and level gives the same three choices each time
				// the dialog is reopened for the same character at the same level, as long as the
				// hash is stable.
				MathUtils.random.setSeed(hash);
				allPerks.shuffle();
				// The end index is inclusive, so with 7 candidates indices 3 to 6 are removed and
				// 3 remain.
				allPerks.removeRange(3, allPerks.size - 1);
				// Reseeds the shared generator, so random calls elsewhere do not repeat this seed.
				MathUtils.random.setSeed(new Random().nextLong());
			}
			
			Table perkSelectionWrapperTable = dialog.addHighlight();
			perkSelectionWrapperTable.row();
			perkSelectionWrapperTable.add(new Label(T.get("POPUP_LEVEL_UP_ADD_PERK_LABEL"), UiSkin.skin));
			perkSelectionWrapperTable.add().expandX();
			
			perkSelectBox.setItems(allPerks);
			// The initial pick among the remaining choices is random, drawn after the reseed.
			perkSelectBox.setSelectedIndex(MathUtils.random(0, allPerks.size - 1));
			perkSelectionWrapperTable.add(perkSelectBox);
			
			final Label descriptionLabel = new Label(perkSelectBox.getSelected().getDescription(), UiSkin.skin);
			descriptionLabel.setWrap(true);
			descriptionLabel.setAlignment(Align.center);
			perkSelectionWrapperTable.row();
			perkSelectionWrapperTable.add(descriptionLabel).colspan(3).expandX().fillX();
			
			perkSelectBox.addListener(new ChangeListener() {
				@Override
				public void changed(ChangeEvent event, Actor actor) {
					descriptionLabel.setText(perkSelectBox.getSelected().getDescription());
				}
			});
		}
		
		TextButton okButton = dialog.addButton(T.get("DIALOG_BUTTON_OKAY"));
		// Drops the listeners the dialog attached to the button, so only the handler below runs.
		okButton.clearListeners();
		okButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				
				boolean allowLevelUp = true;
				// Level-up is refused when no level is in progress, checked on the passed map
				// screen or else on the global instance; with neither, it is allowed.
				if (LevelUpDialog.this.mapScreen != null) {
					if (!LevelUpDialog.this.mapScreen.isLevelInProgress()) {
						allowLevelUp = false;
					}
				} else if (MapScreen.getInstance() != null && !MapScreen.getInstance().isLevelInProgress()) {
					allowLevelUp = false;
				}
				
				if (allowLevelUp) {
					character.getMainOccupation().addLevel();
					if (perkSelectBox.getSelected() != null) {
						character.addPerk(perkSelectBox.getSelected());
					}
					// The callback runs only after a successful level-up.
					if (closeRunnable != null) {
						closeRunnable.run();
					}
				}
				
				// Closes in either case, so a refused level-up still dismisses the dialog.
				close();
			}
		});
		
		TextButton cancelButton = dialog.addButton(T.get("DIALOG_BUTTON_CANCEL"));
		cancelButton.clearListeners();
		cancelButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("cancel");
				
				close();
			}
		});
	}
	
	public void show() {
		dialog.show();
	}
	
	/**
	 * Can run more than once; the time state is restored only on the first call.
	 */
	public void close() {
		if (dialog != null) {
			dialog.close();
		}
		
		if (mapScreen != null && previousTimeState != -1) {
			mapScreen.setTimeState(previousTimeState);
			previousTimeState = -1;
		}
		
		// Closes whatever tooltip is current, such as one opened from a perk label in the dialog.
		Hover.close(Hover.actor);
	}
}
