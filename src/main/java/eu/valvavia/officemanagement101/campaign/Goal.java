/*
 * Represents a script-driven goal of a company: its script functions decide completion, react to
 * completion and failure, and run on each update while the goal is enabled. Goals start disabled,
 * and enabling stamps both game and real time. Those stamps, together with the completion state,
 * order goals in compareTo. Completion is re-evaluated through the script on each isCompleted
 * query unless a non-persistent goal has already completed, and state is saved with Kryo while the
 * company link is restored separately through setupVariables.
 */
package eu.valvavia.officemanagement101.campaign;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.scripting.ScriptIndexImplementer;

import java.util.Date;

/**
 * Class holding data about a (script defined) goal of the game. 
 *
 */
public class Goal extends ScriptIndexImplementer implements KryoSerializable, Comparable<Goal> {
	private String id, 
		description;

	private GameDateTime gameDateTimeStamp;
	private Date timeStamp;
	private boolean isEnabled,
		isCompleted,
		isPersistant,
		isVisible;
	
	private Company company;

	/**
	 * Counts false-to-true completion changes made while enabled and is passed to onCompletion;
	 * nothing decrements it.
	 */
	private int timesCompleted;
	
	/**
	 * Fields stay at Java defaults, so company is null and isPersistant is false until set.
	 */
	public Goal(){
		super();
	}
	
	/**
	 * Goals built this way are persistent.
	 */
	public Goal(Company company, String id, String description) {
		this(company, id, description, true);
	}
	
	public Goal(Company company, String id, String description, boolean isPersistant) {
		super();
		
		this.company = company;
		
		this.id=id;
		this.description=description;

		// Without a running game clock the game-time stamp stays null, and compareTo sorts such
		// goals after stamped ones.
		if(MainDateTime.dateTime != null) {
			gameDateTimeStamp=new GameDateTime(MainDateTime.dateTime);
		} else {
			gameDateTimeStamp=null;
		}
		
		timeStamp=new Date();
		isCompleted = false;
		this.isPersistant=isPersistant;
		isEnabled=false;
		isVisible=true;
		
		timesCompleted = 0;
	}

	/**
	 * Re-attaches the owning company, which read does not restore.
	 */
	public void setupVariables(Company company){
		this.company = company;
	}
	
	public void load(){
		super.load(60);
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public Company getCompany() {
		return company;
	}

	public Level getLevel() {
		return company.getLevel();
	}
	
	public boolean isEnabled() {
		return isEnabled;
	}
	
	/**
	 * Stamps are refreshed only on a disabled-to-enabled change, so re-enabling an enabled goal
	 * keeps its time; enable below restamps unconditionally.
	 */
	public void setEnabled(boolean isEnabled) {
		if(!this.isEnabled && isEnabled) {
			if(MainDateTime.dateTime != null) {
				gameDateTimeStamp=new GameDateTime(MainDateTime.dateTime);
			}
			
			timeStamp=new Date();	
		}

		this.isEnabled = isEnabled;
	}
	
	public void enable() {
		if(MainDateTime.dateTime != null) {
			gameDateTimeStamp=new GameDateTime(MainDateTime.dateTime);
		}
		
		timeStamp=new Date();
		this.isEnabled = true;
	}
	
	public void disable() {
		this.isEnabled = false;
	}
	
	public boolean isPersistant() {
		return isPersistant;
	}
	
	public void setPersistant(boolean isPersistant) {
		this.isPersistant = isPersistant;
	}

	public boolean isVisible() {
		return isVisible;
	}
	
	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}
	
	/**
	 * Disabled goals always report false. The script's return value is ignored: the function must
	 * call complete, fail or setCompleted to change the answer, which is then read from the field.
	 * A non-persistent goal that has completed returns true without running the script.
	 */
	public boolean isCompleted() {
		if(!isEnabled) {
			return false;
		}
				
		if(isPersistant || !isCompleted) {
			executeFunction("isCompleted", this);
			
		} else {
			return true;
		}

		return isCompleted;
	}
	
