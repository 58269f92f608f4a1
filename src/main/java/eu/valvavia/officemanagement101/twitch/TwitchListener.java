/*
 * Turns Twitch chat events into game actions. Messages starting with "!" are checked against an
 * else-if chain of commands, where the first match wins and each command is gated by its own
 * Settings flag: they create, replace or remove CVs, send in-game mail, set chat comments, print
 * character details to the channel, create a rival company, or ask the manager for help text. Join
 * and part events can add or remove CVs automatically, and connection events post status messages
 * to the player company's inbox. Each viewer is keyed by their nick cut to 16 characters, and that
 * key is matched against the twitch ids of map characters, CVs and companies.
 */
package eu.valvavia.officemanagement101.twitch;

import com.badlogic.gdx.math.MathUtils;

import eu.valvavia.officemanagement101.character.CVCharacter;
import eu.valvavia.officemanagement101.character.CharacterStatisticsLoader;
import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.character.Job;
import eu.valvavia.officemanagement101.character.JobsLoader;
import eu.valvavia.officemanagement101.character.Perk;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.settings.Settings;

import org.pircbotx.hooks.ListenerAdapter;
import org.pircbotx.hooks.events.ConnectAttemptFailedEvent;
import org.pircbotx.hooks.events.ConnectEvent;
import org.pircbotx.hooks.events.DisconnectEvent;
import org.pircbotx.hooks.events.JoinEvent;
import org.pircbotx.hooks.events.MessageEvent;
import org.pircbotx.hooks.events.PartEvent;

public class TwitchListener extends ListenerAdapter {

    private MapScreen mapScreen;
    private TwitchManager twitchManager;

    public TwitchListener(MapScreen mapScreen, TwitchManager twitchManager) {
        super();
        this.mapScreen = mapScreen;
        this.twitchManager = twitchManager;
    }

    /**
     * For example, a 20-character nick keeps only its first 16 characters and a shorter nick is
     * returned unchanged, so two nicks sharing their first 16 characters resolve to the same
     * twitch id.
     */
    private String limitName(String name) {
        return name.substring(0, Math.min(name.length(), 16));
    }


