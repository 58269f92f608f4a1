/*
 * Stores one game newspaper: a date, a headline key translated when read, one or more pages of
 * text with shared format parameters, image references and an image alignment per page, and an
 * unread flag. Pages are numbered from 1, and addPage, addImage and the one-argument alignment
 * setters all act on the last page, so content is built page by page in order. getImages turns the
 * stored type and id pairs into texture regions by looking them up in the given Level or in skin
 * and file resources. Kryo write and read keep one field order, and read accepts older save
 * layouts by checking SaveLoad.getVersion().
 */
package eu.valvavia.officemanagement101.newspaper;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.campaign.Level;
import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.datetime.GameDate;
import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.product.ProductCategory;
import eu.valvavia.officemanagement101.saving.SaveLoad;
import eu.valvavia.officemanagement101.skin.UiSkin;

/**
 * Newspaper with a headline and one or more pages of text.
 *
 */
public class Newspaper implements KryoSerializable, Comparable<Newspaper> {
    /**
     * Date on which newspaper appears
     */
    private GameDate date;
    /**
     * Headline
     */
    private String headline;
    /**
     * Text of the newspaper
     */
    private Array<String> text;
    /**
     * Parameters of the text.
     */
    private Array<Object> textParameters;
    /**
     * Images for each page
     */
    private ObjectMap<Integer, Array<NewspaperImage>> images;
    /**
     * Has newspaper not been read yet
     */
    private boolean isNew;
    /**
     * Alignment of image on each page
     */
    private ObjectMap<Integer, NewspaperImageAlignment> imageAlignments;

    /**
     * Leaves every field unset so that read can fill them; any other method called before read
     * meets null collections.
     */
    public Newspaper() {

    }

    /**
     * Starts a one-page paper marked unread, with page 1 aligned RANDOM; the varargs become the
     * text parameters shared by all pages.
     */
    public Newspaper(GameDate date, String headline, String text, Object... textParameters) {
        this.date = new GameDate(date);
        this.headline = headline;
        this.text = new Array<String>(String.class);
        this.text.add(text);
        this.textParameters = new Array<Object>(textParameters);
        this.images = new ObjectMap<Integer, Array<NewspaperImage>>();
        this.isNew = true;
        imageAlignments = new ObjectMap<Integer, NewspaperImageAlignment>();
        imageAlignments.put(1, NewspaperImageAlignment.RANDOM);
    }

    /**
     * Appends a page; size is read after the add, so the new page's 1-based number gets RANDOM
     * alignment, e.g. on a one-page paper the new page is 2.
     */
    public void addPage(String text) {
        this.text.add(text);
        imageAlignments.put(this.text.size, NewspaperImageAlignment.RANDOM);
    }

    public GameDate getDate() {
        return date;
    }

    /**
     * The headline is stored as a key and translated through T on every call.
     */
    public String getHeadline() {
        return T.get(headline);
    }

    /**
     * Pages are 1-based: page 1 returns the first entry, and any page above the page count returns
     * an empty string.
     */
    public String getText(int page) {
        if (page <= this.text.size) {
            return this.text.get(page - 1);
        }
        return "";
    }

    public String getText() {
        return this.text.first();
    }

    public int getPageCount() {
        return text.size;
    }

    public Object[] getTextParameters() {
        return textParameters.toArray();
    }

    /**
     * Attaches the image to the last page added so far, so call it after the matching addPage.
     */
    public void addImage(String type, String id) {
        addImageToPage(text.size, type, id);
    }

    /**
     * Creates the page's image list on first use; images keep insertion order and duplicates are
     * kept.
     */
    public void addImageToPage(int page, String type, String id) {
        if (!images.containsKey(page)) {
            images.put(page, new Array<NewspaperImage>(NewspaperImage.class));
        }
        images.get(page).add(new NewspaperImage(type, id));
    }

    /**
     * Resolves each reference by its type, compared without case: character ids are parsed as
     * longs and looked up on the level's map, company and product ids go through the level, skin
     * ids through UiSkin and file ids through FileManager. References that resolve to null, that
     * throw GdxRuntimeException in the skin or file branch, or that have another type are left
     * out, so the result can be shorter than the stored list; a page with no images gives an empty
     * array.
     */
    public TextureRegion[] getImages(int page, Level level) {
        Array<TextureRegion> textureRegions = new Array<TextureRegion>(TextureRegion.class);
        if (!images.containsKey(page)) {
            return textureRegions.toArray();
        }
        for (int i = 0; i < images.get(page).size; i++) {
            NewspaperImage image = images.get(page).get(i);
            if (image.getType().equalsIgnoreCase("character")) {
                GameCharacter employee = level.mapScreen.gameMap.getCharacters().getById(Long.parseLong(image.getId()));
                if (employee != null) {
                    textureRegions.add(employee.getFullThumbnail(0));
                }
            } else if (image.getType().equalsIgnoreCase("company")) {
                Company company = level.getCompany(image.getId());
                if (company != null) {
                    textureRegions.add(company.getLogo());
                }
            } else if (image.getType().equalsIgnoreCase("product")) {
                ProductCategory productCategory = level.getPlayerCompany().productCategoryLoader.get(image.getId());
                textureRegions.add(productCategory.getThumbnail());
            } else if (image.getType().equalsIgnoreCase("skin")) {
                try {
                    TextureRegion region = UiSkin.skin.getRegion(image.getId());
                    if (region != null) {
                        textureRegions.add(region);
                    }
                } catch (GdxRuntimeException e) {
                }
            } else if (image.getType().equalsIgnoreCase("file")) {
                try {
                    Texture texture = FileManager.get(image.getId(), Texture.class);
                    if (texture != null) {
                        textureRegions.add(new TextureRegion(texture));
                    }
                } catch (GdxRuntimeException e) {
                }
            }

        }

        return textureRegions.toArray();
    }

