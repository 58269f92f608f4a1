package eu.valvavia.officemanagement101.character.sorting;

import eu.valvavia.officemanagement101.character.GameCharacter;

import java.util.Comparator;

/**
 * Draw order of characters for a map rotation: back to front, so nearer characters are drawn
 * over farther ones. A character's screen height is ry / 4 - rx / 4 for its rotated position
 * (GraphicalObject.render), and the higher one is drawn first.
 */
public final class CharacterPositionSorter implements Comparator<GameCharacter> {
    private static final CharacterPositionSorter[] SORTERS = {
            new CharacterPositionSorter(0), new CharacterPositionSorter(1),
            new CharacterPositionSorter(2), new CharacterPositionSorter(3)};

    private final int rotation;

    private CharacterPositionSorter(int rotation) {
        this.rotation = rotation;
    }

    public static Comparator<? super GameCharacter> getComparator(byte rotation) {
        return SORTERS[rotation];
    }

    /**
     * Screen height without the map size, which only adds the same constant to every character.
     * Rotations 1 and 3 are mirrored on screen, as in GraphicalObject.render.
     */
    private float depth(GameCharacter character) {
        switch (rotation) {
            case 1:
                return -(character.x + character.y);
            case 2:
                return character.x - character.y;
            case 3:
                return character.x + character.y;
            default:
                return character.y - character.x;
        }
    }

    @Override
    public int compare(GameCharacter a, GameCharacter b) {
        return Float.compare(depth(b), depth(a));
    }
}
