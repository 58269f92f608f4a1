package eu.valvavia.officemanagement101.datetime;

import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.i18n.T;

/**
 * A single event on the Calendar, scheduled to occur at a given date-time,
 * with a translatable text and optional text parameters.
 */
public class CalendarEvent implements KryoSerializable {

    /**
     * The event type ID of this event. This is used to trigger different
     * event functionalities.
     */
    private String typeId;
    /**
     * The scheduled date-time of this event
     */
    private GameDateTime dateTime;
    /**
     * The text to display when this event occurs. If there are parameters
     * added, then this must refer to a translatable string that
     * accepts placeholders.
     */
    private String text;
    /**
     * Parameters to be inserted into the text when this event occurs. If none
     * are added, then the text will not need placeholders.
     */
    private Array<String> textParameters;

    /**
     * Empty constructor, for Kryo object serialization
     */
    public CalendarEvent() {

    }

    /**
     * Basic constructor. The text will be translated when this event occurs,
     * using the optional parameters as variable placeholders
     *
     * @param typeId
     *            The event type ID to mark this event
     * @param dateTime
     *            The date-time to schedule this event for
     * @param text
     *            The text to display when the event occurs
     * @param textParameters
     *            The string parameters to be inserted into the message (if
     *            any)
     */
    public CalendarEvent(String typeId, GameDateTime dateTime, String text, String... textParameters) {
        this.typeId = typeId;
        // The date-time is copied, so later changes to the caller's object do not move this event.
        this.dateTime = new GameDateTime(dateTime);
        this.text = text;
        this.textParameters = new Array<String>(textParameters);
    }

    /**
     * 
     * @return The event type ID of this Calendar Event
     */
    public String getType() {
        return typeId;
    }

    /**
     * 
     * @return The date-time that this event is scheduled for.
     * @see CalendarEvent#getDate()
     * 
     */
    public GameDateTime getDateTime() {
        // Returns the stored object, not a copy, so changing it reschedules this event.
        return dateTime;
    }

    /**
     * 
     * @return The date that this event is scheduled for.
     * @see CalendarEvent#getDateTime()
     */
    public GameDate getDate() {
        // Builds a new date from the date-time and drops the time of day.
        return new GameDate(dateTime);
    }

    /**
     * 
     * @return The generic text of this Calendar event. In most cases, this will
     *         need to be translated and variables inserted into it.
     * @see CalendarEvent#toString() This method displays the complete text
     *      message of this Calendar event.
     */
    public String getText() {
        return text;
    }

    /**
     * This displays the complete text message of this Calendar event.
     * @see CalendarEvent#getText() This method returns only the generic text
     *      (with all of its variables intact, if any).
     */
    @Override
    public String toString() {
        // At most ten parameters reach the translation. If more than ten are stored, only the
        // first ten are used. An empty list translates the text on its own.
        if (textParameters.size <= 0)
            return T.get(text);
        else if (textParameters.size == 1)
            return T.get(text, textParameters.get(0));
        else if (textParameters.size == 2)
            return T.get(text, textParameters.get(0), textParameters.get(1));
        else if (textParameters.size == 3)
            return T.get(text, textParameters.get(0), textParameters.get(1),
                    textParameters.get(2));
        else if (textParameters.size == 4)
            return T.get(text, textParameters.get(0), textParameters.get(1),
                    textParameters.get(2), textParameters.get(3));
        else if (textParameters.size == 5)
            return T.get(text, textParameters.get(0), textParameters.get(1),
                    textParameters.get(2), textParameters.get(3),
                    textParameters.get(4));
        else if (textParameters.size == 6)
            return T.get(text, textParameters.get(0), textParameters.get(1),
                    textParameters.get(2), textParameters.get(3),
                    textParameters.get(4), textParameters.get(5));
        else if (textParameters.size == 7)
            return T.get(text, textParameters.get(0), textParameters.get(1),
                    textParameters.get(2), textParameters.get(3),
                    textParameters.get(4), textParameters.get(5),
                    textParameters.get(6));
        else if (textParameters.size == 8)
            return T.get(text, textParameters.get(0), textParameters.get(1),
                    textParameters.get(2), textParameters.get(3),
                    textParameters.get(4), textParameters.get(5),
                    textParameters.get(6), textParameters.get(7));
        else if (textParameters.size == 9)
            return T.get(text, textParameters.get(0), textParameters.get(1),
                    textParameters.get(2), textParameters.get(3),
                    textParameters.get(4), textParameters.get(5),
                    textParameters.get(6), textParameters.get(7),
                    textParameters.get(8));
        else
            return T.get(text, textParameters.get(0), textParameters.get(1),
                    textParameters.get(2), textParameters.get(3),
                    textParameters.get(4), textParameters.get(5),
                    textParameters.get(6), textParameters.get(7),
                    textParameters.get(8), textParameters.get(9));
    }

    /**
     * The field order here is the wire format and must match read(): type ID, date-time (which may
     * be null), text, parameter count, then each parameter.
     */
    @Override
    public void write(Kryo kryo, Output output) {
        output.writeString(typeId);
        kryo.writeObjectOrNull(output, dateTime, GameDateTime.class);
        output.writeString(text);
        output.writeInt(textParameters.size);
        for (String parameter : textParameters) {
            output.writeString(parameter);
        }
    }

    @Override
    public void read(Kryo kryo, Input input) {
        this.typeId = input.readString();
        this.dateTime = kryo.readObjectOrNull(input, GameDateTime.class);
        this.text = input.readString();
        final int arraySize = input.readInt();
        // Created with String.class so that the backing array is typed as String.
        textParameters = new Array<String>(String.class);
        for (int i = 0; i < arraySize; i++) {
            textParameters.add(input.readString());
        }
    }
    
    @Override
    public boolean equals(Object o) {
        // This also rejects null, since instanceof is false for null.
        if (!(o instanceof CalendarEvent))
            return false;
        CalendarEvent other = (CalendarEvent) o;
        // The date-time, text and type ID of this event are dereferenced here, so they must not be
        // null. Parameters are compared in order, so the same values in a different order are
        // unequal.
        if (dateTime.equals(other.dateTime) && text.equals(other.text) && typeId.equals(other.typeId)) {
            if (textParameters.size != other.textParameters.size)
                return false;
            for (int i = 0; i < textParameters.size; i++) {
                if (!textParameters.get(i).equals(other.textParameters.get(i)))
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Uses the same fields as equals(), so equal events hash alike. Keep both methods in step when
     * a field is added.
     */
    @Override
    public int hashCode()
    {
        int hash = 1;
        hash = hash * 31 + typeId.hashCode();
        hash = hash * 31 + dateTime.hashCode();
        hash = hash * 31 + text.hashCode();
        hash = hash * 31 + textParameters.size;
        for (int i =0; i < textParameters.size; i++) {
            hash = hash * 31 + textParameters.get(i).hashCode();
        }
        return hash;
    }
}
