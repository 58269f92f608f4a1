/*
 * Holds one piece of user feedback: a contact email, a newsletter opt-in, a type, a comment, typed
 * answers keyed by string, attachment paths keyed by id, and replies keyed by reply id, plus
 * archive and send-queue flags. It serializes itself through libGDX Json write and read. Dates are
 * stored as whole seconds, the type as its numeric id, and each reply through FeedbackReplyEntry's
 * own serializer. addReply gives id-less replies an id built from their date, and getReplies hands
 * back a date-sorted copy. Entries compare newest first, so sorting a list of them puts recent
 * feedback ahead.
 */
package eu.valvavia.ohrelay;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;

import eu.valvavia.officemanagement101.Version;

import java.util.Date;

public class FeedbackEntry implements Json.Serializable, Comparable<FeedbackEntry>
{
	/**
	 * Empty until setId is called; write leaves out the id key while it is empty or null.
	 */
	private String			 id				= "";
	private Date				date;
	private int					version;
	private boolean			archived;
	private boolean			queuedForSending;

	private String			 email;
	private boolean			newsletter;
	private FeedbackType type;
	private String			 comment;
	/**
	 * Each value is a String, Integer, Long or Double, depending on which setAnswer overload
	 * stored it. The typed getAnswer overloads return their default when the stored type does not
	 * match.
	 */
	private ObjectMap<String, Object> answers;
	private ObjectMap<String, String> attachments;

	/**
	 * Keyed by reply id; addReply fills in an id for a reply that has none.
	 */
	private ObjectMap<String, FeedbackReplyEntry> replies;

	/**
	 * A new entry is dated now, opted into the newsletter, typed as COMMENT and already queued for
	 * sending.
	 */
	public FeedbackEntry()
	{
		email						= "";
		newsletter			= true;
		type						= FeedbackType.COMMENT;
		comment					= "";
		archived				= false;
		queuedForSending= true;
		answers					= new ObjectMap<String, Object>();
		attachments			= new ObjectMap<String, String>();

		version					= Version.versionCode;
		date						= new Date();
		replies					= new ObjectMap<String, FeedbackReplyEntry>();
	}

