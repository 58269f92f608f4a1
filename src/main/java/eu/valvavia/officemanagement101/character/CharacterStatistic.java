package eu.valvavia.officemanagement101.character;

import eu.valvavia.officemanagement101.i18n.T;

/**
 * One statistic as loaded from the JSON preset. name and description are translation keys.
 */
public class CharacterStatistic {

	public int id;
	public int defaultCap;
	public int initialValue;
	public boolean show_in_cv;
	public boolean show_for_char;

	public String keyName;
	public String name;
	public String description;

	/**
	 * Constructor.
	 *
	 * @param keyName Key name.
	 * @param id Stat ID
	 * @param show_in_cv Whether the stat is shown in a CV.
	 * @param show_for_char Whether the stat is shown for a character.
	 * @param name Name.
	 * @param description Description.
	 * @param initialValue Initial value.
	 * @param defaultCap Default cap.
     */
	public CharacterStatistic(String keyName, int id, boolean show_in_cv, boolean show_for_char, String name, String description, int initialValue, int defaultCap) {
		this.keyName = keyName;
		this.id = id;
		this.show_in_cv = show_in_cv;
		this.show_for_char = show_for_char;
		this.name = name;
		this.initialValue = initialValue;
		this.defaultCap = defaultCap;
		this.description = description;
	}

	/**
	 * Translates the stored key each time it is called.
	 */
	public String getName()
    {
        return T.get(name);
    }

    public String getDescription()
    {
        return T.get(description);
    }


}
