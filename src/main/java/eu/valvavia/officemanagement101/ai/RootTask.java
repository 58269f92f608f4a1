/*
 * Root decorator of a character's behavior tree. When its child succeeds or fails, it first
 * reports the result to its own control. It then calls the state type's script function
 * stateSucceeded or stateFailed with the state and character. Finally it moves the character to
 * its next state.
 */
package eu.valvavia.officemanagement101.ai;

import com.badlogic.gdx.ai.btree.Decorator;
import com.badlogic.gdx.ai.btree.Task;

import eu.valvavia.officemanagement101.scripting.ScriptManager;

/**
 * Behaviour tree Root Node Task for game characters.
 */
public class RootTask extends Decorator<CharacterState> {

    public RootTask() {
    }

    public RootTask(Task<CharacterState> child) {
        super(child);
    }

    @Override
    public void childSuccess(Task<CharacterState> runningTask) {
        control.childSuccess(this);

        ScriptManager.executeFunction(getObject().type.getScriptName(),
                "stateSucceeded", getObject(), getObject().character);
        getObject().character.enterNextState();
    }


    @Override
    public void childFail(Task<CharacterState> runningTask) {
        control.childFail(this);

        ScriptManager.executeFunction(getObject().type.getScriptName(),
                "stateFailed", getObject(), getObject().character);
        getObject().character.enterNextState();
    }
}