	/**
	 * Callbacks fire only while enabled and only on a change: false to true increments
	 * timesCompleted and runs onCompletion (the second completion passes 2), and true to false
	 * runs onFailure. The new state is stored even when disabled, without callbacks.
	 */
	public void setCompleted(boolean isCompleted) {
		if(isEnabled) {
			if(isCompleted && !this.isCompleted) {
				timesCompleted++;
				executeFunction("onCompletion", this, timesCompleted);
			}

			if(!isCompleted && this.isCompleted) {
				executeFunction("onFailure", this);
			}
		}

		this.isCompleted = isCompleted;
	}

	public boolean getIsCompleted(){
		return isCompleted;
	}
	
	public void complete() {
		this.setCompleted(true);
	}
	
	public void fail() {
		this.setCompleted(false);
	}

	public GameDateTime getGameDateTimeStamp(){
		return gameDateTimeStamp;
	}
	
	public void setGameDateTimeStamp(GameDateTime gameDateTime){
		this.gameDateTimeStamp = new GameDateTime(gameDateTime);
	}
	
	public void setGameDateTimeStamp(){
		this.gameDateTimeStamp = new GameDateTime(MainDateTime.dateTime);
	}
	
	/**
	 * Forwards delta to the script's update function only while enabled.
	 */
	public void update(float delta){
		if(isEnabled){
			executeFunction("update", this, delta);
		}
	}
	
	@Override
	public String toString() {
		return T.get(description);
	}
	
	@Override
	public String getMarkup() {
		return "<GOAL:"+id+">";
	}
	
	@Override
	public void dispose() {
		super.dispose();
	}

	/**
	 * Reads fields in exactly the order write emits them, followed by the superclass state, so any
	 * change must be made to both methods; the company is not part of the stream.
	 */
	@Override
	public void read (Kryo kryo, Input input) {
		id=input.readString();	
		description=input.readString();
		
		gameDateTimeStamp=kryo.readObjectOrNull(input, GameDateTime.class);
		timeStamp=kryo.readObjectOrNull(input, Date.class);
		
		isCompleted = input.readBoolean();
		isPersistant=input.readBoolean();
		isEnabled=input.readBoolean();
		isVisible=input.readBoolean();
		
		timesCompleted = input.readInt();
		
		super.read(kryo, input);
	}

	@Override
	public void write (Kryo kryo, Output output) {
		output.writeString(id);
		output.writeString(description);
		
		kryo.writeObjectOrNull(output, gameDateTimeStamp, GameDateTime.class);
		kryo.writeObjectOrNull(output, timeStamp, Date.class);
		
		output.writeBoolean(isCompleted);
		output.writeBoolean(isPersistant);
		output.writeBoolean(isEnabled);
		output.writeBoolean(isVisible);
		
		output.writeInt(timesCompleted);
		
		super.write(kryo, output);
	}

	@Override
	public int compareTo(Goal goal) {
		// Same completion state: newest first; otherwise completed goals go last
		if(isCompleted == goal.getIsCompleted()) {
			// A goal without a game-time stamp sorts after one that has it; two without fall back
			// to the real-time stamp, newer first.
			if(gameDateTimeStamp == null || goal.gameDateTimeStamp == null) {
				if(gameDateTimeStamp != goal.gameDateTimeStamp) {
					return gameDateTimeStamp == null ? 1 : -1;
				}
				return goal.timeStamp.compareTo(timeStamp);
			}
			if(goal.gameDateTimeStamp.getTotalMinutes() == gameDateTimeStamp.getTotalMinutes()) {
				return goal.timeStamp.compareTo(timeStamp);
			} else {
				// Later game time sorts first: this goal at 120 minutes against one at 90 gives 90
				// - 120 = -30, so this goal comes first.
				return goal.gameDateTimeStamp.getTotalMinutes() - gameDateTimeStamp.getTotalMinutes();
			}
		} else {
			if(isCompleted) {
				return 1;
			} else {
				return -1;
			}
		}
	}
}
