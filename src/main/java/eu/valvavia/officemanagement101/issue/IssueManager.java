/*
 * Keeps all issues in static maps keyed by id, so every instance shares one registry. newIssue
 * takes its id from a counter, gives the issue a script index copied from the current level when a
 * map screen is set, loads the issue, runs its init script and files it as active. load, update
 * and dispose touch only active issues. Archived issues are only saved and restored. Kryo write
 * and read handle the counter and then each map, stored as a count followed by key and issue
 * pairs, in the same order.
 */
package eu.valvavia.officemanagement101.issue;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.scripting.ScriptIndex;

public final class IssueManager implements KryoSerializable {

	private static IssueManager instance;

	private static ObjectMap<Long, Issue> issues;
	private static ObjectMap<Long, Issue> archivedIssues;

	private static long nextId;

	private static MapScreen mapScreen;

	public IssueManager() {}

	/**
	 * Only the first instance is kept, but every call resets the counter and empties both maps. A
	 * null map screen keeps the one already set.
	 */
	public IssueManager(MapScreen mapScreen) {

		if (instance == null) {
			instance = this;
		}

		nextId = 0;

		issues = new ObjectMap<>();
		archivedIssues = new ObjectMap<>();

		if (mapScreen != null) {
			IssueManager.mapScreen = mapScreen;
		}

	}

	public static Issue newIssue() {

		Issue issue = new Issue(nextId);

		if (mapScreen != null) {
			issue.setScriptIndex(new ScriptIndex("Issue", mapScreen.campaign.getCurrentLevel().getScriptIndex().getDirectory(), mapScreen.campaign.getCurrentLevel().getScriptIndex().getAllScriptKeys()));
		}

		issue.load();
		issue.executeFunction("init", issue);

		issues.put(nextId, issue);
		// The counter advances after the put, so the first issue gets id 0 and the next gets 1.
		nextId++;

		return issue;

	}

	public static void setupVariables(MapScreen mapScreen) {
		IssueManager.mapScreen = mapScreen;
	}

	public static void load() {
		for (Issue issue : issues.values()) {
			issue.load();
		}
	}

	public static void update(float delta) {
		for (Issue issue : issues.values()) {
			issue.update(delta);
		}
	}

	/**
	 * Get Issue by its id.
	 * @param id - id of the Issue
	 * @return - Issue
	 */
	public static Issue getIssue(long id) {
		if (issues.containsKey(id)) {
			return issues.get(id);
		}
		return null;
	}

	public static IssueManager getInstance() {

		// Lazy creation passes a null map screen, which leaves any existing screen in place but
		// resets the registry.
		if (instance == null) {
			instance = new IssueManager(null);
		}

		return instance;

	}

	@Override
	public void write(Kryo kryo, Output output) {

		output.writeLong(nextId);

		output.writeInt(issues.size);
		for (long key : issues.keys()) {
			output.writeLong(key);
			kryo.writeObject(output, issues.get(key));
		}

		output.writeInt(archivedIssues.size);
		for (long key : archivedIssues.keys()) {
			output.writeLong(key);
			kryo.writeObject(output, archivedIssues.get(key));
		}


	}

	@Override
	public void read(Kryo kryo, Input input) {

		// A deserialized manager takes over as the shared instance.
		instance = this;

		// The saved counter is restored, so issues created after loading continue past every saved
		// id.
		nextId = input.readLong();

		//Read all active issues
		issues = new ObjectMap<>();
		int arraySize = input.readInt();

		for (int i = 0; i < arraySize; i++) {
			long key = input.readLong();
			issues.put(key, kryo.readObject(input, Issue.class));
		}

		//Read all archived issues
		archivedIssues = new ObjectMap<>();
		arraySize = input.readInt();

		for (int i = 0; i < arraySize; i++) {
			long key = input.readLong();
			archivedIssues.put(key, kryo.readObject(input, Issue.class));
		}

	}

	public static void dispose() {
		for (Issue issue : issues.values()) {
			issue.dispose();
		}
	}

}
