package eu.valvavia.officemanagement101.menu;

/**
 * Listens for button activations.
 */
public interface ButtonListener {

    /**
     * Takes no arguments, so implementations must capture any state they need.
     */
    void activate();
}