    @Override
    public void onMessage(MessageEvent event) {
        // Hiidame alles kui on ! ette
        if (event.getMessage().startsWith("!")) {
            Log.debug("FROM TWITCH: " + event.getUser().getNick() + ": " + event.getMessage());

            // The pattern accepts any message starting with "!cv" in any case, including "!cvxyz".
            // The bot's own messages are skipped.
            if (event.getMessage().matches("(?i:^!CV.*)") && !event.getBot().getUserBot().equals(event.getUser()) && Settings.twitchCommandCVEnabled) {
                // Viewers who already have a character on the map or a company in the level get no
                // CV.
                if (!mapScreen.gameMap.getCharacters().hasTwitchId(limitName(event.getUser().getNick())) && !mapScreen.campaign.getCurrentLevel().companyHasTwitchId(limitName(event.getUser().getNick()))) {

                    boolean remove = false;
                    CVCharacter character = null;

                    // Plain "!cv" builds a level 1 CV with a gender derived from the name.
                    // Something like "!cvfoo" fits neither this branch nor the next, so character
                    // stays null and nothing happens.
                    if (event.getMessage().equalsIgnoreCase("!cv")) {
                        // Create random CV by name
                        String name = limitName(event.getUser().getNick());
                        // Seeding libGDX's shared random with the name's hash makes the drawn
                        // gender the same every time for a given nick. Later draws from that
                        // shared generator also continue from this seed.
                        MathUtils.random.setSeed(name.hashCode());
                        byte gender = (byte) MathUtils.random(0, 1);
                        character =  mapScreen.campaign.getCurrentLevel().getCvCharacters().addWithLevel(name, gender, (byte) 1);
                    } else if (event.getMessage().matches("(?i:^!CV .*)")) {
                        // !CV MALE for example
                        String name = limitName(event.getUser().getNick());
                        MathUtils.random.setSeed(name.hashCode());
                        byte gender = (byte) MathUtils.random(0, 1);
                        Job selectedJob = null;
                        // Words are read left to right. For example, "!cv f dev" sets gender 1 and
                        // selects the job whose id equals "dev" among non-special jobs, if one
                        // exists. A later gender word overrides an earlier one, the last matching
                        // job word wins, and remove, delete or erase stops parsing at once.
                        String[] parts = event.getMessage().split("\\s+");
                        for (String part : parts) {
                            if (part.equalsIgnoreCase("remove") || part.equalsIgnoreCase("delete") || part.equalsIgnoreCase("erase")) {
                                remove = true;
                                break;
                            } else if (part.equalsIgnoreCase("male") || part.equalsIgnoreCase("m")) {
                                gender = 0;
                            } else if (part.equalsIgnoreCase("female") || part.equalsIgnoreCase("f")) {
                                gender = 1;
                            } else {
                                for (Job job : JobsLoader.nonSpecialJobs()) {
                                    if (job.getId().equalsIgnoreCase(part)) {
                                        selectedJob = job;
                                    }
                                }
                            }
                        }
                        // Any earlier CV for this nick is removed first, so the new CV replaces it
                        // instead of sitting beside it.
                        if (!remove) {
                            // Remove old CV, if it exists
                            mapScreen.campaign.getCurrentLevel().getCvCharacters().removeByTwitchId(limitName(event.getUser().getNick()));

                            if (selectedJob == null) {
                                character =  mapScreen.campaign.getCurrentLevel().getCvCharacters().addWithLevel(limitName(event.getUser().getNick()), gender, (byte) 1);
                            } else {
                                character =  mapScreen.campaign.getCurrentLevel().getCvCharacters().addWithJobAndLevel(limitName(event.getUser().getNick()), gender, (byte) 1, selectedJob.getId());
                            }
                        } else {
                            // Remove CV by name
                            character =  mapScreen.campaign.getCurrentLevel().getCvCharacters().removeByTwitchId(limitName(event.getUser().getNick()));
                            remove = true;
                        }
                    }
                    // The twitch id is attached to the CV after it is created, and the in-game
                    // message and the channel notice both follow that.
                    if (character != null && !remove) {
                        mapScreen.getPlayerCompany().messages.addMessage("twitch", "Twitch", T.get("MESSAGE_TWITCH_NEW_EMPLOYEE_CV_ADDED_SUBJECT"),
                                T.get("MESSAGE_TWITCH_NEW_EMPLOYEE_CV_ADDED_TEXT", character.occupation.shortString(), character.toString()));
                        // Twitchi ID ka sisselogitud kasutaja külge
                        character.setTwitchId(limitName(event.getUser().getNick()));
                        event.getChannel().send().message("/me New CV Added: " + character.name);
                    } else if (character != null && remove) {
                        mapScreen.getPlayerCompany().messages.addMessage("twitch", "Twitch", T.get("MESSAGE_TWITCH_EMPLOYEE_CV_REMOVED_SUBJECT"),
                                T.get("MESSAGE_EMPLOYEE_CV_REMOVED", character.occupation.shortString(), character.toString()));
                    }
                }
            } else if (event.getMessage().matches("(?i:^!mail .*)") && Settings.twitchCommandMailEnabled) {
                // Check if we are a real employee. If not, then treat in a special way!
                GameCharacter character = mapScreen.gameMap.getCharacters().getByTwitchId(limitName(event.getUser().getNick()));
                // The offset 6 skips "!mail ", and the pattern guarantees that prefix is present.
                // The title is the whole message unless it is longer than 30 characters; for
                // example, a 40-character message becomes its first 27 characters, trimmed, plus
                // "...", which is at most 30 characters.
                String message = event.getMessage().substring(6).trim();
                String title = new String(message);
                if (title.length() > 30) {
                    title = title.substring(0, 27).trim() + "...";
                }
                // Employees on the map appear as the sender through their character markup; anyone
                // else appears under their truncated nick.
                if (character != null) {
                    event.getChannel().send().message("/me Mail sent by " + character.name);
                    mapScreen.getPlayerCompany().messages.addMessage("twitch", character.getMarkup() , title, message);
                } else {
                    event.getChannel().send().message("/me Mail sent by " + limitName(event.getUser().getNick()));
                    mapScreen.getPlayerCompany().messages.addMessage("twitch", limitName(event.getUser().getNick()) , title, message);
                }
            } else if (event.getMessage().matches("(?i:^!say .*)") && Settings.twitchCommandSayEnabled) {
                // The lookup tries the map character first, then the CV, then the company, and
                // only the first one found gets the comment. Viewers with none of these are
                // ignored. The offset 5 drops "!say ".
                GameCharacter character = mapScreen.gameMap.getCharacters().getByTwitchId(limitName(event.getUser().getNick()));
                if (character != null) {
                    String message = event.getMessage().substring(5).trim();
                    character.setChatComment(message);
                } else {
                    CVCharacter cvCharacter = mapScreen.campaign.getCurrentLevel().getCvCharacters().getByTwitchId(limitName(event.getUser().getNick()));
                    if (cvCharacter != null) {
                        String message = event.getMessage().substring(5).trim();
                        cvCharacter.setChatComment(message);
                    } else {
                        Company company = mapScreen.campaign.getCurrentLevel().getCompanyByTwitchId(limitName(event.getUser().getNick()));
                        if (company != null) {
                            String message = event.getMessage().substring(5).trim();
                            company.setChatComment(message);
                        }
                    }
                }
            } else if ((event.getMessage().matches("(?i:^!bio)") || event.getMessage().matches("(?i:^!bio .*)")) && Settings.twitchCommandBioEnabled) {
                GameCharacter character = mapScreen.gameMap.getCharacters().getByTwitchId(limitName(event.getUser().getNick()));
                if (character != null) {
                    event.getChannel().send().message("/me " + character.name + " biography: " + character.biography.toString());
                } else {
                    CVCharacter cvCharacter = mapScreen.campaign.getCurrentLevel().getCvCharacters().getByTwitchId(limitName(event.getUser().getNick()));
                    if (cvCharacter != null) {
                        event.getChannel().send().message("/me " + cvCharacter.name + " biography: " + cvCharacter.biography.toString());
                    }
                }
            } else if ((event.getMessage().matches("(?i:^!me)") || event.getMessage().matches("(?i:^!me .*)")) && Settings.twitchCommandBioEnabled) {
                GameCharacter character = mapScreen.gameMap.getCharacters().getByTwitchId(limitName(event.getUser().getNick()));
                if (character != null) {
                    // Builds one channel line from the name, main occupation, an optional status,
                    // the wage, every statistic and every perk, joined by "; ". The number of
                    // statistics comes from the loaded character stats.
                    String message = "/me " + character.name + " ";
                    message += "; " + character.getMainOccupation().toString();
                    if (character.getStatusMessage() != null && !character.getStatusMessage().isEmpty()) {
                        message += "; " + character.getStatusMessage();
                    }
                    message += "; Wage: " + character.getWageString();
                    for (int i = 0; i < CharacterStatisticsLoader.getCharStats().length; i++) {
                        message += "; " + character.getStatName(i) + ": " + character.getStatString(i);
                    }
                    for (Perk perk : character.getPerks()) {
                        message += "; " + perk.toString();
                    }
                    event.getChannel().send().message(message);
                } else {
                    CVCharacter cvCharacter = mapScreen.campaign.getCurrentLevel().getCvCharacters().getByTwitchId(limitName(event.getUser().getNick()));
                    if (cvCharacter != null) {
                        String message = "/me " + cvCharacter.name + " ";
                        message += "; " + cvCharacter.occupation.toString();
                        message += "; Wage: " + cvCharacter.getWageString();
                        // The CV branch counts its statistics from the CV stats list instead of
                        // the character stats list, and it has no status part.
                        for (int i = 0; i < CharacterStatisticsLoader.getCvStats().length; i++) {
                            message += "; " + cvCharacter.getStatName(i) + ": " + cvCharacter.getStatString(i);
                        }
                        for (Perk perk : cvCharacter.getPerks()) {
                            message += "; " + perk.toString();
                        }
                        event.getChannel().send().message(message);
                    }

                }
            } else if ((event.getMessage().matches("(?i:^!company)") || event.getMessage().matches("(?i:^!company .*)")) && Settings.twitchCommandCompanyEnabled) {
                // Kui on company tegemist, siis eemaldame CV kuskil failis igaks juhuks. Ehk company on peamine, CVst ei tule midagi!
                mapScreen.campaign.getCurrentLevel().getCvCharacters().removeByTwitchId(limitName(event.getUser().getNick()));

                GameCharacter character = mapScreen.gameMap.getCharacters().getByTwitchId(limitName(event.getUser().getNick()));
                // A company is made only for viewers who are not on the map and do not already own
                // one. An existing owner gets no reply.
                if (character == null) {
                    // Do company here

                    try {
                        Company company = null;

                        company = mapScreen.campaign.getCurrentLevel().getCompanyByTwitchId(limitName(event.getUser().getNick()));
                        if (company == null) {
                            // The new company uses the nick as both its name arguments and as its
                            // twitch id. setupVariables gives it the screen, map, logos and bosses
                            // before init is called, and only then is the creation announced in
                            // the channel and the inbox.
                            company = mapScreen.campaign.getCurrentLevel().addCompany(limitName(event.getUser().getNick()), limitName(event.getUser().getNick()));
                            company.setTwitchId(limitName(event.getUser().getNick()));
                            company.setupVariables(mapScreen, mapScreen.gameMap, mapScreen.campaign.getCurrentLevel().getCompanyLogos(), mapScreen.campaign.getCurrentLevel().getCompanyBosses());
                            company.init();
                            event.getChannel().send().message("/me New Company created: " + company.name);
                            mapScreen.getPlayerCompany().messages.addMessage("twitch", "Twitch", T.get("MESSAGE_TWITCH_NEW_COMPANY_ADDED_SUBJECT"),
                                    T.get("MESSAGE_TWITCH_NEW_COMPANY_ADDED_TEXT", company.getName()));
                        }
                    } catch (Exception ex) {
                        Log.debug("Twitch company creation failed for " + limitName(event.getUser().getNick()) + ": " + ex);
                    }
                }
            } else if ((event.getMessage().matches("(?i:^!help)") || event.getMessage().matches("(?i:^!help .*)")) && Settings.twitchCommandHelpEnabled) {
                // Only the exact word "!help" gets the help text; "!help foo" matches the branch
                // but does nothing.
                if (event.getMessage().equalsIgnoreCase("!help")) {
                    twitchManager.commandHelp(event.getChannel());
                }
            }

        }

    }

