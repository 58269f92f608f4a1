/*
 * Describes one layer of a game character: a part type, a gender and a part id picked from JSON
 * presets, plus an optional colour replacement table and a texture. The ids on offer come from the
 * base character_parts.json, then from each enabled mod's file, then from each enabled expansion's
 * file, and the constructor picks one at random when given -1. Textures load only on the thread
 * whose id equals ThreadManager.mainThreadId, so a part built or deserialised on another thread
 * needs loadTexture called again from that thread, which isTextureLoaded shows. Kryo read and
 * write handle four fields in a fixed order, and read remaps part types from older saves.
 */
package eu.valvavia.officemanagement101.character;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ArrayMap;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.expansions.Expansion;
import eu.valvavia.officemanagement101.expansions.ExpansionsLoader;
import eu.valvavia.officemanagement101.expansions.Mod;
import eu.valvavia.officemanagement101.expansions.ModsLoader;
import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.mutlithreading.ThreadManager;
import eu.valvavia.officemanagement101.saving.SaveLoad;

public class GameCharacterPart implements KryoSerializable {

    /**
     * These byte values are written into saves by write, so renumbering them changes how existing
     * saves are read; read already remaps older numbering.
     */
    public static final byte CHARACTER_PART_BACKHAND = 0;
    public static final byte CHARACTER_PART_HEAD_BACK = 1;
    public static final byte CHARACTER_PART_LEGS = 2;

    public static final byte CHARACTER_PART_BODY = 3;
    public static final byte CHARACTER_PART_ACCESSORY_BACK = 4;
    public static final byte CHARACTER_PART_HEAD = 5;
    public static final byte CHARACTER_PART_ACCESSORY = 6;

    public Texture texture;
    public byte partType;
    public byte gender;
    public int partId;
    public boolean hidden;

    /**
     * Becomes true only once loadTexture runs on the main thread, even when no image file exists
     * and texture stays null; read resets it to false.
     */
    private boolean textureLoaded;

    /**
     * Maps a source colour to its replacement, both as RGBA8888 ints; it is left unset unless
     * loadColorReplacers finds a color_replace block for this part.
     */
    public ArrayMap<Integer, Integer> colorReplacer;

    public GameCharacterPart() {

    }

    public GameCharacterPart(byte partType, byte gender) {
        this(partType, gender, -1);
    }

    /**
     * A partId of -1 means the id is drawn at random from every id listed for this type and
     * gender.
     */
    public GameCharacterPart(byte partType, byte gender, int partId) {

        if(partId == -1) {
            partId = getRandomPartId(partType, gender);
        }

        hidden = false;

        this.partType = partType;
        this.gender = gender;
        this.partId = partId;
        this.textureLoaded = false;

        loadColorReplacers();

        // Off the main thread the texture is skipped and textureLoaded stays false, so loadTexture
        // must be called again on the main thread later.
        if(Thread.currentThread().getId() == ThreadManager.mainThreadId) {
            loadTexture();
        }

    }

    public void loadTexture() {

        if(Thread.currentThread().getId() != ThreadManager.mainThreadId) {
            return;
        }

        String filename = "male";
        if(gender == GameCharacter.GENDER_FEMALE) {
            filename = "female";
        }

        // The path joins the part folder, the gender word and the id, for example head with female
        // and id 3 gives data/characters/head/female3.png.
        if(FileManager.getFileHandle("data/characters/" + getPartString() + "/" + filename + partId + ".png").exists()) {
            texture = FileManager.get("data/characters/" + getPartString() + "/" + filename + partId + ".png", Texture.class);
        } else {
            texture = null;
        }

        textureLoaded = true;
    }

    public boolean isTextureLoaded() {
        return textureLoaded;
    }

    public TextureRegion getThumbnail() {
        if(texture == null) {
            return null;
        }
        // Cuts the sheet into 32x64 cells and uses row 2, column 0, so the image must be at least
        // 192 pixels tall and 32 wide or the index fails.
        TextureRegion[][] tmp = TextureRegion.split(texture, 32, 64);
        return tmp[2][0];
    }

