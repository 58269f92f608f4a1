/*
 * Summarizes a game session for save listings and serializes that summary with Kryo: save name,
 * version code, in-game date, campaign and level, player company figures, the boss character's
 * name, level and experience, and the mods in use. set() takes these from a MapScreen and from
 * global game state. write() calls set() itself before emitting the fields in a fixed order, and
 * read() consumes them in that same order. A leading boolean says whether any summary follows, so
 * an object without a MapScreen writes only that flag.
 */
package eu.valvavia.officemanagement101.saving;

import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.Version;
import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.expansions.Mod;
import eu.valvavia.officemanagement101.expansions.ModsLoader;
import eu.valvavia.officemanagement101.map.MapScreen;

public class SaveFileInfo implements KryoSerializable{

    private MapScreen mapScreen;

    private int version;

    private String savegameName;
    private GameDateTime gameDateTime;

    private String playerName;
    private int playerLevel;
    private int playerExperience;

    private String playerCompanyName;
    private long playerCompanyMoney;
    private long playerCompanyExperiencePoints;
    private int playerCompanyLogo;

    private String campaignId;
    private String campaignName;
    private String campaignVersion;
    private String levelId;
    private String levelName;

    /**
     * Each entry is a three-element array of mod id, version and name, in that order.
     */
    private Array<String[]> requiredMods;

    /**
     * True once set() ran with a MapScreen or read() found a summary; both constructors leave it
     * false.
     */
    private boolean informationSet;

    public SaveFileInfo(){
        informationSet = false;
    }

    public SaveFileInfo(MapScreen mapScreen){
        this.mapScreen = mapScreen;
    }

    public boolean isSet(){
        return informationSet;
    }

    public String getName(){
        return savegameName;
    }

    public void setName(String name){
        // A null name throws NullPointerException here, since the String copy constructor
        // dereferences its argument.
        savegameName = new String(name);
    }

    public int getVersion(){
        return version;
    }

    public void setVersion(int version){
        this.version = version;
    }

    public GameDateTime getGameDateTime(){
        return gameDateTime;
    }

    public String getPlayerName(){
        return playerName;
    }

    public int getPlayerLevel(){
        return playerLevel;
    }

    public int getPlayerExperience() {
        return playerExperience;
    }

    public String getPlayerCompanyName(){
        return playerCompanyName;
    }

    public long getPlayerCompanyMoney(){
        return playerCompanyMoney;
    }
    public long getPlayerCompanyExperience(){
        return playerCompanyExperiencePoints;
    }

    public String getCampaignName(){
        return campaignName;
    }

    public String getCampaignVersion(){
        return campaignVersion;
    }

    public String getLevelName(){
        return levelName;
    }

    public Array<String[]> getRequiredMods(){
        return requiredMods;
    }

    public void set(MapScreen mapScreen){
        this.mapScreen = mapScreen;
        this.set();
    }

    public void set() {
        // Version and in-game date are refreshed even without a MapScreen; every other field then
        // keeps its previous value and informationSet stays unchanged.
        version = Version.versionCode;

        gameDateTime = new GameDateTime(MainDateTime.dateTime);

        if (mapScreen != null) {

            informationSet = true;

            if(mapScreen.campaign != null){
                campaignId = mapScreen.campaign.getId();
                campaignName = mapScreen.campaign.getName();
                campaignVersion = mapScreen.campaign.getVersion();
                levelId = mapScreen.campaign.getCurrentLevel().getId();
                levelName = mapScreen.campaign.getCurrentLevel().getName();
            }else{
                // Without a campaign, the campaign and level fields become empty strings instead
                // of keeping values from an earlier snapshot.
                campaignId = "";
                campaignName = "";
                campaignVersion = "";
                levelId = "";
                levelName = "";
            }

            Company playerCompany = mapScreen.getPlayerCompany();

            if (playerCompany != null) {
                playerCompanyName = playerCompany.name;
                playerCompanyMoney = playerCompany.money;
                playerCompanyExperiencePoints = playerCompany.getExperience();
                playerCompanyLogo = playerCompany.logoId;
                // Level 1, experience 0 and an empty name are the defaults when the company has no
                // employee with job boss; otherwise the first boss supplies them from its main
                // occupation.
                playerLevel = 1;
                playerExperience = 0;
                playerName = "";
                Array<GameCharacter> bosses = playerCompany.getEmployeesByJob("boss");
                if (bosses.size > 0) {
                    playerName = bosses.first().name;
                    playerLevel = bosses.first().getMainOccupation().getLevel();
                    playerExperience = bosses.first().getMainOccupation().getExperience();
                }
            }else{
                playerCompanyName = "";
                playerCompanyMoney = 0;
                playerCompanyExperiencePoints = 0;
                playerCompanyLogo = 0;
                playerLevel = 1;
                playerExperience = 0;
                playerName = "";
            }

            // Lists every enabled mod, whereas write() keeps only mods whose affectsSavegames() is
            // true, so the list read back from a save can be shorter than this one.
            requiredMods =new Array<String[]>(String[].class);

            for(Mod mod : ModsLoader.getEnabled()){
                String modId = mod.getId();
                String modVersion = mod.getVersion();
                String modName = mod.getName();

                requiredMods.add(new String[]{modId, modVersion, modName});
            }
        }
    }

