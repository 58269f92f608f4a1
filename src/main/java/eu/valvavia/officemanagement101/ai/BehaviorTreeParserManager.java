package eu.valvavia.officemanagement101.ai;

import com.badlogic.gdx.ai.btree.utils.BehaviorTreeParser;

/** A class to hold and share the parser */
public final class BehaviorTreeParserManager {
    /** Holds the parser for sharing */
    private static BehaviorTreeParser<CharacterState> parser = new BehaviorTreeParser<>(0);

    /**
     * Returns the parser instance
     * @return  the parser instance
     */
    public static BehaviorTreeParser<CharacterState> getParser() {
        // All callers share this one parser, built with debug level 0 so parsing logs nothing.
        return parser;
    }
}
