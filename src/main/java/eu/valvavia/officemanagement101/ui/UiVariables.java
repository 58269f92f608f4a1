/*
 * Holds the game's UI toggles, blink states, selected popup tabs, list options and action
 * permissions as public mutable fields, and serializes them to and from a Kryo stream by hand.
 * write emits the persisted fields in one fixed order. read consumes them in that same order and
 * skips fields whose presence depends on the save version reported by SaveLoad.getVersion(), so
 * that version must already match the stream being read. A field added to write must be added to
 * read at the same position, behind a version check, or older saves will be read out of step.
 */
package eu.valvavia.officemanagement101.ui;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.saving.SaveLoad;

public class UiVariables implements KryoSerializable {

    /**
     * Button enabled flags all start true; read skips several of them for older saves, leaving
     * them at this value on a new instance.
     */
    public boolean pauseButtonEnabled = true;
    public boolean fastForwardButtonEnabled = true;
    public boolean toggleWallsButtonEnabled = true;
    public boolean toggleBubblesButtonEnabled = true;
    public boolean storyUpButtonEnabled = true;
    public boolean storyDownButtonEnabled = true;
    public boolean rotateMapButtonEnabled = true;
    public boolean messagesButtonEnabled = true;
    public boolean staffButtonEnabled = true;
    public boolean furnitureButtonEnabled = true;
    public boolean projectsButtonEnabled = true;
    public boolean analyticsButtonEnabled = true;
    public boolean systemButtonEnabled = true;
    /**
     * Blinking flags all start false; only experienceLabelBlinking is version-gated in read.
     */
    public boolean pauseButtonBlinking = false;
    public boolean fastForwardButtonBlinking = false;
    public boolean toggleWallsButtonBlinking = false;
    public boolean messagesButtonBlinking = false;
    public boolean staffButtonBlinking = false;
    public boolean furnitureButtonBlinking = false;
    public boolean projectsButtonBlinking = false;
    public boolean analyticsButtonBlinking = false;
    public boolean systemButtonBlinking = false;
    public boolean experienceLabelBlinking = false;
    /**
     * Display toggles; timeDisplayEnabled is the only one that starts false.
     */
    public boolean dateDisplayEnabled = true;
    public boolean seasonDisplayEnabled = true;
    public boolean timeDisplayEnabled = false;
    public boolean experienceDisplayEnabled = true;
    public boolean moneyDisplayEnabled = true;
    public boolean dailyRaportEnabled = true;
    public boolean showSpeechBubbles = true;
    /**
     * Selected tab of each popup, stored as strings in the order listed here.
     */
    public String messagesPopupSelectedTab = "";
    public String staffPopupSelectedTab = "";
    public String furniturePopupSelectedTab = "";
    public String projectsPopupSelectedTab = "";
    public String analyticsPopupSelectedTab = "";
    public String systemPopupSelectedTab = "";
    /**
     * These three filter strings are neither written nor read, so a loaded instance keeps their
     * initial values.
     */
    public String employeeFilterString = "";
    public String furnitureFilterString = "";
    public String projectFilterString = "";
    /**
     * Listing flags; each one is version-gated in read, so saves that predate it fall back to
     * these initial values.
     */
    public boolean listDeadEmployees = true;
    public boolean listLockedFurniture = false;
    public boolean listDeliveredProjects = false;
    public boolean listCancelledAndFailedProjects = false;
    /**
     * Permission flags, always written and read last.
     */
    public boolean canFireStaff = true;
    public boolean canMoveStaff = true;
    public boolean canFollowStaff = true;
    public boolean canCancelProject = true;

    @Override
    public void write(Kryo kryo, Output output) {
        output.writeBoolean(pauseButtonEnabled);
        output.writeBoolean(fastForwardButtonEnabled);
        output.writeBoolean(toggleWallsButtonEnabled);
        output.writeBoolean(toggleBubblesButtonEnabled);
        output.writeBoolean(storyUpButtonEnabled);
        output.writeBoolean(storyDownButtonEnabled);
        output.writeBoolean(rotateMapButtonEnabled);
        output.writeBoolean(messagesButtonEnabled);
        output.writeBoolean(staffButtonEnabled);
        output.writeBoolean(furnitureButtonEnabled);
        output.writeBoolean(projectsButtonEnabled);
        output.writeBoolean(analyticsButtonEnabled);
        output.writeBoolean(systemButtonEnabled);
        output.writeBoolean(pauseButtonBlinking);
        output.writeBoolean(fastForwardButtonBlinking);
        output.writeBoolean(toggleWallsButtonBlinking);
        output.writeBoolean(messagesButtonBlinking);
        output.writeBoolean(staffButtonBlinking);
        output.writeBoolean(furnitureButtonBlinking);
        output.writeBoolean(projectsButtonBlinking);
        output.writeBoolean(analyticsButtonBlinking);
        output.writeBoolean(systemButtonBlinking);
        output.writeBoolean(experienceLabelBlinking);
        output.writeBoolean(dateDisplayEnabled);
        output.writeBoolean(seasonDisplayEnabled);
        output.writeBoolean(timeDisplayEnabled);
        output.writeBoolean(experienceDisplayEnabled);
        output.writeBoolean(moneyDisplayEnabled);
        output.writeBoolean(dailyRaportEnabled);
        output.writeBoolean(showSpeechBubbles);
        output.writeString(messagesPopupSelectedTab);
        output.writeString(staffPopupSelectedTab);
        output.writeString(furniturePopupSelectedTab);
        output.writeString(projectsPopupSelectedTab);
        output.writeString(analyticsPopupSelectedTab);
        output.writeString(systemPopupSelectedTab);
        output.writeBoolean(listDeadEmployees);
        output.writeBoolean(listLockedFurniture);
        output.writeBoolean(listDeliveredProjects);
        output.writeBoolean(listCancelledAndFailedProjects);
        output.writeBoolean(canFireStaff);
        output.writeBoolean(canMoveStaff);
        output.writeBoolean(canFollowStaff);
        output.writeBoolean(canCancelProject);
    }

