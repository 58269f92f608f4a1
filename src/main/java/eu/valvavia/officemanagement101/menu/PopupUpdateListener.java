package eu.valvavia.officemanagement101.menu;

/**
 * Hook for popups that need to be advanced by elapsed time.
 */
public interface PopupUpdateListener
{
    public void update (float delta);
}
