/*
 * Describes one upgrade: id, category, name, icons, experience cost and prerequisite ids, with no
 * setters. Equality and hashing use only the id, so upgrades with the same id in different
 * categories compare equal. meetsPrerequisites checks that every prerequisite id appears in a
 * given list of owned ids.
 */
package eu.valvavia.officemanagement101.upgrade;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;

import eu.valvavia.officemanagement101.i18n.T;

import java.util.Objects;

public class Upgrade {

    private String id;
    private String category;
    private String name;
    private String description;
    private TextureRegion iconTexture;
    private TextureRegion iconDisabledTexture;
    private int experienceCost;
    private Array<String> prerequisites;

    public Upgrade(
        String id, String category, String name, String description,
        TextureRegion iconTexture, TextureRegion iconDisabledTexture,
        int experienceCost, Array<String> prerequisites
    ) {
        this.id = id;
        this.category = category;
        this.name = name;
        this.description = description;
        this.iconTexture = iconTexture;
        this.iconDisabledTexture = iconDisabledTexture;
        this.experienceCost = experienceCost;
        this.prerequisites = prerequisites;
    }

    public String getId() {
        return id;
    }
    public String getCategory() {
        return category;
    }
    public String getName() {
        return name;
    }
    public String getDescription() {
        return description;
    }

    public TextureRegion getIconTexture() {
        return iconTexture;
    }

    public TextureRegion getIconDisabledTexture() {
        return iconDisabledTexture;
    }

    public int getExperienceCost() {
        return experienceCost;
    }

    /**
     * Returns a new copy on each call, so callers can change it without affecting this upgrade's
     * list.
     */
    public SnapshotArray<String> getPrerequisites() {
        return new SnapshotArray<String>(prerequisites);
    }

    public boolean meetsPrerequisites(Array<String> upgrades) {
        // The false flag makes contains compare with equals, so ids match by content; an empty
        // prerequisite list returns true.
        for (String prerequisite : (new SnapshotArray<String>(prerequisites))) {
            if (!upgrades.contains(prerequisite, false)) return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return T.get(name);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Upgrade)
            return Objects.equals(this.getId(), ((Upgrade) other).getId());
        else
            return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    /**
     * Empty; UpgradeLoader.dispose still calls it for every loaded upgrade.
     */
    public void dispose() {

    }
}
