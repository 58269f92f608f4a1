package eu.valvavia.officemanagement101.issue;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.company.FinanceObject;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.product.Project;
import eu.valvavia.officemanagement101.product.ProjectTask;
import eu.valvavia.officemanagement101.room.FurnitureItem;
import eu.valvavia.officemanagement101.saving.SaveLoad;
import eu.valvavia.officemanagement101.scripting.ScriptIndexImplementer;

public class Issue extends ScriptIndexImplementer implements KryoSerializable, FinanceObject  {

	private long id;
	private IssueState state;
	private Project relatedProject;
	private ProjectTask relatedProjectTask;
	private FurnitureItem relatedFurnitureItem;
	private GameCharacter relatedCharacter;

	/**
	 * Constructor
	 * @param id - id of this issue
	 */
	public Issue(long id) {
		this(id, null);
		this.setDefaultScriptKey("Issue");
	}

	/**
	 * Constructor
	 * @param id - id of this issue
	 * @param state - (optional) initial state of this issue
	 */
	public Issue(long id, String state) {

		// The script key is set again in read for issues filled from a save.
		this.setDefaultScriptKey("Issue");

		this.id = id;

		// Null or whitespace-only gives UNRESOLVED. Any other unknown name goes through
		// IssueState.get and becomes OTHER.
		if (state == null) {
			this.state = IssueState.getDefault();
		} else if (state.trim().equals("")) {
			this.state = IssueState.getDefault();
		} else {
			this.setState(state);
		}

		relatedProject = null;
		relatedProjectTask = null;
		relatedFurnitureItem = null;
		relatedCharacter = null;

	}

	/**
	 * Load data into this issue.
	 */
	public void load() {
		super.load(70);
	}

	/**
	 * Get id of this issue
	 * @return - id
	 */
	public long getId() {
		return this.id;
	}

	/**
	 * Set the state
	 * @param state - state as string
	 */
	public void setState(String state) {
		// Matched case-insensitively against constant names. Unknown or null names become OTHER
		// instead of failing.
		this.state = IssueState.get(state);
	}

	/**
	 * Get state
	 * @return state
	 */
	public IssueState getState() {
		return this.state;
	}

	/**
	 * Check if the state is the same as the given String.
	 * @param state - state as String
	 * @return true, if state of this issue equals the given one
	 */
	public boolean isState(String state) {
		// Compares the constant name, not the translated toString. The match ignores case, and
		// null gives false.
		return this.state.name().equalsIgnoreCase(state);
	}

	/**
	 * Set the next state of this issue.
	 */
	public IssueState nextState() {
		// Advances one step. ARCHIVED and OTHER map to themselves, so repeated calls leave them
		// unchanged. The issue stays in the active map of IssueManager.
		this.state = this.state.nextState();
		return this.state;
	}

	/**
	 * Set related project
	 * @param project - Project instance related to this issue
	 */
	public void setProject(Project project) {
		this.relatedProject = project;
	}

	/**
	 * Get related project
	 * @return - related Project instance
	 */
	public Project getProject() {
		return this.relatedProject;
	}

	/**
	 * Set related project task
	 * @param projectTask - ProjectTask instance related to this issue
	 */
	public void setProjectTask(ProjectTask projectTask) {
		this.relatedProjectTask = projectTask;
		// The project is taken from the task so both stay consistent. projectTask must not be
		// null.
		this.relatedProject = projectTask.getProject();
	}

	/**
	 * Get related project task
	 * @return ProjectTask
	 */
	public ProjectTask getProjectTask() {
		return this.relatedProjectTask;
	}

	/**
	 * Set a related furniture item, such as a screen or a desk.
	 * @param furnitureItem - FurnitureItem instance related to this issue
	 */
	public void setFurnitureItem(FurnitureItem furnitureItem) {
		this.relatedFurnitureItem = furnitureItem;
	}

	/**
	 * Get related furniture item.
	 * @return - related FurnitureItem instance
	 */
	public FurnitureItem getFurnitureItem() {
		return this.relatedFurnitureItem;
	}

	/**
	 * Set a related GameCharacter instance
	 * @param gameCharacter - GameCharacter instance related to this issue
	 */
	public void setCharacter(GameCharacter gameCharacter) {
		this.relatedCharacter = gameCharacter;
	}

	/**
	 * Get related GameCharacter instance
	 * @return - related GameCharacter instance
	 */
	public GameCharacter getCharacter() {
		return this.relatedCharacter;
	}

	/**
	 * Update this issue.
	 * This will update the script in the script index.
	 * @param delta - Time passed.
	 */
	public void update(float delta) {
		// Calls the script function "update" with this issue and delta.
		this.executeFunction("update", this, delta);
	}

	@Override
	public String getFinanceId() {
		// The numeric id as decimal text, for example 42 gives "42".
		return Long.toString(id);
	}

	@Override
	public String getFinanceName() {
		return T.get("Issue");
	}

	@Override
	public String toString() {
		return T.get("Issue") + " " + this.id;
	}

	@Override
	public String getMarkup() {
		// For example, id 7 gives "<ISSUE:7>".
		return "<ISSUE:" + this.id + ">";
	}

	@Override
	public void write(Kryo kryo, Output output) {

		// Order is id, state id, then base data, and read must follow it. Related project, task,
		// furniture item and character are not written and not restored by read.
		output.writeLong(id);
		output.writeInt(this.state.getId());

		super.write(kryo, output);

	}

	@Override
	public void read(Kryo kryo, Input input) {

		this.setDefaultScriptKey("Issue");

		// Saves older than 649 read nothing here, including the base data, so id and state stay as
		// the instance had them.
		if (SaveLoad.getVersion() >= 649) {

			id = input.readLong();

			int stateId = input.readInt();
			// Unknown state ids load as OTHER.
			this.state = IssueState.getById(stateId);

			super.read(kryo, input);

		}

	}

	/**
	 * Check if the given Issue is equal to this one.
	 * @param other - Issue to check against
	 * @return true if equal, false if not
	 */
	@Override
	public boolean equals(Object other) {

		// Equality and hashCode use only the id.
		if (other instanceof Issue) {
			return this.getId() == ((Issue)other).getId();
		} else {
			return false;
		}

	}

	@Override
	public int hashCode() {
		return Long.valueOf(this.getId()).hashCode();
	}

	@Override
	public void dispose() {
		super.dispose();
	}

}
