package eu.valvavia.officemanagement101.upgrade;

/**
 * A group of upgrades from upgrades.json. The name is an i18n key that callers translate.
 */
public class UpgradeCategory {

    private String id;
    private String name;
    private boolean enabled;

    public UpgradeCategory(String id, String name, boolean enabled) {
        this.id = id;
        this.name = name;
        this.enabled = enabled;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