    @Override
    public void read(Kryo kryo, Input input) {
        pauseButtonEnabled = input.readBoolean();
        fastForwardButtonEnabled = input.readBoolean();
        toggleWallsButtonEnabled = input.readBoolean();
        // Example: a save at version 900 reads this flag but skips the next three, so storyUp,
        // storyDown and rotateMap stay true.
        if (SaveLoad.getVersion() >= 897) {
            toggleBubblesButtonEnabled = input.readBoolean();
        }
        if (SaveLoad.getVersion() >= 925)  {
            storyUpButtonEnabled = input.readBoolean();
            storyDownButtonEnabled = input.readBoolean();
            rotateMapButtonEnabled = input.readBoolean();
        }
        messagesButtonEnabled = input.readBoolean();
        staffButtonEnabled = input.readBoolean();
        furnitureButtonEnabled = input.readBoolean();
        projectsButtonEnabled = input.readBoolean();
        analyticsButtonEnabled = input.readBoolean();
        systemButtonEnabled = input.readBoolean();
        pauseButtonBlinking = input.readBoolean();
        fastForwardButtonBlinking = input.readBoolean();
        toggleWallsButtonBlinking = input.readBoolean();
        messagesButtonBlinking = input.readBoolean();
        staffButtonBlinking = input.readBoolean();
        furnitureButtonBlinking = input.readBoolean();
        projectsButtonBlinking = input.readBoolean();
        analyticsButtonBlinking = input.readBoolean();
        systemButtonBlinking = input.readBoolean();
        // Saves below 830 carry no label blink flag, so it stays false.
        if (SaveLoad.getVersion() >= 830) {
            experienceLabelBlinking = input.readBoolean();
        }
        dateDisplayEnabled = input.readBoolean();
        seasonDisplayEnabled = input.readBoolean();
        timeDisplayEnabled = input.readBoolean();
        // The stored value is read even when it is overridden below, because skipping the read
        // would shift every later field by one.
        experienceDisplayEnabled = input.readBoolean();
        // saves older than version 712 always show the experience display
        if (SaveLoad.getVersion() < 712) {
            experienceDisplayEnabled = true;
        }
        moneyDisplayEnabled = input.readBoolean();
        dailyRaportEnabled = input.readBoolean();
        // Shares the 897 threshold with toggleBubblesButtonEnabled but sits at a different stream
        // position, after dailyRaportEnabled.
        if (SaveLoad.getVersion() >= 897) {
            showSpeechBubbles = input.readBoolean();
        }
        messagesPopupSelectedTab = input.readString();
        staffPopupSelectedTab = input.readString();
        furniturePopupSelectedTab = input.readString();
        projectsPopupSelectedTab = input.readString();
        analyticsPopupSelectedTab = input.readString();
        systemPopupSelectedTab = input.readString();
        // Strictly greater: a version 1065 save skips this flag and 1066 reads it; the 1084 check
        // below works the same way.
        if (SaveLoad.getVersion() > 1065) {
            listDeadEmployees = input.readBoolean();
        }
        // Inclusive here, so a version 1152 save already contains this flag.
        if (SaveLoad.getVersion() >= 1152) {
            listLockedFurniture = input.readBoolean();
        }
        if (SaveLoad.getVersion() > 1084) {
            listDeliveredProjects = input.readBoolean();
            listCancelledAndFailedProjects = input.readBoolean();
        }
        // Read unconditionally, so every supported save must end with these four booleans.
        canFireStaff = input.readBoolean();
        canMoveStaff = input.readBoolean();
        canFollowStaff = input.readBoolean();
        canCancelProject = input.readBoolean();
    }
}