    @Override
    public void onJoin(JoinEvent event) {
        // Uses the same checks and the same name-seeded gender as plain "!cv", so a CV added on
        // join has the gender that command would give that viewer. Unlike the "!cv" path, the bot
        // is excluded here by comparing the joining user, not a message sender.
        if (Settings.twitchAutoAddCVs && !event.getBot().getUserBot().equals(event.getUser()) && !mapScreen.gameMap.getCharacters().hasTwitchId(limitName(event.getUser().getNick())) && !mapScreen.campaign.getCurrentLevel().companyHasTwitchId(limitName(event.getUser().getNick()))) {
            // Create random CV by name
            String name = limitName(event.getUser().getNick());
            MathUtils.random.setSeed(name.hashCode());
            byte gender = (byte) MathUtils.random(0, 1);
            // Make CV out of it
            CVCharacter character;
            character =  mapScreen.campaign.getCurrentLevel().getCvCharacters().addWithLevel(name, gender, (byte) 1);
            if (character != null) {
                mapScreen.getPlayerCompany().messages.addMessage("twitch", "Twitch", T.get("MESSAGE_TWITCH_NEW_EMPLOYEE_CV_ADDED_SUBJECT"),
                        T.get("MESSAGE_NEW_EMPLOYEE_CV_ADDED", character.occupation.shortString(), character.toString()));
                // Twitchi ID ka sisselogitud kasutaja külge
                character.setTwitchId(limitName(event.getUser().getNick()));
                event.getChannel().send().message("/me New CV autoadded for " + character.name);
            }
        }
    }