    public static int[] getParts(byte partType, byte gender) {
        JsonValue json = new JsonReader().parse(FileManager.getFileHandle("data/presets/character_parts.json"));

        String genderString;
        if(gender == GameCharacter.GENDER_MALE) {
            genderString = "male";
        } else {
            genderString = "female";
        }

        // Ids are appended in file order and duplicates are kept, so an id listed in several files
        // is that many times more likely to be picked by getRandomPartId.
        Array<Integer> part = new Array<>(Integer.class);

        if(json.has(getPartString(partType)) && json.get(getPartString(partType)).has(genderString)) {
            JsonValue partJson = json.get(getPartString(partType)).get(genderString);
            loadPartsToArrayFromJson(partJson, part);
        }

        for(Mod mod : ModsLoader.getEnabled()) {
            FileHandle modFileHandle = FileManager.getFileHandle(mod.getDirectoryPath() + "presets/character_parts.json");

            if(modFileHandle.exists()) {
                json = new JsonReader().parse(modFileHandle);

                if (json.has(getPartString(partType)) && json.get(getPartString(partType)).has(genderString)) {
                    JsonValue partJson = json.get(getPartString(partType)).get(genderString);
                    loadPartsToArrayFromJson(partJson, part);
                }

            }

        }

        for(Expansion expansion : ExpansionsLoader.getEnabled()) {
            FileHandle modFileHandle = FileManager.getFileHandle(expansion.getDirectory() + "/presets/character_parts.json");

            if(modFileHandle.exists()) {

                json = new JsonReader().parse(modFileHandle);

                if (json.has(getPartString(partType)) && json.get(getPartString(partType)).has(genderString)) {
                    JsonValue partJson = json.get(getPartString(partType)).get(genderString);
                    loadPartsToArrayFromJson(partJson, part);
                }

            }

        }

        int[] returnArray = new int[part.size];

        for(int i = 0; i < part.size; i++) {
            returnArray[i] = part.get(i);
        }

        return returnArray;
    }

    private static void loadPartsToArrayFromJson(JsonValue partJson, Array<Integer> part) {
        if(partJson != null) {
            if(partJson.isArray()) {
                int[] partList = partJson.asIntArray();
                for(int i = 0; i < partList.length; i++) {
                    part.add(partList[i]);
                }
            } else {
                // Object form: the part ids are the child names
                for(JsonValue row : partJson) {
                    // Each child name must parse as an integer, or Integer.parseInt throws
                    // NumberFormatException.
                    part.add(Integer.parseInt(row.name));
                }
            }
        }
    }

    public static int getRandomPartId(byte partType, byte gender) {
        int[] parts = getParts(partType, gender);
        // Picks an index between 0 and length-1 inclusive; an empty list makes this call or the
        // array lookup throw.
        int random = MathUtils.random(0, parts.length-1);
        int partId = parts[random];

        return partId;
    }

    /**
     * Reads only the base presets file, not mod or expansion files, and returns true only when
     * this part id has a color_replace block.
     */
    public boolean loadColorReplacers() {
        JsonValue json = new JsonReader().parse(FileManager.getFileHandle("data/presets/character_parts.json"));

        String genderString;
        if(this.gender == GameCharacter.GENDER_MALE) {
            genderString = "male";
        } else {
            genderString = "female";
        }

        // Replacement colours exist only in the object form, where each id is a key; the array
        // form holds bare ids and yields false.
        JsonValue partJson = json.get(getPartString()).get(genderString);
        if(!partJson.isArray()) {
            partJson = partJson.get(Integer.toString(partId));

            if (partJson != null) {
                if (partJson.hasChild("color_replace")) {
                    partJson = partJson.get("color_replace");

                    colorReplacer = new ArrayMap<>();

                    for (JsonValue row : partJson) {
                        // Both the key and the value are colour strings parsed by Color.valueOf
                        // and stored as RGBA8888 ints.
                        colorReplacer.put(Color.rgba8888(Color.valueOf(row.name)), Color.rgba8888(Color.valueOf(row.asString())));
                    }

                    return true;
                }
            }
        }

        return false;
    }

    public String getPartString() {
        return getPartString(this.partType);
    }

    public static String getPartString(byte partType) {
        switch(partType) {
            case CHARACTER_PART_HEAD: return "head";

            case CHARACTER_PART_HEAD_BACK: return "head_back";

            case CHARACTER_PART_BACKHAND: return "hands";

            case CHARACTER_PART_BODY: return "body";

            case CHARACTER_PART_ACCESSORY: return "accessories";

            case CHARACTER_PART_ACCESSORY_BACK: return "accessories_back";

            case CHARACTER_PART_LEGS: return "legs";

            // Any unknown type value falls back to the body folder.
            default: return "body";
        }
    }

    public void dispose() {
    }

    @Override
    public void read(Kryo kryo, Input input) {
        this.textureLoaded = false;

        // Fields are read in the order write emits them: type byte, gender byte, id int, hidden
        // boolean.
        this.partType = input.readByte();
        //Older versions support
        if(SaveLoad.getVersion() < 723) {
            // Older saves had no head_back or accessory_back slots: old 1 becomes 2 (legs), old 2
            // becomes 3 (body), old 3 becomes 5 (head) and old 4 becomes 6 (accessory), while 0
            // stays 0.
            if(this.partType > 0) { this.partType++; }
            if(this.partType > 3) { this.partType++; }
        }

        this.gender = input.readByte();
        this.partId = input.readInt();
        this.hidden = input.readBoolean();

        // Colour replacers and the texture are not written to the save, so they are rebuilt from
        // the presets after the fields are restored.
        loadColorReplacers();

        loadTexture();
    }

    @Override
    public void write(Kryo kryo, Output output) {
        output.writeByte(this.partType);
        output.writeByte(this.gender);
        output.writeInt(this.partId);
        output.writeBoolean(this.hidden);
    }

}