    /**
     * Unrecognised strings fall back to RANDOM, and "middle" is accepted as a synonym of center;
     * the result applies to the last page.
     */
    public void setImageAlignement(String alignString) {
        NewspaperImageAlignment align = NewspaperImageAlignment.RANDOM;
        if (alignString.equalsIgnoreCase("left")) {
            align = NewspaperImageAlignment.LEFT;
        } else if (alignString.equalsIgnoreCase("center") || alignString.equalsIgnoreCase("middle")) {
            align = NewspaperImageAlignment.CENTER;
        } else if (alignString.equalsIgnoreCase("right")) {
            align = NewspaperImageAlignment.RIGHT;
        }

        setImageAlignementOnPage(text.size, align);
    }

    public void setImageAlignement(NewspaperImageAlignment align) {
        setImageAlignementOnPage(text.size, align);
    }

    public void setImageAlignementOnPage(int page, NewspaperImageAlignment align) {
        imageAlignments.put(page, align);
    }

    /**
     * Pages with no stored entry report RANDOM.
     */
    public NewspaperImageAlignment getImageAlignement(int page) {
        if (!imageAlignments.containsKey(page)) {
            return NewspaperImageAlignment.RANDOM;
        }

        return imageAlignments.get(page);
    }

    public boolean isNew() {
        return this.isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    @Override
    public String toString() {
        return getHeadline();
    }

    public void dispose() {

    }

    /**
     * The order here must match read: date, headline, page count and pages, parameters, image
     * pages each with page number and count, alignments as page and ordinal pairs, then the unread
     * flag.
     */
    public void write(Kryo kryo, Output output) {
        kryo.writeObjectOrNull(output, date, GameDate.class);
        output.writeString(headline);
        output.writeInt(text.size);
        for (String pageText : text) {
            output.writeString(pageText);
        }
        kryo.writeObjectOrNull(output, textParameters, Array.class);

        output.writeInt(images.size);
        for (int page : images.keys()) {
            output.writeInt(page);
            output.writeInt(images.get(page).size);
            for (NewspaperImage image : images.get(page)) {
                kryo.writeObjectOrNull(output, image, NewspaperImage.class);
            }
        }

        output.writeInt(imageAlignments.size);
        for (int page : imageAlignments.keys()) {
            output.writeInt(page);
            output.writeInt(imageAlignments.get(page).ordinal());
        }

        output.writeBoolean(isNew);
    }

    public void read(Kryo kryo, Input input) {
        date = kryo.readObjectOrNull(input, GameDate.class);
        headline = input.readString();
        text = new Array<String>(String.class);
        // Saves from version 636 on store a page count before the pages; older ones hold a single
        // text.
        if (SaveLoad.getVersion() >= 636) {
            int size = input.readInt();
            for (int i = 0; i < size; i++) {
                text.add(input.readString());
            }
        } else {
            text.add(input.readString());
        }

        // A null parameter array is replaced with an empty one so getTextParameters can still
        // convert it.
        textParameters = kryo.readObjectOrNull(input, Array.class);
        if (textParameters == null) {
            textParameters = new Array<Object>();
        }

        images = new ObjectMap<Integer, Array<NewspaperImage>>();
        // Older layouts had no page numbers, so all their images go on page 1, and saves at
        // version 582 or below held no images at all.
        if (SaveLoad.getVersion() >= 636) {
            int size = input.readInt();
            for (int i = 0; i < size; i++) {
                int pageNr = input.readInt();
                images.put(pageNr, new Array<NewspaperImage>(NewspaperImage.class));
                int pageSize = input.readInt();
                for (int j = 0; j < pageSize; j++) {
                    NewspaperImage image = kryo.readObjectOrNull(input, NewspaperImage.class);
                    if (image != null) {
                        images.get(pageNr).add(image);
                    }
                }
            }
        } else {
            images.put(1, new Array<NewspaperImage>(NewspaperImage.class));
            if (SaveLoad.getVersion() > 582) {
                int size = input.readInt();
                for (int i = 0; i < size; i++) {
                    NewspaperImage image = kryo.readObjectOrNull(input, NewspaperImage.class);
                    if (image != null) {
                        images.get(1).add(image);
                    }
                }
            }
        }

        // Alignments are stored from version 960; an ordinal outside the enum range becomes
        // RANDOM, and older saves get RANDOM for every page read above.
        if (SaveLoad.getVersion() >= 960) {
            imageAlignments = new ObjectMap<Integer, NewspaperImageAlignment>();
            int size = input.readInt();
            for (int i = 0; i < size; i++) {
                int page = input.readInt();
                int ordinal = input.readInt();
                if (ordinal < 0 || ordinal >= NewspaperImageAlignment.values().length) {
                    imageAlignments.put(page, NewspaperImageAlignment.RANDOM);
                } else {
                    imageAlignments.put(page, NewspaperImageAlignment.values()[ordinal]);
                }
            }
        } else {
            imageAlignments = new ObjectMap<Integer, NewspaperImageAlignment>();
            for (int i = 1; i <= text.size; i++) {
                imageAlignments.put(i, NewspaperImageAlignment.RANDOM);
            }
        }

        // Saves before version 587 carry no unread flag, so their papers load as unread.
        if (SaveLoad.getVersion() >= 587) {
            isNew = input.readBoolean();
        } else {
            isNew = true;
        }
    }

    /**
     * The natural order follows GameDate's comparison of the two dates.
     */
    @Override
    public int compareTo(Newspaper newspaper) {
        return this.getDate().compareTo(newspaper.getDate());
    }
}
