/*
 * Tracks one job's share of a project: the required level, progress from 0 to 100, the quality
 * gathered so far, the current employee, the ids of everyone ever assigned, and the linked issues.
 * setEmployee links the task and the employee in both directions and can start the project.
 * addProgress credits the employee with experience and emails a completion notice once the whole
 * project is completed. Serialization leaves out the project, so setupVariables must be called
 * after read.
 */
package eu.valvavia.officemanagement101.product;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.character.Job;
import eu.valvavia.officemanagement101.character.JobsLoader;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.issue.Issue;
import eu.valvavia.officemanagement101.issue.IssueManager;
import eu.valvavia.officemanagement101.issue.IssueState;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.saving.SaveLoad;
import eu.valvavia.officemanagement101.settings.Settings;

/**
 * Single job task of a project, with its progress, quality and issues
 */
public class ProjectTask implements KryoSerializable {
	public static final float MIN_PROGRESS = 0f;
	public static final float MAX_PROGRESS = 100f;
	/**
	 * The level range also caps quality: 100 * 10 * 10 = 10000.
	 */
	public static final byte MIN_LEVEL = 1;
	public static final byte MAX_LEVEL = 10;

	private Project project;
	private Job job;
	private byte level;
	private float progress;

	private GameCharacter employee;
	/**
	 * Ids of every employee ever assigned, each listed once, with the most recent one last.
	 */
	private Array<Long> employees;
	private Array<Issue> issues;
	/** Total work quality. Max value is 10000 **/
	private float totalQuality;

	public ProjectTask() {
	}

	public ProjectTask(Project project, Job job, byte level) {
		this.project = project;
		this.job = job;
		this.level = level;
		this.progress = MIN_PROGRESS;
		this.employee = null;
		employees = new Array<Long>(Long.class);
		issues = new Array<Issue>(Issue.class);
	}

	public void setupVariables(Project project) {
		this.project = project;
	}

	public boolean isCompleted() {
		return progress >= MAX_PROGRESS;
	}

	public boolean isAssigned() {
		return employee != null;
	}

	/**
	 * Unlike setEmployee, this check ignores the project state and the task's progress.
	 */
	public boolean canAssign(GameCharacter employee) {
		if (employee == null) {
			return false;
		} else if (
		// The employee is from the same company
		employee.company == getProject().getCompany() &&
		// And level is appropriate
				getLevel() <= employee.getJobLevel(getJob()) &&
				// The employee is not assigned anywhere
				(!employee.isAssignedToAny() ||
				// Unless the employee is this project's manager and the project has at most 2 tasks
				(employee.getProject() == getProject() && employee.isAssigned("project_manager")
						&& employee.getProject().tasks.size <= 2))) {
			return true;
		}
		return false;
	}

	/**
	 * Returns false for a null employee, a finished project, too low a job level, or a completed
	 * task.
	 */
	public boolean setEmployee(GameCharacter employee) {
		if (employee == null) {
			return false;
		} else if (getProject().isState(ProjectState.DELIVERED) || getProject().isState(ProjectState.FAILED)
				|| getProject().isState(ProjectState.CANCELLED) || getProject().isState(ProjectState.DISMISSED)) {
			return false;
		} else if (employee.getJobLevel(job) >= level && progress < MAX_PROGRESS) {
			// The old employee's link is cleared only if it still points here, so a link that
			// already moved to another task stays.
			if (this.employee != null && this.employee.projectTask == this) {
				this.employee.projectTask = null;
			}
			// Detaches the new employee from their current task, which may be this one, before the
			// new links are set.
			if (employee.isAssignedToAny()) {
				employee.projectTask.removeEmployee();
			}
			if (getProject().isState(ProjectState.NOT_STARTED)) {
				if (!job.isId("project_manager"))
					getProject().startProject();
			}
			this.employee = employee;
			this.employee.projectTask = this;
			// The hook runs after both links are set, so it sees the final assignment.
			this.employee.executeFunction("postAssigningToTask", this.employee, this);
			// removeValue with identity false compares by equals, which matches boxed Long ids by
			// value. Example: [3, 7, 5] with 7 reassigned becomes [3, 5, 7].
			employees.removeValue(this.employee.getId(), false);
			employees.add(this.employee.getId());
			return true;
		}
		return false;
	}

	/**
	 * Only the current assignment is dropped; the id stays in the employees history.
	 */
	public void removeEmployee() {
		if (employee != null) {
			if (employee.projectTask == this) {
				employee.projectTask = null;
			}
			employee = null;
		}
	}

