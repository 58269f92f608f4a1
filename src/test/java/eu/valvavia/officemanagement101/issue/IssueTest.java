package eu.valvavia.officemanagement101.issue;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The life of an issue: from unresolved through processing to resolved, and archived for good. */
public class IssueTest {

	@Test
	public void anIssueMovesFromUnresolvedThroughProcessingToResolvedAndStaysArchived() {
		Issue issue = new Issue(7);
		assertEquals(IssueState.UNRESOLVED, issue.getState());
		assertEquals(IssueState.PROCESSING, issue.nextState());
		assertEquals(IssueState.RESOLVED, issue.nextState());
		assertEquals(IssueState.ARCHIVED, issue.nextState());
		assertEquals(IssueState.ARCHIVED, issue.nextState());
		issue.setState("no such state");
		assertEquals(IssueState.OTHER, issue.getState());
	}
}
