/*
 * Behavior tree leaf whose work is done by the script named in scriptName. Each execute calls that
 * script's "run" with the task, state, character and frame delta. If run returns false, or no
 * script is named, the character moves to its next state and the task fails. Otherwise the task
 * returns whichever status the script last set through taskFail, taskSuccess or taskRunning.
 */
package eu.valvavia.officemanagement101.ai;

import com.badlogic.gdx.ai.btree.LeafTask;
import com.badlogic.gdx.ai.btree.Task;
import com.badlogic.gdx.ai.btree.annotation.TaskAttribute;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.Registration;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.scripting.ScriptManager;

/**
 * Base for leaf tasks.
 */
public class LeafTaskBase extends LeafTask<CharacterState> implements KryoSerializable {
    /**
     * Set from the tree definition, where CharacterState.setBehaviorTree imports this class as
     * both action and condition?.
     */
    @TaskAttribute
    public String scriptName = "";
    /**
     * Counts execute calls since start, including calls that fail; runTime sums deltas only when a
     * script is named.
     */
    public int runCount = 0;
    public float runTime = 0;
    /**
     * This is the result chosen by the script, kept apart from the inherited status that the tree
     * itself manages.
     */
    private Status taskStatus = Status.FRESH;

    @Override
    public void start() {
        super.start();
        runCount = 0;
        runTime = 0;
        // If the script never calls taskSuccess or taskFail, the task keeps returning RUNNING.
        taskStatus = Status.RUNNING;
    }

    @Override
    public Status execute() {
        Status status = Status.RUNNING;
        CharacterState state = getObject();

        if (!"".equals(scriptName)) {
            // The delta is added before run, so the script sees the elapsed time including this
            // frame.
            runTime += state.character.getDelta();
            if (!ScriptManager.executeFunction(scriptName, "run",
                    this, state, state.character, state.character.getDelta())) {
                state.character.enterNextState();
                status = Status.FAILED;
            }
            else {
                // For example, if run calls taskSuccess and returns true, execute returns
                // SUCCEEDED.
                status = taskStatus;
            }
        }
        else {
            state.character.enterNextState();
            status = Status.FAILED;
        }

        runCount++;
        return status;
    }

    public void taskFail() {
        taskStatus = Status.FAILED;
    }

    public void taskSuccess() {
        taskStatus = Status.SUCCEEDED;
    }

    public void taskRunning() {
        taskStatus = Status.RUNNING;
    }

    @Override
    protected Task<CharacterState> copyTo(Task<CharacterState> task) {
        LeafTaskBase leaf = (LeafTaskBase)task;
        leaf.scriptName = scriptName;
        // runCount and runTime are not copied, and start resets them to zero in any case.
        leaf.taskStatus = taskStatus;
        return task;
    }

    @Override
    public void write(Kryo kryo, Output output) {
        // The leading boolean marks whether a name follows; read turns an absent name into "".
        if (scriptName != null) {
            output.writeBoolean(true);
            output.writeString(scriptName);
        }
        else {
            output.writeBoolean(false);
        }

        output.writeInt(runCount);
        output.writeFloat(runTime);
        // Statuses are stored as ordinals; read falls back to FRESH for any ordinal outside the
        // enum's range.
        output.writeInt(taskStatus.ordinal());
        output.writeInt(status.ordinal());

        if (guard != null) {
            output.writeBoolean(true);
            // The guard's Kryo registration id is written ahead of it so that read can find the
            // concrete class.
            Registration registration = kryo.getRegistration(guard.getClass());
            output.writeInt(registration.getId());
            kryo.writeObject(output, guard);
        }
        else {
            output.writeBoolean(false);
        }
    }

    @Override
    public void read(Kryo kryo, Input input) {
        if (input.readBoolean()) {
            scriptName = input.readString();
        }
        else {
            scriptName = "";
        }

        runCount = input.readInt();
        runTime = input.readFloat();

        int taskStatusOrdinal = input.readInt();
        if (taskStatusOrdinal >= 0 && taskStatusOrdinal < Status.values().length) {
            taskStatus = Status.values()[taskStatusOrdinal];
        }
        else {
            taskStatus = Status.FRESH;
        }

        int statusOrdinal = input.readInt();
        if (statusOrdinal >= 0 && statusOrdinal < Status.values().length) {
            status = Status.values()[statusOrdinal];
        }
        else {
            status = Status.FRESH;
        }

        if (input.readBoolean()) {
            int regId = input.readInt();

            Class<Task> fieldClass = Task.class;
            // An id of -1 leaves the read type as Task.
            if (regId != -1) {
                Registration registration = kryo.getRegistration(regId);
                fieldClass = registration.getType();
            }

            guard = kryo.readObject(input, fieldClass);
        }
    }
}
