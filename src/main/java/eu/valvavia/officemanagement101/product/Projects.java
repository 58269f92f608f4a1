package eu.valvavia.officemanagement101.product;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.product.sorting.ProjectSorter;
import eu.valvavia.officemanagement101.saving.SaveLoad;
import eu.valvavia.officemanagement101.scripting.ScriptIndex;

/**
 * Company project handler
 */
public class Projects implements KryoSerializable {

	private Array<Project> projects;
	private ProjectSorter currentSorter;
	public Company company;

    /**
     * Static, so one counter is shared by every Projects instance. Ids are unique across all
     * companies, start at 1, and are overwritten by read() when the save stores them.
     */
    private static long nextId = 1;

	private int newProjectsCount;

	/**
	 * Method for Kryo initialization
	 */
	public Projects() {
		super();
	}

	/**
	 * Constructor
	 * @param company
	 */
	public Projects(Company company) {
		super();

		this.company = company;

		projects = new Array<Project>();
		newProjectsCount = 0;

		setSorter(ProjectSorter.PROJECT_SORTER_NAME);
	}

	public void setupVariables(ProductCategories productCategoryLoader, Company company, Company[] companies) {
		this.company = company;

		// Loops over a copy, so a project added to or removed from the list during the call does
		// not disturb the loop.
		for (Project project : new SnapshotArray<Project>(projects)) {
			project.setupVariables(productCategoryLoader, company, companies);
		}
	}

	/**
	 * Main update method
	 * @param delta
	 */
	public void update(float delta) {
		for (Project project : new SnapshotArray<Project>(projects)) {
			project.update(delta);
		}
	}
	
	/**
	 * Adds new contract
	 * @param name
	 * @param category
	 * @return
	 */
	public Project addContract(String name, ProductCategory category) {
		return addProject(name, category, true);
	}

	/**
	 * Adds new project
	 * @param name 
	 * @param category 
	 * @return
	 */
	public Project addProject(String name, ProductCategory category) {
		return addProject(name, category, false);
	}
	
	/**
	 * Adds new project or contract
	 * @param name
	 * @param category
	 * @param isContract
	 * @return
	 */
	public Project addProject(String name, ProductCategory category, boolean isContract) {
		// The project takes the current id and the counter then moves on, so no two projects
		// created here share an id.
		Project project = new Project(nextId, name, category, 
				company, isContract);
		nextId++;
		
		// A project gets a script index only when the company has one; otherwise none is set.
		if (company != null && company.getScriptIndex() != null) {
			project.setScriptIndex(new ScriptIndex("Project", 
					company.getScriptIndex().getDirectory(), 
					company.getScriptIndex().getAllScriptKeys()));
		}
		
		projects.add(project);

		// Recounted here so getNewCount() already includes the project just added.
		calculateNewCount();
		
		return project;
	}
	
	/**
	 * Generates project or contract name
	 * @param category
	 * @return
	 */
	public String generateName(ProductCategory category) {
		
		// Get random name
		String projectBaseName = T.get(company.productCategoryLoader.getRandomName(category));
		
		// Check if there is someone with this name
		Company owner = ownerOfName(projectBaseName);
		
		// If yes, and it's not our company - get next name
		int tries = 0;
		// A name is retried at most 20 times. A name already used by this company is accepted
		// without retrying.
		while (owner != null && owner != company && tries < 20) {
			projectBaseName = T.get(company.productCategoryLoader.getRandomName(category));
			owner = ownerOfName(projectBaseName);
			tries++;
		}
		
		// If we didn't find right name, use company name as product name
		if (owner != null && owner != company && tries >= 20) {
			// After 20 failed tries the product is named after the company instead.
			projectBaseName = T.get("PRODUCT_NAMED_AFTER_COMPANY", company.name);
		}
		
		String projectName = projectBaseName;
		
		// Add random suffix if name exists
		int suffixCount = 1;
		// With a 50% chance a random suffix word is added, and that longer name becomes the base
		// for any numbering.
		if (nameExists(projectName)) {
			if (MathUtils.randomBoolean(0.5f)) {
				projectName = projectBaseName + " " + T.get(company.productCategoryLoader.getRandomNameSuffix());
				projectBaseName = projectName;
			}
		}
		
		// Add number starting from 2 if name still exists
		while (nameExists(projectName)) {
			// Numbering starts at 2, e.g. "Foo" taken gives "Foo 2", then "Foo 3" if that is taken
			// too.
			suffixCount++;
			projectName = projectBaseName + " " + Integer.toString(suffixCount);
		}
		
		return projectName;
	}
	
