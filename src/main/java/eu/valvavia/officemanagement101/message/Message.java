/*
 * Game message record holding sender, subject, text, type id, game time and real creation time,
 * plus a display status. The status starts as HIDDEN, becomes WAITING through show(), and outside
 * code sets it to SHOWING and DONE. compareTo orders messages by game minutes and then by real
 * date. write and read persist the message with Kryo, and read fills in fields that older saves
 * lack according to SaveLoad.getVersion().
 */
package eu.valvavia.officemanagement101.message;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.saving.SaveLoad;

import java.util.Date;

public class Message implements Comparable<Message>, KryoSerializable{

	/**
	 * Values for the public status field; inside this class only the constructor and show() assign
	 * them.
	 */
	public static final int MESSAGE_STATUS_HIDDEN = 0;
	public static final int MESSAGE_STATUS_WAITING = 1;
	public static final int MESSAGE_STATUS_SHOWING = 2;
	public static final int MESSAGE_STATUS_DONE = 3;
	public static final float MESSAGE_ANIMATION_TIME = 0.5f;
	public static final float MESSAGE_DISPLAY_TIME = 5f;
	/**
	 * Stays 0 with the no-argument constructor and for saves below version 882.
	 */
	private long id;
	private String typeId;
	private String from;
	private String subject;
	private String text;
	private GameDateTime time;
	private Date realDate;
	public int status;
	private boolean isNew;
	/**
	 * Not written by write, so it is false after read.
	 */
	private boolean inQueue;
	private boolean soundEnabled;

	public Message(){
		this(0,"message","","","",new GameDateTime(), false);
	}

	public Message(long id, String typeId, String from, String subject, String text, GameDateTime time){
		this(id,typeId, from, subject, text, time, false);
	}

	/**
	 * With display true the status starts as WAITING instead of HIDDEN. realDate is the wall-clock
	 * creation time and breaks ties between equal game times.
	 */
	public Message(long id, String typeId, String from, String subject, String text, GameDateTime time, boolean display){
		this.id = id;
		isNew = true;
		this.typeId = typeId;
		this.from = from;
		this.subject = subject;
		this.text = text;
		this.time = time;
		status = MESSAGE_STATUS_HIDDEN;
		realDate = new Date();
		soundEnabled = true;
		if(display){
			show();
		}
	}

	public void setId(long id){
		this.id = id;
	}

	public long getId(){
		return id;
	}

	public void show(){
		status = MESSAGE_STATUS_WAITING;
	}

	public void setInQueue(boolean inQueue){
		this.inQueue = inQueue;
	}

	public boolean isInQueue(){
		return inQueue;
	}

	public String getTypeId(){
		return typeId;
	}

	public String getFrom(){
		return from;
	}

	public String getSubject(){
		return subject;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public GameDateTime getTime() {
		return time;
	}

	public Date getRealDate() {
		return realDate;
	}

	public void setSoundEnabled(boolean enable){
		soundEnabled = enable;
	}

	public boolean isSoundEnabled(){
		return soundEnabled;
	}

	//Greater = shows up in lists as later
	@Override
	public int compareTo(Message compare) {
		// When game minutes are equal, the message with the later realDate sorts first. Otherwise
		// the later game time sorts first: this message at 100 minutes against one at 90 returns
		// 90 - 100 = -10.
		if(compare.time.getTotalMinutes() == time.getTotalMinutes()){
			return compare.realDate.compareTo(realDate);
		}
		return compare.time.getTotalMinutes() - time.getTotalMinutes();
	}

	@Override
	public void write(Kryo kryo, Output output) {
		output.writeString(text);
		// time and realDate may be null on the stream; read replaces a null with a new default
		// object.
		kryo.writeObjectOrNull(output, time, GameDateTime.class);
		kryo.writeObjectOrNull(output, realDate, Date.class);
		output.writeInt(status);
		output.writeString(typeId);
		output.writeString(from);
		output.writeString(subject);
		output.writeBoolean(isNew);
		output.writeLong(id);
		output.writeBoolean(soundEnabled);
	}

	@Override
	public void read(Kryo kryo, Input input) {
		text = input.readString();
		time = kryo.readObjectOrNull(input, GameDateTime.class);
		if(time == null){
			time = new GameDateTime();
		}
		realDate = kryo.readObjectOrNull(input, Date.class);
		if(realDate == null){
			realDate = new Date();
		}
		status = input.readInt();
		// Saves below version 877 have no typeId, from, subject or isNew on the stream. The type
		// is therefore guessed from the English text, and the subject is the first 50 characters,
		// so a 60-character text gives 50 characters plus "...". The message is also marked as
		// read.
		if(SaveLoad.getVersion() < 877){
			if(text.contains("Game saved!")){
				typeId = "save_game";
			}else if(text.contains("paid as salaries")){
				typeId = "payment";
			}else if(text.contains("Not enough money!")){
				typeId = "debt";
			}else if(text.contains("Failed salary payment")){
				typeId = "debt";
			}else if(text.contains("can now level up")){
				typeId = "levelup";
			}else if(text.contains("has passed away")){
				typeId = "death";
			}else if(text.contains("failed to secure")){
				typeId = "fail";
			}else{
				typeId = "message";
			}
			from = "";
			subject = getText().substring(0, Math.min(getText().length(), 50)) + (getText().length() > 50 ? "...": "");
			isNew = false;
		}else{
			typeId = input.readString();
			from = input.readString();
			subject = input.readString();
			isNew = input.readBoolean();
		}
		// The id is on the stream only from version 882; earlier messages get 0 here, and
		// Messages.read renumbers them.
		if(SaveLoad.getVersion() >= 882){
			id = input.readLong();
		}else{
			id = 0;
		}
		// The sound flag exists from version 1119, so older messages load without sound.
		if(SaveLoad.getVersion() >= 1119){
			soundEnabled = input.readBoolean();
		}else{
			soundEnabled = false;
		}
	}

}
