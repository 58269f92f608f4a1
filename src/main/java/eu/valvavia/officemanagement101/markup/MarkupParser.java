package eu.valvavia.officemanagement101.markup;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;

import eu.valvavia.officemanagement101.campaign.Campaign;
import eu.valvavia.officemanagement101.campaign.Goal;
import eu.valvavia.officemanagement101.campaign.Level;
import eu.valvavia.officemanagement101.character.CVCharacter;
import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.cursor.CursorClickListener;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.issue.Issue;
import eu.valvavia.officemanagement101.issue.IssueManager;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.menu.Hover;
import eu.valvavia.officemanagement101.product.Project;
import eu.valvavia.officemanagement101.room.FurnitureItem;
import eu.valvavia.officemanagement101.settings.ControlSetting;
import eu.valvavia.officemanagement101.settings.Settings;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.HorizontalGroup;
import eu.valvavia.officemanagement101.ui.PlaceholderWidget;
import eu.valvavia.officemanagement101.ui.WrappingGroup;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds scene2d actors from markup text. Plain words become labels, and tags such as <ICON:name>,
 * <COMPANY:id> or <CHAR:id> become images or the names of objects in the current campaign.
 * Highlight state is kept on the instance between calls.
 */
public class MarkupParser {
	private MapScreen mapScreen;

	private final String normalTextColorMarkup;
	private final String highlightTextColorMarkup;

	/**
	 * Highlight state is a field so that it carries across the word-by-word calls the group
	 * builders make. getActorsFromMarkup never resets it, so an unclosed <HIGHLIGHT> also colours
	 * the next call unless a group builder resets it first.
	 */
	private String currentTextColorMarkup;

	/**
	 * @param mapScreen           This is needed to get certain values from objects in mapScreen's campaign.
	 * @param normalTextColor     The color of text that isn't highlighted
	 * @param highlightTextColor  The color of text that is highlighted
	 */
	public MarkupParser(final MapScreen mapScreen, final Color normalTextColor, final Color highlightTextColor) {
		// mapScreen may be null. Every tag that needs campaign data then skips its branch and is
		// shown literally as text.
		this.mapScreen = mapScreen;
		// Color.toString() gives the RRGGBBAA hex, so this builds libGDX colour markup such as
		// "[#ffffffff]". Labels only apply it when their font has markup enabled.
		this.normalTextColorMarkup = "[#" + normalTextColor.toString() + "]";
		this.highlightTextColorMarkup = "[#" + highlightTextColor.toString() + "]";

		this.currentTextColorMarkup = this.normalTextColorMarkup;
	}

	/**
	 * Defaults to no hover, no links, no URL parsing and no text parameters, so "{n}" placeholders
	 * stay literal.
	 */
	public Array<Actor> getActorsFromMarkup(final String contentString, final String labelStyleName) {
		return this.getActorsFromMarkup(contentString, labelStyleName, false, false, false, null);
	}

	/**
	 * Same defaults, but "{n}" placeholders in plain words are filled from textParameters.
	 */
	public Array<Actor> getActorsFromMarkup(final String contentString, final String labelStyleName, final Object[] textParameters) {
		return this.getActorsFromMarkup(contentString, labelStyleName, false, false, false, textParameters);
	}

