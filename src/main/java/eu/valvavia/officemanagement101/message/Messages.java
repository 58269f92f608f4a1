/*
 * Keeps every game message, plus a queue of messages waiting to appear as clickable icon buttons
 * in the map screen's messages group. addMessage numbers each message from nextId and queues it as
 * WAITING. update is called repeatedly; it turns waiting messages into buttons, trims the group to
 * make room and drops the buttons of messages marked DONE. Clicking a button, removeFromQueue or
 * clearQueue takes a message out of both the group and the queue. An unread count is kept as
 * messages are added and can be recomputed, and write/read persist the messages and the ids of
 * queued ones.
 */
package eu.valvavia.officemanagement101.message;

import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.cursor.CursorClickListener;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.icon.IconCategoryLoader;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.menu.Hover;
import eu.valvavia.officemanagement101.saving.SaveLoad;
import eu.valvavia.officemanagement101.skin.UiSkin;
import eu.valvavia.officemanagement101.sound.SoundPlayer;
import eu.valvavia.officemanagement101.ui.VerticalGroupWithActions;

public class Messages implements KryoSerializable {
	/**
	 * All messages in insertion order; read drops those typed "save_game".
	 */
	private Array<Message> messages = new Array<Message>(Message.class);
	/**
	 * A SnapshotArray, so button listeners and removeFromQueue can call removeValue while update
	 * or clearQueue walk a begin() snapshot.
	 */
	private SnapshotArray<Message> queuedMessages = new SnapshotArray<Message>(Message.class);
	/**
	 * When true, buttons for the same typeId share one wrapper table named after that type.
	 */
	private boolean groupMessages;
	private MapScreen mapScreen;
	private VerticalGroupWithActions messagesGroup;
	/**
	 * Next id to hand out. It starts at 1, so addMessage never assigns 0, and the trimming loop in
	 * update skips parsed ids of 0 or below.
	 */
	private long nextId;
	private int newMessageCount;

	public Messages() {
		this(false);
	}

	public Messages(boolean groupMessages) {
		this.groupMessages = groupMessages;
		nextId = 1;
		newMessageCount = 0;
	}

	// Keeps the map screen so its messages group can be used to show queued messages
	public void setMapScren(MapScreen mapScreen){
		// Neither mapScreen nor messagesGroup is saved, so after read this must be called before
		// update. Otherwise update marks the whole queue DONE and empties it.
		this.mapScreen = mapScreen;
		if(mapScreen != null){
			messagesGroup = mapScreen.messagesGroup;
		}
	}

	/**
	 * Linear scan that returns the first match, or null.
	 */
	public Message getById(long id){
		for(Message message : messages){
			if(message.getId() == id){
				return message;
			}
		}
		return null;
	}

	public boolean hasMessage(long id){
		for(Message message : messages){
			if(message.getId() == id){
				return true;
			}
		}
		return false;
	}

	public void addMessage(String typeId, String from, String subject, String text) {
		addMessage(typeId, from, subject, text, true);
	}

	public void addMessage(String typeId, String from, String subject, String text, boolean newMessage) {
		// The display flag makes the status WAITING, so every added message is queued. Its game
		// time is built from MainDateTime.dateTime.
		Message message = new Message(nextId, typeId, from, subject, text, new GameDateTime(MainDateTime.dateTime), true);
		message.setNew(newMessage);
		nextId += 1;
		messages.add(message);
		if(message.status == Message.MESSAGE_STATUS_WAITING){
			queuedMessages.add(message);
		}
		// Kept in step with the messages list; calculateNewCount rebuilds it from scratch.
		if(message.isNew())
			newMessageCount++;
	}

