package eu.valvavia.officemanagement101.menu;

/**
 * A tab of a popup. Tabs sort by weight, lowest first, which is the order PopupBase shows them in.
 */
public class PopupTab implements Comparable<PopupTab> {

	private String id;
	private String name;
	private int weight;
	private boolean enabled;

	public PopupTab(String id, String name, int weight) {
		this.id = id;
		this.name = name;
		this.weight = weight;
		this.enabled = true;
	}

	public String getId() {
		return id;
	}

	/**
	 * The text of the tab button.
	 */
	public String getName() {
		return name;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void enable() {
		setEnabled(true);
	}

	public void disable() {
		setEnabled(false);
	}

	@Override
	public int compareTo(PopupTab other) {
		return Integer.compare(weight, other.weight);
	}
}
