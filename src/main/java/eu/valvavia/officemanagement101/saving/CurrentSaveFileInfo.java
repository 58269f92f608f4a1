/*
 * Keeps one SaveFileInfo in a static field shared across the program. Constructing an instance and
 * calling set both replace it, while setName and setMapScreen forward to it and do nothing when
 * none has been set.
 */
package eu.valvavia.officemanagement101.saving;

import eu.valvavia.officemanagement101.map.MapScreen;

public final class CurrentSaveFileInfo{

    private static SaveFileInfo saveFileInfo;

    public CurrentSaveFileInfo(SaveFileInfo saveFileInfo){
        CurrentSaveFileInfo.saveFileInfo = saveFileInfo;
    }

    public static void set(SaveFileInfo saveFileInfo){
        CurrentSaveFileInfo.saveFileInfo = saveFileInfo;
    }

    public static SaveFileInfo get(){
        return saveFileInfo;
    }

    public static void setName(String name){
        if(saveFileInfo != null){
            saveFileInfo.setName(name);
        }
    }

    public static void setMapScreen(MapScreen mapScreen){
        if(saveFileInfo != null){
            saveFileInfo.set(mapScreen);
        }
    }
}
