/*
 * Models one game project, either a contract for a client company or a product with sales, built
 * from a list of ProjectTask entries that characters are assigned to. Its state moves through
 * startProject, submitProject, cancel and the per-frame update, and each change stamps a
 * GameDateTime taken from MainDateTime.dateTime and notifies the owning Company. Payment terms,
 * deadlines, per-character time, salary and experience tallies, and rolling sales periods all live
 * here, and named script functions run through executeFunction at init, payment, quality,
 * submission and day changes. Kryo write and read must keep the same field order. After loading,
 * setupVariables must run to resolve the category, company and client company from their stored
 * ids.
 */
package eu.valvavia.officemanagement101.product;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.campaign.Level;
import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.character.Job;
import eu.valvavia.officemanagement101.character.JobsLoader;
import eu.valvavia.officemanagement101.character.Occupation;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.company.FinanceCategory;
import eu.valvavia.officemanagement101.company.FinanceObject;
import eu.valvavia.officemanagement101.datetime.GameDate;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.graph.GraphData;
import eu.valvavia.officemanagement101.graph.Graphs;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.menu.PopupDialog;
import eu.valvavia.officemanagement101.product.sorting.ProjectTaskSorter;
import eu.valvavia.officemanagement101.room.Room;
import eu.valvavia.officemanagement101.room.Rooms;
import eu.valvavia.officemanagement101.saving.SaveLoad;
import eu.valvavia.officemanagement101.scripting.ScriptIndexImplementer;
import eu.valvavia.officemanagement101.sound.SoundPlayer;

import java.util.Random;

/**
 * Runs named script hooks through its parent and serves as a FinanceObject, so finance periods can
 * book money against it under getFinanceId.
 */
public class Project extends ScriptIndexImplementer implements KryoSerializable, FinanceObject {
    public static final int MAX_PRICE = 9999;

    public long id;
    public String name;
    /**
     * Set on construction. read leaves it false for saves whose SaveLoad version is below 1281.
     */
    private boolean isNew;
    /**
     * The persisted key for the category. The category object itself is not serialized and is
     * looked up again in setupVariables.
     */
    public String categoryId;
    public ProductCategory category;
    private ProjectState state;
    public boolean onHold;
    /**
     * Cached sold totals indexed by AgeGroup ordinal. calculateTotalAmountSold rebuilds it, and
     * the getters read only this cache.
     */
    private long[] totalAmountSold;

    public Array<SalesPeriod> salesPeriods; // A rolling period to measure sales numbers from
    private float salesTimer;

    public AgeGroup marketingFocusAgeGroup;

    public boolean menuOpen;

    /**
     * Running sum of every amount passed to addWorkTime, across all characters.
     */
    private float totalTime;
    /**
     * Running sum of every amount passed to addProblemTime, across all characters.
     */
    private float problemTime;
    /**
     * Work time per character id. Entries are created at 0 the first time an id is seen.
     */
    private ObjectMap<Long, Float> workTimes;
    private ObjectMap<Long, Float> problemTimes;
    /**
     * -1 means no negotiator has been recorded.
     */
    private long negotiatorId;
    public Array<ProjectTask> tasks;
    /**
     * Owned by this project: generateGraphImage disposes the previous texture, and dispose frees
     * the current one.
     */
    public Texture graphTexture;
    public GraphData graphData;
    private Company company;
    private Company clientCompany;
    /**
     * Kept alongside clientCompany because only this id is written to saves; setupVariables turns
     * it back into a Company.
     */
    private String clientCompanyId;
    private String clientComment;
    private boolean isContract;
    /**
     * After calculatePayment with a client, this holds the amount left once the advance has been
     * taken off.
     */
    public long payment;
    public long advance;
    public long bonus;
    public long latePenalty;
    public long qualityPenalty;
    public float totalSalaries;
    private ObjectMap<Long, Float> salaries;
    public float quality;
    private GameDateTime creationDateTime;
    private GameDateTime expirationDateTime;
    /**
     * Promised length in days. deadline is only turned into a concrete date when the project
     * starts; zero means no deadline.
     */
    private int deadlineDays;
    private GameDateTime deadline;
    private GameDateTime deliverDateTime;
    private GameDateTime cancelDateTime;
    private GameDateTime dismissDateTime;
    private GameDateTime failDateTime;
    private float minimumQuality;
    /**
     * Experience per character id, filled by other code through getEmployeeExperiences and paid
     * out in submitProject.
     */
    private ObjectMap<Long, Float> employeeExperiences;
    private Runnable afterSubmitRunnable;

    /**
     * Used for deserialization. Every field stays unset until read fills it in.
     */
    public Project() {
    }

    public Project(long id, String name, ProductCategory category, Company company, boolean isContract) {
        this.id = id;
        this.name = name;
        isNew = true;
        categoryId = category.id;
        this.category = category;
        this.isContract = isContract;
        creationDateTime = new GameDateTime(MainDateTime.dateTime);
        expirationDateTime = null;
        deliverDateTime = null;
        cancelDateTime = null;
        failDateTime = null;
        minimumQuality = 0f;
        deadlineDays = 0;
        negotiatorId = -1;
        state = ProjectState.NOT_STARTED;
        onHold = false;
        marketingFocusAgeGroup = AgeGroup.AGEGROUP_YOUNG_ADULTS;

        tasks = new Array<>();
        this.company = company;
        clientComment = "";
        salesPeriods = new Array<>();
        // Seeds the first sales period at the current game time, so getCurrentSalesPeriod always
        // has an element to return.
        salesPeriods.add(new SalesPeriod(MainDateTime.dateTime, this, company.trends)); // First period
        // With just the fresh period, this allocates the per-age-group array and leaves every
        // entry at zero.
        calculateTotalAmountSold(); // Only for creating totalAmountSold array
        salesTimer = 0f;

        payment = 0;

        totalTime = 0f;
        problemTime = 0f;
        totalSalaries = 0f;
        salaries = new ObjectMap<>();
        workTimes = new ObjectMap<>();
        problemTimes = new ObjectMap<>();
        employeeExperiences = new ObjectMap<>();

        // Runs last so the init script sees a fully initialised project.
        executeFunction("init", this);
    }

