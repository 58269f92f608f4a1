/*
 * Saves store these by ordinal, so constant order must stay fixed.
 */
package eu.valvavia.officemanagement101.newspaper;

public enum NewspaperImageAlignment {
    RANDOM,
    LEFT,
    CENTER,
    RIGHT
}