	/**
	 * Get company who has a project with given name
	 * @param name
	 * @return
	 */
	public Company ownerOfName(String name) {
		
		// Iterate through local projects
		for (Project project : new SnapshotArray<Project>(projects)) {
			// Local projects are searched first. A project with a client company reports the
			// client as owner.
			if (name.equals(project.name)) {
				if (project.getClientCompany() != null) {
					return project.getClientCompany();
				}
				else {
					return company;
				}
			}
		}
		
		// Iterate through all other projects
		if (company.getLevel() != null) {
			// Other companies are searched only when the company belongs to a level.
			for (Company otherCompany : company.getLevel().getCompanies()) {
				if (otherCompany != company) {
					for (Project project : new SnapshotArray<Project>(otherCompany.projects.projects)) {
						if (name.equals(project.name)) {
							if (project.getClientCompany() != null) {
								return project.getClientCompany();
							}
							else {
								return otherCompany;
							}
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Check if project with given name exists
	 * @param name
	 * @return
	 */
	public boolean nameExists(String name) {
		
		for (Project project : new SnapshotArray<Project>(projects)) {
			if (name.equals(project.name)) {
					return true;
			}
		}
		
		if (company.getLevel() != null) {
			for (Company otherCompany : company.getLevel().getCompanies()) {
				if (otherCompany != company) {
					for (Project project : new SnapshotArray<Project>(otherCompany.projects.projects)) {
						if (name.equals(project.name)) {
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Get project or contract by category and name
	 * @param categoryId
	 * @param name
	 * @return
	 */
	public Project get(String categoryId, String name) {
		for (Project project : new SnapshotArray<Project>(projects)) {
			if (name.equalsIgnoreCase(project.name) 
					&& categoryId.equalsIgnoreCase(project.categoryId)) {
				return project;
			}
		}
		
		return null;
	}

	/**
	 * Get project or contract by name
	 * @param name
	 */
	public Project get(String name) {
		for (Project project : new SnapshotArray<Project>(projects)) {
			// Exact case-insensitive match wins over the looser search below.
			if (name.equalsIgnoreCase(project.name)) {
				return project;
			}
		}
		
		for (Project project : new SnapshotArray<Project>(projects)) {
			// Fallback returns the first project whose name appears inside the given text, e.g.
			// "make Foo app" matches project "Foo".
			if (name.toLowerCase().contains(project.name.toLowerCase())) {
				return project;
			}
		}
		
		return null;
	}
	
	/**
	 * Get project or contract by ID
	 * @param id
	 * @return
	 */
	public Project getById(long id) {
		for (Project project : new SnapshotArray<Project>(projects)) {
			if (project.getId() == id) {
				return project;
			}
		}
		
		return null;
	}

	/**
	 * Sort projects by active sorter
	 */
	public void sort() {
		projects.sort(currentSorter.getComparator());
	}
	
	/**
	 * Set sorter that is used to sort projects
	 * @param sorter
	 */
	public void setSorter(ProjectSorter sorter) {
		currentSorter = sorter;
	}
	
	/**
	 * Return currently used project sorter
	 * @return
	 */
	public ProjectSorter getSorter() {
		return currentSorter;
	}

	/**
	 * Return all projects and contracts belonging to company
	 * @return
	 */
	public SnapshotArray<Project> getProjects() {
		// Returns a copy, so changes to the returned array do not alter the project list.
		return new SnapshotArray<Project>(projects);
	}

	/**
	 * Call action on Projects day change when current date/time changes
	 * 
	 * @param previousDate
	 * @param newDate
	 */
	public void dayHasChanged(GameDateTime previousDate, GameDateTime newDate) {
		for(Project project : projects){
			project.dayHasChanged(previousDate, newDate);
		}
	}

	/**
	 * Return amount of projects that are marked as new
	 * @return
	 */
	public int getNewCount() {
		return newProjectsCount;
	}
	
	/**
	 * Calculate amount of projects that are marked as new
	 * @return
	 */
	public int calculateNewCount() {
		// Counted from scratch each time, so the value cannot drift.
		newProjectsCount = 0;
		
		for (Project project : projects) {
			if (project.isNew()) {
				newProjectsCount++;
			}
		}
		
		return newProjectsCount;
	}
	
	/**
	 * Clean up all projects
	 */
	public void dispose() {
		for (Project project : new SnapshotArray<Project>(projects)) {
			project.dispose();
		}
	}

	@Override
	public void write(Kryo kryo, Output output) {
		// Layout is nextId, project count, each project (nullable), sorter ordinal; read() must
		// follow the same order.
		output.writeLong(nextId);

		if (projects != null){
			output.writeInt(projects.size);
		}
		else{
			output.writeInt(0);
		}

		for (int i = 0; i < projects.size; i++){
			kryo.writeObjectOrNull(output, projects.get(i), Project.class);
		}

		if (currentSorter != null){
			output.writeInt(currentSorter.ordinal());
		}
		else{
			// A missing sorter is stored as the name sorter.
			output.writeInt(ProjectSorter.PROJECT_SORTER_NAME.ordinal());
		}
	}

	@Override
	public void read(Kryo kryo, Input input) {
		// Saves older than version 1010 do not hold nextId; those projects get fresh ids below, in
		// load order.
		if (SaveLoad.getVersion() >= 1010){
			nextId = input.readLong();
		}

		int size = input.readInt();

		projects = new Array<Project>(Project.class);
		for (int i = 0; i < size; i++){
			Project object = kryo.readObjectOrNull(input, Project.class);

			// Null entries are dropped, so the loaded list can be shorter than the stored count.
			if (object != null){
			    if (SaveLoad.getVersion() < 1010){
			        object.setId(nextId);
			        nextId++;
                }

                projects.add(object);
			}
		}

		int sorterOrdinal = input.readInt();
		// An ordinal beyond the enum falls back to sorting by name.
		if (ProjectSorter.values().length > sorterOrdinal){
			currentSorter = ProjectSorter.values()[sorterOrdinal];
		}
		else{
			currentSorter = ProjectSorter.PROJECT_SORTER_NAME;
		}
	}
}
