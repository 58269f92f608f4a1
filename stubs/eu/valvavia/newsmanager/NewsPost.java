/*
 * Stand-in for the maker's news library (eu.valvavia.newsmanager), which is not published in any
 * package registry. It has only the members the game calls: one post of the news feed, with the
 * read and new flags the game keeps for it.
 */
package eu.valvavia.newsmanager;

import java.util.Date;

public class NewsPost {

	private String id;
	private String title;
	private String content;
	private String link;
	/**
	 * Milliseconds since the epoch, so the post stores as plain JSON.
	 */
	private long date;
	private boolean read;
	private boolean isNew;

	NewsPost() {
	}

	NewsPost(String id, String title, String content, String link, Date date) {
		this.id = id;
		this.title = title;
		this.content = content;
		this.link = link;
		this.date = date.getTime();
		this.read = false;
		this.isNew = true;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Plain text; paragraphs and line breaks of the feed are kept as "\n".
	 */
	public String getContent() {
		return content;
	}

	/**
	 * Never null; "" when the post has no link.
	 */
	public String getLink() {
		return link;
	}

	public Date getDate() {
		return new Date(date);
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
}
