package eu.valvavia.officemanagement101.sound;

/**
 * Sound effect queued at a map position; SoundPlayer pans it by the position on screen.
 */
public class PositionalSound {
    private final String key;
    private final float x;
    private final float y;

    public PositionalSound(String key, float x, float y) {
        this.key = key;
        this.x = x;
        this.y = y;
    }

    public String getKey() {
        return key;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
