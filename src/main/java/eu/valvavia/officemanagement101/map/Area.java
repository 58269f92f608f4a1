package eu.valvavia.officemanagement101.map;

/**
 * Rectangular selection of tiles with inclusive corners (x1, y1) and (x2, y2). Rooms are made of
 * areas, and the tile cursor draws its selections with them. Saved by Kryo field by field; the
 * animation name is display state only and is not saved.
 */
public class Area {
    /**
     * Animation of selection_animations.json drawn on the area's floor until the cursor sets
     * another one.
     */
    public static final String DEFAULT_AREA_ANIMATION = "valid";

    public int x1;
    public int y1;
    public int x2;
    public int y2;
    private transient String areaAnimation = DEFAULT_AREA_ANIMATION;

    public Area() {}

    /**
     * Corners are stored as given; TileCursor.setArea puts them in order.
     */
    public Area(int x1, int y1, int x2, int y2) {
        set(x1, y1, x2, y2);
    }

    public void set(int x1, int y1, int x2, int y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    /**
     * Number of tile columns, so an area from x 2 to 4 is 3 wide.
     */
    public int getWidth() {
        return x2 - x1 + 1;
    }

    public int getHeight() {
        return y2 - y1 + 1;
    }

    public String getAreaAnimation() {
        return areaAnimation;
    }

    public void setAreaAnimation(String areaAnimation) {
        this.areaAnimation = areaAnimation;
    }
}
