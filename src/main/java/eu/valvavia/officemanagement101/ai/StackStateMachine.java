package eu.valvavia.officemanagement101.ai;

import com.badlogic.gdx.ai.fsm.State;
import com.badlogic.gdx.ai.fsm.StateMachine;
import com.badlogic.gdx.ai.msg.Telegram;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

/**
 * Generalisation of libgdx API's DefaultStateMachine with some added preset actions for Stack.
 */
public class StackStateMachine<E, S extends State<E> > implements StateMachine<E, S>, KryoSerializable {

    /** Owner of this state machine. */
    private E owner;

    /** Current state, can be null if not set. */
    private S currentState;

    /** Previous state, can be null. */
    private S previousState;

    /** Global state, can be null. */
    private S globalState;

    /** State stack, can be null */
    private Array<S> stateStack;

    /**
     * Leaves every field null, including stateStack, which addState and the other stack methods
     * use.
     */
    public StackStateMachine() {
    }

    /** Creates a state machine for the specified owner with null initial and global states.
     * @param owner the owner
     */
    public StackStateMachine(E owner) {
        this(owner, null, null);
    }

    /** Creates a state machine for the specified owner using the given initial state and a null global state.
     * @param owner the owner
     * @param initialState the first state
     */
    public StackStateMachine(E owner, S initialState) {
        this(owner, initialState, null);
    }

    /** Creates a state machine for the specified owner using the given parameters.
     * @param owner the owner
     * @param initialState the first state
     * @param globalState the global state
     */
    public StackStateMachine(E owner, S initialState, S globalState) {
        this.owner = owner;

        // The stack starts empty even with an initial state. The first addState call therefore
        // replaces currentState and enters it.
        stateStack = new Array<S>();
        setInitialState(initialState);
        if (this.currentState != null) {
            this.currentState.enter(owner);
        }

        setGlobalState(globalState);
    }

    /**
     * Restores the machine as given without calling enter on any state. The passed stateStack is
     * used directly.
     */
    public StackStateMachine(E owner, S globalState, S currentState, S previousState, Array<S> stateStack) {
        this.owner = owner;
        this.globalState = globalState;
        this.currentState = currentState;
        this.previousState = previousState;
        this.stateStack = stateStack;
    }

    @Override
    public void setInitialState (S state) {
        // Clears previousState and calls neither exit nor enter.
        this.previousState = null;
        this.currentState = state;
    }

    @Override
    public void setGlobalState (S state) {
        this.globalState = state;
    }

    @Override
    public S getCurrentState () {
        return currentState;
    }

    @Override
    public S getGlobalState () {
        return globalState;
    }

    @Override
    public S getPreviousState () {
        return previousState;
    }

    /** Updates the state machine. If a global state exists, it's executed first, then the current state is executed. */
    @Override
    public void update () {
        // The global state updates before the current state on every call.
        if (globalState != null) globalState.update(owner);
        if (currentState != null) currentState.update(owner);
    }

    @Override
    public void changeState (S newState) {
        // Keep a record of the previous state
        previousState = currentState;

        // Call the exit method of the existing state
        if (currentState != null) currentState.exit(owner);

        // Change state to the new state
        currentState = newState;

        // Call the entry method of the new state
        if (currentState != null) currentState.enter(owner);
    }

    @Override
    public boolean revertToPreviousState () {
        // Always returns true, even when previousState is null and the machine is left with no
        // current state.
        changeState(previousState);
        return true;
    }

    @Override
    public boolean isInState (S state) {
        // Compares by identity, not equals.
        return currentState == state;
    }

    @Override
    public boolean handleMessage (Telegram telegram) {
        // First see if the current state is valid and that it can handle the message
        if (currentState != null && currentState.onMessage(owner, telegram)) {
            return true;
        }

        // If not, and if a global state has been implemented, send the message to the global state
        if (globalState != null && globalState.onMessage(owner, telegram)) {
            return true;
        }

        return false;
    }

    /**
     * Add a new character state to the state stack.
     * @param state Character state.
     */
    public void addState (S state) {
        // An empty stack means no stack state is current yet, so the first state added also
        // becomes current and is entered. Later states only join the stack.
        if (this.stateStack.size <= 0) {
            setInitialState(state);
            if (this.currentState != null) {
                this.currentState.enter(owner);
            }
        }

        stateStack.add(state);
    }

    /**
     * Get the next character state from the state stack.
     * @return  Next character state.
     */
    public S getNextState() {
        // Priorities are recalculated before sorting, so scripts can reorder states on each call.
        // Only a stack holding a CharacterState is sorted.
        if (stateStack.size > 0) {
            boolean sortable = false;
            for (S state : stateStack){
                if (state instanceof CharacterState) {
                    CharacterState characterState = (CharacterState) state;
                    characterState.calculatePriority();
                    sortable = true;
                }
            }
            if (sortable) {
                stateStack.sort();
            }

            // After sorting, index 0 holds the highest priority because CharacterState.compareTo
            // orders descending. The state stays in the stack.
            return stateStack.first();
        }

        return null;
    }

    /**
     * Enter next character state from the state stack.
     * @return  always null.
     */
    public S enterNextState() {
        if (stateStack.size > 0) {
            // currentState must be set here. If the top state is the current one, it is exited and
            // entered again.
            this.previousState = this.currentState;
            this.currentState.exit(owner);

            boolean sortable = false;
            for (S state : stateStack){
                if (state instanceof CharacterState) {
                    CharacterState characterState = (CharacterState) state;
                    characterState.calculatePriority();
                    sortable = true;
                }
            }
            if (sortable) {
                stateStack.sort();
            }

            this.currentState = stateStack.first();
            this.currentState.enter(owner);
        }

        return null;
    }

    /**
     * Is there a state in the state stack?
     * @return  true/false
     */
    public boolean hasNextState() {
        if (stateStack.size > 0) {
            return true;
        }

        return false;
    }

    /**
     * Get current state stack.
     * @return  a snapshot copy of the state stack.
     */
    public SnapshotArray<S> getStateStack () {
        // Callers get a copy, so changing it does not alter the stack.
        return new SnapshotArray<>(stateStack);
    }

    /**
     * Removes the supplied state from state stack.
     * @param state State to be removed.
     */
    public void removeState(S state) {
        if (stateStack.contains(state, true)) {
            // Matches by identity. Removing the current state neither exits it nor changes
            // currentState.
            stateStack.removeValue(state, true);
        }
    }

    /**
     * Kryo cannot serialize this class through these methods, because both always throw.
     */
    @Override
    public void read(Kryo kryo, Input input) {
        throw new RuntimeException(getClass().getName() + " default Kryo read method is disabled!");
    }

    @Override
    public void write(Kryo kryo, Output output) {
        throw new RuntimeException(getClass().getName() + " default Kryo write method is disabled!");
    }
}