	public void update(float delta){
		// Get the most up to date messages group
		if(mapScreen != null){
			messagesGroup = mapScreen.messagesGroup;
		}
		// Without a group nothing can be shown, so queued messages are marked DONE and the queue
		// is emptied instead of waiting.
		if(messagesGroup == null){
			Message[] items = queuedMessages.begin();
			for (int i = 0, n = queuedMessages.size; i < n; i++) {
				Message message = items[i];
				if(message != null){
					message.status = Message.MESSAGE_STATUS_DONE;;
				}
			}
			queuedMessages.end();
			queuedMessages.clear();
			return;
		}
		// Sorting with DATE_DESC fixes the order in which waiting messages get their buttons
		// during this call.
		queuedMessages.sort(MessageSorter.MESSAGE_SORTER_DATE_DESC.getComparator());

		// Begin iteration of queued messages
		Message[] items = queuedMessages.begin();
		// The loop runs over the begin() snapshot, so removals by removeFromQueue and removeValue
		// do not shift the array being walked; end() releases the snapshot.
		for (int i = 0, n = queuedMessages.size; i < n; i++) {
			Message message = items[i];

			if(message != null){
				//Dedicated table/group inside VerticalGroupWithActions that holds message buttons
				Table wrapperTableTmp = null;
				if(messagesGroup == null){
					//If no message group supplied, destroy message
					message.status = Message.MESSAGE_STATUS_DONE;
					continue;
				}else{
					wrapperTableTmp = null;
					int lastMessageGroupChild = messagesGroup.getChildren().size;
					// A message set to DONE while still queued has its button removed here.
					if(message.status == Message.MESSAGE_STATUS_DONE){
						removeFromQueue(message);
					}else if(message.status == Message.MESSAGE_STATUS_WAITING){
						//Remove oldest message wrappers, make place for new wrappers
						while(lastMessageGroupChild >= 10){
							// Walks the group's children from the end while the index is at least
							// 10, so with 12 children it removes indexes 11, 10 and 9. Wrappers
							// named "removingMessageFromQueue" skip the bookkeeping but are still
							// passed to removeWithAction.
							lastMessageGroupChild--;
							Actor buttonWrapper = messagesGroup.getChildren().get(lastMessageGroupChild);
							boolean alreadyRemoving = false;
							if(buttonWrapper.getName() != null && buttonWrapper.getName().equals("removingMessageFromQueue")){
								alreadyRemoving = true;
							}
							//Always remove last queued items, but is it already set for removal?
							if(!alreadyRemoving && buttonWrapper instanceof Table){
								for(Actor imageButton : ((Table) buttonWrapper).getChildren()){
									if(imageButton.getName().startsWith("message")){
										// Button names are "message" plus the id, so substring(7)
										// skips the seven letters: "message42" gives 42.
										long messageId = Long.parseLong(imageButton.getName().substring(7));
										if(messageId > 0){
											Message oldMessage = getById(messageId);
											if(oldMessage != null){
												// Clearing the name stops a later findActor for this
												// id from reaching this button.
												imageButton.setName("");
												oldMessage.status = Message.MESSAGE_STATUS_DONE;;
												oldMessage.setInQueue(false);
												queuedMessages.removeValue(oldMessage, true);
											}
										}
									}
								}
							}
							messagesGroup.removeWithAction(buttonWrapper);
						}
						// Message not shown, make it visible
						if(message.isSoundEnabled()){
							// The sound plays only on first display, because the flag is then
							// switched off and saved that way.
							SoundPlayer.play("email");
							message.setSoundEnabled(false);
						}
						message.status = Message.MESSAGE_STATUS_SHOWING;
						// Create buttons for messages
						ImageButton.ImageButtonStyle imageButtonStyle = new ImageButton.ImageButtonStyle(UiSkin.skin.get("email_notification",ImageButton.ImageButtonStyle.class));
						// Uses the icon for the message's typeId when IconCategoryLoader has one,
						// else the "message" icon.
						if(IconCategoryLoader.getIcon(message.getTypeId()) != null){
							imageButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable(message.getTypeId());
						}else{
							imageButtonStyle.imageUp = IconCategoryLoader.getTextureRegionDrawable("message");
						}
						final ImageButton imageButton = new ImageButton(imageButtonStyle);
						// removeFromQueue and the trimming loop use this name to find the button
						// and its message.
						imageButton.setName("message"+message.getId());
						// With grouping, an existing wrapper for this type receives the button
						// with -13 left padding, so it overlaps the previous one. Otherwise a new
						// clipped wrapper, 14 high, is added to the group.
						if(groupMessages){
							wrapperTableTmp = (Table) messagesGroup.findActor(message.getTypeId());
						}
						if(wrapperTableTmp != null){
							wrapperTableTmp.add(imageButton).padLeft(-13);
						}else{
							wrapperTableTmp = new Table();
							if(groupMessages){
								wrapperTableTmp.setName(message.getTypeId());
							}
							wrapperTableTmp.setClip(true);
							wrapperTableTmp.setTransform(true);
							wrapperTableTmp.add(imageButton);
							wrapperTableTmp.setHeight(14f);
							messagesGroup.addWithAction(wrapperTableTmp);
						}
						final Table buttonWrapper = wrapperTableTmp;
						Hover.tooltip(imageButton, message.getSubject());
						// A left click opens the mail popup, then removes the button, or its whole
						// wrapper when it is the last child, and marks the message DONE and out of
						// the queue.
						imageButton.addListener(new CursorClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								if(mapScreen != null){
									mapScreen.openMailPopup(Messages.this, message);
								}
								if(buttonWrapper.getChildren().size <= 1){
									messagesGroup.removeWithAction(buttonWrapper);
								}else{
									buttonWrapper.removeActor(imageButton);
								}
								message.status = Message.MESSAGE_STATUS_DONE;
								message.setInQueue(false);
								queuedMessages.removeValue(message, true);
							}
						});
						// A right click dismisses the message the same way, without opening the
						// popup.
						imageButton.addListener(new ClickListener(Buttons.RIGHT){
							@Override
							public void clicked(InputEvent event, float x, float y) {
								if(buttonWrapper.getChildren().size <= 1){
									messagesGroup.removeWithAction(buttonWrapper);
								}else{
									buttonWrapper.removeActor(imageButton);
								}
								message.status = Message.MESSAGE_STATUS_DONE;
								message.setInQueue(false);
								queuedMessages.removeValue(message, true);
							}
						});
					}
				}
			}
		}
		queuedMessages.end();
	}

	/**
	 * Needs messagesGroup to be set, since findActor is called on it. If the button sits in a
	 * wrapper table, the wrapper is removed when the button is its only child. A button placed
	 * directly in the group is removed alone. The message is marked DONE either way, even when it
	 * has no button.
	 */
	public void removeFromQueue(Message message){
		Actor imageButton = messagesGroup.findActor("message"+message.getId());
		if(imageButton != null){
			Group buttonWrapper = imageButton.getParent();
			if(!buttonWrapper.equals(messagesGroup)){
				if(buttonWrapper.getChildren().size <= 1){
					messagesGroup.removeWithAction(buttonWrapper);
				}else{
					buttonWrapper.removeActor(imageButton);
				}
			}else{
				messagesGroup.removeWithAction(imageButton);
			}
		}
		message.status = Message.MESSAGE_STATUS_DONE;
		message.setInQueue(false);
		queuedMessages.removeValue(message, true);
	}

	public void clearQueue(){
		Message[] items = queuedMessages.begin();
		for (int i = 0, n = queuedMessages.size; i < n; i++) {
			Message message = items[i];
			if(message != null){
				removeFromQueue(message);
			}
		}
		queuedMessages.end();
	}

	public int getNewCount() {
		return newMessageCount;
	}

	/**
	 * Never drops below zero.
	 */
	public void subNewCount() {
		if(newMessageCount > 0)
			newMessageCount--;
	}

	/**
	 * Recounts new messages over the whole list; delete and deleteAll rely on it to keep the count
	 * correct.
	 */
	public int calculateNewCount(){
		newMessageCount = 0;
		for(Message message : messages){
			if(message.isNew())
				newMessageCount++;
		}
		return newMessageCount;
	}

	public SnapshotArray<Message> getAll() {
		// A new array holding the same Message objects, so callers can reorder it without changing
		// this list, while changes to the messages themselves are shared.
		return new SnapshotArray<Message>(messages);
	}

	/**
	 * Removes the first message with the id and recounts unread messages only if one was removed;
	 * returns null when none matches.
	 */
	public Message delete(long id) {
		Message deletedMessage = null;
		for (Message message : messages) {
			if(message.getId() == id){
				messages.removeValue(message, true);
				deletedMessage = message;
				break;
			}
		}

		if(deletedMessage != null){
			calculateNewCount();
		}

		return deletedMessage;
	}

	public void deleteAll() {
		messages.clear();
		calculateNewCount();
	}

	@Override
	public void write(Kryo kryo, Output output) {
		// Layout: nextId, message count, each message (null allowed), then the count and ids of
		// queued messages, from which read rebuilds the queue.
		output.writeLong(nextId);
		if(messages != null){
			output.writeInt(messages.size);
			for(Message message : messages){
				kryo.writeObjectOrNull(output, message, Message.class);
			}
		}else{
			output.writeInt(0);
		}
		if(queuedMessages != null){
			output.writeInt(queuedMessages.size);
			for(Message message : queuedMessages){
				output.writeLong(message.getId());
			}
		}else{
			output.writeInt(0);
		}
	}

	@Override
	public void read(Kryo kryo, Input input) {
		// Saves before version 882 have no nextId, no ids and no queue section. Their messages are
		// numbered from 1 in load order, and the queue stays empty.
		if(SaveLoad.getVersion() >= 882){
			nextId = input.readLong();
		}else{
			nextId = 1;
		}
		newMessageCount = 0;
		int arraySize = input.readInt();
		messages = new Array<Message>(Message.class);
		for(int i =0;i < arraySize;i++){
			Message message = kryo.readObjectOrNull(input,Message.class);
			// Nulls and "save_game" messages are dropped, so the loaded list can be shorter than
			// the written count.
			if(message != null && !message.getTypeId().equalsIgnoreCase("save_game")){
				if(SaveLoad.getVersion() < 882){
					message.setId(nextId);
					nextId += 1;
				}
				messages.add(message);
				if(message.isNew())
					newMessageCount++;
			}
		}
		// Queued ids that match no kept message are ignored. The rest go back to WAITING, so
		// update shows them again.
		queuedMessages = new SnapshotArray<Message>(true, 50, Message.class);
		if(SaveLoad.getVersion() >= 882){
			arraySize = input.readInt();
			for(int i =0;i < arraySize;i++){
				long messageId = input.readLong();
				Message message = getById(messageId);
				if(message != null && !message.getTypeId().equalsIgnoreCase("save_game")){
					message.status = Message.MESSAGE_STATUS_WAITING;
					queuedMessages.add(message);
				}
			}
		}
	}

}
