package eu.valvavia.officemanagement101.file;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import eu.valvavia.officemanagement101.log.Log;

/**
 * A class used as a way to cache a file name and directory and easily find the file and it's contents
 */
public class FileReference implements Comparable<FileReference>{
    
    private String name;
    private String directory;
    private int weight;
    
    public FileReference(String name, String directory){
        this(name, directory, 0);
    }
    
    /**
     * @param name The name of the file
     * @param directory The directory where the file is
     * @param weight The sorting weight of the reference
     */
    public FileReference(String name, String directory, int weight){
        this.name = name;
        this.directory = directory;
        this.weight = weight;
    }
    
    /**
     * @return file handle of the file
     */
    public FileHandle getFile(){
        // The directory is joined without a separator, so it has to end with '/'. For example,
        // "levels/" + "a.json".
        return FileManager.getFileHandle(directory + name);
    }
    
    /**
     * @return a fresh json object to be read from
     */
    public JsonValue getJson(){
        FileHandle fileHandle = getFile();
        if(fileHandle.exists()){
            return new JsonReader().parse(fileHandle);
        }else{
            Log.debug(fileHandle.toString() + " does not exist");
            // A missing file is logged and an empty string is parsed instead of throwing.
            return new JsonReader().parse("");
        }
    }
    
    /**
     * @return The name of the file
     */
    public String getName(){
        return name;
    }
    
    /**
     * @return The directory of the file
     */
    public String getDirectory(){
        return directory;
    }
    
    /**
     * @return Declared weight of file reference (highest = first)
     */
    public int getWeight(){
        return weight;
    }
    
    @Override
    public String toString(){
        return directory + name;
    }
    
    @Override
    public int compareTo(FileReference fileReference){
        // Sorting is by weight, descending, so the highest weight comes first. Equal weights
        // compare as 0 whatever their names are.
        if(weight < fileReference.getWeight()){
            return 1;
        }
        if(weight > fileReference.getWeight()){
            return -1;
        }
        return 0;
    }
    
}
