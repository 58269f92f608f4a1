package eu.valvavia.officemanagement101.file;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;

import eu.valvavia.officemanagement101.campaign.Campaign;
import eu.valvavia.officemanagement101.campaign.Level;
import eu.valvavia.officemanagement101.expansions.Mod;
import eu.valvavia.officemanagement101.expansions.ModsLoader;

/**
 * A file handle resolver for the FileManager's AssetManager.
 * Makes it easy to get files inside Zip/.omd files
 */
public class SmartFileHandleResolver implements FileHandleResolver {
    
    /**
     * Extra search roots; when one is null, that step is skipped.
     */
    private Campaign campaign;
    private Level level;
    
    public void setVariables(Campaign campaign, Level level){
        this.campaign = campaign;
        this.level = level;
    }
    
    /**
     * Resolves short names to fill out the first part of a complete zip
     * definition. This makes things quicker by allowing short names.
     * For example: Handle = game.omd:resources/images/pic1.png
     * Instead of: Handle = Gdx.files.internal("data/game.omd").child("resources/images/pic1.png")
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
    @Override
    public FileHandle resolve(String fileName){
        // A Windows "C:\..." path is returned as-is. Without this check, the ':' after the drive
        // letter would be read as an archive separator. Only the backslash form matches.
        if(FileManager.SYSTEM_IS_WINDOWS && fileName.trim().matches(
                "^[a-zA-Z]:\\\\.+")){ //Is absolute
            return Gdx.files.absolute(fileName);
        }
        if(fileName.contains(":")){ //Archive file
            // Split on the first ':' only: "game.omd:res/a.png" gives archive "game.omd" and entry
            // "res/a.png".
            String[] fileParts = fileName.split(":", 2);
            ArchiveFileHandle archiveFileHandle = new ArchiveFileHandle(fileParts[0], fileParts[1]);
            // An exact archive hit wins. Otherwise the archive part is dropped and the entry path
            // is searched as a plain path; other mods are skipped when the archive itself is in
            // mods/ or expansions/, e.g. "mods/pack.zip:campaigns/index.json".
            if(archiveFileHandle.exists()){
                return archiveFileHandle;
            }else if(!fileName.toLowerCase().startsWith("mods/") && 
                     !fileName.toLowerCase().startsWith("expansions/")){
                
                // Enabled mods are tried in getEnabled() order, and the first existing file wins.
                for(Mod mod : ModsLoader.getEnabled()){
                    FileHandle fileHandle = resolveFile(mod.getDirectoryPath() + fileParts[1]);
                    if(fileHandle.exists()){
                        return fileHandle;
                    }
                }
            }
            // The level is checked before the campaign, so a level's file takes precedence over
            // the campaign's.
            if(level != null){
                FileHandle fileHandle = resolveFile(level.getDirectory() + fileParts[1]);
                if(fileHandle.exists()){
                    return fileHandle;
                }
            }
            if(campaign != null){
                FileHandle fileHandle = resolveFile(campaign.getDirectory() + fileParts[1]);
                if(fileHandle.exists()){
                    return fileHandle;
                }
            }
            // Last fallback; it may return a handle that does not exist, but never null.
            return resolveFile(fileParts[1]);
        }else{ //Not an archive file
            if(!fileName.toLowerCase().startsWith("mods/") && 
               !fileName.toLowerCase().startsWith("expansions/")){
                
                for(Mod mod : ModsLoader.getEnabled()){
                    FileHandle fileHandle = resolveFile(mod.getDirectoryPath() + fileName);
                    if(fileHandle.exists()){
                        return fileHandle;
                    }
                }
            }
            if(level != null){
                FileHandle fileHandle = resolveFile(level.getDirectory() + fileName);
                if(fileHandle.exists()){
                    return fileHandle;
                }
            }
            if(campaign != null){
                FileHandle fileHandle = resolveFile(campaign.getDirectory() + fileName);
                if(fileHandle.exists()){
                    return fileHandle;
                }
            }
            return resolveFile(fileName);
        }
    }
    
    /**
     * Tries, in order: an explicit archive spec, a local file, an entry in the local
     * data/game.omd, and finally an internal handle, which may not exist.
     */
    private FileHandle resolveFile(String fileName){
        if(fileName.contains(":")){ //Archive file
            String[] fileParts = fileName.split(":", 2);
            ArchiveFileHandle archiveFileHandle = new ArchiveFileHandle(fileParts[0], fileParts[1]);
            if(archiveFileHandle.exists()){
                return archiveFileHandle;
            }
        }
        if(Gdx.files.local(fileName).exists()){ //If local exists then use it
            return Gdx.files.local(fileName);
        }
        // game.omd is only looked for as a local file.
        if(Gdx.files.local("data/game.omd").exists()){ //archive exists
            ArchiveFileHandle file = new ArchiveFileHandle("data/game.omd", fileName);
            if(file.exists()){
                return file;
            }
        }
        return Gdx.files.internal(fileName);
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
    public FileHandle resolve(String fileName, String directory, String archiveExtension){
        
        boolean nullOrEmptyArchiveExtension = false;
        boolean nullOrEmptyDirectory = false;
        
        if(archiveExtension == null){ //If extension is null or empty, skip searching for archived
            nullOrEmptyArchiveExtension = true;
        }else if(archiveExtension.equals("")){
            nullOrEmptyArchiveExtension = true;
        }
        if(directory == null){
            nullOrEmptyDirectory = true;
        }else if(directory.equals("")){
            nullOrEmptyDirectory = true;
        }
        if(!nullOrEmptyArchiveExtension && !nullOrEmptyDirectory){
            // A local extracted directory wins over the archive. For directory "campaign1",
            // extension "omd" and file "a.json", the order is local "campaign1/a.json", then
            // "a.json" inside "campaign1.omd", then resolve("campaign1/a.json").
            if(Gdx.files.local(directory + "/" + fileName).exists()){ //If local exists then use it
                return Gdx.files.local(directory + "/" + fileName);
            }
            // The archive path goes through the full single-argument resolve, so it is itself
            // looked up in mods, the level and the campaign.
            if(resolve(directory + "." + archiveExtension).exists()){
                ArchiveFileHandle file = new ArchiveFileHandle(resolve(directory + "." + archiveExtension), fileName);
                if(file.exists()){
                    return file;
                }
            }
            return resolve(directory + "/" + fileName);
        }else if(nullOrEmptyDirectory){ //Extension not checked because one of the paths are always checked regardless if the extension is empty or null
            return resolve(fileName);
        }else{
            return resolve(directory + "/" + fileName);
        }
    }
    
}