    /**
     * Restores the references that read cannot rebuild. If no company in allCompanies matches
     * clientCompanyId, clientCompany stays null and hasClientCompany reports false.
     */
    public void setupVariables(ProductCategories categoryLoader, Company company, Company[] allCompanies) {
        category = categoryLoader.get(categoryId);
        this.company = company;

        if (clientCompanyId != null) {
            for (Company someCompany : allCompanies) {
                if (someCompany.id.equals(clientCompanyId)) {
                    setClientCompany(someCompany);
                    return;
                }
            }

            return;
        }
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreationDateTime(GameDateTime creationDateTime) {
        this.creationDateTime = creationDateTime;
    }

    public GameDateTime getCreationDateTime() {
        return creationDateTime;
    }

    public void setExpirationDateTime(GameDateTime expirationDateTime) {
        this.expirationDateTime = expirationDateTime;
    }

    public GameDateTime getExpirationDateTime() {
        return expirationDateTime;
    }

    /**
     * A null expiration never counts as expired. startProject clears it, so only projects that
     * have not started can expire.
     */
    public boolean hasExpired() {
        if (expirationDateTime != null) {
            return MainDateTime.dateTime.compareTo(expirationDateTime) < 0;
        }

        return false;
    }

    public GameDateTime getDeliverDateTime() {
        return deliverDateTime;
    }

    public GameDateTime getDismissDateTime() {
        return dismissDateTime;
    }

    public GameDateTime getCancelDateTime() {
        return cancelDateTime;
    }

    public GameDateTime getFailDateTime() {
        return failDateTime;
    }

    /**
     * Negative input is clamped to 0, and 0 means no deadline: setDeadline then clears deadline
     * and calculatePayment divides by three.
     */
    public void setDeadlineDays(int days) {
        if (days < 0) {
            deadlineDays = 0;
        } else {
            deadlineDays = days;
        }
    }

    public int getDeadlineDays() {
        return deadlineDays;
    }

    /**
     * Builds the deadline at 23:59 of today plus deadlineDays. A resulting day index of 5 gets two
     * more days and 6 gets one, so both land on the Monday the inline comments name. When a
     * company is set, the date is also placed on its calendar. With zero days, any existing
     * deadline is removed.
     */
    public void setDeadline() {
        if (getDeadlineDays() > 0) {
            deadline = new GameDateTime(MainDateTime.dateTime);
            deadline.setTime(23, 59);
            deadline.addDay(getDeadlineDays());
            if (deadline.getDayOfWeekInt() == 5) {
                deadline.addDay(2); // Extend deadline to Monday
            } else if (deadline.getDayOfWeekInt() == 6) {
                deadline.addDay(1); // Extend deadline to Monday
            }

            if (getCompany() != null) {
                getCompany().addCalendarEvent("project_deadline", deadline, "CALENDAR_EVENT_PROJECT_DEADLINE", toString());
            }
        } else {
            deadline = null;
        }
    }

    public void setDeadline(GameDateTime deadline) {
        this.deadline = deadline;
    }

    public GameDateTime getDeadline() {
        return deadline;
    }

    public boolean hasDeadline() {
        return deadline != null;
    }

    /**
     * Without a deadline this reports false, so projects with no deadline can never fail on time.
     */
    public boolean hasDeadlinePassed() {
        if (deadline != null) {
            return MainDateTime.dateTime.compareTo(deadline) < 0;
        }

        return false;
    }

    /**
     * Adds a grace period of two days per main-task level before comparing; for example, a level 3
     * main task gives 6 extra days. A main task must exist, because getMainTask is dereferenced
     * whenever a deadline is set.
     */
    public boolean hasExtendedDeadlinePassed() {
        if (deadline != null) {
            GameDateTime extendedDeadline = new GameDateTime(deadline);
            extendedDeadline.addDay(getMainTask().getLevel() * 2); // Level 1 projects get 2 days, level 10 projecs get 20 days

            return MainDateTime.dateTime.compareTo(extendedDeadline) < 0;
        }

        return false;
    }

    /**
     * Clamps to the 0 to 100 quality range, and 0 switches the requirement off (see
     * hasMinimumQuality).
     */
    public void setMinimumQuality(float minimumQuality) {
        if (minimumQuality < 0f) {
            this.minimumQuality = 0f;
        } else if (minimumQuality > 100f) {
            this.minimumQuality = 100f;
        } else {
            this.minimumQuality = minimumQuality;
        }
    }

    public float getMinimumQuality() {
        return minimumQuality;
    }

    public boolean hasMinimumQuality() {
        return minimumQuality > 0f;
    }

    public boolean isMinimumQualityReached() {
        return getProjectQuality() >= minimumQuality;
    }

    /**
     * Floors the character's work_quality and ceils the minimum. For example, a minimum of 60.2
     * needs 61, so a stat of 60.9 floors to 60 and fails. With no minimum set, everyone qualifies.
     */
    public boolean employeeMeetsQualityRequirement(GameCharacter character) {
        if (hasMinimumQuality()) {
            if (MathUtils.floor(character.getStat("work_quality")) < MathUtils.ceil(getMinimumQuality())) {
                return false;
            }
        }

        return true;
    }

    public int getNumberOfUnassignedTasks() {
        int i = 0;
        for (ProjectTask projectTask : tasks) {
            if (!projectTask.isAssigned() && !projectTask.isCompleted()) {
                i++;
            }
        }

        return i;
    }

    /**
     * Before start this is deadlineDays times 12; for example, 5 days gives 60. Once started, it
     * steps day by day from tomorrow while compareTo against the deadline stays positive, adding
     * 16 for each weekday stepped onto. No deadline, or a passed one, gives 0.
     */
    public long getNumberOfWorkhoursUntilDeadline() {
        long i = 0;
        if (isState(ProjectState.NOT_STARTED)) {
            i = deadlineDays * 12; // 12 hours per day
        } else {
            if (hasDeadline() && !hasDeadlinePassed()) {
                GameDateTime time = new GameDateTime(MainDateTime.dateTime);
                time.addDay();
                while (time.compareTo(deadline) > 0) {
                    time.addDay();
                    if (!time.isWeekend()) {
                        i += 16;
                    }
                }
            }
        }

        return i;
    }

    public boolean isProjectInProgress() {
        return state == ProjectState.IN_PROGRESS;
    }

    /**
     * company must not be null, because its id is copied straight away so the link survives
     * saving.
     */
    public void setClientCompany(Company company) {
        clientCompany = company;
        clientCompanyId = company.id;
    }

    public Company getClientCompany() {
        return clientCompany;
    }

    public boolean hasClientCompany() {
        return clientCompany != null;
    }

    /**
     * Returns a copy, so callers can iterate or remove entries without changing tasks. Adding to
     * the copy does not add a task.
     */
    public SnapshotArray<ProjectTask> getTasks() {
        return new SnapshotArray<>(tasks);
    }

    public boolean hasUnassignedTasks() {
        for (ProjectTask task : new SnapshotArray<ProjectTask>(tasks)) {
            if (!task.isAssigned() && !task.isCompleted()) {
                return true;
            }
        }

        return false;
    }

    public void setState(ProjectState state) {
        this.state = state;
    }

    public ProjectState getState() {
        return state;
    }

    /**
     * Compares against the enum constant's name ignoring case, so "in_progress" matches
     * IN_PROGRESS.
     */
    public boolean isState(String state) {
        return this.state.name().equalsIgnoreCase(state);
    }

    public boolean isState(ProjectState state) {
        return this.state == state;
    }

    public void cancel() {
        cancel(true, null);
    }

    public void cancel(Runnable okayRunnable) {
        cancel(true, okayRunnable);
    }

    public void cancel(Table dialogTable) {
        cancel(true, null, dialogTable);
    }

    public void cancel(boolean withDialog, Runnable okayRunnable) {
        cancel(withDialog, okayRunnable, null);
    }

    /**
     * With a dialog, nothing changes until the yes button is clicked, and okayRunnable runs only
     * then; the no button only plays a sound. Without a dialog the change is immediate and
     * okayRunnable is ignored. A project that has not started becomes DISMISSED; any other state
     * becomes CANCELLED. The company is notified before staff are removed and the state changes,
     * so it still sees the old state.
     */
    public void cancel(boolean withDialog, Runnable okayRunnable, Table dialogTable) {
        if (withDialog) {
            if (dialogTable == null) {
                // Any open popup is closed only when falling back to the shared uiPopupTable, so
                // the new dialog does not stack on top of it.
                if (MapScreen.getInstance().popup != null) {
                    MapScreen.getInstance().popup.close(); // Close any currently open popup first
                }

                dialogTable = MapScreen.getInstance().uiPopupTable;
            }

            String warningText = "";
            // The advance warning is added only for in-progress contracts with a client, since
            // only those have received the advance in startProject.
            if (isProjectInProgress() && isContract() && hasClientCompany()) {
                warningText = " " + T.get("DIALOG_PROJECT_IN_PROGRESS_CANCEL_WARNING", getAdvance());
            }

            final PopupDialog dialog = new PopupDialog(dialogTable, T.get("DIALOG_PROJECT_CANCEL_TITLE", toString()) + warningText);
            final TextButton okayButton = dialog.addButton(T.get("DIALOG_PROJECT_CANCEL_BUTTON_YES"));
            okayButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SoundPlayer.play("button_click");
                    if (isState(ProjectState.NOT_STARTED)) { // Not started yet = Dismissed
                        company.projectDismissed(Project.this);
                        removeAllStaff();
                        setState(ProjectState.DISMISSED);
                        dismissDateTime = new GameDateTime(MainDateTime.dateTime);
                    } else {
                        company.projectCancelled(Project.this);
                        removeAllStaff();
                        setState(ProjectState.CANCELLED);
                        cancelDateTime = new GameDateTime(MainDateTime.dateTime);
                    }

                    if (okayRunnable != null) {
                        okayRunnable.run();
                    }
                }
            });