	public GameCharacter getEmployee() {
		return employee;
	}

	public long getEmployeeId() {
		if (employee == null) {
			return -1;
		}
		return employee.getId();
	}

	public Array<Long> getAllEmployees() {
		return new Array<Long>(employees);
	}

	/**
	 * Project completion is read before the change, so the pause and the email fire only when this
	 * call moves the project to completed. Values are clamped, so 130 becomes 100, and unlike
	 * addProgress this works in any project state.
	 */
	public float setProgress(float progress) {
		boolean isCompleted = getProject().isCompleted();
		this.progress = MathUtils.clamp(progress, MIN_PROGRESS, MAX_PROGRESS);
		if (!isCompleted) {
			if (getProject().isCompleted()) {
				if (MapScreen.getInstance() != null && Settings.pauseGameOnCompletedProject) {
					MapScreen.getInstance().pauseGame();
				}
				// Sender order: the project manager, then the main task's employee, then this
				// task's employee; the sender can still end up null.
				GameCharacter sender = null;
				if (getProject().hasProjectManager()) {
					sender = getProject().getProjectManager();
				} else {
					sender = getProject().getMainTask().getEmployee();
				}
				if (sender == null) {
					sender = getEmployee();
				}
				getProject().getCompany().email("contractCompleted", sender, getProject());
			}
		}
		return this.progress;
	}

	public float addProgress() {
		return addProgress(1);
	}

	/**
	 * Does nothing once the task is complete or while the project is NOT_STARTED, and returns the
	 * progress either way.
	 */
	public float addProgress(float progress) {
		if (!isCompleted() && !getProject().isState(ProjectState.NOT_STARTED)) {
			this.progress = MathUtils.clamp(this.progress + progress, MIN_PROGRESS, MAX_PROGRESS);
			if (employee != null) {
				if (!project.getEmployeeExperiences().containsKey(employee.getId())) {
					// Experience is the requested amount times the level, clamped to 0..100, then
					// divided by 10. Example: 2 at level 5 gives 1, and 30 at level 5 gives 100/10
					// = 10, even if the task was clamped at 100.
					project.getEmployeeExperiences()
							.put(employee.getId(), MathUtils.clamp(progress * level, MIN_PROGRESS, MAX_PROGRESS) / 10);
				} else {
					float confProgress = MathUtils.clamp(progress * level, MIN_PROGRESS, MAX_PROGRESS);
					project.getEmployeeExperiences().put(employee.getId(),
							project.getEmployeeExperiences().get(employee.getId()) + confProgress / 10);
				}
			}
			// Unlike setProgress, there is no before-and-after comparison here; the check runs
			// after every accepted call.
			if (getProject().isCompleted()) {
				if (MapScreen.getInstance() != null && Settings.pauseGameOnCompletedProject) {
					MapScreen.getInstance().pauseGame();
				}
				GameCharacter sender = null;
				if (getProject().hasProjectManager()) {
					sender = getProject().getProjectManager();
				} else {
					sender = getProject().getMainTask().getEmployee();
				}
				if (sender == null) {
					sender = getEmployee();
				}
				getProject().getCompany().email("contractCompleted", sender, getProject());
			}
		}
		return this.progress;
	}

	public float getProgress() {
		return progress;
	}

	/**
	 * Delegates to the employee; an unassigned or completed task has no remaining hours.
	 */
	public float calculateRemainingTaskHours() {
		if (isAssigned() && !isCompleted()) {
			return getEmployee().calculateRemainingTaskHours(this);
		}
		return 0f;
	}

	/**
	 * Progress and quality are cleared together so that getQuality never divides old quality by
	 * new progress. The employee, history and issues are kept.
	 */
	public boolean reset() {
		if (getProject().isState(ProjectState.IN_PROGRESS) && progress > 0) {
			progress = 0;
			totalQuality = 0;
			return true;
		}
		return false;
	}

	public Project getProject() {
		return project;
	}

	public Job getJob() {
		return job;
	}

	public byte getLevel() {
		return level;
	}

	/**
	 * @param issue add existing issue
	 */
	public void addIssue(Issue issue) {
		// There is no duplicate check, so adding the same issue twice lists it twice.
		issue.setProjectTask(this);
		issues.add(issue);
	}

	/**
	 * Returns a copy, so callers may change it while the task's own list stays intact.
	 */
	public SnapshotArray<Issue> getIssues() {
		return new SnapshotArray<Issue>(issues);
	}