    @Override
    public void write(Kryo kryo, Output output){
        // Without a MapScreen only the false flag is written, and read() then leaves every field
        // at its default.
        if(mapScreen == null){
            output.writeBoolean(false);
        }else{
            set();

            // set() has just refreshed the snapshot from the live game; the true flag tells read()
            // that the full field sequence follows.
            output.writeBoolean(true);

            output.writeInt(version);

            // set() never touches savegameName, so this is whatever setName last stored, or null
            // if it was never called.
            output.writeString(savegameName);

            kryo.writeObject(output, gameDateTime);

            output.writeString(campaignId);
            output.writeString(campaignName);
            output.writeString(campaignVersion);
            output.writeString(levelId);
            output.writeString(levelName);

            output.writeString(playerCompanyName);
            output.writeLong(playerCompanyMoney);
            output.writeLong(playerCompanyExperiencePoints);
            output.writeInt(playerCompanyLogo);

            output.writeString(playerName);
            output.writeInt(playerLevel);
            output.writeInt(playerExperience);

            //Loop across all enabled mods to see if they affect savegames
            Array<Mod> usedMods = new Array<Mod>(Mod.class);

            for(Mod mod : ModsLoader.getEnabled()){
                if(mod.affectsSavegames()) {
                    usedMods.add(mod);
                }
            }

            // The count comes first so read() knows how many id, version and name triples to
            // consume.
            output.writeInt(usedMods.size);

            for(Mod mod : usedMods){
                output.writeString(mod.getId());
                output.writeString(mod.getVersion());
                output.writeString(mod.getName());
            }
        }
    }

    @Override
    public void read(Kryo kryo, Input input){

        // The order of every read below must mirror write() field for field, or all later values
        // shift.
        if(input.readBoolean()) {
            informationSet = true;

            version = input.readInt();

            savegameName = input.readString();

            gameDateTime = kryo.readObjectOrNull(input, GameDateTime.class);

            campaignId = input.readString();
            campaignName = input.readString();
            campaignVersion = input.readString();
            levelId = input.readString();
            levelName = input.readString();

            playerCompanyName = input.readString();
            playerCompanyMoney = input.readLong();
            playerCompanyExperiencePoints = input.readLong();
            playerCompanyLogo = input.readInt();

            playerName = input.readString();
            playerLevel = input.readInt();
            playerExperience = input.readInt();

            // Starts empty so saves without a mod block load with no required mods.
            requiredMods = new Array<String[]>(String[].class);

            //Mod requirements are only stored from version code 1290 on
            if(version >= 1290){
                // Example: a save with version code 1289 ends after playerExperience, while one
                // with 1290 or higher continues with the count and that many triples.
                int arraySize = input.readInt();

                for(int i = 0; i < arraySize; i++){
                    String modId = input.readString();
                    String modVersion = input.readString();
                    String modName = input.readString();

                    requiredMods.add(new String[]{modId, modVersion, modName});
                }
            }
        }
    }
}
