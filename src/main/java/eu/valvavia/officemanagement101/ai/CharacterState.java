package eu.valvavia.officemanagement101.ai;

import com.badlogic.gdx.ai.btree.BehaviorTree;
import com.badlogic.gdx.ai.fsm.State;
import com.badlogic.gdx.ai.msg.Telegram;
import com.badlogic.gdx.math.MathUtils;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.scripting.ScriptManager;

/**
 * AI state for game characters.
 */
public class CharacterState implements State<GameCharacter>, Comparable<CharacterState>, KryoSerializable {
    /**
     * Upper bound for priority. setPriority clamps every value into 0..MAX_PRIORITY, so 150
     * becomes 100 and -5 becomes 0.
     */
    public static final int MAX_PRIORITY = 100;

    public CharacterStateType type;
    public GameCharacter character;
    private int priority;
    public BehaviorTree<CharacterState> behaviorTree;
    private boolean isRunning;

    /**
     * No-argument constructor for Kryo, which then fills fields through read(). read() does not
     * restore character, so it stays null.
     */
    public CharacterState() {
    }

    /**
     * Create an AI state of the given type and assign it to the given character.
     * @param character the character.
     * @param type  the state type.
     */
    public CharacterState(GameCharacter character, String type) {
        // The key must be one loaded by CharacterStateTypeLoader, since get returns null
        // otherwise. toString, write and the cooldown methods all use type.getKey().
        this.type = CharacterStateTypeLoader.get(type);
        this.character = character;
        priority = 0;
        isRunning = false;

        // The init script runs last so it sees type and character already set.
        ScriptManager.executeInit("CharacterState", this, character);
    }

    /**
     * Sets the supplied behavior tree to the state.
     * @param tree  A string with the behavior tree definition.
     */
    public void setBehaviorTree(String tree) {
        // Prepends imports so the tree text can use the aliases action, condition? and rootTask
        // instead of full class names.
        tree = "import action:\"eu.valvavia.officemanagement101.ai.LeafTaskBase\"\n" +
                "import condition?:\"eu.valvavia.officemanagement101.ai.LeafTaskBase\"\n" +
                "import rootTask:\"eu.valvavia.officemanagement101.ai.RootTask\"\n" + tree;
        // The parser binds this state as the tree's blackboard object, which tasks reach through
        // getObject().
        behaviorTree = BehaviorTreeParserManager.getParser().parse(tree, this);
    }

    /**
     * Executes the assigned behavior tree.
     */
    public void behaviorTreeStep() {
        if (behaviorTree != null) {
            behaviorTree.step();
        }
    }

    @Override
    public void enter(GameCharacter character) {
        isRunning = true;
        ScriptManager.executeFunction("CharacterState", "enterState", this, character);
    }

    @Override
    public void update(GameCharacter character) {
        ScriptManager.executeUpdate("CharacterState", this, character, character.getDelta());
    }

    @Override
    public void exit(GameCharacter character) {
        isRunning = false;
        ScriptManager.executeFunction("CharacterState", "exitState", this, character);
    }

    @Override
    public boolean onMessage(GameCharacter entity, Telegram telegram) {

        return false;
    }

    /**
     * Set the state priority.
     * @param priority the priority.
     */
    public void setPriority(int priority) {
        this.priority = MathUtils.clamp(priority, 0, MAX_PRIORITY);
    }

    /**
     * Calculate and set the priority.
     */
    public int calculatePriority() {
        // The script is expected to store its result through setPriority. The return value is
        // whatever priority holds afterwards.
        ScriptManager.executeFunction("CharacterState", "calculatePriority", this);

        return priority;
    }

    /**
     * Get the state priority.
     * @return  the priority.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Is the state being run?
     * @return  true / false.
     */
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Set state cooldown for the given character.
     * @param character The character.
     * @param minutes   Number of minutes to apply the cooldown for.
     */
    public void setCooldown(GameCharacter character, float minutes) {
        character.setStateCooldown(type.getKey(), minutes);
    }

    /**
     * Is the state on cooldown for the given character?
     * @param character The character.
     * @return  true / false.
     */
    public boolean isOnCooldown(GameCharacter character) {
        return character.isStateOnCooldown(type.getKey());
    }

    @Override
    public int compareTo(CharacterState b) {
        // Higher priority sorts first, so a sorted stack has the top state at index 0. For
        // example, priorities 10 and 80 order as 80, 10.
        return getPriority() > b.getPriority() ? -1 : (getPriority() < b.getPriority() ? 1 : 0);
    }

    @Override
    public String toString() {
        return "CharacterState: " + type.getKey();
    }

    @Override
    public void write(Kryo kryo, Output output) {
        // The order must match read(): key, priority, tree, running flag. The character is not
        // written.
        output.writeString(type.getKey());
        output.writeInt(priority);
        kryo.writeObjectOrNull(output, behaviorTree, BehaviorTree.class);
        output.writeBoolean(isRunning);
    }

    @Override
    public void read(Kryo kryo, Input input) {
        String keyName = input.readString();
        type = CharacterStateTypeLoader.get(keyName);
        priority = input.readInt();
        behaviorTree = kryo.readObjectOrNull(input, BehaviorTree.class);
        isRunning = input.readBoolean();
    }
}
