package eu.valvavia.officemanagement101.markup;

/**
 * Classes using markup implement an interface that allows to retrieve it
 */
public interface Markup {
    /**
     * @return String with markup
     */
    String getMarkup();
}
