package eu.valvavia.officemanagement101.i18n;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;

import eu.valvavia.officemanagement101.campaign.Campaign;
import eu.valvavia.officemanagement101.datetime.GameDate;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.expansions.Mod;
import eu.valvavia.officemanagement101.expansions.ModsLoader;
import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.settings.Settings;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Retrieve localized texts and reformat dates, times and numbers.
 *
 * The main functions from this class are {@link #get(String, Object...)} for translation
 * and {@link #getNumber(long)}, {@link #getDateTime(Date)}, {@link #getDate(Date)} and {@link #getTime(Date)} for
 * localised formatting.
 */
public final class T {

    /**
     * English is always first and is the fallback locale at the end of setLocale(Locale).
     */
    private static Array<Locale> locales = new Array<Locale>(new Locale[]{Locale.ENGLISH});
    private static Locale currentLocale;
    private static I18NBundle mainBundle;
    private static I18NBundle campaignBundle;
    private static ObjectMap<String, I18NBundle> modBundles;
    private static String campaignBundleFilename;

    private static NumberFormat numberFormat;
    private static DateFormat dateFormat;
    private static DateFormat timeFormat;
    private static DateFormat dateTimeFormat;

    /**
     * Initialise the formatter
     */
    public T() {
        // All state is static. Constructing only sets the locale from Settings.
        setLocale();
    }

    /**
     * Load supported locales from JSON
     */
    private static void loadLocales() {
        // Rebuilt on every setLocale, so repeated calls don't pile up entries.
        locales = new Array<Locale>(new Locale[]{Locale.ENGLISH});
        FileHandle localesFileHandle = FileManager.getFileHandle("data/i18n/locales.json");
        if (localesFileHandle.exists()) {
            addLocaleFromJson(new JsonReader().parse(localesFileHandle));
        }

        // Mod locales are appended after the base ones, keeping their order. That order is what
        // getLanguageCode indexes.
        for (Mod mod : ModsLoader.getEnabled()) {
            FileHandle modFileHandle = FileManager.getFileHandle(mod.getDirectoryPath() + "i18n/locales.json");
            if (modFileHandle.exists()) {
                addLocaleFromJson(new JsonReader().parse(modFileHandle));
            }
        }
    }

    /**
     * Add new locale from Json
     */
    private static void addLocaleFromJson(JsonValue json) {
        // Entries without "language" are skipped. Duplicates are compared with equals.
        for (JsonValue localeJson : json) {
            if (localeJson.has("language") && localeJson.has("country")) {
                Locale locale = new Locale(localeJson.getString("language"), localeJson.getString("country"));
                if (!locales.contains(locale, false)) {
                    locales.add(locale);
                }
            } else if (localeJson.has("language")) {
                Locale locale = new Locale(localeJson.getString("language"));
                if (!locales.contains(locale, false)) {
                    locales.add(locale);
                }
            }
        }
    }

    /**
     * Set default or game defined Locale
     */
    public static Locale setLocale() {
        return setLocale(Settings.language);
    }

    /**
     * Set Locale from string, eg from Settings
     *
     * @param locale Locale string in format: {language}[_{country}[_{variant}]]
     * @see {@link Locale#Locale(String, String, String)}
     */
    public static Locale setLocale(String locale) {
        // The -1 limit keeps empty trailing parts, so "en_" gives language "en" with an empty
        // country. A third part starting with "#" is a script suffix as printed by
        // Locale.toString, e.g. "sr_RS_#Latn", and is dropped. Parts after the third are ignored.
        String[] parts = locale.split("_", -1);
        if (parts.length == 1) {
            return setLocale(new Locale(parts[0]));
        } else if (parts.length == 2 || (parts.length == 3 && parts[2].startsWith("#"))) {
            return setLocale(new Locale(parts[0], parts[1]));
        } else {
            return setLocale(new Locale(parts[0], parts[1], parts[2]));
        }
    }

    /**
     * Set Locale from {@link Locale} object
     *
     * @param locale Locale
     */
    public static synchronized Locale setLocale(Locale locale) {
        //Get which locales are defined
        loadLocales();
        //Check if locale is defined
        currentLocale = null;
        for (Locale definedLocale : locales) {
            if (definedLocale.equals(locale)) {
                currentLocale = locale;
                break;
            }
        }

        //If language and country not defined, check if only language is equal
        if (currentLocale == null) {
            // A language-only match keeps the requested locale, e.g. en_GB with only "en" defined
            // stays en_GB.
            for (Locale definedLocale : locales) {
                if (definedLocale.getLanguage().equals(locale.getLanguage())) {
                    currentLocale = locale;
                    break;
                }
            }
        }

        //If locale is not defined then use fallback
        if (currentLocale == null) {
            currentLocale = locales.first();
        }

        FileHandle fileHandle = FileManager.getFileHandle("data/i18n/main.properties");
        // Bundles take the base path without extension, e.g. "data/i18n/main", and pick
        // main_xx.properties for the locale.
        mainBundle = I18NBundle.createBundle(fileHandle.sibling(fileHandle.nameWithoutExtension()), currentLocale);

        // Reloads the campaign bundle in the new locale.
        if (campaignBundleFilename != null && !campaignBundleFilename.trim().equals("")) {
            //read current campaign bundle
            FileHandle campaignFileHandle = FileManager.getFileHandle(campaignBundleFilename);
            if (campaignFileHandle.exists()) {
                campaignBundle = I18NBundle.createBundle(campaignFileHandle.sibling(campaignFileHandle.nameWithoutExtension()), currentLocale);
            }
        }

        // Rebuilt per locale, keyed by mod id. The file is named after the id.
        modBundles = new ObjectMap<String, I18NBundle>();
        for (Mod mod : ModsLoader.getEnabled()) {
            FileHandle modFileHandle = FileManager.getFileHandle(mod.getDirectoryPath() + "i18n/" + mod.getId() + ".properties");
            if (modFileHandle.exists()) {
                modBundles.put(mod.getId(), I18NBundle.createBundle(modFileHandle.sibling(modFileHandle.nameWithoutExtension()), currentLocale));
            }
        }

        // Integer formatter, so getNumber(double) rounds half-even, e.g. 2.5 gives "2".
        numberFormat = NumberFormat.getIntegerInstance(currentLocale);
        dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, getLocale());
        dateFormat = DateFormat.getDateInstance(DateFormat.FULL, getLocale());
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, getLocale());

        return currentLocale;
    }

    /**
     * Set bundle for current campaign
     */
    public static void setCampaign(Campaign campaign) {
        // The path is kept so a later setLocale reloads this campaign in the new locale.
        campaignBundleFilename = campaign.getDirectory() + campaign.getLocalizationFilename() + ".properties";
    	FileHandle fileHandle = FileManager.getFileHandle(campaignBundleFilename);
    	if (fileHandle.exists()) {
            // load current campaign bundle
    		campaignBundle = I18NBundle.createBundle(fileHandle.sibling(fileHandle.nameWithoutExtension()), currentLocale);
        } else {
            campaignBundle = null;
        }
    }

    /**
     * Remove campaign bundle
     */
    public static void clearCampaign() {
    	campaignBundleFilename = null;
    	campaignBundle = null;
    }

    /**
     * Translate a text key and format it with arguments. Synchronized: the Twitch and characters
     * threads translate too, and the bundles' formatters are not thread-safe.
     *
     * @param text      text key to translate. Can contain arguments using {} notation
     * @param objects   objects to embed into format; game dates and times are converted to strings
     */
    public static synchronized String get(String text, Object... objects) {
        // Replaces entries in the caller's array in place, so game dates are embedded by their own
        // toString.
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof GameDateTime) {
                objects[i] = ((GameDateTime) objects[i]).toString();
            } else if (objects[i] instanceof GameDate) {
                objects[i] = ((GameDate) objects[i]).toString();
            }
        }

        //Check mod translations
        for (Mod mod : ModsLoader.getEnabled()) {
            // Enabled mods are checked in ModsLoader order and the first hit wins. After them
            // comes the campaign, then main.
            if (modBundles != null && modBundles.containsKey(mod.getId())) {
                // With no arguments get() returns the text as stored, so braces and apostrophes
                // are left untouched.
                if (objects.length == 0) {
                    try {
                        return modBundles.get(mod.getId()).get(text);
                    }
                    catch (MissingResourceException e) { /* ignored */ }
                }
                else {
                    try {
                        return modBundles.get(mod.getId()).format(text, objects);
                    }
                    catch (MissingResourceException e) { /* ignored */ }
                }
            }
        }

        //If campaign then check campaign translations first
        if (campaignBundle != null) {
            if (objects.length == 0) {
                try {
                    return campaignBundle.get(text);
                }
                catch (MissingResourceException e) { /* ignored */ }
            }
            else {
                try {
                    return campaignBundle.format(text, objects);
                }
                catch (MissingResourceException e) { /* ignored */ }
            }
        }

        //If not found in campaign or no campaign then check main translations
        if (mainBundle == null) {
            // Only before the first setLocale: returns the key unformatted.
            return text;
        }

        if (objects.length == 0) {
            try {
                return mainBundle.get(text);
            }
            catch (MissingResourceException e) { /* ignored */ }
        }
        else {
            try {
                return mainBundle.format(text, objects);
            }
            catch (MissingResourceException e) { /* ignored */ }
        }

        // A missing key is formatted as its own text, e.g. get("Hi {0}", "Bob") gives "Hi Bob".
        // MessageFormat treats apostrophes as quotes here.
        return MessageFormat.format(text, objects);
    }

    /**
     * Number formatter, integer value
     *
     * @return localised number
     */
    public static synchronized String getNumber(long number) {
        if (numberFormat != null) {
            return numberFormat.format(number);
        } else {
            // Used until setLocale has created the formatter.
            return Long.toString(number);
        }
    }

    /**
     * Number formatter, integer value
     *
     * @return localised number
     */
    public static synchronized String getNumber(double number) {
        if (numberFormat != null) {
            return numberFormat.format(number);
        } else {
            return Double.toString(number);
        }
    }

    /**
     * Date and time formatter
     *
     * @return date and time
     */
    public static String getDateTime(Date date) {
        if (date == null) return "";
        // Shared DateFormat instances are not thread-safe, so format from one thread.
        return dateTimeFormat.format(date);
    }


    /**
     * Date formatter
     *
     * @return date
     */
    public static String getDate(Date date) {
        if (date == null) return "";
        return dateFormat.format(date);
    }

    /**
     * Time formatter
     *
     * @return time
     */
    public static String getTime(Date date) {
        if (date == null) return "";
        return timeFormat.format(date);
    }

    /**
     * Get current Locale
     *
     * @return Locale
     */
    public static Locale getLocale() {
        return currentLocale;
    }

    /**
     * Get current language name
     * @return name of current tranlations language
     */
    public static String getCurrentLanguage(){
        // The language name is in its own language, with the first letter upper-cased, e.g.
        // "français" gives "Français".
        String language = currentLocale.getDisplayLanguage(currentLocale);
        return language.substring(0, 1).toUpperCase() + language.substring(1);
    }


    /**
     * Get language code for the given language index
     *
     * @param languageIndex index of the locale
     */
    public static String getLanguageCode(int languageIndex){
        // Index follows the locale order: English, then the base JSON, then mods. An index outside
        // that range throws.
        return locales.get(languageIndex).getLanguage();
    }

    /**
     * Get list of all supported Locales
     *
     * @return list of all supported Locales
     */
    public static Locale[] getAllLocales() {
        return locales.toArray();
    }

    /**
     * Get name of the class calling the translations
     *
     * @return class name
     */
    private static String getCallerClassName() {
        StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
        String callerClassName = null;
        for (int i=1; i<stElements.length; i++) {
            StackTraceElement ste = stElements[i];
            if (!ste.getClassName().equals(T.class.getName()) && ste.getClassName().indexOf("java.lang.Thread") != 0) {
                if (callerClassName == null) {
                    callerClassName = ste.getClassName();
                } else if (!callerClassName.equals(ste.getClassName())) {
                    return ste.getClassName();
                }
            }
        }
        return null;
    }

}