	public FeedbackEntry(String email, FeedbackType type, String comment)
	{
		this();
		this.email	 = email;
		this.type		= type;
		this.comment = comment;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public Date getDate()
	{
		return date;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public int getVersion()
	{
		return version;
	}

	public boolean IsQueuedForSending()
	{
		return queuedForSending;
	}

	public void setQueuedForSending(boolean queued)
	{
		this.queuedForSending = queued;
	}

	public boolean isArchived()
	{
		return archived;
	}

	public void setArchived(boolean archived)
	{
		this.archived = archived;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getEmail()
	{
		return email;
	}

	public void setNewsletterEnabled(boolean enabled)
	{
		newsletter = enabled;
	}

	public boolean isNewsletterEnabled()
	{
		return newsletter;
	}

	public void setType(FeedbackType type)
	{
		this.type = type;
	}

	public FeedbackType getType()
	{
		return type;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public String getComment()
	{
		return comment;
	}

	public void setAnswer(String key, String answer)
	{
		answers.put(key, answer);
	}
	
	public void setAnswer(String key, int answer)
	{
		answers.put(key, answer);
	}
	
	public void setAnswer(String key, long answer)
	{
		answers.put(key, answer);
	}
	
	public void setAnswer(String key, double answer)
	{
		answers.put(key, answer);
	}

	/**
	 * Integer answers come back as their decimal text; Long and Double answers yield the default,
	 * as does a missing key.
	 */
	public String getAnswer(String key, String defaultValue)
	{
		if (answers.containsKey(key))
		{
			Object answer = answers.get(key);
			if (answer instanceof String)
				return (String) answer;
			
			if (answer instanceof Integer)
				return Integer.toString((Integer) answer);
		}
		return defaultValue;
	}
	
	public int getAnswer(String key, int defaultValue)
	{
		if (answers.containsKey(key))
		{
			Object answer = answers.get(key);
			if (answer instanceof Integer)
				return (Integer) answer;
		}
		return defaultValue;
	}
	
	/**
	 * Also accepts an Integer, which read produces for any whole number within int range. A long
	 * answer of 5, written and read back, therefore still comes out as 5 here.
	 */
	public long getAnswer(String key, long defaultValue)
	{
		if (answers.containsKey(key))
		{
			Object answer = answers.get(key);
			if (answer instanceof Long)
				return (Long) answer;
			if (answer instanceof Integer)
				return (Integer) answer;
		}
		return defaultValue;
	}
	
	/**
	 * Only Double values are returned; an int or long stored under the key yields the default.
	 */
	public double getAnswer(String key, double defaultValue)
	{
		if (answers.containsKey(key))
		{
			Object answer = answers.get(key);
			if (answer instanceof Double)
				return (Double) answer;
		}
		return defaultValue;
	}
	
	public void clearAnswers()
	{
		answers.clear();
	}

	public void setAttachment(String id, String path)
	{
		attachments.put(id, path);
	}

	public String getAttachment(String id, String defaultValue)
	{
		if (attachments.containsKey(id))
			return attachments.get(id);
		
		return defaultValue;
	}

	public Array<String> getAttachmentIds()
	{
		return attachments.keys().toArray();
	}
	
	/**
	 * A path that is empty or only whitespace counts as no attachment.
	 */
	public boolean hasAttachment(String id)
	{
		if (attachments.containsKey(id) && !attachments.get(id).trim().equals(""))
				return true;
		
		return false;
	}
	
	/**
	 * True only when at least one stored path has non-blank text; a map holding only blank paths
	 * gives false.
	 */
	public boolean hasAttachments()
	{
		if (attachments.size > 0)
		{
			for (String value : attachments.values())
			{
				if (!value.trim().equals(""))
					return true;
			}
		}
		
		return false;
	}

	public void clearAttachments()
	{
		attachments.clear();
	}

	/**
	 * Null replies are ignored. A reply whose id is null or empty gets one built from its date's
	 * millisecond timestamp, so such a reply must carry a non-null date. A reply that already has
	 * an id replaces any stored reply with the same id.
	 */
	public void addReply(FeedbackReplyEntry reply)
	{
		if (reply == null)
			return;

		if (reply.getId() == null)
			reply.setId("");

		if (reply.getId().equals(""))
		{
			// generate new id from the reply date, with a counter suffix if already taken
			String key = Long.toString(reply.getDate().getTime());
			int counter = 1;
			String suffix = "";
			Array<FeedbackReplyEntry> existingReplies = getReplies();
			boolean match = false;

			// The scan of all replies restarts after each clash. With a date of 1000 ms and ids
			// "1000" and "1000_2" taken, the candidates run 1000, 1000_2, 1000_3, and the reply
			// gets "1000_3".
			while (true)
			{
				match = false;
				for (FeedbackReplyEntry existingReply : existingReplies)
					if (existingReply.getId().equals(key+suffix))
					{
						match = true;
						counter++;
						suffix = "_" + counter;
						break;
					}

				if (!match)
				{
					reply.setId(key+suffix);
					break;
				}
			}
		}

		replies.put(reply.getId(), reply);	
	}

	public FeedbackReplyEntry getReply(String id)
	{
		if (replies.containsKey(id))
			return replies.get(id);

		return null;
	}

	public void removeReply(String id)
	{
		if (replies.containsKey(id))
			replies.remove(id);
	}

	public boolean hasReply(String id)
	{
		return replies.containsKey(id);
	}

	/**
	 * Counts replies whose isNew flag is set, across the whole map.
	 */
	public int getNewRepliesCount()
	{
		int newRepliesCount = 0;

		for (FeedbackReplyEntry reply : replies.values())
			if (reply.isNew())
				newRepliesCount++;

		return newRepliesCount;
	}

	public boolean hasQueuedReplies()
	{
		for (FeedbackReplyEntry reply : replies.values())
			if (reply.IsQueuedForSending())
				return true;

		return false;
	}

	/**
	 * Returns the first queued reply in map iteration order, not by date, or null when none is
	 * queued.
	 */
	public FeedbackReplyEntry getFirstQueuedReply()
	{
		for (FeedbackReplyEntry reply : replies.values())
			if (reply.IsQueuedForSending())
				return reply;

		return null;
	}

	/**
	 * compareTo orders newest first with null dates ahead, so reversing the sorted copy yields
	 * oldest first with undated replies last. The reply map itself is left untouched.
	 */
	public Array<FeedbackReplyEntry> getReplies()
	{
		Array<FeedbackReplyEntry> orderedReplies = new Array<FeedbackReplyEntry>(FeedbackReplyEntry.class);
		for (FeedbackReplyEntry reply : replies.values())
			orderedReplies.add(reply);
			
		orderedReplies.sort();
		orderedReplies.reverse();
		
		return orderedReplies;
	}

	@Override
	public void write(Json json)
	{
		if (id != null && !id.equals(""))
			json.writeValue("id", id);
		
		json.writeValue("archived", archived);
		json.writeValue("queued", queuedForSending);
		json.writeValue("email", email);
		// Written as 1 or 0; read treats only 1 as enabled.
		json.writeValue("newsletter", isNewsletterEnabled() ? 1 : 0);
		json.writeValue("type", type.getId());
		json.writeValue("comment", comment);
		
		// Stored as whole seconds, so a date of 1,500 ms is written as 1 and read back as 1,000
		// ms.
		if (date != null)
			json.writeValue("date", date.getTime() / 1000);
		
		json.writeValue("version", version);

		if (answers.size > 0)
		{
			json.writeObjectStart("answers");
			
			for (String key : answers.keys())
			{
				Object value = answers.get(key);

				// Double is checked first, then Long, Integer and String; values of any other type
				// are skipped.
				if (value instanceof Double)
					json.writeValue(key, (Double) value);
				else if (value instanceof Long)
					json.writeValue(key, (Long) value);
				else if (value instanceof Integer)
					json.writeValue(key, (Integer) value);
				else if (value instanceof String)
					json.writeValue(key, (String) value);
			}
			
			json.writeObjectEnd();
		}

		if (attachments.size > 0)
		{
			json.writeObjectStart("attachments");
			
			for (String key : attachments.keys())
			{
				Object value = attachments.get(key);

				if (value instanceof String)
					json.writeValue(key, (String) value);
			}
			
			json.writeObjectEnd();
		}

		if (replies.size > 0)
		{
			json.writeObjectStart("replies");

			// Each reply is written through its own write method under its map key.
			for (String id : replies.keys())
			{
				FeedbackReplyEntry reply = replies.get(id);
				json.writeValue(id, reply);
			}

			json.writeObjectEnd();
		}
	}

	@Override
	public void read(Json json, JsonValue jsonData)
	{
		// Missing keys fall back to defaults that differ from the constructor's: not queued,
		// newsletter off, and type id 0, which getById maps to QUESTIONAIRE.
		id						 = jsonData.getString("id", "");
		archived			 = jsonData.getBoolean("archived", false);
		queuedForSending = jsonData.getBoolean("queued", false);
		email					 = jsonData.getString("email", "");
		newsletter		 = jsonData.getInt("newsletter", 0) == 1 ? true : false;
		type					 = FeedbackType.getById(jsonData.getInt("type", FeedbackType.QUESTIONAIRE.getId()));
		comment				 = jsonData.getString("comment", "");
		// A missing, zero or negative date leaves the entry undated.
		if (jsonData.getLong("date", 0) > 0)
			date = new Date((jsonData.getLong("date", 0) * 1000));
		else
			date = null;
		version				= jsonData.getInt("version", 0);

		answers				= new ObjectMap<String, Object>();
		if (jsonData.has("answers") && jsonData.get("answers").isObject())
		{
			for (JsonValue value : jsonData.get("answers"))
			{
				// Whole numbers within int range are stored as Integer here, larger ones as Long.
				if (value.isLong())
				{
					long number = value.asLong();
					if (number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE)
						answers.put(value.name, (int) number);
					else
						answers.put(value.name, number);
				}
				else if (value.isDouble())
					answers.put(value.name, value.asDouble());
				else if (value.isString())
					answers.put(value.name, value.asString());
			}
		}

		// Non-string or blank attachment values are dropped while reading.
		attachments				= new ObjectMap<String, String>();
		if (jsonData.has("attachments") && jsonData.get("attachments").isObject())
		{
			for (JsonValue value : jsonData.get("attachments"))
			{
				if (value.isString() && (!value.asString().trim().equals("")))
					attachments.put(value.name, value.asString());
			}
		}

		// Replies are keyed by their JSON member name, not by the id inside each reply, and are
		// put into the map already held by the entry.
		if (jsonData.has("replies") && jsonData.get("replies").isObject())
		{
			Json jsonTmp = new Json();

			for (JsonValue value : jsonData.get("replies"))
			{
				FeedbackReplyEntry reply = jsonTmp.readValue(FeedbackReplyEntry.class, value);
				replies.put(value.name(), reply);
			}
		}
	}
	
	/**
	 * Sorts newest first. An entry with a null date compares as smaller than a dated one, and two
	 * undated entries compare equal.
	 */
	@Override
	public int compareTo(FeedbackEntry feedbackEntry2)
	{
		if (feedbackEntry2.getDate() == null)
		{
			if (getDate() == null)
				return 0;
			else
				return 1;
		}
		else if (getDate() == null)
			return -1;
		else
			return feedbackEntry2.date.compareTo(this.date);
	}
}
