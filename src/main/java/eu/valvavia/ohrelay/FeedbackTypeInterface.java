/*
 * Declares the id, display text and visibility every FeedbackType constant provides.
 */
package eu.valvavia.ohrelay;

public interface FeedbackTypeInterface
{
	public int getId();
	public String toString();
    public boolean isVisible();
}
