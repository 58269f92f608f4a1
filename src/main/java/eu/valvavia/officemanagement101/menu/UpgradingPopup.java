/*
 * Shows the current level's upgrades as a popup: one highlighted block per enabled category, with
 * a row of upgrade icon buttons and a row of experience costs below. Each upgrade is drawn as
 * owned, locked (prerequisites unmet or too little experience) or available, and only available
 * ones get a click that opens a confirmation dialog; a successful purchase rebuilds the whole
 * content. init builds the window inside the given wrapper table with a separate dialog table
 * stacked above it, and drawTab refills contentTable through setContents.
 */
package eu.valvavia.officemanagement101.menu;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.upgrade.Upgrade;
import eu.valvavia.officemanagement101.upgrade.UpgradeCategory;

public class UpgradingPopup extends PopupBase {
	
	/**
	 * init must run before drawTab, since it creates contentTable and sets mapScreen and
	 * activeTab.
	 */
	public UpgradingPopup(Table dialogTable, MapScreen mapScreen) {
		init(mapScreen, dialogTable, "upgrade");
		drawTab();
	}
	
	@Override
	public void setContents(String tab) {
		// The tab argument is not used; every enabled category of the current level is listed, and
		// disabled ones get no header or rows.
		for (UpgradeCategory category : mapScreen.campaign.getCurrentLevel().getUpgrades().getCategories().values()) {
			if (!category.isEnabled()) {
				continue;
			}

			contentTable.row();
			
			Label categoryLabel = new Label(T.get("POPUP_UPGRADE_CATEGORY_STRING", T.get(category.getName())).toUpperCase(), UiSkin.skin, "dialog");
			categoryLabel.setAlignment(Align.center);
			contentTable.add(categoryLabel).expandX().fillX().padTop(2.0f);
			
			Table categoryTable = new Table(UiSkin.skin);
			categoryTable.setBackground("dialog_highlight");
			categoryTable.row();
			
			Table upgradeTable = new Table();
			
			Array<Upgrade> upgrades = mapScreen.campaign.getCurrentLevel().getUpgrades().getUpgrades(category.getId());
			
			// i counts upgrades within the category so that only the first cell goes without left
			// spacing.
			int i = 0;
			for (final Upgrade upgrade : upgrades) {
				boolean enabled = true;
				
				// An upgrade with prerequisites gets an arrow cell before its icon; the cost loop
				// adds an empty cell for the same upgrades so each cost stays under its icon.
				if (upgrade.getPrerequisites().size > 0) {
					upgradeTable.add(new Image(UiSkin.atlas.findRegion("upgrade_arrow"))).spaceLeft(2.0f);
				}
				
				Stack upgradeStack = new Stack();

				String upgradeBgStyleName = "upgrade";
				String upgradeIconStyleName = "upgrade_available";
				
				// Ownership is checked first, so an owned upgrade shows as unlocked even when its
				// prerequisites or cost would otherwise lock it.
				if (mapScreen.getPlayerCompany().hasUpgrade(upgrade)) {
					enabled = false;
					upgradeBgStyleName = "unlocked_upgrade";
					upgradeIconStyleName = "upgrade_unlocked";
				} else if (!upgrade.meetsPrerequisites(mapScreen.getPlayerCompany().getUpgrades()) || mapScreen.getPlayerCompany().getExperience() < upgrade.getExperienceCost()) {
					enabled = false;
					upgradeBgStyleName = "disabled_upgrade";
					upgradeIconStyleName = "upgrade_locked";
				}
				
				// The background comes from the chosen skin button style, and only the locked look
				// uses the upgrade's disabled icon texture.
				ImageButton.ImageButtonStyle upgradeImageButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get(upgradeBgStyleName, Button.ButtonStyle.class));
				if (!upgradeBgStyleName.equals("disabled_upgrade")) {
					upgradeImageButtonStyle.imageUp = new TextureRegionDrawable(upgrade.getIconTexture());
				} else {
					upgradeImageButtonStyle.imageUp = new TextureRegionDrawable(upgrade.getIconDisabledTexture());
				}
				ImageButton upgradeImageButton = new ImageButton(upgradeImageButtonStyle);
				Hover.tooltip(upgradeImageButton, T.get(upgrade.getDescription()));
				
				upgradeStack.add(upgradeImageButton);
				
				// The overlay is a two-by-two grid whose expanding empty cells push the status
				// badge into the top-right corner of the icon.
				if (!enabled) {
					Table iconTable = new Table();
					iconTable.add().expandX().fillX();
					iconTable.add(new Image(UiSkin.skin.getRegion(upgradeIconStyleName)));
					iconTable.row();
					iconTable.add().expand().fill();
					iconTable.add().expandY().fillY();
					upgradeStack.add(iconTable);
				}
				
				if (i > 0) {
					upgradeTable.add(upgradeStack).spaceLeft(2.0f);
				} else {
					upgradeTable.add(upgradeStack);
				}
				
				// Owned and locked upgrades get no click listener, only the tooltip.
				if (enabled) {
					upgradeImageButton.addListener(new ClickListener() {
						@Override
						public void clicked(InputEvent event, float x, float y) {
							SoundPlayer.play("button_click");
							
							// Outside a running level the click only plays its sound.
							if (!mapScreen.isLevelInProgress()) {
								return;
							}
							
							// The dialog is placed in the dialog table stacked above the window,
							// so it covers the popup.
							PopupDialog dialog = new PopupDialog(dialogTable, T.get("UPGRADE_DIALOG_CONFIRMATION_TEXT", upgrade.toString(), upgrade.getExperienceCost()));
							TextButton yes = dialog.addButton(T.get("POPUP_UPGRADE_UNLOCK_BUTTON"));
							yes.addListener(new ClickListener() {
								@Override
								public void clicked(InputEvent event, float x, float y) {
									SoundPlayer.play("button_click");
									// Only a successful purchase redraws, so the new upgrade and
									// any upgrades it unlocks show their new state; a refused one
									// changes nothing on screen.
									if (mapScreen.getPlayerCompany().addUpgrade(upgrade)) {
										drawTab();
									}
								}
							});
							TextButton no = dialog.addButton(T.get("DIALOG_BUTTON_CANCEL"));
							no.addListener(new ClickListener() {
								@Override
								public void clicked(InputEvent event, float x, float y) {
									SoundPlayer.play("cancel");
								}
							});
							dialog.show();
						}
					});
				}
				
				i++;
			}
			upgradeTable.row();
			
			i = 0;
			for (final Upgrade upgrade : upgrades) {
				Label costLabel = new Label(Integer.toString(upgrade.getExperienceCost()), UiSkin.skin, "dialog_experience");
				
				// This empty cell matches the arrow cell of the icon row.
				if (upgrade.getPrerequisites().size > 0) {
					upgradeTable.add().spaceLeft(2.0f);
				}
				
				if (i > 0) {
					upgradeTable.add(costLabel).spaceLeft(2.0f);
				} else {
					upgradeTable.add(costLabel);
				}
				i++;
			}
			
			categoryTable.add(upgradeTable).expandX().fillX().padTop(1.0f).padBottom(1.0f);
			
			contentTable.row();
			contentTable.add(categoryTable).expandX().fillX().pad(0.0f);
		}
		