            final TextButton cancelButton = dialog.addButton(T.get("DIALOG_PROJECT_CANCEL_BUTTON_NO"));
            cancelButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SoundPlayer.play("cancel");
                }
            });

            dialog.show();
        } else {
                if (isState(ProjectState.NOT_STARTED)) { // Not started yet = Dismissed
                    company.projectDismissed(this);
                    removeAllStaff();
                    setState(ProjectState.DISMISSED);
                    dismissDateTime = new GameDateTime(MainDateTime.dateTime);
                } else {
                    company.projectCancelled(this);
                    removeAllStaff();
                    setState(ProjectState.CANCELLED);
                    cancelDateTime = new GameDateTime(MainDateTime.dateTime);
                }
        }
    }

    public void setNegotiator(GameCharacter negotiator) {
        negotiatorId = negotiator.getId();
    }

    public void setNegotiatorId(long negotiatorId) {
        this.negotiatorId = negotiatorId;
    }

    public long getNegotiatorId() {
        return negotiatorId;
    }

    /**
     * Accepts only characters whose job is project_manager. If a project-manager task already
     * exists, only the first one is checked, and the character's job level must be at least the
     * task level. Otherwise a new project-manager task is created at the character's own level.
     * Returns whether the character was assigned.
     */
    public boolean setProjectManager(GameCharacter projectManager) {
        if (projectManager == null) {
            return false;
        }

        if (projectManager.jobIs("project_manager")) {
            for (ProjectTask task : new SnapshotArray<ProjectTask>(tasks)) {
                if (task.getJob().isId("project_manager")) {
                    if (task.getLevel() > projectManager.getJobLevel(task.getJob())) {
                        return false;
                    }

                    task.setEmployee(projectManager);

                    return true;
                }
            }

            ProjectTask pmTask = addTask(JobsLoader.get("project_manager"), projectManager.getJobLevel("project_manager"));
            pmTask.setEmployee(projectManager);

            return true;
        }

        return false;
    }

    /**
     * Returns the employee of the first project-manager task, which can be null if that task is
     * unassigned. Returns null if no such task exists.
     */
    public GameCharacter getProjectManager() {
        for (ProjectTask task : new SnapshotArray<ProjectTask>(tasks)) {
            if (task.getJob().isId("project_manager")) {
                return task.getEmployee();
            }
        }

        return null;
    }

    /**
     * -1 when no project-manager task exists; otherwise the task's own stored employee id.
     */
    public long getProjectManagerId() {
        for (ProjectTask task : new SnapshotArray<ProjectTask>(tasks)) {
            if (task.getJob().isId("project_manager")) {
                return task.getEmployeeId();
            }
        }

        return -1;
    }

    public boolean hasProjectManager() {
        for (ProjectTask task : new SnapshotArray<ProjectTask>(tasks)) {
            if (task.getJob().isId("project_manager") && task.isAssigned()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Drops the whole task, not just its employee. The employee is unassigned first so the
     * character is released before the task is lost.
     */
    public void removeProjectManager() {
        for (ProjectTask task : new SnapshotArray<ProjectTask>(tasks)) {
            if (task.getJob().isId("project_manager")) {
                task.removeEmployee();
                tasks.removeValue(task, true);

                return;
            }
        }
    }

    public ProjectTask addTask(Job job, byte level) {
        ProjectTask task = new ProjectTask(this, job, level);
        tasks.add(task);

        return task;
    }

    /**
     * A task is offered if any occupation has its job at a level at least the task's, and the task
     * is unassigned, unfinished and in a project that is not started or in progress. The break
     * stops one task being added twice when several occupations match. Results are sorted by the
     * level comparator.
     */
    public Array<ProjectTask> getAvailableTasks(Array<Occupation> occupations) {
        Array<ProjectTask> availableTasks = new Array<>();
        for (ProjectTask task : new SnapshotArray<ProjectTask>(tasks)) {
            for (Occupation occupation : occupations) {
                // Employee has sufficient levels for the task and product development is in design or WIP
                if (!task.isAssigned() && !task.isCompleted() && task.getJob().equals(occupation.job) && task.getLevel() <= occupation.level && (state == ProjectState.IN_PROGRESS || state == ProjectState.NOT_STARTED)) {
                    availableTasks.add(task);
                    break;
                }
            }
        }

        availableTasks.sort(ProjectTaskSorter.PROJECT_TASK_SORTER_LEVEL.getComparator());

        return availableTasks;
    }

    /**
     * Mean of task progress values. With no tasks the division is 0f over 0 and yields NaN.
     */
    public float getProgress() {
        float progress = 0f;
        for (ProjectTask task : new SnapshotArray<ProjectTask>(tasks)) {
            progress += task.getProgress();
        }

        return progress / tasks.size;
    }

    /**
     * The condition groups as (not a project manager and few tasks) or (project manager and more
     * tasks). Before start the limit is 2: [PM, developer] returns the developer, and [PM,
     * developer, designer] returns the PM task. After start the limit is 1, because startProject
     * has already removed the PM from two-task projects. Returns null when the limit is exceeded
     * but no PM task exists.
     */
    public ProjectTask getMainTask() {
        if (state == ProjectState.NOT_STARTED) {
            for (ProjectTask task : new SnapshotArray<ProjectTask>(tasks)) {
                if (!task.getJob().isId("project_manager") && tasks.size <= 2 || (task.getJob().isId("project_manager") && tasks.size > 2)) {
                    return task;
                }
            }
        } else {
            for (ProjectTask task : new SnapshotArray<ProjectTask>(tasks)) {
                if (!task.getJob().isId("project_manager") && tasks.size <= 1 || (task.getJob().isId("project_manager") && tasks.size > 1)) {
                    return task;
                }
            }
        }

        return null;
    }

    public ProjectTask getProjectManagerTask() {
        for (ProjectTask task : new SnapshotArray<ProjectTask>(tasks)) {
            if (task.getJob().isId("project_manager")) {
                return task;
            }
        }

        return null;
    }

    /**
     * Collects each distinct non-manager task name once and joins their translations. Three types
     * A, B, C become A, the delimiter, B, the last delimiter, then C; one type gets no delimiter
     * at all.
     */
    public String getType() {
        Array<String> types = new Array<>(String.class);
        for (ProjectTask task : new SnapshotArray<ProjectTask>(tasks)) {
            if (!task.getJob().isId("project_manager")) {
                if (!types.contains(task.getJob().getTaskName(), false)) {
                    types.add(task.getJob().getTaskName());
                }
            }
        }

        StringBuilder typeString = new StringBuilder();
        int i = 0;
        for (String type : types) {
            typeString.append(T.get(type));
            if (i < types.size - 2) {
                typeString.append(T.get("PROJECT_TYPE_DELIMITER"));
            } else if (i < types.size - 1) {
                typeString.append(T.get("PROJECT_TYPE_LAST_DELIMITER"));
            }
            i++;
        }

        return typeString.toString();
    }

    /**
     * An empty task list counts as completed.
     */
    public boolean isCompleted() {
        for (ProjectTask task : new SnapshotArray<ProjectTask>(tasks)) {
            if (!task.isCompleted()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Only completed contracts that are not started or in progress can be submitted; everything
     * else returns false with no change. The script runs before the state changes. Each stored
     * experience is averaged with a tenth of quality: stored 5 with quality 70 gives round((5 + 7)
     * / 2) = 6. Only characters still with this company and alive receive it. Staff are released
     * before the company is told about the submission.
     */
    public boolean submitProject() {
        if (isContract() && isCompleted()) {
            if (state != ProjectState.NOT_STARTED && state != ProjectState.IN_PROGRESS) {
                return false;
            }

            executeFunction("submitProject", this);

            state = ProjectState.DELIVERED;
            deliverDateTime = new GameDateTime(MainDateTime.dateTime);

            for (long id : employeeExperiences.keys()) {
                GameCharacter character = company.getMap().getCharacters().getById(id);
                if (character != null && company == character.company && !character.isDead()) {
                    int experience = MathUtils.round((employeeExperiences.get(id) + (getProjectQuality() / 10f)) / 2f);
                    character.addExperience(experience);
                }
            }

            removeAllStaff();
            company.projectSubmitted(this);

            return true;
        }

        return false;
    }

    public void setAfterSubmitRunnable(Runnable runnable) {
        afterSubmitRunnable = runnable;
    }

    public Runnable getAfterSubmitRunnable() {
        return afterSubmitRunnable;
    }

    /**
     * Shorter deadlines and higher levels pay more. For example, 2 tasks at level 1 over 5 days
     * gives floor(2 × 2.5 × 700000 / 7200) = 486, then 486 − 0 + 500 = 986, and the result is
     * never below 0. A main task must exist even when deadlineDays is zero, because its level is
     * read first.
     */
    public double calculateDeadlinePaymentBonus() {
        int projectLevel = getMainTask().getLevel();

        if (deadlineDays <= 0) {
            return 0d;
        }

        return Math.max(0d, Math.floor(((double) tasks.size * Math.pow(2.5f, projectLevel) * 700000d) / (deadlineDays * 1440f)) - ((projectLevel - 1) * 500d) + 500d);
    }

    /**
     * Clamps to the range 0 to Integer.MAX_VALUE so later int casts stay valid.
     */
    public void setPayment(long payment) {
        if (payment < 0) {
            this.payment = 0;
        } else if (payment > Integer.MAX_VALUE) {
            this.payment = Integer.MAX_VALUE;
        } else {
            this.payment = payment;
        }
    }

    /**
     * Worked example: base price 1000 with one level 2 task (base 200, level payment 100) gives
     * 1000 × 2 + 200 + 2.25 × 100 = 2425. With no deadline this becomes 2425 / 3 = 808. A minimum
     * quality of 50 adds 808 × 2500 / 5000 = 404, giving 1212, and rounding to tens gives 1210.
     * With a client, the advance is then taken off.
     */
    public int calculatePayment() {
        payment = category.basePrice * (tasks.size + 1);
        for (ProjectTask task : new SnapshotArray<ProjectTask>(tasks)) {
            // Compound assignment to the long field truncates the fractional part of each task's
            // addition.
            payment += task.getJob().baseProjectTaskPayment
                    + Math.pow(1.5f, task.getLevel()) * task.getJob().levelProjectTaskPayment;
        }

        // Without a creation time, neither the deadline bonus nor the division by three is
        // applied.
        if (creationDateTime != null && deadlineDays > 0) {
            payment += calculateDeadlinePaymentBonus();
        } else if (creationDateTime != null) {
            payment /= 3; // If there is no deadline, divide by three
        }

        if (getMinimumQuality() > 0f) {
            // The surcharge grows with the square of the minimum: 50 adds half the payment, and
            // 100 doubles it.
            payment += payment * ((getMinimumQuality() * getMinimumQuality()) / 5000f);
        }

        if (payment > 0) {
            payment = MathUtils.round((float) payment / 10f) * 10; // Round payment off to 10s
        }

        if (payment < 0) {
            payment = 0;
        } else if (payment > Integer.MAX_VALUE) {
            payment = Integer.MAX_VALUE;
        }

        // Seeding with the project id makes the advance and penalties repeatable for the same
        // project. Draws happen in a fixed order (advance, penalty sum, late share), so adding a
        // draw shifts every value after it. Example: payment 10000, 15% gives advance 1500; a 60%
        // penalty sum is 6000; a 40% late share gives 2400 late and 3600 quality penalty. Payment
        // then becomes 8500.
        if (company != null && clientCompany != null) {
            MathUtils.random.setSeed(id);
            advance = payment * MathUtils.random(10, 20) / 100; // 10 to 20% of total payment
            long penaltySum = payment * MathUtils.random(40, 90) / 100; // 40 to 90% of the payment
            int latePenaltyPercentage = MathUtils.random(30, 70);
            latePenalty = penaltySum * latePenaltyPercentage / 100; // 30 to 70% of the penaltySum
            if (hasMinimumQuality()) {
                qualityPenalty = penaltySum * (100 - latePenaltyPercentage) / 100;
            } else {
                qualityPenalty = 0;
            }
            payment -= advance;
            bonus = 0;
            // Reseeds from a fresh Random so later MathUtils.random calls elsewhere do not follow
            // the project-id sequence.
            MathUtils.random.setSeed(new Random().nextLong());
        }

        // Runs after all built-in adjustments so the script sees, and can overwrite, the final
        // fields.
        executeFunction("calculatePayment", this);

        return (int) payment;
    }

    public int getPayment() {
        if (payment < 0) {
            return 0;
        } else if (payment > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else {
            return (int) payment;
        }
    }

    public int getAdvance() {
        if (advance < 0) {
            return 0;
        } else if (advance > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else {
            return (int) advance;
        }
    }

    /**
     * Clamps to the range 0 to Integer.MAX_VALUE and returns the value actually stored.
     */
    public int setBonusPayment(long bonusPayment) {
        bonus = bonusPayment;
        if (bonus < 0) {
            bonus = 0;
        }
        if (bonus > Integer.MAX_VALUE) {
            bonus = Integer.MAX_VALUE;
        }

        return (int) bonus;
    }

    public int getBonusPayment() {
        if (bonus < 0) {
            return 0;
        } else if (bonus > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else {
            return (int) bonus;
        }
    }

    /**
     * Unlike the payment getters, penalties are clamped to the full int range, so negative values
     * are passed through.
     */
    public int getLatePenalty() {
        if (latePenalty < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        } else if (latePenalty > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else {
            return (int) latePenalty;
        }
    }

    public int getQualityPenalty() {
        if (qualityPenalty < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        } else if (qualityPenalty > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else {
            return (int) qualityPenalty;
        }
    }

    /**
     * Requires at least one period, which the constructor always adds.
     */
    public SalesPeriod getCurrentSalesPeriod() {
        return salesPeriods.get(salesPeriods.size - 1);
    }

    /**
     * The focus group gets a reach weight of 2. Age groups whose ordinal is one away get 0.2, and
     * all others get 0.1; with focus ordinal 2, ordinals 1 and 3 get 0.2 and ordinal 0 gets 0.1.
     * Always returns true.
     */
    public boolean addMarketing() {
        getCurrentSalesPeriod().addReach(marketingFocusAgeGroup, company.trends, 2f);

        for (AgeGroup ageGroup : AgeGroup.values()) {
            if (ageGroup != marketingFocusAgeGroup) {
                if (Math.abs(marketingFocusAgeGroup.ordinal() - ageGroup.ordinal()) == 1) {
                    getCurrentSalesPeriod().addReach(ageGroup, company.trends, 0.2f);
                } else {
                    getCurrentSalesPeriod().addReach(ageGroup, company.trends, 0.1f);
                }
            }
        }

        return true;
    }

    public void setMarketingFocusAgeGroup(AgeGroup ageGroup) {
        marketingFocusAgeGroup = ageGroup;
    }

    /**
     * Only acts on NOT_STARTED projects, so repeated calls do not pay the advance twice. Clearing
     * the expiration keeps update from dismissing a running project. Two-task projects lose their
     * manager task here, which is what getMainTask's post-start limit of 1 relies on.
     */
    public void startProject() {
        if (isState(ProjectState.NOT_STARTED)) {
            setState(ProjectState.IN_PROGRESS);
            setDeadline();
            setExpirationDateTime(null);
            if (tasks.size <= 2) {
                removeProjectManager();
            }

            if (getCompany() != null) {
                Company company = getCompany();

                // The advance is booked under SUBCONTRACTS and added to the company's money in the
                // same step, so the books and the balance agree.
                company.getCurrentFinancePeriod().add(FinanceCategory.SUBCONTRACTS, this, getAdvance(), 0f, 1);
                company.addMoney(getAdvance());
            }
        }
    }

    /**
     * Only contracts change state here. An unstarted contract past expiry is dismissed. A running
     * one past the extended deadline fails, and if it has a client, the client is emailed and the
     * relationship drops by 25. Non-contract projects rerun the init script every call.
     */
    public void update(float delta) {
        if (isContract()) {
            if (state == ProjectState.NOT_STARTED) {
                if (hasExpired()) {
                    GameCharacter sender = null;
                    if (hasProjectManager()) {
                        sender = getProjectManager();
                    } else {
                        sender = getMainTask().getEmployee();
                    }

                    company.projectDismissed(this);
                    state = ProjectState.DISMISSED;
                    dismissDateTime = new GameDateTime(MainDateTime.dateTime);
                    removeAllStaff();
                }
            } else if (state == ProjectState.IN_PROGRESS) {
                if (hasExtendedDeadlinePassed()) {
                    if (hasClientCompany()) {
                        int relationPenalty = 25;
                        company.email("contractStartedAndPassedDeadline", getClientCompany(), this, relationPenalty);
                        company.subFromRelationship(getClientCompany(), relationPenalty);
                    }

                    // Here the state is already FAILED before the company is notified, unlike the
                    // dismissal branch above, which notifies first.
                    state = ProjectState.FAILED;
                    failDateTime = new GameDateTime(MainDateTime.dateTime);
                    company.projectFailed(this);
                    removeAllStaff();
                }
            }
        } else {
            executeFunction("init", this);
        }
    }

    /**
     * Must be rerun whenever salesPeriods change, because getAmountSold and getTotalAmountSold
     * read only the cache built here.
     */
    public void calculateTotalAmountSold() {
        totalAmountSold = new long[AgeGroup.values().length];
        for (AgeGroup ageGroup : AgeGroup.values()) {
            totalAmountSold[ageGroup.ordinal()] = 0L;
        }

        for (SalesPeriod period : new SnapshotArray<SalesPeriod>(salesPeriods)) {
            for (AgeGroup ageGroup : AgeGroup.values()) {
                long amount = period.getAmountSold(ageGroup);
                totalAmountSold[ageGroup.ordinal()] += amount;
            }
        }
    }

    public long getAmountSold(AgeGroup ageGroup) {
        return totalAmountSold[ageGroup.ordinal()];
    }

    public long getTotalAmountSold() {
        long amount = 0L;
        for (AgeGroup ageGroup : AgeGroup.values()) {
            amount += totalAmountSold[ageGroup.ordinal()];
        }

        return amount;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Builds one dataset per age group, with x as the running index of periods that pass the date
     * filter. Markers are added only while there are fewer of them than points in the current
     * dataset, so the first age group fills them and later groups add none. Each graph type starts
     * from a minimum maximum (50, 1000, 1000 or 100) that the data can only raise.
     */
    public GraphData calculateDataset(ProjectMarketingGraphType graphType, GameDate beginDate, GameDate endDate) {
        graphData = new GraphData();
        graphData.clearMarkers();

        switch (graphType) {
            case POPULARITY:
                graphData.yAxisMarkerSuffix = "%";
                graphData.maxValue = 50f;
                for (AgeGroup ageGroup : AgeGroup.values()) {
                    Array<Vector2> dataset = new Array<Vector2>();
                    int i = 0;
                    for (SalesPeriod period : new SnapshotArray<SalesPeriod>(salesPeriods)) {
                        if (period.startDate.compareTo(beginDate) <= 0 && period.startDate.compareTo(endDate) >= 0) {
                            dataset.add(new Vector2(i, period.getPopularity(ageGroup)));
                            if (period.getPopularity(ageGroup) > graphData.maxValue) {
                                graphData.maxValue = period.getPopularity(ageGroup);
                            }

                            if (graphData.xAxisMarkers.size < dataset.size) {
                                graphData.addMarker(period.startDate.getDay(), period.startDate.getSeasonShort(), period.startDate.getSeason());
                            }

                            i++;
                        }
                    }

                    graphData.addDataset(ageGroup.toString(), dataset.toArray(Vector2.class), ageGroup.getColor());
                }

                break;
            case REACH:
                graphData.yAxisMarkerSuffix = "";
                graphData.maxValue = 1000f;
                for (AgeGroup ageGroup : AgeGroup.values()) {
                    Array<Vector2> dataset = new Array<Vector2>();
                    int i = 0;
                    for (SalesPeriod period : salesPeriods) {
                        if (period.startDate.compareTo(beginDate) <= 0 && period.startDate.compareTo(endDate) >= 0) {
                            dataset.add(new Vector2(i, period.getReach(ageGroup)));
                            if (period.getReach(ageGroup) > graphData.maxValue) {
                                graphData.maxValue = period.getReach(ageGroup);
                            }
                            if (graphData.xAxisMarkers.size < dataset.size) {
                                graphData.addMarker(period.startDate.getDay(), period.startDate.getSeasonShort(), period.startDate.getSeason());
                            }
                            i++;
                        }
                    }

                    graphData.addDataset(ageGroup.toString(), dataset.toArray(Vector2.class), ageGroup.getColor());
                }

                break;
            case POTENTIAL_CUSTOMERS:
                graphData.yAxisMarkerSuffix = "";
                graphData.maxValue = 1000f;
                for (AgeGroup ageGroup : AgeGroup.values()) {
                    Array<Vector2> dataset = new Array<Vector2>();
                    int i = 0;
                    for (SalesPeriod period : new SnapshotArray<SalesPeriod>(salesPeriods)) {
                        if (period.startDate.compareTo(beginDate) <= 0 && period.startDate.compareTo(endDate) >= 0) {
                            // Potential customers are reach scaled by popularity as a percentage;
                            // for example, a reach of 2000 at 25 popularity gives 500.
                            long value = (long) (period.getReach(ageGroup) * (period.getPopularity(ageGroup) / 100f));
                            dataset.add(new Vector2(i, value));
                            if (value > graphData.maxValue) {
                                graphData.maxValue = value;
                            }
                            if (graphData.xAxisMarkers.size < dataset.size) {
                                graphData.addMarker(period.startDate.getDay(), period.startDate.getSeasonShort(), period.startDate.getSeason());
                            }
                            i++;
                        }
                    }

                    graphData.addDataset(ageGroup.toString(), dataset.toArray(Vector2.class), ageGroup.getColor());
                }

                break;
            default:
                graphData.yAxisMarkerSuffix = "";
                graphData.maxValue = 100f;
                for (AgeGroup ageGroup : AgeGroup.values()) {
                    Array<Vector2> dataset = new Array<Vector2>();
                    int i = 0;
                    for (SalesPeriod period : new SnapshotArray<SalesPeriod>(salesPeriods)) {
                        if (period.startDate.compareTo(beginDate) <= 0 && period.startDate.compareTo(endDate) >= 0) {
                            long value = period.getAmountSold(ageGroup);
                            dataset.add(new Vector2(i, value));
                            if (value > graphData.maxValue) {
                                graphData.maxValue = value;
                            }
                            if (graphData.xAxisMarkers.size < dataset.size) {
                                graphData.addMarker(period.startDate.getDay(), period.startDate.getSeasonShort(), period.startDate.getSeason());
                            }
                            i++;
                        }
                    }

                    graphData.addDataset(ageGroup.toString(), dataset.toArray(Vector2.class), ageGroup.getColor());
                }

                break;
        }

        // Rounds the maximum up to the next multiple of its power of ten: 347 uses a rounder of
        // 100 and becomes 400, and 50 uses 10 and stays 50.
        float rounder = (float) Math.pow(10, MathUtils.floor(MathUtils.log(10, graphData.maxValue)));
        graphData.maxValue = MathUtils.ceil(graphData.maxValue / rounder) * rounder;

        return graphData;
    }

    /**
     * Expects calculateDataset to have filled graphData first. Each call disposes the previous
     * texture, so callers must not keep using a texture returned earlier.
     */
    public Texture generateGraphImage(int width, int height, int paddingTop, int paddingBottom, int paddingLeft, int paddingRight) {
        if (graphTexture != null) {
            graphTexture.dispose();
        }

        if (graphData != null) {
            graphTexture = Graphs.generateGraphImage(graphData, width, height, paddingTop, paddingBottom, paddingLeft, paddingRight);
        }

        return graphTexture;
    }

    public boolean startMeeting(Rooms rooms) {
        Room room = rooms.getUnOccupiedRoom("meeting");
        if (room != null) {
            room.getDoorLocations();

            return false;
        }

        return false;
    }

    public boolean isContract() {
        return isContract;
    }

    /**
     * Unassigns every employee but keeps the tasks themselves.
     */
    public void removeAllStaff() {
        for (ProjectTask task : new SnapshotArray<ProjectTask>(tasks)) {
            task.removeEmployee();
        }
    }

    /**
     * Records time both for the character id and in the project-wide total.
     */
    public void addProblemTime(long id, float time) {
        if (!problemTimes.containsKey(id)) {
            problemTimes.put(id, 0f);
        }

        problemTimes.put(id, problemTimes.get(id) + time);

        addProblemTime(time);
    }

    private float setProblemTime(float time) {
        problemTime = time;

        return problemTime;
    }

    private float addProblemTime(float time) {
        problemTime += time;

        return problemTime;
    }

    public float getProblemTime() {
        return problemTime;
    }

    /**
     * Records time both for the character id and in totalTime.
     */
    public void addWorkTime(long id, float time) {
        if (!workTimes.containsKey(id)) {
            workTimes.put(id, 0f);
        }

        workTimes.put(id, workTimes.get(id) + time);

        addTotalTime(time);
    }

    public float getWorkTime(long id) {
        if (workTimes.containsKey(id)) {
            return workTimes.get(id);
        }

        return 0f;
    }

    private float setTotalTime(float time) {
        totalTime = time;

        return totalTime;
    }

    private float addTotalTime(float time) {
        totalTime += time;

        return totalTime;
    }

    public float getTotalTime() {
        return totalTime;
    }

    /**
     * Accumulates salary both for the character id and in totalSalaries.
     */
    public void addSalary(long id, float salary) {
        if (!salaries.containsKey(id)) {
            salaries.put(id, 0f);
        }

        salaries.put(id, salaries.get(id) + salary);

        addTotalSalaries(salary);
    }

    public float getSalary(long id) {
        if (salaries.containsKey(id)) {
            return salaries.get(id);
        }

        return 0f;
    }

    private float addTotalSalaries(float salary) {
        totalSalaries += salary;

        return totalSalaries;
    }

    public float getTotalSalaries() {
        return totalSalaries;
    }

    /**
     * Takes the mean task quality into the public quality field, then lets the
     * modifyProjectQuality script adjust that field before it is returned; tasks at 60 and 80 give
     * 70 before scripting. With no tasks it returns 100 without touching the field or running the
     * script.
     */
    public float getProjectQuality() {
        if (tasks.size > 0) {
            quality = 0f;
            for (ProjectTask task : new SnapshotArray<ProjectTask>(tasks)) {
                quality += task.getQuality();
            }

            quality /= (float) tasks.size;

            executeFunction("modifyProjectQuality", this);
        } else {
            return 100f;
        }

        return quality;
    }

    public void setClientComment(String comment) {
        clientComment = comment;
    }

    public String getClientComment() {
        return clientComment;
    }

    public ObjectMap<Long, Float> getEmployeeExperiences() {
        return employeeExperiences;
    }

    public Company getCompany() {
        return company;
    }

    /**
     * Needs a company; a project without one cannot answer.
     */
    public Level getLevel() {
        return company.getLevel();
    }

    public void dayHasChanged(GameDateTime previousDateTime, GameDateTime newDateTime) {
        executeFunction("dayHasChanged", this, previousDateTime, newDateTime);
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * Produces a token of the form <PROJECT:id> that text markup can refer to.
     */
    @Override
    public String getMarkup() {
        return "<PROJECT:" + id + ">";
    }

    /**
     * The order here must match read exactly. category must already be resolved, since its id is
     * written. The state is stored by ordinal, so reordering ProjectState changes what saved
     * numbers mean. The parent's data is written last.
     */
    @Override
    public void write(Kryo kryo, Output output) {
        output.writeLong(id);
        output.writeString(name);
        output.writeBoolean(isNew);
        output.writeString(category.id);
        output.writeInt(state.ordinal());
        output.writeBoolean(onHold);
        kryo.writeObjectOrNull(output, tasks, Array.class);
        output.writeLong(negotiatorId);
        kryo.writeObjectOrNull(output, salesPeriods, Array.class);
        output.writeFloat(salesTimer);
        kryo.writeObjectOrNull(output, marketingFocusAgeGroup, AgeGroup.class);
        output.writeBoolean(isContract);
        output.writeLong(payment);
        output.writeLong(advance);
        output.writeLong(bonus);
        output.writeLong(latePenalty);
        output.writeLong(qualityPenalty);
        output.writeFloat(totalTime);
        output.writeFloat(problemTime);
        output.writeFloat(totalSalaries);
        // Each map is written as a count followed by id and value pairs.
        output.writeInt(salaries.size);
        for (long id : salaries.keys()) {
            output.writeLong(id);
            output.writeFloat(salaries.get(id));
        }
        output.writeInt(workTimes.size);
        for (long id : workTimes.keys()) {
            output.writeLong(id);
            output.writeFloat(workTimes.get(id));
        }
        output.writeInt(problemTimes.size);
        for (long id : problemTimes.keys()) {
            output.writeLong(id);
            output.writeFloat(problemTimes.get(id));
        }
        output.writeInt(employeeExperiences.size);
        for (long id : employeeExperiences.keys()) {
            output.writeLong(id);
            output.writeFloat(employeeExperiences.get(id));
        }
        kryo.writeObjectOrNull(output, deadline, GameDateTime.class);
        kryo.writeObjectOrNull(output, creationDateTime, GameDateTime.class);
        kryo.writeObjectOrNull(output, deliverDateTime, GameDateTime.class);
        kryo.writeObjectOrNull(output, cancelDateTime, GameDateTime.class);
        kryo.writeObjectOrNull(output, failDateTime, GameDateTime.class);
        kryo.writeObjectOrNull(output, expirationDateTime, GameDateTime.class);
        kryo.writeObjectOrNull(output, dismissDateTime, GameDateTime.class);
        output.writeInt(deadlineDays);
        output.writeFloat(minimumQuality);
        // A presence flag comes before the client id so read knows whether a string follows.
        if (clientCompany != null) {
            output.writeBoolean(true);
            output.writeString(clientCompany.id);
        } else {
            output.writeBoolean(false);
        }
        super.write(kryo, output);
    }

    /**
     * Reads fields in write order, and each SaveLoad version check skips data that saves of that
     * format do not contain, filling a default instead.
     */
    @Override
    public void read(Kryo kryo, Input input) {
        if (SaveLoad.getVersion() >= 1010) {
            this.id = input.readLong();
        } else {
            // Saves below version 1010 carry no id, so the project gets -1.
            this.id = -1;
        }
        name = input.readString();
        if (SaveLoad.getVersion() < 1281) {
            isNew = false;
        } else {
            isNew = input.readBoolean();
        }

        categoryId = input.readString();
        int stateOrdinal = input.readInt();
        // An ordinal outside the enum falls back to CANCELLED instead of failing the load.
        if (stateOrdinal >= 0 && stateOrdinal < ProjectState.values().length) {
            state = ProjectState.values()[stateOrdinal];
        } else {
            state = ProjectState.CANCELLED; // Default on cancelled
        }
        onHold = input.readBoolean();
        tasks = kryo.readObjectOrNull(input, Array.class);
        if (tasks == null) {
            tasks = new Array<>();
        } else {
            for (ProjectTask task : tasks) {
                // Links each loaded task back to this project before any task-based lookups below.
                task.setupVariables(this);
            }

            // For saves below 1164, a two-task project drops a level 1 manager task unless its
            // employee has the self_managing perk. Other task counts keep the manager task but
            // unassign an employee without that perk.
            if (SaveLoad.getVersion() < 1164) { // Project manager would have been removed automatically
                if (tasks.size == 2) {
                    ProjectTask task = getProjectManagerTask();
                    if (task != null) {
                        if (task.getLevel() == 1) {
                            if (task.getEmployee() != null) {
                                if (!task.getEmployee().hasPerk("self_managing")) {
                                    task.removeEmployee();
                                    tasks.removeValue(task, true);
                                }
                            } else {
                                tasks.removeValue(task, true);
                            }
                        }
                    }
                } else {
                    ProjectTask task = getProjectManagerTask();
                    if (task != null) {
                        if (task.getEmployee() != null && !task.getEmployee().hasPerk("self_managing")) {
                            task.removeEmployee();
                        }
                    }
                }
            }
        }

        if (SaveLoad.getVersion() >= 1164) {
            negotiatorId = input.readLong();
        } else {
            // Falls back to the manager's id, which works only because tasks were loaded above.
            negotiatorId = getProjectManagerId();
        }

        salesPeriods = kryo.readObjectOrNull(input, Array.class);
        salesTimer = input.readFloat();

        marketingFocusAgeGroup = kryo.readObjectOrNull(input, AgeGroup.class);

        // Rebuilt right after salesPeriods is loaded, because the totals are not stored.
        calculateTotalAmountSold();

        isContract = input.readBoolean();
        payment = input.readLong();
        if (SaveLoad.getVersion() >= 1174) {
            advance = input.readLong();
            bonus = input.readLong();
            latePenalty = input.readLong();
            qualityPenalty = input.readLong();
        } else {
            advance = 0L;
            bonus = 0L;
            latePenalty = 0L;
            qualityPenalty = 0L;
        }
        totalTime = input.readFloat();
        problemTime = input.readFloat();
        totalSalaries = input.readFloat();
        salaries = new ObjectMap<>();
        workTimes = new ObjectMap<>();
        problemTimes = new ObjectMap<>();

        // Saves below 643 have no per-character maps, so these stay empty.
        if (SaveLoad.getVersion() >= 643) {
            int size = input.readInt();
            for (int i = 0; i < size; i++) {
                long id = input.readLong();
                float value = input.readFloat();
                salaries.put(id, value);
            }
            size = input.readInt();
            for (int i = 0; i < size; i++) {
                long id = input.readLong();
                float value = input.readFloat();
                workTimes.put(id, value);
            }
            size = input.readInt();
            for (int i = 0; i < size; i++) {
                long id = input.readLong();
                float value = input.readFloat();
                problemTimes.put(id, value);
            }
        }

        employeeExperiences = new ObjectMap<>();
        // The count is read for every save format. Older entries hold a full serialized
        // GameCharacter instead of an id, and only its id is kept.
        int employeeExperiencesSize = input.readInt();
        if (SaveLoad.getVersion() >= 643) {
            for (int i = 0; i < employeeExperiencesSize; i++) {
                long id = input.readLong();
                float experience = input.readFloat();
                employeeExperiences.put(id, experience);
            }
        } else {
            for (int i = 0; i < employeeExperiencesSize; i++) {
                GameCharacter character = kryo.readObjectOrNull(input, GameCharacter.class);
                float experience = input.readFloat();
                employeeExperiences.put(character.getId(), experience);
            }
        }

        if (SaveLoad.getVersion() >= 797) {
            deadline = kryo.readObjectOrNull(input, GameDateTime.class);
            creationDateTime = kryo.readObjectOrNull(input, GameDateTime.class);
        }
        if (SaveLoad.getVersion() >= 1085) {
            deliverDateTime = kryo.readObjectOrNull(input, GameDateTime.class);
            cancelDateTime = kryo.readObjectOrNull(input, GameDateTime.class);
            failDateTime = kryo.readObjectOrNull(input, GameDateTime.class);
        } else {
            // Missing timestamps are approximated: delivered and failed use the deadline, and
            // cancelled uses the creation time.
            if (isState(ProjectState.DELIVERED)) {
                deliverDateTime = deadline;
            }
            if (isState(ProjectState.FAILED)) {
                failDateTime = deadline;
            }
            if (isState(ProjectState.CANCELLED)) {
                cancelDateTime = creationDateTime;
            }
        }
        if (SaveLoad.getVersion() > 1161) {
            expirationDateTime = kryo.readObjectOrNull(input, GameDateTime.class);
            dismissDateTime = kryo.readObjectOrNull(input, GameDateTime.class);
            deadlineDays = input.readInt();
        } else {
            // Expiry is assumed to be 14 days after creation. deadlineDays is the ceiling of the
            // minute gap over 1440; for example, 2940 minutes gives 3.
            if (creationDateTime != null) {
                expirationDateTime = new GameDateTime(creationDateTime);
                expirationDateTime.addDay(14);
            } else {
                expirationDateTime = null;
            }
            if (creationDateTime != null && deadline != null) {
                deadlineDays = MathUtils.ceil((float) creationDateTime.getMinuteDifference(deadline) / 1440f);
            } else {
                deadlineDays = 0;
            }
            dismissDateTime = null;
        }
        if (SaveLoad.getVersion() >= 809) {
            // Older saves keep the field default of 0, meaning no minimum quality.
            minimumQuality = input.readFloat();
        }
        if (SaveLoad.getVersion() >= 799) {
            if (input.readBoolean()) {
                clientCompanyId = input.readString();
            }
        } else {
            // Saves below 799 have no client field, so the literal id "cpu2" is assumed.
            clientCompanyId = "cpu2";
        }
        // The client comment is not saved and always starts empty after loading.
        clientComment = "";

        // Read last to mirror write.
        super.read(kryo, input);
    }

    @Override
    public void dispose() {
        super.dispose();

        if (graphTexture != null) {
            graphTexture.dispose();
        }
    }

    /**
     * Combines category id and name, so two projects sharing both get the same finance id.
     */
    @Override
    public String getFinanceId() {
        return categoryId + "|" + name;
    }

    @Override
    public String getFinanceName() {
        return name;
    }
}
