/*
 * Builds a newspaper-styled popup where the player edits the company's boss character and the
 * company itself: names, company logo, body parts, body build, facing and perks. The constructor
 * stores the company and close callback, then `init` builds the window, content table and dialog
 * layer, and `drawTab` clears the content and calls `setContents`. `setContents` picks the boss,
 * lays out the title, headline and three 95-wide columns, and finally calls `generatePerksList`.
 * That method renders the perks as a quoted sentence and rebuilds itself after each perk edit.
 * Every listener writes straight into the shared `GameCharacter` or `Company` and then redraws the
 * affected image or text.
 */
package eu.valvavia.officemanagement101.menu;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.character.CharacterStatistic;
import eu.valvavia.officemanagement101.character.CharacterStatisticsLoader;
import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.character.Perk;
import eu.valvavia.officemanagement101.character.PerksLoader;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.WrappingGroup;

public class PersonalizationPopup extends PopupBase{
	/**
	 * Target of the name, logo and perk edits; read by the anonymous listeners created in
	 * `setContents`.
	 */
	private Company company;
	/**
	 * Facing index passed to `getFullThumbnail`, cycled 0 to 3 by the rotate button. It is a field
	 * rather than a local because the anonymous listeners must change it, and locals they capture
	 * would have to stay final.
	 */
	private int characterDirection;
	/**
	 * Run by `close` before the base close; may be null, which `close` checks.
	 */
	private Runnable closeRunnable;
	
	/**
	 * The fields must be set before `init`, and `init` must run before `drawTab`, because `init`
	 * creates `contentTable`, which `setContents` fills and `drawTab` clears.
	 */
	public PersonalizationPopup(Table wrapperTable, MapScreen mapScreen, Company company, Runnable closeRunnable) {
		this.closeRunnable = closeRunnable;
		this.company = company;
		characterDirection = 0;
		init(mapScreen, wrapperTable, "personalization");
		drawTab();//contentTable is now available
	}
	
