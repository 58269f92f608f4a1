/*
 * Contract for types that report a probability weight through getProbability.
 */
package eu.valvavia.officemanagement101.character;

public interface RelationshipTypeInterface {
    float getProbability();
}
