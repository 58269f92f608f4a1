/*
 * Checks Messages without any screen: counting of new messages, ids, and the status of queued
 * messages. A MainDateTime is built once before the tests. Messages are added with a type, sender,
 * title and text, and an optional flag.
 */
package eu.valvavia.officemanagement101.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;

/** The counting and queueing rules of a company's messages, with no screen. */
public class MessagesTest {

	@BeforeClass
	public static void clock() {
		// The object is thrown away; only its construction matters here.
		new MainDateTime(new GameDateTime());
	}

	@Test
	public void deletingANewMessageLowersTheNewCountAndItsIdIsNotGivenAgain() {
		Messages messages = new Messages();
		messages.addMessage("money", "Bank", "First", "Alpha");
		// With the false flag this message is not counted as new, so the count after both adds is
		// 1.
		messages.addMessage("money", "Bank", "Second", "Beta", false);
		assertEquals(1, messages.getNewCount());
		long deleted = messages.getAll().first().getId();
		messages.delete(deleted);
		assertEquals(0, messages.getNewCount());
		messages.addMessage("money", "Bank", "Third", "Gamma");
		// The id of the deleted message is not handed out again to the next one.
		assertNotEquals(deleted, messages.getAll().peek().getId());
		assertEquals(2, messages.getAll().size);
	}

	@Test
	public void withoutAScreenTheQueuedMessagesAreDoneAndNotShown() {
		Messages messages = new Messages();
		messages.addMessage("money", "Bank", "First", "Alpha");
		Message message = messages.getAll().first();
		assertEquals(Message.MESSAGE_STATUS_WAITING, message.status);
		// An update with a zero time step already marks the message done when no screen is
		// present.
		messages.update(0f);
		assertEquals(Message.MESSAGE_STATUS_DONE, message.status);
		assertEquals(1, messages.getNewCount());
	}
}
