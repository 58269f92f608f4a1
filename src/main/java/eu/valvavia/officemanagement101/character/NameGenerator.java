/*
 * Builds a random full name for a character by joining a gender-specific first name and a surname
 * from data/presets/names.json, which is parsed again on every call.
 */
package eu.valvavia.officemanagement101.character;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import eu.valvavia.officemanagement101.file.FileManager;

public final class NameGenerator
{
    public static String generateRandomName(byte gender)
    {
        JsonReader jsonReader = new JsonReader();
        JsonValue root = jsonReader.parse(FileManager.getFileHandle("data/presets/names.json"));
        String genderString;
        String name = "";
        
        // Any gender value other than GENDER_MALE draws from the female list.
        if (gender == GameCharacter.GENDER_MALE)
        {
            genderString = "male";
        }
        else
        {
            genderString = "female";
        }
        
        // Draws repeat until the combined name, including the space, is at most 15 characters
        // long, so the file must hold at least one pair that short.
        while (name == "" || name.length() > 15)
        {
            String firstnameString = root.get("firstnames").get(genderString).getString(MathUtils.random(0, root.get("firstnames").get(genderString).size - 1));
            String surnameString = root.get("surnames").getString(MathUtils.random(0, root.get("surnames").size - 1));
            
            name = firstnameString + " " + surnameString;
        }
        
        return name;
    }
}