	public Issue getIssue(int index) {
		if (index < 0) {
			return null;
		}
		if (issues.size > index) {
			return issues.get(index);
		}
		return null;
	}

	public boolean hasIssues() {
		return issues.size > 0;
	}

	/**
	 * Counts UNRESOLVED and PROCESSING issues on a copy of the list.
	 */
	public boolean hasActiveIssues() {
		if (issues.size > 0) {
			SnapshotArray<Issue> checkIssues = new SnapshotArray<Issue>(issues);
			int activeIssues = 0;
			for (Issue issue : checkIssues) {
				if (issue.getState() == IssueState.UNRESOLVED || issue.getState() == IssueState.PROCESSING)
					activeIssues++;
			}
			if (activeIssues > 0)
				return true;
		}
		return false;
	}

	/**
	 * The issue's back-link is cleared only if it points to this task.
	 */
	public void removeIssue(Issue issue) {
		if (issue.getProjectTask().equals(this))
			issue.setProjectTask(null);
		issues.removeValue(issue, false);
	}

	/**
	 * @param index
	 *            remove issue at index
	 */
	public void removeIssueByIndex(int index) {
		issues.removeIndex(index);
	}

	/**
	 * Average quality per progress point. Example: total 4500 at progress 50 gives 90, and a full
	 * 10000 at progress 100 gives 100.
	 */
	public float getQuality() {
		if (progress > 0)
			return totalQuality / progress;
		return 100;
	}

	public float getTotalQuality() {
		return totalQuality;
	}

	/**
	 * Capped at 10000 with no lower bound, so negative values lower the total.
	 */
	public float addTotalQuality(float value) {
		totalQuality += value;
		if (totalQuality >= MAX_PROGRESS * MAX_LEVEL * MAX_LEVEL) {
			totalQuality = MAX_PROGRESS * MAX_LEVEL * MAX_LEVEL;
		}
		return totalQuality;
	}

	public String toShortString() {
		return T.get("PROJECT_TASK_SHORT_STRING", level, T.get(job.getTaskName()));
	}

	public String toString() {
		return T.get("PROJECT_TASK_STRING", level, T.get(job.getTaskName()));
	}

	/**
	 * The field order must match read exactly. The employee is written as a whole object or as
	 * null.
	 */
	@Override
	public void write(Kryo kryo, Output output) {
		output.writeString(job.id);
		output.writeByte(level);
		output.writeFloat(progress);
		output.writeFloat(totalQuality);
		kryo.writeObjectOrNull(output, employee, GameCharacter.class);
		output.writeInt(employees.size);
		for (Long employee : employees) {
			output.writeLong(employee);
		}
		if (issues != null) {
			output.writeInt(issues.size);
			for (Issue issue : new SnapshotArray<Issue>(issues)) {
				output.writeLong(issue.getId());
			}
		} else {
			output.writeInt(0);
		}

	}

	@Override
	public void read(Kryo kryo, Input input) {
		String jobId = input.readString();
		job = JobsLoader.get(jobId);
		level = input.readByte();
		progress = input.readFloat();
		// Older saves have no stored quality, so derive it from the progress
		if (SaveLoad.getVersion() < 678) {
			totalQuality = progress * 100;
		} else {
			totalQuality = input.readFloat();
		}
		employee = kryo.readObjectOrNull(input, GameCharacter.class);
		// Restores the employee's back-link only for an unfinished task whose employee has no
		// other task.
		if (!isCompleted() && employee != null && employee.projectTask == null) {
			employee.projectTask = this;
		}
		employees = new Array<Long>(Long.class);
		// Saves that have no id list rebuild it from the current employee alone.
		if (SaveLoad.getVersion() >= 811) {
			int size = input.readInt();
			for (int i = 0; i < size; i++) {
				long employee = input.readLong();
				employees.add(employee);
			}
		} else if (employee != null) {
			employees.add(employee.getId());
		}
		issues = new Array<Issue>(Issue.class);
		if (SaveLoad.getVersion() >= 652) {
			int size = input.readInt();
			for (int i = 0; i < size; i++) {
				long issue = input.readLong();
				// Ids with no matching issue in IssueManager are skipped, so issues must already
				// be loaded when this runs.
				Issue thisIssue = IssueManager.getIssue(issue);
				if (thisIssue != null) {
					thisIssue.setProjectTask(this);
					issues.add(thisIssue);
				}
			}
		}
	}

}
