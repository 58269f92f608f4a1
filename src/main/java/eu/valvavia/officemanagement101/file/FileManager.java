package eu.valvavia.officemanagement101.file;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;

import eu.valvavia.officemanagement101.campaign.Campaign;
import eu.valvavia.officemanagement101.campaign.Level;

/**
 * An easy to use file manager using LibGDX's AssetManager
 */
public final class FileManager {
    
    /**
     * These flags are read once, at class load, from "os.name".
     */
    static final boolean SYSTEM_IS_MAC = System.getProperty("os.name").contains("Mac");
    static final boolean SYSTEM_IS_WINDOWS = System.getProperty("os.name").contains("Windows");
    static final boolean SYSTEM_IS_LINUX = System.getProperty("os.name").contains("Linux");
    
    /**
     * Both are static and shared by every instance. load, get, update and clear use assetManager
     * without a null check, so a FileManager must be constructed first.
     */
    private static AssetManager assetManager;
    private static SmartFileHandleResolver resolver;
    
    /**
     * Default FileManager constructor
     */
    public FileManager(){
        // A new resolver has no campaign or level, so variables set earlier through setVariables
        // are lost. Call setVariables again after construction.
        resolver = new SmartFileHandleResolver();
        // Disposing the previous manager unloads every asset it held.
        if(assetManager != null){
            //Unload previous assets
            assetManager.dispose();
        }
        assetManager = new AssetManager(resolver);
    }
    
    public static void setVariables(Campaign campaign, Level level){
        // Created lazily so that setVariables and getFileHandle work before any FileManager is
        // constructed.
        if(resolver == null){
            resolver = new SmartFileHandleResolver();
        }
        resolver.setVariables(campaign, level);
    }
    
    /**
     * Adds the specified resource to the {@link AssetManager}'s
     * loading list. The actual loading then needs to be triggered via
     * {@link AssetManager#update()} or
     * {@link AssetManager#finishLoading()}.
     * 
     * @param fileName
     *            the file name
     * @param type
     *            the asset class
     */
    public static void load(String fileName, Class<?> type) {
        assetManager.load(fileName, type);
    }
    
    /**
     * Returns the resource file
     * 
     * @param fileName
     *            the file name
     * @param type
     *            the asset class
     */
    public static <T> T get(String fileName, Class<T> type) {
        // finishLoading blocks until everything queued is loaded, not only this file.
        if(!assetManager.isLoaded(fileName, type)){
            load(fileName, type);
            assetManager.finishLoading();
        }
        return assetManager.get(fileName, type);
    }
    
    /**
     * Resolves short names to fill out the first part of a complete zip
     * definition. This makes things quicker by allowing short names.
     * For example: Handle = game.omd:resources/images/pic1.png
     * Instead of: Handle = data/game.omd:resources/images/pic1.png
     * Relative resolving order:
     *     Mod(s) folder(s) (if the path doesn't specifically start with Mods/ or Expansions/)
     *     Level's campaign directory (e.g: campaign50/)
     *     Campaign directory (e.g: campaign1/) if not in level
     *     Local > Internal
     * If the file isn't found return the the relative zip or just the local filename 
     *     (with FileHandle resolving order)
     * 
     * @param fileName The string representation of the file with or without the zip definition prefix
     * @return a file handle resolved with all it required prefixes
     */
    public static FileHandle getFileHandle(String fileName){
        if(resolver == null){
            resolver = new SmartFileHandleResolver();
        }
        return resolver.resolve(fileName);
    }
    
    /**
     * Create a FileHandle of a file inside a Zip archive
     *     Will try and resolve in the following order:
     *     local(directory + "/" + fileName)
     *     resolve(directory + "." + archiveExtension) + fileName     (in archive)
     *     resolve(directory + "/" + fileName)
     * If the directory or the extension is null or empty, only resolve is used.
     * 
     * @param fileName The file inside the archive or the directory
     * @param directory The directory, or the path of the archive without its extension
     * @param archiveExtension The extension of the archive without the leading dot
     * @return a file handle resolved with all it required prefixes
     */
    public static FileHandle getFileHandle(String fileName, String directory, String archiveExtension){
        if(resolver == null){
            resolver = new SmartFileHandleResolver();
        }
        return resolver.resolve(fileName, directory, archiveExtension);
    }
    
    /**
     * This method should be called from the
     * main loop of your application.
     * 
     * @return true, if all assets have been fully loaded
     */
    public static boolean update() {
        return assetManager.update();
    }
    
    /**
     * Removes all assets and unmanages them.
     */
    public static void clear(){
        assetManager.clear();
    }
    
    /**
     * Released all resources of all assets and the {@link AssetManager} itself.
     */
    public static void dispose(){
        if(assetManager != null){
            assetManager.dispose();
            // After this, load, get, update and clear throw NullPointerException until a new
            // FileManager is constructed.
            assetManager = null;
        }
    }
    
}