		// The empty expanding row pushes the okay button to the bottom of the window.
		contentTable.row();
		contentTable.add().expand().fill();
		
		contentTable.row();
		TextButton okay = new TextButton(T.get("DIALOG_BUTTON_OKAY"), UiSkin.skin, "dialog");
		contentTable.add(okay).padBottom(3.0f);
		okay.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				SoundPlayer.play("button_click");
				close();
			}
		});
	}

	@Override
	public void init(MapScreen mapScreen, Table dialogTable, String popupType) {
		updateListeners = new ObjectMap<>();
		this.mapScreen = mapScreen;
		this.popupId = popupType;
		// The active tab becomes the id of the level's first tab for this popup type, or an empty
		// string when there is none.
		Array<PopupTab> tabs = this.mapScreen.campaign.getCurrentLevel().getPopupTabs(this.popupId);
		if (tabs.size > 0) {
			activeTab = tabs.first().getId();
		} else {
			activeTab = "";
		}
		
		this.wrapperTable = dialogTable;
		
		this.font = UiSkin.skin.getFont("default");
		
		updateTimer = 0;
		
		// The wrapper is cleared so that it holds only this popup.
		this.wrapperTable.clear();
		mainWindow = new Window("", UiSkin.skin.get("dialog", Window.WindowStyle.class));
		mainWindow.setMovable(false);
		
		mainWindow.row().expand();
		
		
		Table tabTable = new Table();

		tabTable.row();
		contentTable = new Table();
		tabTable.add(contentTable).top().left().expand().fill();
		
		mainWindow.add(tabTable).fill();
		
		// The stack draws mainWindow first and dialogTable over it, which is where confirmation
		// dialogs appear.
		Stack dialogStack = new Stack();
		dialogStack.add(mainWindow);
		super.dialogTable = new Table();
		dialogStack.add(super.dialogTable);
		
		this.wrapperTable.row().expand();
		this.wrapperTable.add(dialogStack);
	}

	@Override
	public void drawTab() {
		// Clearing first keeps a redraw from adding a second copy of all rows below the first.
		contentTable.clear();
		setContents(activeTab);
	}
	
	@Override
	public void close() {
		super.close();
	}
	
}