    @Override
    public void onPart(PartEvent event) {
        // Only the CV list is touched, so a leaving viewer keeps any map character or company. A
        // viewer with no CV leaves no message.
        if (Settings.twitchAutoRemoveCVs && !event.getBot().getUserBot().equals(event.getUser())) {
            // Remove the leaving user's CV
            CVCharacter character;
            character =  mapScreen.campaign.getCurrentLevel().getCvCharacters().removeByTwitchId(limitName(event.getUser().getNick()));
            if (character != null) {
                mapScreen.getPlayerCompany().messages.addMessage("twitch", "Twitch", T.get("MESSAGE_TWITCH_EMPLOYEE_CV_REMOVED_SUBJECT"),
                        T.get("MESSAGE_EMPLOYEE_CV_REMOVED", character.occupation.shortString(), character.toString()));
            }
        }
    }


    @Override
    public void onConnect(ConnectEvent event) {
        // Connected to twitch
        if (mapScreen != null) {
            mapScreen.getPlayerCompany().messages.addMessage("twitch", "Twitch", T.get("MESSAGE_TWITCH_CHAT_CONNECTED_SUBJECT"),
                            T.get("MESSAGE_TWITCH_CHAT_CONNECTED_TEXT"));
        }
    }


    @Override
    public void onDisconnect(DisconnectEvent event) {
        // Disconnected from twitch!
        if (mapScreen != null) {
            mapScreen.getPlayerCompany().messages.addMessage("twitch", "Twitch", T.get("MESSAGE_TWITCH_CHAT_DISCONNECTED_SUBJECT"),
                    T.get("MESSAGE_TWITCH_CHAT_DISCONNECTED_TEXT"));
        }
    }

    @Override
    public void onConnectAttemptFailed(ConnectAttemptFailedEvent event) {
        // Connection to twitch failed!
        if (mapScreen != null) {
            // A failed attempt is filed under the "fail" category, while connect and disconnect
            // messages use "twitch".
            mapScreen.getPlayerCompany().messages.addMessage("fail", "Twitch", T.get("MESSAGE_TWITCH_CHAT_CONNECTION_FAILED_SUBJECT"),
                    T.get("MESSAGE_TWITCH_CHAT_CONNECTION_FAILED_TEXT"));
        }
    }

}