	public void generatePerksList(final Table perksTable, final Table outroTable, final GameCharacter character)
	{
		// Both tables are cleared so that a repeated call replaces the old words rather than
		// appending to them.
		perksTable.clear();
		outroTable.clear();
		WrappingGroup perkWrappingGroup = new WrappingGroup();
		perkWrappingGroup.spaceHorizontal(2);
		perkWrappingGroup.setWidth(95);
		perksTable.add(perkWrappingGroup).width(95);
		if (character.getPerks().size > 0) {
			int i = 0;
			for(final Perk perk : character.getPerks()) {
				// The loop counter is copied into a final local so the click listener can use it
				// to find which perk slot to replace.
				final int perkIndex = i;
				String perkString = perk.toString();
				
				// One listener is shared by every word label and the edit button of this perk, so
				// clicking any of them opens the same replacement dialog.
				ClickListener editPerkClickListener = new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						SoundPlayer.play("button_click");
						final PopupDialog dialog = new PopupDialog(dialogTable, T.get("Select a perk"), 200);
						Table contentTable = dialog.getContentTable();
						final SelectBox<Perk> perkSelectBox = new SelectBox<>(UiSkin.skin);
						Perk selectedPerk = character.getPerks().get(perkIndex);
						// Removing the edited perk from this copy leaves it in the candidate list,
						// so it can be preselected, while the character's other perks are excluded
						// to prevent duplicates.
						Array<Perk> perks = new Array<>(character.getPerks());
						perks.removeValue(selectedPerk, false);
						Array<Perk> allPerks = PerksLoader.getAllExcept(perks);
						// Iterates over a snapshot copy because entries are removed from
						// `allPerks` inside the loop. The candidates left are perks that do not
						// conflict with the character's main job and are marked as boss choices.
						for (Perk perk : new SnapshotArray<Perk>(allPerks)) {
							if (perk.isConflictingWithJob(character.getMainOccupation().job)) {
								allPerks.removeValue(perk, true);
							}
							if (!perk.isBossChoice) {
								allPerks.removeValue(perk, true);
							}
						}
						perkSelectBox.setItems(allPerks);
						perkSelectBox.setSelected(selectedPerk);
						contentTable.row();
						contentTable.add(perkSelectBox);
						// The description starts as the preselected perk's text, and the change
						// listener below keeps it in step with the select box.
						final Label descriptionLabel = new Label(perkSelectBox.getSelected().getDescription(), UiSkin.skin, "dialog");
						descriptionLabel.setWrap(true);
						descriptionLabel.setAlignment(Align.center);
						contentTable.row();
						contentTable.add(descriptionLabel).expandX().fillX();
						perkSelectBox.addListener(new ChangeListener() {
							@Override
							public void changed(ChangeEvent event, Actor actor) {
								descriptionLabel.setText(perkSelectBox.getSelected().getDescription());
							}
						});
						TextButton okayButton =  dialog.addButton(T.get("OK"));
						okayButton.addListener(new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								SoundPlayer.play("button_click");
								// Order matters: the perk is stored first, caps are recalculated
								// from the new perk set, and only then are stats filled up to
								// those new caps. The wage is reset and the sentence is rebuilt so
								// the new perk's words appear.
								character.setPerk(perkIndex, perkSelectBox.getSelected());
								character.calculateStatCaps();
								character.maxOutStats();
								character.setWage(0, false);
								generatePerksList(perksTable, outroTable, character);
							}
						});
						TextButton cancelButton =  dialog.addButton(T.get("Cancel"));
						cancelButton.addListener(new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								SoundPlayer.play("cancel");
							}
						});
						dialog.show();		
					}
				};
				
				if (perk.hasAdjective()) {
					if (i==0) {
						perkWrappingGroup.addActor(new Label("\"I'm", UiSkin.skin, "newspaper"));
					} else {
						perkWrappingGroup.addActor(new Label("I'm", UiSkin.skin, "newspaper"));
					}
					perkString = perk.getAdjective();
				} else if (perk.hasNoun()) {
					if (i==0) {
						perkWrappingGroup.addActor(new Label("\"I", UiSkin.skin, "newspaper"));
					} else {
						perkWrappingGroup.addActor(new Label("I", UiSkin.skin, "newspaper"));
					}
					perkWrappingGroup.addActor(new Label("have", UiSkin.skin, "newspaper"));
					perkString = perk.getNoun();
				}
				
				// Each word becomes its own highlighted label so the wrapping group can break
				// lines between words. Every word gets the tooltip and the edit listener.
				String[] perkStringPieces = perkString.split("\\s+");
				for (String perkStringPiece : perkStringPieces) {
					Label perkNameLabel = new Label(perkStringPiece, UiSkin.skin, "newspaper_highlight");
					Hover.tooltip(perkNameLabel, perk.getDescription());
					perkNameLabel.addListener(editPerkClickListener);
					perkWrappingGroup.addActor(perkNameLabel);
				}
				ImageButton editPerkButton = new ImageButton(UiSkin.skin, "newspaper_edit_button");
				Hover.tooltip(editPerkButton, T.get("Click to change the "+perk.toString()+" perk"));
				editPerkButton.addListener(editPerkClickListener);
				perkWrappingGroup.addActor(editPerkButton);
				perkWrappingGroup.addActor(new Label("and", UiSkin.skin, "newspaper"));
				i++;
			}
		} else {
			// With no perks, only the opening quotation mark is shown, and the closing sentence
			// follows it directly.
			perkWrappingGroup.addActor(new Label("\"", UiSkin.skin, "newspaper"));
		}

		String[] outroStringPieces = (new String(T.get("I will lead my business to the top.\" Everyone is eagerly waiting to see the results."))).split("\\s+");

		// words that no longer fit into the perks column continue in the outro table
		for (String outroStringPiece : outroStringPieces) {
			Label wordLabel = new Label(outroStringPiece, UiSkin.skin, "newspaper");
			perkWrappingGroup.addActor(wordLabel);
			// The preferred height is measured after the word is added. If 75 is exceeded, the
			// word is taken back out and starts a new group in `outroTable`, and later words
			// continue in that new group. Only the first group sits in `perksTable`.
			if(perkWrappingGroup.getPrefHeight() > 75) {
				perkWrappingGroup.removeActor(wordLabel);
				perkWrappingGroup = new WrappingGroup();
				perkWrappingGroup.spaceHorizontal(2);
				perkWrappingGroup.setWidth(95);
				perkWrappingGroup.addActor(wordLabel);
				outroTable.add(perkWrappingGroup).width(95);
			}
		}
		// An empty row that expands and fills vertically keeps the moved words pinned to the top
		// of the outro column.
		outroTable.row().expandY().fillY();
		outroTable.add();
	}

	@Override
	public void setContents(String tabId) {
		// The boss defaults to the company's first character and is replaced by the first
		// character whose main job id is "boss", if one exists.
		Array<GameCharacter> characters = mapScreen.gameMap.getCharacters().getByCompany(company);
		GameCharacter bossCharacter = mapScreen.gameMap.getCharacters().getByCompany(company).first();
		for (GameCharacter tmpCharacter : characters) {
			if (tmpCharacter.getMainOccupation().job.getId().equals("boss")) {
				bossCharacter = tmpCharacter;
				break;
			}
		}
		final GameCharacter character = bossCharacter;
		CharacterStatistic statistic = CharacterStatisticsLoader.getByName("loyalty");
		// Loyalty is set to the statistic's default cap, or to 80 when no "loyalty" statistic is
		// loaded.
		if (statistic == null) {
			character.setStat("loyalty", 80);
		} else {
			character.setStat("loyalty", statistic.defaultCap);
		}
		// A player name from the integration manager, when available, overrides the character's
		// stored name before the name field is filled.
		if (OfficeManagement101.integrationManager != null) {
			if (OfficeManagement101.integrationManager.getPlayerName()!= null) {
				character.name = OfficeManagement101.integrationManager.getPlayerName();
			}
		}
		
		Table titleTable = new Table(UiSkin.skin);
		// The empty expanding cells on both sides center the logo, and the close button takes the
		// last cell at the top right.
		titleTable.add().expandX();
		titleTable.add(new Image(UiSkin.skin, "newspaper_logo")).spaceLeft(10).padTop(2);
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
		
		contentTable.row().top().left().expandX().fillX().spaceTop(1);
		contentTable.add(new Image(UiSkin.skin, "newspaper_horizontal_separator")).padLeft(4).padRight(4);
		
		String headline = T.get("NEWSPAPER_PLAYER_CREATION_TITLE");
		// Inserts a space after every character (outside line breaks), so "NEWS" becomes "N E W S
		// ", which spreads out the headline.
		headline = headline.replaceAll("(.)", "$1 ");
		// The same headline is stacked twice, the second copy shifted right by a one-unit empty
		// cell, so the text is drawn twice one unit apart and looks heavier.
		Stack headlineStack = new Stack();
		Label headlineLabel1 = new Label(headline, UiSkin.skin, "newspaper");
		headlineStack.add(headlineLabel1);
		Table headlineLabel2WrapperTable = new Table();
		headlineLabel2WrapperTable.add().width(1);
		Label headlineLabel2 = new Label(headline, UiSkin.skin, "newspaper");
		headlineLabel2WrapperTable.add(headlineLabel2);
		headlineStack.add(headlineLabel2WrapperTable);
		contentTable.row().top().left().expandX();
		contentTable.add(headlineStack).padLeft(5).padRight(5).spaceTop(1).spaceBottom(1);
		
		Table newspaperContentTable = new Table(UiSkin.skin);
		Table newspaperLeftContentTable = new Table(UiSkin.skin);
		// Three equal 95-wide columns with 8 of spacing between them: name, company and logo on
		// the left; perks in the middle; the character image and outro on the right.
		newspaperContentTable.add(newspaperLeftContentTable).expandY().fillY().width(95).spaceRight(8);
		Table newspaperMiddleContentTable = new Table(UiSkin.skin);
		newspaperContentTable.add(newspaperMiddleContentTable).expandY().fillY().width(95).spaceRight(8);
		Table newspaperRightContentTable = new Table(UiSkin.skin);
		newspaperContentTable.add(newspaperRightContentTable).expandY().fillY().width(95);
		
		final TextField nameTextField = new TextField(character.name, UiSkin.skin, "newspaper");
		Hover.tooltip(nameTextField, T.get("Click to edit the name of your character"));
		nameTextField.setMaxLength(16);
		// Fires on every edit, so the name and the derived biography are updated keystroke by
		// keystroke, within the 16-character limit.
		nameTextField.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				character.name = nameTextField.getText();
				character.setBiography();
			}
		});
		newspaperLeftContentTable.row().expandX();
		newspaperLeftContentTable.add(nameTextField).left().top().width(95).height(16);
		
		Label articleLabel1 = new Label(T.get("the rookie CEO of the electronics company"), UiSkin.skin, "newspaper");
		articleLabel1.setWrap(true);
		newspaperLeftContentTable.row().expandX();
		newspaperLeftContentTable.add(articleLabel1).left().top().width(95);
		
		final TextField companyNameTextField = new TextField(company.name, UiSkin.skin, "newspaper");
		Hover.tooltip(companyNameTextField, T.get("Click to edit the name of your company"));
		companyNameTextField.setMaxLength(16);
		// Writes the company name directly on each change; no other validation happens here.
		companyNameTextField.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				company.name = companyNameTextField.getText();
			}
		});
		newspaperLeftContentTable.row().expandX();
		newspaperLeftContentTable.add(companyNameTextField).left().top().width(95).height(16);
		
		newspaperLeftContentTable.row().expandX();
		Table companyTable = new Table(UiSkin.skin);
		companyTable.setBackground("newspaper_photo_bg");
		final Image companyLogoImage = new Image(new TextureRegionDrawable(company.getLogo()));
		Hover.tooltip(companyLogoImage, T.get("The logo of your company"));
		ImageButton companyLogoPreviousButton = new ImageButton(new TextureRegionDrawable(UiSkin.atlas.findRegion("character_creation_button", 0)));
		companyLogoPreviousButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				// Steps the logo backward until no other company in the level has the same
				// `logoId`. The check skips this company via `equals`.
				boolean logoInUseAlready = false;
				Company[] allCompanies = company.getLevel().getCompanies();
				int i = 0;
				do {
					company.setPreviousLogo();
					i++;
					logoInUseAlready = false;
					for(Company otherCompany : allCompanies) {
						if (!otherCompany.equals(company) && otherCompany.logoId == company.logoId) {
							logoInUseAlready = true;
							break;
						}
					}
				} while(logoInUseAlready && i <= allCompanies.length*2);
				
				// The image is redrawn once after the loop, showing whichever logo the loop ended
				// on.
				companyLogoImage.setDrawable(new TextureRegionDrawable(company.getLogo()));
			}
		});
		companyTable.add(companyLogoPreviousButton);
		companyTable.add().expandX();
		companyTable.add(companyLogoImage);
		companyTable.add().expandX();
		ImageButton companyLogoNextButton = new ImageButton(new TextureRegionDrawable(UiSkin.atlas.findRegion("character_creation_button", 1)));
		companyLogoNextButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				boolean logoInUseAlready = false;
				Company[] allCompanies = company.getLevel().getCompanies();
				int i = 0;
				// Same search as the previous button, stepping forward instead, and with the same
				// bound of twice the company count plus one steps.
				do {
					company.setNextLogo();
					i++;
					logoInUseAlready = false;
					for(Company otherCompany : allCompanies) {
						if (!otherCompany.equals(company) && otherCompany.logoId == company.logoId) {
							logoInUseAlready = true;
							break;
						}
					}
				} while(logoInUseAlready && i <= allCompanies.length*2);
				
				companyLogoImage.setDrawable(new TextureRegionDrawable(company.getLogo()));
			}
		});
		companyTable.add(companyLogoNextButton);
		newspaperLeftContentTable.row();
		newspaperLeftContentTable.add(companyTable).left().top().width(95).height(59).spaceTop(1);
		
		// An expanding empty last row pushes the column's content to the top.
		newspaperLeftContentTable.row().expand();
		newspaperLeftContentTable.add();

		Label perksIntroLabel = new Label(T.get("addressed the global industry on today's press conference:"), UiSkin.skin, "newspaper");
		perksIntroLabel.setWrap(true);
		newspaperMiddleContentTable.row();
		newspaperMiddleContentTable.add(perksIntroLabel).left().top().width(95);
		Table perksTable = new Table(UiSkin.skin);
		newspaperMiddleContentTable.row();
		newspaperMiddleContentTable.add(perksTable).left().top();
		
		newspaperMiddleContentTable.row().expand();
		newspaperMiddleContentTable.add();
		
		Table characterTable = new Table(UiSkin.skin);
		characterTable.setBackground("character_creation_bg");
		final Image characterImage = new Image(new TextureRegionDrawable(character.getFullThumbnail(characterDirection)));
		Hover.tooltip(characterImage, T.get("The CEO of your company"));
		
		// body part ids: 6 accessory, 5 head, 3 body, 2 legs
		Table characterLeftButtonsTable = new Table(UiSkin.skin);
		ImageButton characterAccessoryPreviousButton = new ImageButton(new TextureRegionDrawable(UiSkin.atlas.findRegion("character_creation_button", 0)));
		characterAccessoryPreviousButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				// After each body part change, the thumbnail is rebuilt for the current facing so
				// the preview matches the character.
				character.setPreviousBodyPart((byte) 6);
				characterImage.setDrawable(new TextureRegionDrawable(character.getFullThumbnail(characterDirection)));
			}
		});
		characterLeftButtonsTable.row();
		characterLeftButtonsTable.add(characterAccessoryPreviousButton);	
		ImageButton characterHeadPreviousButton = new ImageButton(new TextureRegionDrawable(UiSkin.atlas.findRegion("character_creation_button", 0)));
		characterHeadPreviousButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				character.setPreviousBodyPart((byte) 5);
				characterImage.setDrawable(new TextureRegionDrawable(character.getFullThumbnail(characterDirection)));
			}
		});
		characterLeftButtonsTable.row();
		characterLeftButtonsTable.add(characterHeadPreviousButton);	
		ImageButton characterBodyPreviousButton = new ImageButton(new TextureRegionDrawable(UiSkin.atlas.findRegion("character_creation_button", 0)));
		characterBodyPreviousButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				character.setPreviousBodyPart((byte) 3);
				characterImage.setDrawable(new TextureRegionDrawable(character.getFullThumbnail(characterDirection)));
			}
		});
		characterLeftButtonsTable.row();
		characterLeftButtonsTable.add(characterBodyPreviousButton);	
		ImageButton characterLegsPreviousButton = new ImageButton(new TextureRegionDrawable(UiSkin.atlas.findRegion("character_creation_button", 0)));
		characterLegsPreviousButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				character.setPreviousBodyPart((byte) 2);
				characterImage.setDrawable(new TextureRegionDrawable(character.getFullThumbnail(characterDirection)));
			}
		});
		characterLeftButtonsTable.row();
		characterLeftButtonsTable.add(characterLegsPreviousButton);
		ImageButton characterGenderButton = new ImageButton(new TextureRegionDrawable(UiSkin.atlas.findRegion("character_creation_button", 2)));
		
		Hover.tooltip(characterGenderButton, T.get("Click to toggle between a masculine and feminine bodybuild"));
		characterGenderButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				// The biography is regenerated after the change, as it is for name edits, before
				// the image is redrawn.
				character.changeGender();
				character.setBiography();
				characterImage.setDrawable(new TextureRegionDrawable(character.getFullThumbnail(characterDirection)));
			}
		});
		characterLeftButtonsTable.row();
		characterLeftButtonsTable.add(characterGenderButton);
		characterTable.add(characterLeftButtonsTable);
		
		Table characterMiddleTable = new Table(UiSkin.skin);
		// The preview is drawn at 32 by 48, centered between the button columns and aligned to the
		// top.
		characterMiddleTable.add(characterImage).size(32, 48).padTop(1);
		characterTable.add(characterMiddleTable).expand().top();
		
		Table characterRightButtonsTable = new Table(UiSkin.skin);
		ImageButton characterAccessoryNextButton = new ImageButton(new TextureRegionDrawable(UiSkin.atlas.findRegion("character_creation_button", 1)));
		characterAccessoryNextButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				character.setNextBodyPart((byte) 6);
				characterImage.setDrawable(new TextureRegionDrawable(character.getFullThumbnail(characterDirection)));
			}
		});
		characterRightButtonsTable.row();
		characterRightButtonsTable.add(characterAccessoryNextButton);
		ImageButton characterHeadNextButton = new ImageButton(new TextureRegionDrawable(UiSkin.atlas.findRegion("character_creation_button", 1)));
		characterHeadNextButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				character.setNextBodyPart((byte) 5);
				characterImage.setDrawable(new TextureRegionDrawable(character.getFullThumbnail(characterDirection)));
			}
		});
		characterRightButtonsTable.row();
		characterRightButtonsTable.add(characterHeadNextButton);
		ImageButton characterBodyNextButton = new ImageButton(new TextureRegionDrawable(UiSkin.atlas.findRegion("character_creation_button", 1)));
		characterBodyNextButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				character.setNextBodyPart((byte) 3);
				characterImage.setDrawable(new TextureRegionDrawable(character.getFullThumbnail(characterDirection)));
			}
		});
		characterRightButtonsTable.row();
		characterRightButtonsTable.add(characterBodyNextButton);
		ImageButton characterLegsNextButton = new ImageButton(new TextureRegionDrawable(UiSkin.atlas.findRegion("character_creation_button", 1)));
		characterLegsNextButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				character.setNextBodyPart((byte) 2);
				characterImage.setDrawable(new TextureRegionDrawable(character.getFullThumbnail(characterDirection)));
			}
		});
		characterRightButtonsTable.row();
		characterRightButtonsTable.add(characterLegsNextButton);
		ImageButton characterRotateButton = new ImageButton(new TextureRegionDrawable(UiSkin.atlas.findRegion("character_creation_button", 3)));
		Hover.tooltip(characterRotateButton, T.get("Click to rotate the image"));
		characterRotateButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				// Cycles the facing 0, 1, 2, 3 and back to 0. The value stays in the field, so
				// later body part changes redraw in the same direction.
				characterDirection = (characterDirection+1) % 4;
				characterImage.setDrawable(new TextureRegionDrawable(character.getFullThumbnail(characterDirection)));
			}
		});
		characterRightButtonsTable.row();
		characterRightButtonsTable.add(characterRotateButton);
		characterTable.add(characterRightButtonsTable);
		newspaperRightContentTable.add(characterTable).left().top().width(95).height(59);
		
		// The outro words and the Done button are stacked over the same area. The button table's
		// expanding empty first row pushes Done to the bottom, and the expanding empty cell to its
		// left pushes it right.
		Stack outroStack = new Stack();
		Table outroLabelTable =  new Table(UiSkin.skin);
		outroStack.add(outroLabelTable);
		Table outroButtonTable =  new Table(UiSkin.skin);
		outroButtonTable.row().expandY();
		outroButtonTable.add();
		outroButtonTable.add();
		outroButtonTable.row();
		outroButtonTable.add().expandX();
		TextButton okButton = new TextButton(T.get("Done"), UiSkin.skin, "newspaper");
		okButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				close();
			}
		});
		outroButtonTable.add(okButton).padRight(-4);
		outroStack.add(outroButtonTable);
		newspaperRightContentTable.row();
		newspaperRightContentTable.add(outroStack).left().top().expandY().fillY().width(95);
		
		
		
		// Called last because `perksTable` and `outroLabelTable` must already be in the layout
		// when words are added and measured.
		generatePerksList(perksTable, outroLabelTable, character);
		contentTable.row().expand().fill();
		contentTable.add(newspaperContentTable);
	}
	
	@Override
	public void init(MapScreen mapScreen, Table wrapperTable, String popupId) {
		// Rebuilds the base popup state itself instead of delegating. The active tab is the
		// level's first tab for this popup id, or "" when there is none.
		updateListeners = new ObjectMap<>();
		this.mapScreen = mapScreen;
		this.popupId = popupId;

		final Array<PopupTab> tabs = this.mapScreen.campaign.getCurrentLevel().getPopupTabs(this.popupId);
		if(tabs.size > 0) {
			this.activeTab = tabs.first().getId();
		} else {
			this.activeTab = "";
		}
		
		this.wrapperTable = wrapperTable;
		font = UiSkin.skin.getFont("default");
		updateTimer = 0;

		// Clearing the wrapper first means that reopening the popup replaces any earlier window
		// instead of adding a second one.
		this.wrapperTable.clear();
		
		mainWindow = new Window("", UiSkin.skin.get("newspaper", Window.WindowStyle.class));
		mainWindow.setMovable(false);
		mainWindow.row().expand();
		
		Table contentWrapperTable = new Table();
		contentWrapperTable.row();
		// `contentTable` is created here, and every later call to `setContents` or `drawTab`
		// depends on it.
		contentWrapperTable.add(contentTable = new Table()).top().left().expand().fill();
		mainWindow.add(contentWrapperTable).fill();
		
		// `dialogTable` sits above `mainWindow` in the stack, so dialogs such as the perk selector
		// appear over the newspaper.
		Stack mainStack = new Stack();//wrapper for window and dialog
		
		mainStack.add(mainWindow);
		
		dialogTable = new Table();
		mainStack.add(dialogTable);
		
		this.wrapperTable.row().expand();
		// The negative padding lets the window overlap the wrapper edges slightly, and the height
		// is capped at 170.
		this.wrapperTable.add(mainStack).fill().padTop(-4).padBottom(-1).maxHeight(170);
	}

	@Override
	public void drawTab() {
		// Clearing before `setContents` prevents duplicate rows, since `setContents` only appends.
		contentTable.clear();
		setContents(activeTab);
	}
	
	@Override
	public void close() {
		// The callback runs before the base close, whether the popup is closed by the close button
		// or by Done.
		if (closeRunnable != null) {
			closeRunnable.run();
		}
		super.close();
	}
}
