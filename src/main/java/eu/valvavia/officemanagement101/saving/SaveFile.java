/*
 * Pairs a save file name with its date; compareTo reverses date order, so sorting puts the newest
 * save first.
 */
package eu.valvavia.officemanagement101.saving;

import java.util.Date;

public class SaveFile implements Comparable<SaveFile>{
    public String fileName;
    public Date date;

    public SaveFile(String fileName, Date date){
        this.fileName = fileName;
        this.date = date;
    }

    @Override
    public int compareTo(SaveFile o){
        return o.date.compareTo(this.date);
    }
}
