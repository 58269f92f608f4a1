/*
 * Message kinds for the AI. get matches names case-insensitively, so "greet" gives GREET, and an
 * unknown or null id gives NOTHING.
 */
package eu.valvavia.officemanagement101.ai;

/**
 * Types of messages used by the AI.
 */
public enum MessageType {
    NOTHING,
    GREET,
    GREET_BACK,
    USE,
    DONE,
    FAILED,
    OPEN,
    CLOSE,
    WAIT,
    DATING,
    DEAD,
    FIRED,
    YELLING,
    RECEIVE_YELLING,
    QUIT;

    public static MessageType get(String id){
        for (MessageType e : values()) {
            if (e.name().equalsIgnoreCase(id))
                return e;
        }
        return NOTHING;
    }
}
