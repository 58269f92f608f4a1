/*
 * Per-constant contract of IssueState: numeric id, display text, successor state.
 */
package eu.valvavia.officemanagement101.issue;

public interface IssueStateInterface {
	int getId();
	String toString();
	IssueState nextState();

}
