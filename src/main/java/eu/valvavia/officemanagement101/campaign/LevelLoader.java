/*
 * Builds a Level from the JSON definition that a campaign lists under its "levels" object, and
 * returns null after logging an error when the entry or its file is missing. The start time, name,
 * map and description come from the level file, with defaults for any missing key. Script indexes
 * are chained so that each one receives the script keys of its parent: campaign to level, level to
 * company, and company to goal. Companies and their goals are read last and are attached to the
 * level in one call.
 */
package eu.valvavia.officemanagement101.campaign;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.scripting.ScriptIndex;

import java.util.Iterator;

public final class LevelLoader {
    
    /**
     * Each of the three lookup failures below logs the same message and returns null, so a null
     * result can mean any of them.
     */
    public static Level get(Campaign campaign, String levelId) {
        String directory = "";
        String filename = "";
        
        JsonValue campaignJson = CampaignLoader.getCampaignJson(campaign.getId(), campaign.getCampaignLocationType(), null);
        
        if (!campaignJson.hasChild("levels")) {
            Log.error("Level not found: " + campaign.getId() + " " + levelId);
            return null;
        }
        
        if (!campaignJson.get("levels").hasChild(levelId)) {
            Log.error("Level not found: " + campaign.getId() + " " + levelId);
            return null;
        }
        // The optional directory gets a trailing slash so it can be joined to the file name:
        // "intro" and "l1.json" give "intro/l1.json". The empty check guards the substring call,
        // which would get a negative index on an empty string, and an empty directory leaves the
        // path at the campaign directory.
        directory = campaignJson.get("levels").get(levelId).getString("directory", "");
        if (!directory.equals("") && !directory.substring(directory.length() - 1).equals("/"))
            directory += "/";
        
        // Without a "file" key the file is named after the level id, so level "tutorial" loads
        // "tutorial.json".
        filename = campaignJson.get("levels").get(levelId).getString("file", levelId + ".json");
        if (!FileManager.getFileHandle(campaign.getDirectory() + directory + filename).exists()) {
            Log.error("Level not found: " + campaign.getId() + " " + levelId);
            return null;
        }
        
        JsonReader jsonReader = new JsonReader();
		JsonValue levelJson = jsonReader.parse(FileManager.getFileHandle(campaign.getDirectory() + directory + filename));
        
        // Missing time fields default to day 1, season 0, year 1, at hour 6 and minute 0.
        GameDateTime startDateTime = new GameDateTime(
            levelJson.getInt("day", 1),
            levelJson.getInt("season", 0),
            levelJson.getInt("year", 1),
            levelJson.getInt("hour", 6),
            levelJson.getInt("minute", 0)
        );
        
        // The player company id is read before the Level is built because both the Level and the
        // fallback company below use it.
        String playerCompanyId = levelJson.getString("player_company", "player");
        
        Level level = new Level(
            campaign,
            levelId,
            levelJson.getString("name", levelId),
            levelJson.getString("map", "default.tmx"),
            startDateTime,
            playerCompanyId,
            levelJson.getString("description", "")
        );
        level.setDirectory(directory);
        
        // The level's script index must exist before companies are read, because each company
        // index takes its inherited keys from level.getScriptIndex(). Both branches pass the
        // campaign's script keys, and only the first also passes the level's own "script" entry.
        if (levelJson.hasChild("script")){
            JsonValue script = levelJson.get("script");
            level.setScriptIndex(new ScriptIndex(
                "Level",
                directory,
                script,
                "", 
                campaign.getScriptIndex().getAllScriptKeys()
            ));
        }
        else
            level.setScriptIndex(new ScriptIndex(
                "Level",
                directory,
                campaign.getScriptIndex().getAllScriptKeys()
            ));
        
        Array<Company> companies = new Array<Company>();
        
        // A level file without "companies" still gets one company under the player company id,
        // with money 10000 and 100 in the position the JSON branch uses for experience.
        if(!levelJson.hasChild("companies"))
            companies.add(new Company(
                playerCompanyId,
                "Player Company",
                10000,
                100,
                0,
                level.getCompanyLogos(),
                0,
                level.getCompanyBosses()
            ));
        else {
            // Each child of "companies" is keyed by the company id. Its "name" falls back to that
            // id, and money, experience, logo and boss face default to 10000, 0, 0 and 0.
            Iterator<JsonValue> companiesIterator = levelJson.get("companies").iterator();
            while (companiesIterator.hasNext()) {
                JsonValue companyJsonValue = companiesIterator.next();
                
                Company company = new Company(
                    companyJsonValue.name(),
                    companyJsonValue.getString("name", companyJsonValue.name()),
                    companyJsonValue.getInt("money", 10000),
                    companyJsonValue.getInt("experience", 0),
                    companyJsonValue.getInt("logo", 0),
                    level.getCompanyLogos(),
                    companyJsonValue.getInt("boss_face", 0),
                    level.getCompanyBosses()
                );
                
                // The company's script index is set before its goals are read, since each goal
                // script inherits the keys of company.getScriptIndex().
                if (companyJsonValue.hasChild("script")){
                    JsonValue script = companyJsonValue.get("script");
                    company.setScriptIndex(new ScriptIndex(
                        "Company",
                        directory,
                        script,
                        "", 
                        level.getScriptIndex().getAllScriptKeys()
                    ));
                }
                else
                    company.setScriptIndex(new ScriptIndex(
                        "Company",
                        directory,
                        level.getScriptIndex().getAllScriptKeys()
                    ));
                
                companies.add(company);
                
                if (companyJsonValue.hasChild("goals")) {
                    Iterator<JsonValue> goalsIterator = companyJsonValue.get("goals").iterator();
                    while (goalsIterator.hasNext()) {
                        JsonValue goalJsonValue = goalsIterator.next();
                        
                        Goal goal = company.addGoal(
                            goalJsonValue.name(),
                            goalJsonValue.getString("description", ""),
                            goalJsonValue.getBoolean("is_persistant", false)
                        );
                        
                        // When "is_enabled" or "is_visible" is absent, the goal keeps the value
                        // addGoal gave it. "is_completed" can only complete a goal, never reset
                        // one. A goal without a "script" entry keeps whatever index addGoal gave
                        // it.
                        goal.setEnabled(goalJsonValue.getBoolean("is_enabled", goal.isEnabled()));
                        goal.setVisible(goalJsonValue.getBoolean("is_visible", goal.isVisible()));
                        if (goalJsonValue.getBoolean("is_completed", false))
                            goal.complete();
                        
                        if (goalJsonValue.hasChild("script")) {
                            JsonValue script = goalJsonValue.get("script");
                            goal.setScriptIndex(new ScriptIndex(
                                "Goal",
                                directory,
                                script,
                                "", 
                                company.getScriptIndex().getAllScriptKeys()
                            ));
                        }
                    }
                }
            }
        }
        
        // Companies are attached only after every company and its goals are built.
        level.setCompanies(companies);
        
        return level;
    }
}
