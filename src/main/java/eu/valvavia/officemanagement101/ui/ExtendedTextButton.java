/*
 * Shows a button label as a row of separate actors, one per space-separated word, so that icon or
 * skin-image tags can sit among plain words. setText rebuilds the children between two expanding
 * empty cells. setStyle and draw then push the style's font and state-dependent font color into
 * each direct Label child. The style must be set before setText runs, because setText reads
 * style.font and style.fontColor.
 */
package eu.valvavia.officemanagement101.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;

/** A button that lays out its text word by word as child {@link Label}s. Words containing &lt;ICON:name&gt; or
 * &lt;IMAGE_UI:name&gt; tags are shown as small tables with the tags replaced by images. */
public class ExtendedTextButton extends Button {
	private String text;
	/**
	 * Kept as a TextButtonStyle so setText and draw can read the font and per-state colors without
	 * casting.
	 */
	private TextButton.TextButtonStyle style;

	public ExtendedTextButton (String text, Skin skin) {
		this(text, skin.get(TextButton.TextButtonStyle.class));
		setSkin(skin);
	}

	public ExtendedTextButton (String text, Skin skin, String styleName) {
		this(text, skin.get(styleName, TextButton.TextButtonStyle.class));
		setSkin(skin);
	}

	public ExtendedTextButton (String text, TextButton.TextButtonStyle style) {
		// Must come before setText, which builds every label from this style.
		setStyle(style);
		this.style = style;
		setText(text);
		// Runs after setText so the preferred size already reflects the word actors.
		setSize(getPrefWidth(), getPrefHeight());
	}

	public void setStyle (ButtonStyle style) {
		if (style == null) throw new NullPointerException("style cannot be null");
		// Only TextButtonStyle carries the font fields that the labels need.
		if (!(style instanceof TextButton.TextButtonStyle)) throw new IllegalArgumentException("style must be a TextButtonStyle.");
		super.setStyle(style);
		this.style = (TextButton.TextButtonStyle)style;
		SnapshotArray<Actor> array = getChildren();
		Actor[] items = array.begin();
		for(int i=0, n=array.size; i<n; i++) {
			Actor item = items[i];
			if(item instanceof Label) {
				Label label = (Label) item;
				TextButton.TextButtonStyle textButtonStyle = (TextButton.TextButtonStyle)style;
				Label.LabelStyle labelStyle = label.getStyle();
				// Each label got its own LabelStyle in setText, so changing it in place affects
				// only that label.
				labelStyle.font = textButtonStyle.font;
				labelStyle.fontColor = textButtonStyle.fontColor;
				label.setStyle(labelStyle);
			}
		}
		array.end();
	}

	/** Returns the button's style. Modifying the returned style may not have an effect until {@link #setStyle(ButtonStyle)} is
	 * called. */
	public TextButton.TextButtonStyle getStyle () {
		return style;
	}

	/** Sets the font color for the label text displayed from the style. */
	public void draw (Batch batch, float parentAlpha) {
		Color fontColor;
		// The order of checks sets priority: disabled, pressed, checked (checked-over when
		// hovered), over, then the default; a state whose color is null falls through to the next
		// check.
		if (isDisabled() && style.disabledFontColor != null)
			fontColor = style.disabledFontColor;
		else if (isPressed() && style.downFontColor != null)
			fontColor = style.downFontColor;
		else if (isChecked() && style.checkedFontColor != null)
			fontColor = (isOver() && style.checkedOverFontColor != null) ? style.checkedOverFontColor : style.checkedFontColor;
		else if (isOver() && style.overFontColor != null)
			fontColor = style.overFontColor;
		else
			fontColor = style.fontColor;
		// With no color at all, labels keep whatever color they last had.
		if (fontColor != null) {
			SnapshotArray<Actor> array = getChildren();
			Actor[] items = array.begin();
			for(int i=0, n=array.size; i<n; i++) {
				Actor item = items[i];
				if(item instanceof Label) {
					Label label = (Label) item;
					// Only direct Label children are recolored; the labels inside a tagged word's
					// table keep the fontColor they were created with.
					label.getStyle().fontColor = fontColor;
				}
			}
			array.end();
		}
		super.draw(batch, parentAlpha);
	}

	public void setText (String text) {
		// Tracks the cell of the last word added, so its trailing space can be removed after the
		// loop.
		Cell<Actor> cell = null;
		this.text = text;
		clearChildren();
		// Together with the matching empty cell added at the end, this pushes the words toward the
		// center.
		add().expand().fill();
		// Runs of spaces count as one separator, e.g. "Buy  now" gives "Buy" and "now"; a leading
		// space yields an empty first piece, which becomes an empty label.
		for(String stringPiece: text.split(" +")) {
			Actor wordActor = null;
			if(stringPiece.matches("(.*)<ICON:(.+?)>(.*)")) {
				Array<Image> images = new Array<Image>(Image.class);
				java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("<ICON:(.+?)>");
				java.util.regex.Matcher matcher = pattern.matcher(stringPiece);
				wordActor = new Table();
				while (matcher.find()) {
					// Icons whose lookup returns null are skipped, so the remaining images move up
					// into earlier slots.
					if(eu.valvavia.officemanagement101.icon.IconCategoryLoader.getIcon(matcher.group(1)) != null)
						images.add(new Image(eu.valvavia.officemanagement101.icon.IconCategoryLoader.getIcon(matcher.group(1))));
				}
				// Each tag becomes a space and the single-space split alternates text and images:
				// "a<ICON:x>b" becomes "a b", laid out as label a, image x, label b; "<ICON:x>b"
				// becomes " b", giving an empty label, image x, then label b.
				String subText = matcher.replaceAll(" ");
				int i=0;
				for(String subStringPiece: subText.split(" ")) {
					Label subStringLabel = new Label(subStringPiece, new Label.LabelStyle(style.font, style.fontColor));
					subStringLabel.setAlignment(Align.left);
					((Table)wordActor).add(subStringLabel);
					// An image is placed only after the piece with the same index, so images
					// beyond the number of pieces are not shown.
					if(images.size>i) ((Table)wordActor).add(images.get(i));
					++i;
				}
			} else if(stringPiece.matches("(.*)<IMAGE_UI:(.+?)>(.*)")) {
				Array<Image> images = new Array<Image>(Image.class);
				java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("<IMAGE_UI:(.+?)>");
				java.util.regex.Matcher matcher = pattern.matcher(stringPiece);
				wordActor = new Table();
				while (matcher.find()) {
					// Uses the same interleaving as icons, but resolves each tag name as a
					// drawable in the shared UI skin.
					Drawable drawable = eu.valvavia.officemanagement101.skin.UiSkin.skin.getDrawable(matcher.group(1));
					if(drawable != null) images.add(new Image(drawable));
				}
				String subText = matcher.replaceAll(" ");
				int i=0;
				for(String subStringPiece: subText.split(" ")) {
					Label subStringLabel = new Label(subStringPiece, new Label.LabelStyle(style.font, style.fontColor));
					subStringLabel.setAlignment(Align.left);
					((Table)wordActor).add(subStringLabel);
					if(images.size>i) ((Table)wordActor).add(images.get(i));
					++i;
				}
			} else {
				wordActor = new Label(stringPiece, new Label.LabelStyle(style.font, style.fontColor));
				((Label)wordActor).setAlignment(Align.left);
			}
			if(wordActor != null)
				cell = add(wordActor).spaceRight(3f);
		}
		// Removes the 3-pixel gap after the last word so it does not shift the centered row.
		if(cell != null) cell.spaceRight(0f);
		add().expand().fill();
	}

	public CharSequence getText () {
		return text;
	}
}
