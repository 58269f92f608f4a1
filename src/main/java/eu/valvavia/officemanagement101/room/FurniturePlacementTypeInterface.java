/*
 * Declares what each furniture placement kind supplies: an id, a placement order number and a
 * display name through toString.
 */
package eu.valvavia.officemanagement101.room;

public interface FurniturePlacementTypeInterface {

    @Override
    String toString();

    String getId();

    int getPlacementOrder();

}
