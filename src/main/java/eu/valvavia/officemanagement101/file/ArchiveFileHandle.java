/*
 * Represents a file that is either an entry inside a zip archive or, when no archive handle is
 * set, an ordinary libGDX file. Each override checks zipFileHandle first. When it is set, the
 * override opens a new ZipFile on the archive and looks up the stored path with backslashes turned
 * into forward slashes; otherwise it defers to FileHandleStream. list and sibling return new
 * handles that share the same archive handle. path joins the archive path and the entry path with
 * a colon.
 */
package eu.valvavia.officemanagement101.file;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.files.FileHandleStream;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.StreamUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ArchiveFileHandle extends FileHandleStream {
    public static final String DEFAULT_ARCHIVE_EXTENSION = ".zip";
    /**
     * Archive that holds the entry; null makes every override fall back to the superclass.
     */
    private FileHandle zipFileHandle;
    
    /**
     * Creates a new "ArchiveFileHandle"
     * 
     * @param path The internal path within the game.omd or a .zip file.
     * Without the drive letter or the file extension.
     */
    public ArchiveFileHandle(String path){
        // The cast selects the String overload, so no archive is set and the handle behaves as a
        // plain file.
        this((String) null, path);
    }
    
    /**
     * Creates a new "ArchiveFileHandle"
     * 
     * @param zipPath The path to the zip file (relative: local > internal)
     * @param path The internal path within the game.omd or a .zip file
     * without the Zip file path, the drive letter of the zip file or the file extension.
     */
    public ArchiveFileHandle(String zipPath, String path){
        // A path of "\", "/" or "." (after trimming) becomes the empty path, which the zip
        // branches treat as the archive root.
        super((path.trim().equals("\\") || path.trim().equals("/") || path.trim().equals(".") ? "" : path));
        if(zipPath != null){
            // A local copy of the archive takes precedence; otherwise the internal handle is used,
            // even if it does not exist.
            if(Gdx.files.local(zipPath).exists()){
                setZipFileHandle(Gdx.files.local(zipPath));
            }else{
                setZipFileHandle(Gdx.files.internal(zipPath));
            }
        }
    }
    
    /**
     * Creates a new "ArchiveFileHandle"
     * 
     * @param zipHandle The file handle of the zip file
     * @param path The internal path within the game.omd or a .zip file
     * without the Zip file path, the drive letter of the zip file or the file extension.
     */
    public ArchiveFileHandle(FileHandle zipHandle, String path){
        super((path.trim().equals("\\") || path.trim().equals("/") || path.trim().equals(".") ? "" : path));
        if(zipHandle != null){
            setZipFileHandle(zipHandle);
        }
    }
    
    @Override
    public InputStream read(){
        if(zipFileHandle != null){
            try{
                final ZipFile zf = new ZipFile(zipFileHandle.file());
                // Zip entry names use '/', so "images\pic.png" is looked up as "images/pic.png".
                ZipEntry entry = zf.getEntry(file.getPath().replace('\\', '/'));
                if(entry == null){
                    StreamUtils.closeQuietly(zf);
                    throw new GdxRuntimeException("Couldn't find '" + file.toString() + "' in archive: " + zipFileHandle.toString());
                }
                // The returned stream reads from zf, so zf is closed when the stream is closed.
                return new FilterInputStream(zf.getInputStream(entry)){
                    @Override
                    public void close() throws IOException{
                        try{
                            super.close();
                        }finally{
                            zf.close();
                        }
                    }
                };
            }catch(IOException ex){
                throw new GdxRuntimeException("Error reading '" + file.toString() + "' in archive: " + zipFileHandle.toString(), ex);
            }
        }
        return super.read();
    }
    
    @Override
    public boolean exists(){
        if(zipFileHandle != null){
            // The root (empty trimmed path) counts as existing without opening the archive.
            if(file.getPath().trim().equals("")){
                return true;
            }
            try{
                ZipFile zipFile = new ZipFile(zipFileHandle.file());
                ZipEntry entry = zipFile.getEntry(file.getPath().replace('\\', '/'));
                if(entry != null){
                    StreamUtils.closeQuietly(zipFile);
                    return true;
                }else{
                    StreamUtils.closeQuietly(zipFile);
                    return false;
                }
            }catch(IOException ex){
                // An archive that cannot be opened is reported as not containing the entry rather
                // than raising an error.
                return false;
            }
        }
        return super.exists();
    }
    
    @Override
    public boolean isDirectory(){
        if(zipFileHandle != null){
            if(file.getPath().equals("")){
                return true;
            }
            try{
                ZipFile zipFile = new ZipFile(zipFileHandle.file());
                String path = file.getPath().replace('\\', '/');
                ZipEntry entry = zipFile.getEntry(path);
                // Zip directory entries carry a trailing '/', so the exact name is tried first and
                // then the name with a slash added; e.g. "images" is found as "images/". A folder
                // that appears only as a prefix of file entries, with no entry of its own, is not
                // reported as a directory.
                if(entry != null && entry.isDirectory()){
                    StreamUtils.closeQuietly(zipFile);
                    return true;
                }
                if(!path.endsWith("/") && !path.equals("")){
                    path += "/";
                }
                entry = zipFile.getEntry(path);
                if(entry != null && entry.isDirectory()){
                    StreamUtils.closeQuietly(zipFile);
                    return true;
                }else{
                    StreamUtils.closeQuietly(zipFile);
                    return false;
                }
            }catch(IOException ex){
                return false;
            }
        }
        return super.isDirectory();
    }
    
    @Override
    public FileHandle[] list(){
        if(zipFileHandle != null){
            // A non-directory or an unreadable archive yields an empty array, not null.
            if(isDirectory()){
                try{
                    Array<FileHandle> files = new Array<FileHandle>(FileHandle.class);
                    String path = file.getPath().replace('\\', '/');
                    // The trailing '/' stops "img" from matching "images/..."; the root keeps an
                    // empty prefix, so every entry is a candidate.
                    if(!path.endsWith("/") && !path.equals("")){
                        path += "/";
                    }
                    ZipFile zf = new ZipFile(zipFileHandle.file());
                    Enumeration zipEntries = zf.entries();
                    while(zipEntries.hasMoreElements()){
                        ZipEntry entry = (ZipEntry) zipEntries.nextElement();
                        if(entry != null){
                            if(entry.getName().startsWith(path) && !entry.getName().equals(path)){
                                String child = entry.getName().substring(path.length());
                                if(child.endsWith("/")){ //If directory, remove trailing /
                                    child = child.substring(0, child.length() - 1);
                                }
                                // Counts the slashes left in the child name, and only entries with
                                // none (direct children) are kept. With prefix "res/": "res/a.png"
                                // gives "a.png" and is kept; "res/sub/" gives "sub" and is kept;
                                // "res/sub/b.png" gives "sub/b.png", count 1, and is skipped.
                                int lastIndex = 0;
                                int count = 0;
                                while(lastIndex != -1){
                                    lastIndex = child.indexOf("/", lastIndex);
                                    if(lastIndex != -1){
                                        count ++;
                                        lastIndex += 1;
                                    }
                                }
                                if(count == 0){
                                    // The child handle keeps the full entry name, including a
                                    // directory's trailing '/'.
                                    files.add(new ArchiveFileHandle(zipFileHandle, entry.getName()));
                                }
                            }
                        }
                    }
                    StreamUtils.closeQuietly(zf);
                    return files.toArray();
                }catch(IOException ex){
                    return new FileHandle[0];
                }
            }else{
                return new FileHandle[0];
            }
        }
        return super.list();

    }
    
    public FileHandle getZipFileHandle() {
        return zipFileHandle;
    }
    
    public void setZipFileHandle(FileHandle zipFileHandle) {
        this.zipFileHandle = zipFileHandle;
    }
    
    @Override
    public FileHandle sibling(String name){
        if(zipFileHandle != null){
            // Drops the last path segment to get the parent. For example, "res/img/a.png" with
            // name "b.png" gives "res/img/b.png". A top-level path gives just the name.
            String path = file().getPath().replace('\\', '/');
            if(path.endsWith("/")){
                path = path.substring(0, path.length() - 1);
            }
            if(path.contains("/")){
                path = path.substring(0, path.lastIndexOf("/"));
            }else{
                path = "";
            }
            if(!path.endsWith("/") && !path.equals("")){
                path += "/";
            }
            return new ArchiveFileHandle(zipFileHandle, path + name);
        }
        return super.sibling(name);
    }
    
    @Override
    public String path(){
        if(zipFileHandle != null){
            // For example, archive "data/game.omd" and entry "res/a.png" give
            // "data/game.omd:res/a.png".
            return zipFileHandle.path() + ":" + file().getPath().replace('\\', '/');
        }
        return super.path();
    }
    
    @Override
    public String pathWithoutExtension(){
        String path = path();
        int dotIndex = path.lastIndexOf('.');
        // A dot at or before the end of the archive path belongs to the archive part, so it is
        // ignored. "data/game.omd:res/readme" is returned whole instead of being cut at ".omd",
        // while "data/game.omd:res/a.png" becomes "data/game.omd:res/a".
        if(zipFileHandle != null && dotIndex <= zipFileHandle.path().length()){
            dotIndex = -1;
        }
        if(dotIndex == -1){
            return path;
        }else{
            return path.substring(0, dotIndex);
        }
    }
    
    @Override
    public String toString(){
        return path();
    }
    
}