	/**
	 * Creates a collection of Actors out of the markup in a String. If the String contains evaluatable expressions such as company names, their icons are shown,
	 * and if the user hovers over them, their detailed tooltips are shown.
	 * @param contentString  The text that is to be evaluated from markup.
	 * @param labelStyleName Name of the style that the text labels will have.
	 * @param enableHover Show hoverable info about in-game objects  (characters, products, companies, ...) referenced in content
	 * @param enableLinks Make in-game objects (characters, products, companies, ...) referenced in content click-able links, as opposed to light text
	 * @param parseUrls Parse urls into clickable actors that open the url; long urls show the full url on hover
	 * @param textParameters  Text parameters for internationalization.
	 * @return Tables holding the created actors; a new table is started wherever a multi-word name may wrap
	 */
	public Array<Actor> getActorsFromMarkup(final String contentString, final String labelStyleName,
			final boolean enableHover, final boolean enableLinks, final boolean parseUrls, final Object[] textParameters) {
		// The result always starts with one table. Even a piece that renders nothing, such as a
		// lone <HIGHLIGHT>, returns an empty table, and the group builders still add it as an
		// item.
		Array<Actor> actors = new Array<Actor>(Actor.class);
		Table wrapperTable = new Table();
		actors.add(wrapperTable);

		int i = 0;
		// Padding each <...> tag with spaces makes the tag a piece of its own. For example, "Hi
		// <HIGHLIGHT>Bob</HIGHLIGHT>!" splits into "Hi", "<HIGHLIGHT>", "Bob", "</HIGHLIGHT>" and
		// "!". A tag with a space inside is cut in two by the split, and then no tag branch
		// matches either half. A leading space yields an empty first piece, which the last branch
		// skips.
		for (final String stringPiece : contentString.replaceAll("<(.+?)>", " <$1> ").split(" +")) {
			if (stringPiece.matches("<HIGHLIGHT>")) {
				this.currentTextColorMarkup = this.highlightTextColorMarkup;

			} else if (stringPiece.matches("</HIGHLIGHT>")) {
				this.currentTextColorMarkup = this.normalTextColorMarkup;

			}
			// Displays a small icon.
			else if (stringPiece.matches("<ICON:(.+?)>")) {
				Actor wordActor = null;

				Pattern pattern = Pattern.compile("<ICON:(.+?)>");
				Matcher matcher = pattern.matcher(stringPiece);

				// matches() required the whole piece to be the tag, so find() succeeds exactly
				// once here.
				while (matcher.find()) {
					if (IconCategoryLoader.getIcon(matcher.group(1)) != null) {
						wordActor = new Table();
						final Stack bubbleStack = new Stack();
						// The bottom pad brings the cell up to 15 units. A 12-unit icon gets 3
						// units of padding, and an icon taller than 15 gets a negative pad.
						bubbleStack.addActor(new Image(IconCategoryLoader.getIcon(matcher.group(1))));
						((Table)wordActor).add(bubbleStack).padBottom(15.0f - bubbleStack.getPrefHeight());
					}
				}

				// An unknown icon name leaves wordActor null, so the tag renders nothing.
				if (wordActor != null) wrapperTable.add(wordActor);
			}
			// Displays a small icon inside a speech bubble.
			else if (stringPiece.matches("<IMAGE_BUBBLE:(.+?)>")) {
				Actor wordActor = null;

				Pattern pattern = Pattern.compile("<IMAGE_BUBBLE:(.+?)>");
				Matcher matcher = pattern.matcher(stringPiece);

				while (matcher.find()) {
					if (IconCategoryLoader.getIcon(matcher.group(1)) != null) {
						wordActor = new Table();
						final Stack bubbleStack = new Stack();
						// The icon sits in the top-left cell, 1 unit in from the left, over the
						// bubble image. The expanding empty row below keeps it pinned to the top.
						bubbleStack.addActor(new Image(UiSkin.skin.getDrawable("speech_bubble_top_left")));

						final Table iconTable = new Table();
						iconTable.setWidth(16);
						iconTable.setHeight(17);

						final Image iconImage = new Image(IconCategoryLoader.getIcon(matcher.group(1)));
						iconImage.setWidth(14);
						iconImage.setHeight(14);
						iconTable.add(iconImage).top().left().padLeft(1);
						iconTable.row();
						iconTable.add().expand().fill();

						bubbleStack.addActor(iconTable);

						((Table)wordActor).add(bubbleStack).padBottom(15.0f - bubbleStack.getPrefHeight());
					}
				}

				if (wordActor != null) wrapperTable.add(wordActor);

			}
			// Displays an Image from a UiSkin.
			else if (stringPiece.matches("<IMAGE_UI:(.+?)>")) {
				Actor wordActor = null;

				Pattern pattern = Pattern.compile("<IMAGE_UI:(.+?)>");
				Matcher matcher = pattern.matcher(stringPiece);

				while (matcher.find()) {
					// Skin.getDrawable throws when the name is missing. The exception is swallowed
					// and the tag renders nothing.
					try {
						final Image uiImage = new Image(UiSkin.skin.getDrawable(matcher.group(1))) {
							/**
							 * Markup call: "<IMAGE_UI:insert_uiskin_drawable_name>". The drawable has to exist in the UiSkin.
							 *
							 * Always draw this Actor with alpha 1.
							 */
							@Override
							public void draw (Batch batch, float parentAlpha) {
								super.draw(batch, 1);
							}
						};

						// The cell takes the drawable's own preferred size.
						wordActor = new Table();
						((Table)wordActor).add(uiImage).width(uiImage.getPrefWidth()).height(uiImage.getPrefHeight());

					} catch (Exception e) {
						// Drawable was not found
					}
				}

			if (wordActor != null) wrapperTable.add(wordActor);

			}
			// Adds a blank space to a text
			else if (stringPiece.matches("<SPACE:(.+?)>")) {
				Actor wordActor = null;

				Pattern pattern = Pattern.compile("<SPACE:(.+?)>");
				Matcher matcher = pattern.matcher(stringPiece);

				while (matcher.find()) {
					// A non-numeric argument keeps the default, so "<SPACE:10>" adds an empty
					// 10-unit cell and "<SPACE:x>" a 2-unit one. Long.parseLong accepts a leading
					// minus, so a negative width is passed to the cell as is.
					long width = 2L;
					try {
						width = Long.parseLong(matcher.group(1));
					} catch (Exception e) {
						// Keep the default width
					}

					wordActor = new Table();
					((Table)wordActor).add().width(width);
				}

				if (wordActor != null) wrapperTable.add(wordActor);

			}
			// Company specific code.
			else if (stringPiece.matches("<COMPANY:(.+?):DEBT>") && this.mapScreen != null) {
				Actor wordActor = null;

				Pattern pattern = Pattern.compile("<COMPANY:(.+?):DEBT>");
				Matcher matcher = pattern.matcher(stringPiece);

				while (matcher.find()) {
					// The company is looked up on the current level. An unknown id shows the
					// unknown-debt label instead.
					final Company company = this.mapScreen.campaign.getCurrentLevel().getCompany(matcher.group(1));

					// The integer format rounds half-even and groups digits by locale. A debt of
					// 1234.6 shows as "1,235" under an English locale.
					final NumberFormat fmt = NumberFormat.getIntegerInstance(T.getLocale());

					if (company != null) {
						final float minus = company.getDebtTotal().getMinus();

						wordActor = new Label(this.currentTextColorMarkup + fmt.format(minus), UiSkin.skin, labelStyleName);
					} else
						wordActor = new Label(this.currentTextColorMarkup + T.get("MARKUP_COMPANY_UNKNOWN_COMPANY_DEBT"), UiSkin.skin, labelStyleName);
				}

				// matches() already succeeded, so the loop ran once and wordActor is set.
				wrapperTable.add(wordActor);

			} else if (stringPiece.matches("<COMPANY:(.+?):CEO>") && this.mapScreen != null) {
				Actor wordActor = null;

				Pattern pattern = Pattern.compile("<COMPANY:(.+?):CEO>");
				Matcher matcher = pattern.matcher(stringPiece);

				while (matcher.find()) {
					final Company company = this.mapScreen.campaign.getCurrentLevel().getCompany(matcher.group(1));

					if (company != null) {
						final GameCharacter character = company.getBoss();

						// Each word of a multi-word name becomes its own label, and a fresh
						// wrapper table starts between words, so a wrapping group can break the
						// name across lines. The last word stays in the current table, so whatever
						// follows in the same call stays attached to it.
						final String[] subStringPieces = company.getBossName().split(" +");
						int j = 0;
						for (final String subStringPiece : subStringPieces) {
							wordActor = new Label(this.currentTextColorMarkup + subStringPiece, UiSkin.skin, labelStyleName);

							// Without a boss object, the name is still printed but gets neither a
							// link nor a tooltip.
							if (character != null) {
								// Add character name as link (and the tooltip).
								// Clickable only if contained within a popup that has mapscreen parameter.
								if (enableLinks){
									wordActor.addListener(new CursorClickListener() {
										@Override
										public void clicked(final InputEvent event, final float x, final float y) {
											SoundPlayer.play("button_click");
											MarkupParser.this.mapScreen.openStaffPopup(character);
										}
									});
								}
								if (enableHover) {

									final Table hoverTable = new Table(UiSkin.skin);
									hoverTable.row();

									final Table hoverContentTable = new Table(UiSkin.skin);

									final Table characterHeaderTopTable = new Table();

									final ImageButton.ImageButtonStyle characterImageButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("char_photo", Button.ButtonStyle.class));
									characterImageButtonStyle.imageUp = new TextureRegionDrawable(character.getThumbnail());
									final ImageButton characterImageButton = new ImageButton(characterImageButtonStyle);

									characterHeaderTopTable.add(characterImageButton);

									final Table characterHeaderTopRightTable = new Table();

									final Table buttonRowTable = new Table();
									final Label nameLabel = new Label(character.toString(), UiSkin.skin);
									buttonRowTable.add(nameLabel).expandX().fillX();

									characterHeaderTopRightTable.add(buttonRowTable).expandX().fillX();
									characterHeaderTopRightTable.row();

									final Label selectedCharacterBestJobLabel = new Label(character.getMainOccupation().toString(), UiSkin.skin);
									characterHeaderTopRightTable.add(selectedCharacterBestJobLabel).expandX().fillX();

									characterHeaderTopTable.add(characterHeaderTopRightTable).expandX().fillX().spaceLeft(2f);

									hoverContentTable.add(characterHeaderTopTable).expandX().fillX();

									hoverTable.add(hoverContentTable).expandX().fillX();

									if (enableLinks) {
										hoverTable.row();
										hoverTable.add(new Label(T.get("PARSER_TOOLTIP_CLICK_EMPLOYEE"), UiSkin.skin)).expandX().fillX();
									}

									Hover.tooltip(wordActor, hoverTable);
								}
							}
							wrapperTable.add(wordActor);

							if (j < subStringPieces.length - 1) {
								wrapperTable = new Table();
								actors.add(wrapperTable);
							}
							j++;
						}

					} else {
						wordActor = new Label(this.currentTextColorMarkup + T.get("MARKUP_COMPANY_UNKNOWN_COMPANY_CEO"), UiSkin.skin, labelStyleName);
						wrapperTable.add(wordActor);
					}
				}


			} else if (stringPiece.matches("<COMPANY:(.+?)>") && this.mapScreen != null) {
				Actor wordActor = null;

				// The player's company is fetched once. It names the relationship row and is
				// compared against each referenced company.
				final Company playerCompany = this.mapScreen.campaign.getCurrentLevel().getPlayerCompany();

				Pattern pattern = Pattern.compile("<COMPANY:(.+?)>");
				Matcher matcher = pattern.matcher(stringPiece);

				while (matcher.find()) {
					final Company company = this.mapScreen.campaign.getCurrentLevel().getCompany(matcher.group(1));

					if (company != null) {
						final Company finalCompany = company;
						final String[] subStringPieces = company.getName().split(" +");
						int j = 0;
						for (final String subStringPiece : subStringPieces) {

							wordActor = new Label(this.currentTextColorMarkup + subStringPiece, UiSkin.skin, labelStyleName);

							if (enableLinks) {
								wordActor.addListener(new CursorClickListener() {
									@Override
									public void clicked(final InputEvent event, final float x, final float y) {
										SoundPlayer.play("button_click");
										MarkupParser.this.mapScreen.openAnalyticsPopup(finalCompany);
									}
								});
							}

							// Show fancy tooltip of what is this company
							if (enableHover) {

								final Table hoverTable = new Table(UiSkin.skin);
								hoverTable.row();

								final Table hoverContentTable = new Table(UiSkin.skin);

								// Company logo
								final ImageButton.ImageButtonStyle companyImageButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("char_photo", Button.ButtonStyle.class));
								// Without a logo, the button shows only its char_photo style.
								if (company.getLogo() != null)
									companyImageButtonStyle.imageUp = new TextureRegionDrawable(company.getLogo());
								final ImageButton companyImageButton = new ImageButton(companyImageButtonStyle);

								hoverContentTable.add(companyImageButton);

								// Company name and relationship
								final Table companyHeaderTopRightTable = new Table();

								final Table buttonRowTable = new Table();
								final Label nameLabel = new Label(company.name, UiSkin.skin);
								buttonRowTable.add(nameLabel).expandY().expandX().fillX().top();
								companyHeaderTopRightTable.add(buttonRowTable).expand().fill();

								companyHeaderTopRightTable.row();

								// This is a reference comparison. The player's own company gets no
								// relationship row.
								if (company != playerCompany) {

									// Show title of this section
									final Label relationshipTitleLabel = new Label(T.get("PARSER_TOOLTIP_COMPANY_RELATIONS_LABEL", playerCompany.name), UiSkin.skin);
									companyHeaderTopRightTable.add(relationshipTitleLabel).spaceRight(3f);

									// Show the relationship value
									final int relationshipValue = MathUtils.floor(playerCompany.getRelationship(company.id));
									String relationshipValueText = "";
									if (relationshipValue < 20) {
										relationshipValueText = "PARSER_TOOLTIP_COMPANY_RELATIONS_BELOW_20";
									} else if (relationshipValue < 40) {
										relationshipValueText = "PARSER_TOOLTIP_COMPANY_RELATIONS_BELOW_40";
									} else if (relationshipValue < 60) {
										relationshipValueText = "PARSER_TOOLTIP_COMPANY_RELATIONS_BELOW_60";
									} else if (relationshipValue < 80) {
										relationshipValueText = "PARSER_TOOLTIP_COMPANY_RELATIONS_BELOW_80";
									} else {
										relationshipValueText = "PARSER_TOOLTIP_COMPANY_RELATIONS_OVER_79";
									}
									final Label relationshipValueLabel = new Label(T.get(relationshipValueText), UiSkin.skin);
									companyHeaderTopRightTable.add(relationshipValueLabel).expandX().fillX();
								}

								hoverContentTable.add(companyHeaderTopRightTable).expandX().fillX().spaceLeft(2f);

								hoverTable.add(hoverContentTable).expandX().fillX();

								if (enableLinks) {
									hoverTable.row();
									hoverTable.add(new Label(T.get("PARSER_TOOLTIP_CLICK_COMPANY"), UiSkin.skin)).expandX().fillX();
								}

								Hover.tooltip(wordActor, hoverTable);
							}
							wrapperTable.add(wordActor);

							if (j < subStringPieces.length - 1) {
								wrapperTable = new Table();
								actors.add(wrapperTable);
							}
							j++;
						}
					} else {
						wordActor = new Label(this.currentTextColorMarkup + T.get("MARKUP_COMPANY_UNKNOWN_COMPANY"), UiSkin.skin, labelStyleName);
						wrapperTable.add(wordActor);
					}
				}
				// Campaign
			} else if (stringPiece.matches("<CAMPAIGN>") && this.mapScreen != null) {
				Actor wordActor = null;

				final Pattern pattern = Pattern.compile("<CAMPAIGN>");
				final Matcher matcher = pattern.matcher(stringPiece);

				// The pattern has no group, so this loop only runs once and uses the campaign's
				// own name.
				while (matcher.find()) {
					final Campaign campaign = this.mapScreen.campaign;

					if (campaign != null) {
						final String[] subStringPieces = campaign.getName().split(" +");
						int j = 0;
						for (final String subStringPiece : subStringPieces) {
							wordActor = new Label(this.currentTextColorMarkup + subStringPiece, UiSkin.skin, labelStyleName);
							wrapperTable.add(wordActor);

							if (j < subStringPieces.length - 1) {
								wrapperTable = new Table();
								actors.add(wrapperTable);
							}
							j++;
						}
					} else {
						wordActor = new Label(this.currentTextColorMarkup + T.get("MARKUP_CAMPAIGN_UNKNOWN_CAMPAIGN"), UiSkin.skin, labelStyleName);
						wrapperTable.add(wordActor);
					}
				}
			} else if (stringPiece.matches("<GOAL:(.+?)>") && this.mapScreen != null) {
				Actor wordActor = null;

				final Pattern pattern = Pattern.compile("<GOAL:(.+?)>");
				final Matcher matcher = pattern.matcher(stringPiece);

				while (matcher.find()) {
					final Goal goal = this.mapScreen.campaign.getCurrentLevel().getPlayerCompany().getGoal(matcher.group(1));

					if (goal != null) {
						final String[] subStringPieces = goal.toString().split(" +");
						int j = 0;
						for (final String subStringPiece : subStringPieces) {
							wordActor = new Label(this.currentTextColorMarkup + subStringPiece, UiSkin.skin, labelStyleName);
							wrapperTable.add(wordActor);

							if (j < subStringPieces.length - 1) {
								wrapperTable = new Table();
								actors.add(wrapperTable);
							}
							j++;
						}
					} else {
						wordActor = new Label(this.currentTextColorMarkup + T.get("MARKUP_GOAL_UNKNOWN_GOAL"), UiSkin.skin, labelStyleName);
						wrapperTable.add(wordActor);
					}
				}
			} else if (stringPiece.matches("<LEVEL:(.+?)>") && this.mapScreen != null) {
				Actor wordActor = null;

				final Pattern pattern = Pattern.compile("<LEVEL:(.+?)>");
				final Matcher matcher = pattern.matcher(stringPiece);

				while (matcher.find()) {
					// Levels are looked up on the campaign, not on the current level.
					final Level level = this.mapScreen.campaign.getLevel(matcher.group(1));

					if (level != null) {
						final String[] subStringPieces = level.toString().split(" +");
						int j = 0;
						for (final String subStringPiece : subStringPieces) {
							wordActor = new Label(this.currentTextColorMarkup + subStringPiece, UiSkin.skin, labelStyleName);
							wrapperTable.add(wordActor);

							if (j < subStringPieces.length - 1) {
								wrapperTable = new Table();
								actors.add(wrapperTable);
							}
							j++;
						}
					} else {
						wordActor = new Label(this.currentTextColorMarkup + T.get("MARKUP_LEVEL_UNKNOWN_LEVEL"), UiSkin.skin, labelStyleName);
						wrapperTable.add(wordActor);
					}
				}
			}
			// CVCharacter specific code.
			else if (stringPiece.matches("<CV:(.+?)>") && this.mapScreen != null) {
				Actor wordActor = null;

				Pattern pattern = Pattern.compile("<CV:(.+?)>");
				Matcher matcher = pattern.matcher(stringPiece);

				while (matcher.find()) {
					// Long.parseLong throws on a non-numeric id. The catch also covers failures
					// further down the lookup chain, and both cases end in the unknown-CV label.
					CVCharacter cv = null;
					try {
						final long id = Long.parseLong(matcher.group(1));
						cv = this.mapScreen.campaign.getCurrentLevel().getCvCharacters().getById(id);
					} catch (final Exception e) {
						// The cv can't be found
					}

					if (cv != null) {
						final CVCharacter finalCv = cv;
						final String[] subStringPieces = cv.name.split(" +");
						int j = 0;
						for (final String subStringPiece : subStringPieces) {
							wordActor = new Label(this.currentTextColorMarkup + subStringPiece, UiSkin.skin, labelStyleName);
							if (enableLinks) {
								wordActor.addListener(new CursorClickListener() {
									@Override
									public void clicked(final InputEvent event, final float x, final float y) {
										SoundPlayer.play("button_click");
										MarkupParser.this.mapScreen.openStaffPopup(finalCv);
									}
								});
							}

							// Add character name as link (and the tooltip).
							// Clickable only if contained within a popup that has mapscreen parameter.
							if (enableHover) {

								final Table hoverTable = new Table(UiSkin.skin);
								hoverTable.row();

								final Table hoverContentTable = new Table(UiSkin.skin);

								final Table characterHeaderTopTable = new Table();

								final ImageButton.ImageButtonStyle characterImageButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("char_photo", Button.ButtonStyle.class));
								characterImageButtonStyle.imageUp = new TextureRegionDrawable(cv.getAvatar());
								final ImageButton characterImageButton = new ImageButton(characterImageButtonStyle);

								characterHeaderTopTable.add(characterImageButton);

								final Table characterHeaderTopRightTable = new Table();

								final Table buttonRowTable = new Table();
								final Label nameLabel = new Label(cv.toString(), UiSkin.skin);
								buttonRowTable.add(nameLabel).expandX().fillX();

								characterHeaderTopRightTable.add(buttonRowTable).expandX().fillX();
								characterHeaderTopRightTable.row();

								final Label selectedCharacterBestJobLabel = new Label(cv.occupation.toString(), UiSkin.skin);
								characterHeaderTopRightTable.add(selectedCharacterBestJobLabel).expandX().fillX();

								characterHeaderTopTable.add(characterHeaderTopRightTable).expandX().fillX().spaceLeft(2f);

								hoverContentTable.add(characterHeaderTopTable).expandX().fillX();

								hoverTable.add(hoverContentTable).expandX().fillX();

								if (enableLinks) {
									hoverTable.row();
									hoverTable.add(new Label(T.get("PARSER_TOOLTIP_CLICK_CV"), UiSkin.skin)).expandX().fillX();
								}

								Hover.tooltip(wordActor, hoverTable);
							}
							wrapperTable.add(wordActor);

							if (j < subStringPieces.length - 1) {
								wrapperTable = new Table();
								actors.add(wrapperTable);
							}
							j++;
						}
					} else {
						wordActor = new Label(this.currentTextColorMarkup + T.get("MARKUP_CHARACTER_UNKNOWN_CV"), UiSkin.skin, labelStyleName);
						wrapperTable.add(wordActor);
					}
				}
			}
			// Character specific code.
			else if (stringPiece.matches("<CHAR:(.+?)>") && this.mapScreen != null) {
				Actor wordActor = null;

				Pattern pattern = Pattern.compile("<CHAR:(.+?)>");
				Matcher matcher = pattern.matcher(stringPiece);

				while (matcher.find()) {
					// A non-numeric id or a failed lookup leaves character null, which shows the
					// unknown-character label.
					GameCharacter character = null;
					try {
						final long id = Long.parseLong(matcher.group(1));
						character = this.mapScreen.gameMap.getCharacters().getById(id);
					} catch (final Exception e) {
						// The character can't be found
					}

					if (character != null) {
						final GameCharacter finalCharacter = character;
						final String[] subStringPieces = character.name.split(" +");
						int j = 0;
						for (final String subStringPiece : subStringPieces) {
							wordActor = new Label(this.currentTextColorMarkup + subStringPiece, UiSkin.skin, labelStyleName);
							if (enableLinks) {
								wordActor.addListener(new CursorClickListener() {
									@Override
									public void clicked(final InputEvent event, final float x, final float y) {
										SoundPlayer.play("button_click");
										MarkupParser.this.mapScreen.openStaffPopup(finalCharacter);
									}
								});
							}

							// Add character name as link (and the tooltip).
							// Clickable only if contained within a popup that has mapscreen parameter.
							if (enableHover) {

								final Table hoverTable = new Table(UiSkin.skin);
								hoverTable.row();

								final Table hoverContentTable = new Table(UiSkin.skin);

								final Table characterHeaderTopTable = new Table();

								final ImageButton.ImageButtonStyle characterImageButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("char_photo", Button.ButtonStyle.class));
								characterImageButtonStyle.imageUp = new TextureRegionDrawable(character.getThumbnail());
								final ImageButton characterImageButton = new ImageButton(characterImageButtonStyle);

								characterHeaderTopTable.add(characterImageButton);

								final Table characterHeaderTopRightTable = new Table();

								final Table buttonRowTable = new Table();
								final Label nameLabel = new Label(character.toString(), UiSkin.skin);
								buttonRowTable.add(nameLabel).expandX().fillX();

								characterHeaderTopRightTable.add(buttonRowTable).expandX().fillX();
								characterHeaderTopRightTable.row();

								final Label selectedCharacterBestJobLabel = new Label(character.getMainOccupation().toString(), UiSkin.skin);
								characterHeaderTopRightTable.add(selectedCharacterBestJobLabel).expandX().fillX();

								characterHeaderTopTable.add(characterHeaderTopRightTable).expandX().fillX().spaceLeft(2f);

								hoverContentTable.add(characterHeaderTopTable).expandX().fillX();

								hoverTable.add(hoverContentTable).expandX().fillX();

								if (enableLinks) {
									hoverTable.row();
									hoverTable.add(new Label(T.get("PARSER_TOOLTIP_CLICK_EMPLOYEE"), UiSkin.skin)).expandX().fillX();
								}

								Hover.tooltip(wordActor, hoverTable);
							}
							wrapperTable.add(wordActor);

							if (j < subStringPieces.length - 1) {
								wrapperTable = new Table();
								actors.add(wrapperTable);
							}
							j++;
						}
					} else {
						wordActor = new Label(this.currentTextColorMarkup + T.get("MARKUP_CHARACTER_UNKNOWN_CHARACTER"), UiSkin.skin, labelStyleName);
						wrapperTable.add(wordActor);
					}
				}
			}
			// Issue specific code.
			else if (stringPiece.matches("<ISSUE:(.+?)>") && this.mapScreen != null) {
				Actor wordActor = null;

				Pattern pattern = Pattern.compile("<ISSUE:(.+?)>");
				Matcher matcher = pattern.matcher(stringPiece);

				while (matcher.find()) {
					Issue issue = null;

					// A non-numeric id or a failed lookup leaves issue null and shows the
					// unknown-issue label.
					try {
						final long id = Long.parseLong(matcher.group(1));
						issue = IssueManager.getIssue(id);
					} catch (final Exception e) {
						// bad parameter for retrieving an issue
					}

					if (issue != null) {
						final String[] subStringPieces = issue.toString().split(" +");
						int j = 0;
						for (final String subStringPiece : subStringPieces) {
							wordActor = new Label(this.currentTextColorMarkup + subStringPiece, UiSkin.skin, labelStyleName);
							wrapperTable.add(wordActor);

							if (j < subStringPieces.length - 1) {
								wrapperTable = new Table();
								actors.add(wrapperTable);
							}
							j++;
						}
					} else {
						wordActor = new Label(this.currentTextColorMarkup + T.get("MARKUP_ISSUE_UNKNOWN_ISSUE"), UiSkin.skin, labelStyleName);
						wrapperTable.add(wordActor);
					}
				}
			}
			// Project specific code.
			else if (stringPiece.matches("<PROJECT:(.+?)>") && this.mapScreen != null) {
				Actor wordActor = null;

				Pattern pattern = Pattern.compile("<PROJECT:(.+?)>");
				Matcher matcher = pattern.matcher(stringPiece);

				while (matcher.find()) {
					Project project = null;

					// A non-numeric id or a failed lookup leaves project null and shows the
					// unknown-project label.
					try {
						final long id = Long.parseLong(matcher.group(1));
						project = this.mapScreen.campaign.getCurrentLevel().getPlayerCompany().getProjects().getById(id);
					} catch (final Exception e) {
						// bad parameter for retrieving a project
					}

					boolean addActorToWrapperTable = false;

					if (project != null) {
						final Project finalProject = project;
						final String[] subStringPieces = project.getName().split(" +");
						int j = 0;
						for (final String subStringPiece : subStringPieces) {
							wordActor = new Label(this.currentTextColorMarkup + subStringPiece, UiSkin.skin, labelStyleName);
							if (enableLinks) {
								wordActor.addListener(new CursorClickListener() {
									@Override
									public void clicked(final InputEvent event, final float x, final float y) {
										SoundPlayer.play("button_click");
										MarkupParser.this.mapScreen.openProductPopup(finalProject);
									}
								});
							}

							// Show fancy tooltip of what is this project.
							if (enableHover) {
								final Table hoverTable = new Table(UiSkin.skin);
								hoverTable.row();

								final Table hoverContentTable = new Table(UiSkin.skin);

								// Project category thumbnail
								final ImageButton.ImageButtonStyle projectCategoryImageButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("char_photo", Button.ButtonStyle.class));
								projectCategoryImageButtonStyle.imageUp = new TextureRegionDrawable(project.category.getThumbnail());
								final ImageButton projectCategoryImageButton = new ImageButton(projectCategoryImageButtonStyle);

								hoverContentTable.add(projectCategoryImageButton);

								// Title and category
								final Table projectHeaderTopRightTable = new Table();

								final Table projectHeaderTitleTable = new Table();
								final Label nameLabel = new Label(project.toString(), UiSkin.skin);
								nameLabel.setWrap(true);
								projectHeaderTitleTable.add(nameLabel);
								projectHeaderTitleTable.add().fillX().expandX();
								projectHeaderTopRightTable.row();
								projectHeaderTopRightTable.add(projectHeaderTitleTable).expandX().fillX();

								final Table projectHeaderCategoryTable = new Table();
								final Label categoryLabel = new Label(T.get("PARSER_TOOLTIP_PROJECT_CATEGORY_LABEL", project.category.toString()), UiSkin.skin);
								projectHeaderCategoryTable.add(categoryLabel).left().spaceRight(1f);
								projectHeaderCategoryTable.add().expandX(); /* Fills the remaining width */
								projectHeaderTopRightTable.row();
								projectHeaderTopRightTable.add(projectHeaderCategoryTable).left().expandX().fillX();

								hoverContentTable.add(projectHeaderTopRightTable).expand().fillX().left().spaceLeft(2f);

								hoverTable.add(hoverContentTable).expandX().fillX();

								if (enableLinks) {
									hoverTable.row();
									hoverTable.add(new Label(T.get("PARSER_TOOLTIP_CLICK_PROJECT"), UiSkin.skin)).expandX().fillX();
								}

								Hover.tooltip(wordActor, hoverTable);
							}

							wrapperTable.add(wordActor);

							if (j < subStringPieces.length - 1) {
								wrapperTable = new Table();
								actors.add(wrapperTable);
							}
							j++;
						}
					} else {
						wordActor = new Label(this.currentTextColorMarkup + T.get("MARKUP_PROJECT_UNKNOWN_PROJECT"), UiSkin.skin, labelStyleName);
						wrapperTable.add(wordActor);
					}
				}
			}
			// FurnitureItem specific code.
			else if (stringPiece.matches("<FURNITUREITEM:(.+?)>") && this.mapScreen != null) {
				Actor wordActor = null;

				Pattern pattern = Pattern.compile("<FURNITUREITEM:(.+?)>");
				Matcher matcher = pattern.matcher(stringPiece);

				while (matcher.find()) {
					FurnitureItem furnitureItem = null;

					// Furniture is found by unique id on the game map. A bad id shows the
					// unknown-item label.
					try {
						final long id = Long.parseLong(matcher.group(1));
						furnitureItem = this.mapScreen.gameMap.getFurniture().getByUniqueId(id);
					} catch (final Exception e) {
						// bad parameter for retrieving a furniture item
					}

					if (furnitureItem != null) {
						final String[] subStringPieces = furnitureItem.toString().split(" +");
						int j = 0;
						for (final String subStringPiece : subStringPieces) {
							wordActor = new Label(this.currentTextColorMarkup + subStringPiece, UiSkin.skin, labelStyleName);
							wrapperTable.add(wordActor);

							if (j < subStringPieces.length - 1) {
								wrapperTable = new Table();
								actors.add(wrapperTable);
							}
							j++;
						}
					} else {
						wordActor = new Label(this.currentTextColorMarkup + T.get("MARKUP_FURNITURE_UNKNOWN_FURNITURE_ITEM"), UiSkin.skin, labelStyleName);
						wrapperTable.add(wordActor);
					}
				}
			}
			// Control specific code.
			else if (stringPiece.matches("<CONTROLS:(.+?)>") && this.mapScreen != null) {
				Actor wordActor = null;

				Pattern pattern = Pattern.compile("<CONTROLS:(.+?)>");
				Matcher matcher = pattern.matcher(stringPiece);

				while (matcher.find()) {
					final ControlSetting controlSetting = Settings.getControlSetting(matcher.group(1));

					if (controlSetting != null) {
						final String[] subStringPieces = controlSetting.toString().split(" +");
						int j = 0;
						for (final String subStringPiece : subStringPieces) {
							wordActor = new Label(this.currentTextColorMarkup + subStringPiece, UiSkin.skin, labelStyleName);
							wrapperTable.add(wordActor);

							if (j < subStringPieces.length - 1) {
								wrapperTable = new Table();
								actors.add(wrapperTable);
							}
							j++;
						}
					} else {
						wordActor = new Label(this.currentTextColorMarkup + T.get("MARKUP_CONTROLS_UNKNOWN_CONTROL"), UiSkin.skin, labelStyleName);
						wrapperTable.add(wordActor);
					}
				}
			}
			// If stringPiece is a url, make a globey icon that opens the url in a web browser
			else if (parseUrls && stringPiece.matches("(https?|ftp)://[-A-Za-z0-9+&amp;@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&amp;@#/%=~_()|]")) {
				Actor wordActor = null;
				boolean addHover = false;

				String text = null;
				// MessageFormat treats a single quote as its quoting character, so quotes are
				// doubled to print literally: "don't" stays "don't". Placeholders such as "{0}"
				// are filled from textParameters, and with no parameters they are left as written.
				// A lone unmatched brace makes MessageFormat throw IllegalArgumentException.
				if (textParameters != null) text = MessageFormat.format(stringPiece.replaceAll("\\'", "\\'\\'"), textParameters);
				else                        text = MessageFormat.format(stringPiece.replaceAll("\\'", "\\'\\'"), new Object[]{});

				String shortenedText = text;

				// Keeping 37 characters plus "..." caps the label at 40. A 60-character URL shows
				// its first 37 characters, and the full text appears on hover.
				if (shortenedText.length() > 40) {
					shortenedText = shortenedText.substring(0, 37) + "...";
					addHover = true;
				}

				// The link always uses the highlight colour, whatever the current highlight state.
				wordActor = new Table();
				((Table)wordActor).add(new Image(IconCategoryLoader.getIcon("globe")));
				((Table)wordActor).add(new Label(this.highlightTextColorMarkup + shortenedText, UiSkin.skin, labelStyleName));

				// The click opens the full formatted text, not the shortened label.
				final String link = text;
				wordActor.addListener(new CursorClickListener() {
					@Override
					public void clicked(final InputEvent event, final float x, final float y) {
						SoundPlayer.play("button_click");
						Gdx.net.openURI(link);
					}
				});

				if (addHover) Hover.tooltip(wordActor, text);

				wrapperTable.add(wordActor);
			}
			// The text piece is just... text
			else if (!stringPiece.equals("")) {
				Actor wordActor = null;

				// The same quote doubling and placeholder rules as for URLs apply. Words in one
				// call go into adjacent table cells with no space between them.
				if (textParameters != null) wordActor = new Label(this.currentTextColorMarkup + MessageFormat.format(stringPiece.replaceAll("\\'", "\\'\\'"), textParameters), UiSkin.skin, labelStyleName);
				else                        wordActor = new Label(this.currentTextColorMarkup + MessageFormat.format(stringPiece.replaceAll("\\'", "\\'\\'"), new Object[]{}), UiSkin.skin, labelStyleName);

				wrapperTable.add(wordActor);
			}
			i++;
		}
		return actors;
	}

	/**
	 * Uses this MarkupParser's level's data to fill the labels with data from markup.
	 * If the WrappingGroup goes beyond this width, the word will be wrapped onto the next row.
	 * @param content    This content will be parsed using markup. "\n" will appear as a line break.
	 * @param width      Width of the group; only applied when positive.
	 * @param placeHolderWidth Width of the placeholder that is inserted for every line break.
	 * @param labelStyleName Name of the style that the text labels will have.
	 * @return Markup content wrapped into horizontal groups that have width
	 */
	public WrappingGroup getMarkupWrappingGroup(final String content, final float width, final float placeHolderWidth, final String labelStyleName) {
		return this.getMarkupWrappingGroup(content, width, placeHolderWidth, labelStyleName, false, false, false);
	}

	/**
	 * Uses this MarkupParser's level's data to fill the labels with data from markup.
	 * If the WrappingGroup goes beyond this width, the word will be wrapped onto the next row.
	 * @param content    This content will be parsed using markup. "\n" will appear as a line break.
	 * @param width      Width of the group; only applied when positive.
	 * @param placeHolderWidth Width of the placeholder that is inserted for every line break.
	 * @param labelStyleName Name of the style that the text labels will have.
	 * @param enableHover Show hoverable info about in-game objects  (characters, products, companies, ...) referenced in content
	 * @param enableObjectLinks Make in-game objects (characters, products, companies, ...) referenced in content click-able links, as opposed to light text
	 * @param parseUrls Parse urls into clickable actors that open the url; long urls show the full url on hover
	 * @return Markup content wrapped into horizontal groups that have width.
	 */
	public WrappingGroup getMarkupWrappingGroup(final String content, final float width, final float placeHolderWidth,
											final String labelStyleName, final boolean enableHover, final boolean enableObjectLinks, final boolean parseUrls) {
		// Resets the colour so a <HIGHLIGHT> left open by an earlier call does not colour this
		// content.
		this.currentTextColorMarkup = this.normalTextColorMarkup;

		final WrappingGroup messageWrappingGroup = new WrappingGroup();
		messageWrappingGroup.spaceHorizontal(2f);
		if (width > 0) messageWrappingGroup.setWidth(width);  // A non-positive width leaves the group's width unset.

		// Padding "\n" with spaces turns it into its own piece, so "a\nb" becomes "a", "\n", "b".
		// "\n\n" first gets a tab in between, so a blank line holds a tab-only label rather than
		// nothing. Because content is split on spaces before getActorsFromMarkup runs, only a tag
		// and the text glued to it share a table: "<CHAR:5>," keeps the comma with the name.
		final String contentString = new String(content).replaceAll("\n\n","\n\t\n").replaceAll("\n", " \n ");

		for (final String stringPiece : contentString.split(" +")) {
			Array<Actor> actors = new Array<Actor>(Actor.class);
			// A line break becomes a zero-height placeholder of the given width.
			if (stringPiece.equals("\n")) actors.add(new PlaceholderWidget(placeHolderWidth, 0f)); // line break
			else                          actors = this.getActorsFromMarkup(stringPiece, labelStyleName, enableHover, enableObjectLinks, parseUrls, null);

			for (final Actor wordActor : actors) {
				messageWrappingGroup.addActor(wordActor);
				messageWrappingGroup.invalidate();
			}
		}
		return messageWrappingGroup;
	}

	/**
	 * Fills given text content formatted with markup into a single horizontal group. Line breaks are skipped.
	 * @param content    This content will be parsed using markup. "\n" is ignored.
	 * @param labelStyleName Name of the style that the text labels will have.
	 * @return Markup content wrapped into horizontal group that can change its size if the text content changes.
	 */
	public HorizontalGroup getMarkupHorizontalGroup(final String content, final String labelStyleName) {
		return this.getMarkupHorizontalGroup(content, labelStyleName, false, false);
	}

	/**
	 * Fills given text content formatted with markup into a single horizontal group. Line breaks are skipped.
	 * @param content    This content will be parsed using markup. "\n" is ignored.
	 * @param labelStyleName Name of the style that the text labels will have.
	 * @param enableHover Show hoverable info about in-game objects  (characters, products, companies, ...) referenced in content
	 * @param enableLinks Make in-game objects (characters, products, companies, ...) referenced in content click-able links, as opposed to light text
	 * @return Markup content wrapped into horizontal groups that have width.
	 */
	public HorizontalGroup getMarkupHorizontalGroup(final String content, final String labelStyleName, final boolean enableHover, final boolean enableLinks) {
		// Resets the colour so a <HIGHLIGHT> left open by an earlier call does not colour this
		// content.
		this.currentTextColorMarkup = this.normalTextColorMarkup;

		// Insert every word into this group
		final HorizontalGroup messageWrappingGroup = new HorizontalGroup();
		messageWrappingGroup.space(2f);
		messageWrappingGroup.rowLeft();
		messageWrappingGroup.rowTop();

		// Regex string pieces from content
		final String contentString = new String(content).replaceAll("\n\n","\n\t\n").replaceAll("\n", " \n ");

		for (final String stringPiece : contentString.split(" +")) {
			Array<Actor> actors = new Array<Actor>(Actor.class);

			// Line breaks produce no actor here, so all lines run together in one row.
			if (!stringPiece.equals("\n")) actors = this.getActorsFromMarkup(stringPiece, labelStyleName, enableHover, enableLinks, false, null);

			for (final Actor wordActor : actors) {
				messageWrappingGroup.addActor(wordActor);
				messageWrappingGroup.invalidate();
			}
		}
		return messageWrappingGroup;
	}


	/**
	 * Fills given text content formatted with markup into a table wrapping Strings to the row when \n is found
	 * @param content    This content will be parsed using markup. "\n" will appear as a line break.
	 * @param labelStyleName Name of the style that the text labels will have.
	 * @param enableHover Show hoverable info about in-game objects  (characters, products, companies, ...) referenced in content
	 * @param enableLinks Make in-game objects (characters, products, companies, ...) referenced in content click-able links, as opposed to light text
	 * @return Table that can be filled with content
	 */
	public Table getMarkupTable(String content, String labelStyleName, boolean enableHover, boolean enableLinks) {
		// Resets the colour so a <HIGHLIGHT> left open by an earlier call does not colour this
		// content.
		this.currentTextColorMarkup = this.normalTextColorMarkup;

		// Insert widgets into this group
		final Table wrapperTable = new Table(UiSkin.skin);
		wrapperTable.row();
		HorizontalGroup messageWrappingGroup = new HorizontalGroup();
		messageWrappingGroup.space(2f);
		messageWrappingGroup.rowLeft();
		messageWrappingGroup.rowTop();
		wrapperTable.add(messageWrappingGroup).left();

		// Regex string pieces from content
		final String contentString = new String(content).replaceAll("\n\n","\n\t\n").replaceAll("\n", " \n ");

		// Start filling words
		for (final String stringPiece : contentString.split(" +")) {
			Array<Actor> actors = new Array<Actor>(Actor.class);

			// Each "\n" ends the current row and starts a new left-aligned HorizontalGroup in a
			// new table row. Consecutive breaks therefore give rows holding only the tab label.
			if (stringPiece.equals("\n")) { // If reached the end of line,
				wrapperTable.row();
				messageWrappingGroup = new HorizontalGroup();
				messageWrappingGroup.space(2f);
				messageWrappingGroup.rowLeft();
				messageWrappingGroup.rowTop();
				wrapperTable.add(messageWrappingGroup).left();
			} else {
				actors = this.getActorsFromMarkup(stringPiece, labelStyleName, enableHover, enableLinks, false, null);
				for (final Actor wordActor : actors) {
					messageWrappingGroup.addActor(wordActor);
					messageWrappingGroup.invalidate();
				}
			}

		}
		return wrapperTable;
	}

}
