/*
 * Seeds the player's mailbox with two messages and lets a few frames pass so the HUD shows them.
 * It then works the mail popup and the messages popup by clicking actors found by name, style,
 * icon or label. The new-message count is checked after each step. Opening a mail, stepping to one
 * or closing one from the list clears its new mark, and mark-all-read clears the rest. Deletion is
 * checked both in the message store and in what the popup still shows.
 */
package eu.valvavia.officemanagement101.menu;

import static eu.valvavia.officemanagement101.Popups.click;
import static eu.valvavia.officemanagement101.Popups.icon;
import static eu.valvavia.officemanagement101.Popups.label;
import static eu.valvavia.officemanagement101.Popups.on;
import static eu.valvavia.officemanagement101.Popups.shows;
import static eu.valvavia.officemanagement101.Popups.styled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import eu.valvavia.officemanagement101.GameHarness;
import eu.valvavia.officemanagement101.InGame;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.message.Message;
import eu.valvavia.officemanagement101.message.MessageSorter;

/**
 * Mail and messages in the running game: the notice of a new mail, the mail popup (previous, next,
 * delete), and the HUD's messages popup (goals, read, mark all read, delete all).
 */
public class MessagesPopupTest {

	@Test
	public void aNewMailIsNoticedReadSteppedThroughAndDeleted() throws Exception {
		final MapScreen map = InGame.start();
		final Company player = map.getPlayerCompany();
		final Message[] mails = on(() -> {
			// The sorter is fixed so that the previous and next arrows step between the two mails
			// in the order the test expects, with Alpha before Beta.
			map.selectedSorters.messageSorter = MessageSorter.MESSAGE_SORTER_TYPE;
			player.messages.deleteAll();
			player.messages.addMessage("contract_completed", "Client", "First", "Alpha");
			player.messages.addMessage("money", "Bank", "Second", "Beta");
			return player.messages.getAll().toArray();
		});
		GameHarness.frames(5);
		// The notice of the new mail opens it in the mail popup, which marks it read.
		click(on(() -> map.messagesGroup.findActor("message" + mails[1].getId())));
		assertTrue(map.popup instanceof MailPopup);
		assertTrue(on(() -> shows(map.popup.contentTable, "Beta")));
		assertFalse(mails[1].isNew());
		// Two new mails and one now read: one is left new.
		assertEquals(1, player.messages.getNewCount());

		click(on(() -> styled(map.popup.contentTable, "email_left_arrow")));
		assertTrue(on(() -> shows(map.popup.contentTable, "Alpha")));
		// Stepping to the other mail marks it read too.
		assertEquals(0, player.messages.getNewCount());
		click(on(() -> styled(map.popup.contentTable, "email_right_arrow")));
		assertTrue(on(() -> shows(map.popup.contentTable, "Beta")));

		click(on(() -> icon(map.popup.contentTable, "delete")));
		// Deleting the shown mail closes the popup and removes only that mail.
		assertNull(map.popup);
		assertFalse(player.messages.hasMessage(mails[1].getId()));
		assertTrue(player.messages.hasMessage(mails[0].getId()));
	}

	@Test
	public void theMessagesPopupListsGoalsReadsMarksReadAndDeletesMessages() throws Exception {
		final MapScreen map = InGame.start();
		final Company player = map.getPlayerCompany();
		final Message[] mails = on(() -> {
			player.messages.deleteAll();
			player.messages.addMessage("money", "Bank", "First", "Alpha");
			player.messages.addMessage("money", "Bank", "Second", "Beta");
			// Enabling the goal gives the goals view an entry; only its first word is matched, so
			// the rest of the goal's text does not matter.
			player.getGoal("hire_staff").setEnabled(true);
			return player.messages.getAll().toArray();
		});
		GameHarness.frames(5);
		click(on(() -> icon(map.uiPopupTable.getStage().getRoot(), "message")));
		assertTrue(map.popup instanceof MessagesPopup);
		assertTrue(on(() -> shows(map.popup.contentTable, player.getGoal("hire_staff").toString().split(" ")[0])));

		// The messages tab is chosen by the text of its header.
		assertTrue(InGame.click(map.popup.tabHeaderTable, "MESSAGES"));
		assertTrue(on(() -> shows(map.popup.contentTable, "First") && shows(map.popup.contentTable, "Second")));
		// A message opens in the mail popup over the list; closed, it is no longer new.
		click(on(() -> label(map.popup.contentTable, "First")));
		assertTrue(on(() -> shows(map.popup.dialogTable, "Alpha")));
		click(on(() -> styled(map.popup.dialogTable, "email_close_button")));
		// Closing the mail dialog marks the mail read, while the NEW tag stays for the other one.
		assertFalse(mails[0].isNew());
		assertEquals(1, player.messages.getNewCount());
		assertTrue(on(() -> shows(map.popup.contentTable, T.get("POPUP_MESSAGES_NEW_TAG_LABEL"))));

		// The open_mail button marks all messages read, which removes the last NEW tag.
		click(on(() -> icon(map.popup.contentTable, "open_mail")));
		assertEquals(0, player.messages.getNewCount());
		assertFalse(on(() -> shows(map.popup.contentTable, T.get("POPUP_MESSAGES_NEW_TAG_LABEL"))));

		click(on(() -> icon(map.popup.contentTable, "delete")));
		// Delete asks for confirmation in the dialog table, and only after its button are all
		// messages gone.
		assertTrue(InGame.click(map.popup.dialogTable, T.get("POPUP_MESSAGES_DELETE_BUTTON")));
		assertEquals(0, player.messages.getAll().size);
		assertFalse(on(() -> shows(map.popup.contentTable, "First")));
	}
}
