/*
 * Holds one reply in a feedback thread: comment text, an author, a developer flag, integer or
 * string answers, a new flag and a send-queue flag. FeedbackEntry keeps these in its reply map,
 * serializes each one through write and read, and orders them with compareTo. As with entries,
 * dates are persisted as whole seconds, so sub-second precision is lost on a round trip.
 */
package eu.valvavia.ohrelay;

import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;

import eu.valvavia.officemanagement101.Version;

import java.util.Date;

public class FeedbackReplyEntry implements Json.Serializable, Comparable<FeedbackReplyEntry>
{
	private String			 id;
	private Date				date;
	private int					version;
	/**
	 * Fresh replies start as new, but read treats a missing "new" key as false.
	 */
	private boolean			isNew							= true;
	private boolean			queuedForSending;

	private String			 comment					= "";
	private String			 author;
	private boolean			fromDeveloper;
	private ObjectMap<String, Object> answers;

	/**
	 * Starts dated now, with an empty author and queued for sending; the id stays null until set.
	 */
	public FeedbackReplyEntry()
	{
		answers					= new ObjectMap<String, Object>();
		version					= Version.versionCode;
		date						= new Date();
		author					= "";
		queuedForSending= true;
	}

	public FeedbackReplyEntry(String id, String comment)
	{
		this();
		this.id = id;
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
	
	/**
	 * Integer answers come back as decimal text; a missing key or any other type yields the
	 * default.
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
	
	public void clearAnswers()
	{
		answers.clear();
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}

	public String getAuthor()
	{
		return author;
	}

	public void setFromDeveloper(boolean fromDeveloper)
	{
		this.fromDeveloper = fromDeveloper;
	}

	public boolean isFromDeveloper()
	{
		return fromDeveloper;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public boolean IsQueuedForSending()
	{
		return queuedForSending;
	}

	public void setQueuedForSending(boolean queued)
	{
		this.queuedForSending = queued;
	}

	@Override
	public void write(Json json)
	{
		json.writeValue("id", id);
		json.writeValue("author", author);
		json.writeValue("fromDeveloper", fromDeveloper);
		json.writeValue("comment", comment);
		if (date != null)
			json.writeValue("date", date.getTime() / 1000);
		json.writeValue("version", version);

		if (answers.size > 0)
		{
			json.writeObjectStart("answers");
			
			for (String key : answers.keys())
			{
				Object value = answers.get(key);

				if (value instanceof Integer)
					json.writeValue(key, (Integer) value);
				else if (value instanceof String)
					json.writeValue(key, (String) value);
			}
			
			json.writeObjectEnd();
		}

		json.writeValue("new", isNew);
		// A developer reply is always written as not queued, whatever its flag holds.
		json.writeValue("queued", queuedForSending && !fromDeveloper);
	}

	@Override
	public void read(Json json, JsonValue jsonData)
	{
		id						 = jsonData.getString("id", "");
		author				 = jsonData.getString("author", "");
		fromDeveloper	 = jsonData.getBoolean("fromDeveloper", false);
		comment				 = jsonData.getString("comment", "");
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
				// Every JSON number is stored as an Integer via asInt, so a fractional value loses
				// its fraction.
				if (value.isNumber())
					answers.put(value.name, value.asInt());
				else if (value.isString())
					answers.put(value.name, value.asString());
			}
		}

		// Without a queued key, a reply counts as queued unless it is from a developer.
		// fromDeveloper is read earlier, so this default can depend on it.
		isNew					= jsonData.getBoolean("new", false);
		queuedForSending= jsonData.getBoolean("queued", !fromDeveloper);
	}
	
	/**
	 * Newest first; a null date compares as smaller than any real date, and two null dates compare
	 * equal.
	 */
	@Override
	public int compareTo(FeedbackReplyEntry reply2)
	{
		if (reply2.getDate() == null)
		{
			if (getDate() == null)
				return 0;
			else
				return 1;
		}
		else if (getDate() == null)
			return -1;
		else
			return reply2.date.compareTo(this.date);
	}
}
