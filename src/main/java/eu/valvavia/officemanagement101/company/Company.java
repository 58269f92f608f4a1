package eu.valvavia.officemanagement101.company;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.OrderedMap;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.campaign.Goal;
import eu.valvavia.officemanagement101.campaign.Level;
import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.character.Job;
import eu.valvavia.officemanagement101.character.JobsLoader;
import eu.valvavia.officemanagement101.datetime.CalendarEvent;
import eu.valvavia.officemanagement101.datetime.GameDate;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.map.Map;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.markup.Markup;
import eu.valvavia.officemanagement101.message.Gossip;
import eu.valvavia.officemanagement101.message.Messages;
import eu.valvavia.officemanagement101.product.ProductCategories;
import eu.valvavia.officemanagement101.product.ProductCategory;
import eu.valvavia.officemanagement101.product.Project;
import eu.valvavia.officemanagement101.product.ProjectState;
import eu.valvavia.officemanagement101.product.Projects;
import eu.valvavia.officemanagement101.product.Trends;
import eu.valvavia.officemanagement101.random.RandomPool;
import eu.valvavia.officemanagement101.room.Room;
import eu.valvavia.officemanagement101.room.RoomBase;
import eu.valvavia.officemanagement101.saving.SaveLoad;
import eu.valvavia.officemanagement101.scripting.ScriptIndex;
import eu.valvavia.officemanagement101.scripting.ScriptIndexImplementer;
import eu.valvavia.officemanagement101.scripting.ScriptManager;
import eu.valvavia.officemanagement101.settings.Settings;
import eu.valvavia.officemanagement101.ui.UiVariables;
import eu.valvavia.officemanagement101.upgrade.Upgrade;
import eu.valvavia.officemanagement101.upgrade.UpgradeCategory;
import eu.valvavia.officemanagement101.upgrade.UpgradeLoader;

import java.text.NumberFormat;

import org.luaj.vm2.Varargs;

public class Company extends ScriptIndexImplementer implements KryoSerializable{
	public long money;
	private long experience;
	private long previousExperience;
	public String id;
	public String name;
	private boolean isNew;
	public Projects projects;
	public Array<FinancePeriod> financePeriods;
	private ObjectMap<FinanceCategory, Array<Debt>> debt;
	public ProductCategories productCategoryLoader;
	public Trends trends;
	public MapScreen mapScreen;
	private ObjectMap<String, Goal> goals;
	public Messages messages;
	public UiVariables uiVariables;
	public ObjectMap<String, Boolean> enabledRoomBases;
	private TextureRegion[] logos;
	private TextureRegion[] bosses;
	public int logoId;
	public int bossFaceId;
	private int maxFurnitureLevel;
	public boolean menuOpen;
	private ObjectMap<String,Float> relationships;
	private Map map;
	private ObjectMap<String, Array<CalendarEvent>> calendarEvents;
	private Array<String> upgrades;
	private int nrOfAvailableUpgrades;
	private int previousNrOfAvailableUpgrades;
	private RandomPool<String> contractJobRandomPool;
	private Array<Gossip> gossip;
	public String twitchId = null; // if set, this company is from twitch
	public String chatComment = null; // if set, chat comment for this company
	
	/**
	 * Used by deserialization. Most fields stay null until read() fills them.
	 */
	public Company() {
		super();
		setDefaultScriptKey("Company");
		contractJobRandomPool = new RandomPool<String>(String.class);
	}
	
	/**
	 * Starts with furniture level 2 and no upgrades, goals, debts or relationships. setupVariables
	 * must run before anything that needs the map or screen.
	 */
	public Company(String id, String name, int money,int experience, int logoId, TextureRegion[] logos, int bossFaceId, TextureRegion[] bosses) {
		super();
		setDefaultScriptKey("Company");
		contractJobRandomPool = new RandomPool<String>(String.class);
		this.id = id;
		this.name = name;
		this.isNew = false;
		this.money = money;
		this.experience = experience;
		this.previousExperience = 0;
		this.nrOfAvailableUpgrades = 0;
		this.previousNrOfAvailableUpgrades = 0;
		this.projects = new Projects(this);
		this.financePeriods = new Array<FinancePeriod>();
		this.debt = new ObjectMap<FinanceCategory, Array<Debt>>();
		this.productCategoryLoader = new ProductCategories();
		this.productCategoryLoader.init();
		this.goals = new ObjectMap<String, Goal>();
		this.messages = new Messages();
		this.uiVariables = new UiVariables();
		this.enabledRoomBases = new ObjectMap<String, Boolean>();
		this.logoId = logoId;
		this.logos = logos;
		this.bossFaceId = bossFaceId;
		this.bosses = bosses;
		this.maxFurnitureLevel = 2;
		this.calendarEvents = new ObjectMap<String, Array<CalendarEvent>>();
		this.upgrades = new Array<String>(String.class);
		this.relationships = new ObjectMap<String, Float>();
		this.gossip = new Array<Gossip>(Gossip.class);
	}
	
	/**
	 * mapScreen and map must not be null: trends and room bases are read from them without checks.
	 */
	public void setupVariables(MapScreen mapScreen, Map map, TextureRegion[] logos, TextureRegion[] bosses) {
		// A valid logoId is 0..length-1; anything else falls back to 0.
		if (logoId >= logos.length || logoId < 0) {
			logoId = 0;
		}
		this.logos = logos;
		// bossFaceId 0 means no face, and 1..length select bosses[id - 1] in getBossFace. That is
		// why length itself is accepted here.
		if (bossFaceId > bosses.length || bossFaceId < 0) {
			bossFaceId = 0;
		}
		this.bosses = bosses;
		this.mapScreen = mapScreen;
		// Only the player's company wires its messages to the map screen.
		if ((mapScreen != null) && equals(mapScreen.getPlayerCompany())) {
			messages.setMapScren(mapScreen);
		}
		this.map = map;
		this.trends = mapScreen.trends;
		
		// if room is not registered in enabledRoomBases, then add it
		for (RoomBase roomBase : map.getRoomsLoader().rooms) {
			if (!enabledRoomBases.containsKey(roomBase.id)) {
				enabledRoomBases.put(roomBase.id, true);
			}
		}
		
		projects.setupVariables(productCategoryLoader, this, getLevel().getCompanies());
		// Goals with no timestamp are stamped with the current game time.
		for (Goal goal : goals.values()) {
			if (goal.getGameDateTimeStamp() == null) {
				goal.setGameDateTimeStamp(new GameDateTime(MainDateTime.dateTime));
			}
		}
	}
	
	/**
	 * Get company ID
	 * @return	Company ID
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Get company map
	 * @return	Company map
	 */
	public Map getMap() {
		return map;
	}
	
	/**
	 * The first finance period must exist before the init script runs, since finance lookups take
	 * the last period.
	 */
	public void init() {
		startNewFinancePeriod();
		executeFunction("init", this);
	}
	
	public void load() {
		super.load(30);
		for (Goal goal : goals.values()) {
			goal.load();
		}
	}
	
	public void addExperience() {
		addExperience(1);
	}
	
	/**
	 * The label starts blinking whenever the available upgrade count rises above the last recorded
	 * count. It stops only once the count falls to zero or below, so a drop that still leaves
	 * upgrades available keeps it blinking.
	 */
	public void addExperience(int value) {
		experience += value;
		int newUpgradeCount = getNumberOfAvailableUpgrades();
		if (newUpgradeCount > previousNrOfAvailableUpgrades) {
			previousNrOfAvailableUpgrades = newUpgradeCount;
			//Start blinking the label
			uiVariables.experienceLabelBlinking = true;
		} else if (newUpgradeCount < previousNrOfAvailableUpgrades && newUpgradeCount <= 0) {
			previousNrOfAvailableUpgrades = newUpgradeCount;
			//Stop blinking the label
			uiVariables.experienceLabelBlinking = false;
		}
	}
	
	public void subExperience() {
		subExperience(1);
	}
	/**
	 * Same blink rule as addExperience.
	 */
	public void subExperience(int value) {
		experience -= value;
		int newUpgradeCount = getNumberOfAvailableUpgrades();
		if (newUpgradeCount > previousNrOfAvailableUpgrades) {
			previousNrOfAvailableUpgrades = newUpgradeCount;
			//Start blinking the label
			uiVariables.experienceLabelBlinking = true;
		} else if (newUpgradeCount < previousNrOfAvailableUpgrades && newUpgradeCount <= 0) {
			previousNrOfAvailableUpgrades = newUpgradeCount;
			//Stop blinking the label
			uiVariables.experienceLabelBlinking = false;
		}
	}
	
	
	public long getExperience() {
		return experience;
	}
	
	/**
	 * Same blink rule as addExperience.
	 */
	public void setExperience(int value) {
		experience = value;
		int newUpgradeCount = getNumberOfAvailableUpgrades();
		if (newUpgradeCount > previousNrOfAvailableUpgrades) {
			previousNrOfAvailableUpgrades = newUpgradeCount;
			//Start blinking the label
			uiVariables.experienceLabelBlinking = true;
		} else if (newUpgradeCount < previousNrOfAvailableUpgrades && newUpgradeCount <= 0) {
			previousNrOfAvailableUpgrades = newUpgradeCount;
			//Stop blinking the label
			uiVariables.experienceLabelBlinking = false;
		}
	}
	
	
	/** Get the experience value of the company as string value. */
	public String getExperienceString() {
		NumberFormat fmt = NumberFormat.getIntegerInstance(T.getLocale());
		return fmt.format(experience);
	}

	
	/** Add money to the company */
	public void addMoney(int value) {
		money += value;
	}
	/** Take away games currency money from the company and add it to financial expenses.
	 * 
	 * Fails and returns false if the company does not have enough money.
	 */
	public boolean subPlayerMoney(long value, String financeCategory, String financeId, FinanceObject relatedObject) {
		if (subMoney(value)) {
			FinanceCategory category = FinanceCategory.get(financeCategory);
			getCurrentFinancePeriod().add(category, relatedObject, 0f, value);
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Refuses, changing nothing, when money would drop below zero; paying exactly the whole
	 * balance is allowed.
	 */
	public boolean subMoney(long value) {
		if (money - value < 0) {
			return false;
		}
		money -= value;
		return true;
	}


	/** Get the money value of the company as string value. */
	public String getMoneyString() {
		NumberFormat fmt = NumberFormat.getIntegerInstance(T.getLocale());
		return fmt.format(money);
	}

	
	/** Get the money value of the company. */
	public long getMoney() {
		return money;
	}

	/** Get expected balance (including wages) for the company at the end of this accounting period. */
	public int getCurrentPeriodBalance() {
		float total = getCurrentFinancePeriod().getTotal().getTotal();
		
		// Reduce unpaid wages from total to make a correct calculation
		int daysLeft = MathUtils.clamp(4 - MainDateTime.dateTime.getDayOfWeekInt(), 0, 4);
		for (GameCharacter character : getMap().getCharacters().getByCompany(this)) {
			total -= character.getWage() * daysLeft;
		}
		
		return MathUtils.floor(total);
	}

	/** Get expected balance (including wages) for the company at the end of this accounting period. */
	public String getCurrentPeriodBalanceString() {
		NumberFormat fmt = NumberFormat.getIntegerInstance(T.getLocale());
		return fmt.format(getCurrentPeriodBalance());
	}

	/** Get expected wage for the company at the end of this accounting period. */
	public int getCurrentPeriodWage() {
		float total = getCurrentFinancePeriod().getCategoryTotal(FinanceCategory.WAGES).getTotal();
		
		// Reduce unpaid wages from total to make a correct calculation
		int daysLeft = MathUtils.clamp(4 - MainDateTime.dateTime.getDayOfWeekInt(), 0, 4);
		for (GameCharacter character : getMap().getCharacters().getByCompany(this)) {
			total -= character.getWage() * daysLeft;
		}
		
		return MathUtils.floor(total);
	}

	/** Get expected wage for the company at the end of this accounting period. */
	public String getCurrentPeriodWageString() {
		NumberFormat fmt = NumberFormat.getIntegerInstance(T.getLocale());
		return fmt.format(getCurrentPeriodWage());
	}

	
	
	/**
	 * Add money to debt account.
	 * 
	 * Minus means reduction in money, so this value should be written without minus sign.
	 * 
	 * @param category The reason for the newly created debt; from which category money was spent
	 * @param relatedObject The object this expense is accounted towards
	 * @param plus Game currency income
	 * @param minus Does not need to be negative! Minus means reduction in money, so this value should be written without minus sign.
	 * @param amount
	 * @param deadline GameDateTime object before which time the debt has to be paid off
	 */
	public void addDebt(FinanceCategory category, FinanceObject relatedObject, float plus, float minus, int amount, GameDateTime deadline) {
		if (!debt.containsKey(category)) {
			debt.put(category, new Array<Debt>());
		}
		Array<Debt> array = debt.get(category);
		Debt finance = new Debt(category, relatedObject, plus, minus, amount, deadline);
		array.add(finance);
	}
	/** Get debts for category
	 * 
	 * @param category The category for which debt list is fetched
	 */
	public Array<Debt> getDebts(FinanceCategory category) {
		if (!debt.containsKey(category)) {
			debt.put(category, new Array<Debt>());
		}
		return debt.get(category);
	}
	/** Get overall debt total for category
	 * 
	 * @param category The category for which debt total is fetched
	 */
	public Debt getDebtCategoryTotal(FinanceCategory category) {
		if (!debt.containsKey(category)) {
			debt.put(category, new Array<Debt>());
		}
		Array<Debt> array = debt.get(category);
		Debt finance = new Debt(category, new DefaultFinanceObject(category.name(), category.getTotalTitle()), 0f, 0f, 0, null);
		for (Debt tmpFinance : array) {
			if (tmpFinance.getDeadline() != null) {
				if (finance.getDeadline() == null) {
					finance.setDeadline(new GameDateTime(tmpFinance.getDeadline()));
				} else {
					// If other date is newer, then use it
					if (finance.getDeadline().compareTo(tmpFinance.getDeadline()) < 0) {
						finance.setDeadline(new GameDateTime(tmpFinance.getDeadline()));
					}
				}
			}
			finance.addAmount(tmpFinance.getAmount());
			finance.addMinus(tmpFinance.getMinus());
			finance.addPlus(tmpFinance.getPlus());
		}
		return finance;
	}
	/** Get overall debt total for all categories
	 * 
	 */
	public Debt getDebtTotal() {
		Debt finance = new Debt(FinanceCategory.OTHER, new DefaultFinanceObject(FinanceCategory.OTHER.name(), FinanceCategory.OTHER.getTotalTitle()), 0f, 0f, 0, null);
		for (FinanceCategory tmpCategory : debt.keys()) {
			Debt tmpFinance = getDebtCategoryTotal(tmpCategory);
			if (tmpFinance.getDeadline() != null) {
				if (finance.getDeadline() == null) {
					finance.setDeadline(new GameDateTime(tmpFinance.getDeadline()));
				} else {
					// If other date is newer, then use it
					if (finance.getDeadline().compareTo(tmpFinance.getDeadline()) < 0) {
						finance.setDeadline(new GameDateTime(tmpFinance.getDeadline()));
					}
				}
			}
			finance.addAmount(tmpFinance.getAmount());
			finance.addMinus(tmpFinance.getMinus());
			finance.addPlus(tmpFinance.getPlus());
		}
		return finance;
	}
	
	
	/**
	 * The level is kept within 1..5.
	 */
	public void setMaxFurnitureLevel(int maxFurnitureLevel) {
		this.maxFurnitureLevel = MathUtils.clamp(maxFurnitureLevel, 1, 5);
	}
	public int getMaxFurnitureLevel() {
		return maxFurnitureLevel;
	}

	

	/** Create a new finance period to current company, that will span a week */
	public FinancePeriod startNewFinancePeriod() {
		GameDateTime startTime = new GameDateTime(MainDateTime.dateTime);
		startTime.setTime(0, 0);
		GameDateTime endTime = new GameDateTime(startTime);
		endTime.addDay(6);
		endTime.setTime(23, 59);
		FinancePeriod financePeriod = new FinancePeriod(startTime, endTime, money);
		this.financePeriods.add(financePeriod);
		return financePeriod;
	}

	/** Get currently active finance period */
	public FinancePeriod getCurrentFinancePeriod() {
		// Assumes at least one period exists; init() creates the first one.
		return this.financePeriods.get(this.financePeriods.size-1);
	}

	/** Get array of finance periods for given date range */
	public Array<FinancePeriod> getFinancePeriods(GameDate beginDate, GameDate endDate) {
		Array<FinancePeriod> finances = new Array<FinancePeriod>(FinancePeriod.class);
		for (FinancePeriod period : new SnapshotArray<FinancePeriod>(financePeriods)) {
			if (period.startDate.compareTo(beginDate) <= 0 && period.endDate.compareTo(endDate) >= 0) {
				finances.add(period);
			}
		}
		return finances;
	}

	/** Get a temporary combined finance period for given date range (from more than one finance period) */
	public FinancePeriod getCombinedFinancePeriod(GameDate beginDate, GameDate endDate) {
		GameDateTime startTime = new GameDateTime(beginDate);
		startTime.setTime(0, 0);
		GameDateTime endTime = new GameDateTime(endDate);
		endTime.setTime(23, 59);

		// Take zero starting balance, because this is not actual period start balance, it's only a combined one
		FinancePeriod combinedFinance = new FinancePeriod(startTime, endTime, 0);
		for (FinancePeriod period : new SnapshotArray<FinancePeriod>(financePeriods)) {
			if (period.startDate.compareTo(beginDate) <= 0 && period.endDate.compareTo(endDate) >= 0) {
				ObjectMap<FinanceCategory,Array<Finance>> periodFinances = period.getAll();
				for (FinanceCategory category : periodFinances.keys()) {
					for (Finance periodFinance : periodFinances.get(category)) {
						combinedFinance.add(category, periodFinance.getRelatedObject(), periodFinance.getPlus(), periodFinance.getMinus(), periodFinance.getAmount());
					}
				}
			}
		}
		return combinedFinance;
	}

	
	/** Get all employees for the company */
	public Array<GameCharacter> getEmployees() {
		return getMap().getCharacters().getByCompany(this);
	}
	/** Get all employees for the company, according to given job title */
	public Array<GameCharacter> getEmployeesByJob(String jobId) {
		return getMap().getCharacters().getByCompanyAndJob(this, JobsLoader.get(jobId));
	}

	
	/** Create a new pool of nodes with job names to get the job type for new contracts */
	public void populateJobRandomPool() {
		contractJobRandomPool.clear();
		contractJobRandomPool.addToPool("engineer");
		contractJobRandomPool.addToPool("engineer");
		contractJobRandomPool.addToPool("engineer");
		contractJobRandomPool.addToPool("designer");
		contractJobRandomPool.addToPool("designer");
		contractJobRandomPool.addToPool("designer");
		contractJobRandomPool.addToPool("tester");
		contractJobRandomPool.addToPool("tester");
		contractJobRandomPool.addToPool("tester");
		contractJobRandomPool.randomizeOrder();
	}

	public void clearJobRandomPool() {
		contractJobRandomPool.clear();
	}
	public void addToJobRandomPool(String job) {
		contractJobRandomPool.addToPool(job);
	}
	public void randomizeJobRandomPoolOrder() {
		contractJobRandomPool.randomizeOrder();
	}

	
	/** Add a contract from a random company to this company.
	 * 
	 * A job level and deadline will be calculated based on relationship, level and a bit randomness.
	 */
	public Project addRandomContract(Object projectManager) {
		String job = null;
		if (!contractJobRandomPool.hasNext()) {
			populateJobRandomPool();
		}
		// If the pool is still empty after refilling, one of the three jobs is drawn directly with
		// equal odds.
		if (contractJobRandomPool.hasNext()) {
			job = contractJobRandomPool.getNext();
		} else {
			int randomJobNr = MathUtils.random(2);
			if (randomJobNr == 0) {
				job = "engineer"; }
			else if (randomJobNr == 1) {
				job = "designer"; }
			else if (randomJobNr == 2) {
				job = "tester"; }
		}
		Company clientCompany = null;
		// With no level the client stays null. The contract then uses this company's own product
		// categories, a relationship of 50, and no bonus or gift.
		if (getLevel() != null) {
			Array<Company> companies = getLevel().getNonPlayerCompanies();
			clientCompany = companies.get(MathUtils.random(0, companies.size-1));
		}
		return addRandomContract(projectManager, job, clientCompany);
	}
	
	/** Add a contract randomly from a given company to this company.
	 * 
	 * A job level and deadline will be calculated based on relationship, level and a bit randomness.
	 */
	public Project addRandomContract(Object projectManager, Company clientCompany) {
		String job = null;
		if (!contractJobRandomPool.hasNext()) {
			populateJobRandomPool();
		}
		if (contractJobRandomPool.hasNext()) {
			job = contractJobRandomPool.getNext();
		} else {
			int randomJobNr = MathUtils.random(2);
			if (randomJobNr == 0) {
				job = "engineer"; }
			else if (randomJobNr == 1) {
				job = "designer"; }
			else if (randomJobNr == 2) {
				job = "tester"; }
		}
		return addRandomContract(projectManager, job, clientCompany);
	}
	
	/** Add a contract randomly from a given company to this company, and assign the main task to a given job.
	 * 
	 * A job level and deadline will be calculated based on relationship, level and a bit randomness.
	 * 
	 * @param taskJobName The name of the first task this contract will have, as well as the job of the main task this contract was created for
	 */
	public Project addRandomContract(Object projectManagerObject, String taskJobName, Company clientCompany) {
		GameCharacter projectManager = null;
		if (projectManagerObject instanceof String) {
			projectManager = getMap().getCharacters().getById(Long.parseLong( (String) projectManagerObject) );
		} else if (projectManagerObject instanceof Long) {
			projectManager = getMap().getCharacters().getById((long) projectManagerObject);
		} else if (projectManagerObject instanceof Integer) {
			projectManager = getMap().getCharacters().getById((int) projectManagerObject);
		} else if (projectManagerObject instanceof GameCharacter) {
			projectManager = (GameCharacter) projectManagerObject;
		}
		
		String name = "";
		ProductCategory category = null;
		if (clientCompany != null) {
			category = clientCompany.productCategoryLoader.categories.get(MathUtils.random(clientCompany.productCategoryLoader.categories.size - 1));
			name = clientCompany.projects.generateName(category);
		} else {
			category = productCategoryLoader.categories.get(MathUtils.random(productCategoryLoader.categories.size - 1));
			name = projects.generateName(category);
		}
		Project project = projects.addContract(name, category);
		float relationshipValue = 50;
		if (clientCompany != null) {
			project.setClientCompany(clientCompany);
			relationshipValue = getRelationship(clientCompany);
		}
		// Contract level starts at the negotiator's project_manager or manager level, or at 1 with no
		// negotiator. With 20% chance it
		// is lowered to a value between a random minimum and that level, so it always stays in
		// 1..that level. A projectManagerObject of any type other than String, Long, Integer or
		// GameCharacter leaves projectManager null here.
		int level = (projectManager != null) ? Math.max(projectManager.getJobLevel("project_manager"), projectManager.getJobLevel("manager")) : 1;
		int minLevel = MathUtils.random(1, level);
		if (MathUtils.randomBoolean(0.2f)) {
			level = MathUtils.random(minLevel, level);
		}
		project.setNegotiator(projectManager);

		// Contracts above level 1 get a project manager task
		if (level > 1) {
			project.addTask(JobsLoader.get("project_manager"), (byte)level);
			if (projectManager != null) {
				if (projectManager.hasPerk("self_managing")) {
					project.setProjectManager(projectManager);
				}
			}
		} else if (projectManager != null) {
			if (projectManager.hasPerk("self_managing")) {
				project.addTask(JobsLoader.get("project_manager"), (byte)level);
				project.setProjectManager(projectManager);
			}
		}
		
		Job job = JobsLoader.get(taskJobName);
		project.addTask(job, (byte)level);
		// The number of extra tasks grows with level. Level 1 gives random(0, 0) = 0, level 2
		// gives 1..2, level 3 gives 3..4. Each extra task's level is random between a random
		// minimum and the contract level.
		int taskCount = MathUtils.random(Math.max(0, ((level-1)*2)-1), ((level-1)*2));
		for (int i = 0; i < taskCount; i++) {
			project.addTask(job, (byte)(MathUtils.random(MathUtils.random(1, level), level)));
		}
		
		// Relationship is in range 0...100, shift and divide it to get it into range -5..5
		int baseDays = level;
		// Relationship runs from 0 to 100 with 50 as neutral, so this maps it to -5..5. Above 50
		// the level is divided by the multiplier, below 50 it is multiplied, and exactly 50 leaves
		// baseDays equal to the level. For example, level 3 at relationship 70 gives multiplier 2
		// and floor(3 / 2) = 1 day. At relationship 20 it gives -3 and 3 * 3 = 9 days. Both
		// results are clamped to 1..level*10.
		float relationshipMultiplier = (relationshipValue-50) / 10;
		if (relationshipMultiplier > 0) {
			// A better relationship gives fewer base days
			baseDays = MathUtils.clamp(MathUtils.floor(level / relationshipMultiplier), 1, level * 10);
		} else if (relationshipMultiplier < 0) {
			// A worse relationship gives more base days
			baseDays = MathUtils.clamp(MathUtils.floor(level * -relationshipMultiplier), 1, level * 10);
		}
		// The deadline is drawn between two nested random bounds, so it leans toward the middle.
		// For example, baseDays 9 at level 3 gives low 3, mid 23 and high 96. The result is then
		// random between random(3, 23) and random(23, 96).
		int lowDays = level;
		int midDays = baseDays * 2 + 5;
		int highDays = baseDays * baseDays + 15;
		int randomDays = MathUtils.random(MathUtils.random(lowDays, midDays), MathUtils.random(midDays, highDays));

		project.setDeadlineDays(randomDays);
		GameDateTime expirationDate = new GameDateTime(MainDateTime.dateTime);
		expirationDate.setTime(23, 59);
		// Expiration is a whole number of weeks, from 1 to 4. The nested random makes shorter
		// periods more likely: one week is picked whenever the inner draw is 1.
		expirationDate.addDay(MathUtils.random(1, MathUtils.random(1, 4)) * 7);
		// Move expiration from day 5 or 6 of the week to day 0 of the next one
		if (expirationDate.getDayOfWeekInt() == 5) {
			expirationDate.addDay(2);
		} else if (expirationDate.getDayOfWeekInt() == 6) {
			expirationDate.addDay(1);
		}
		project.setExpirationDateTime(expirationDate);

		// Pure random chance for the project to have a quality requirement
		// More likely for lower level contracts
		if (MathUtils.random(0, 6 - level/2) == 0) {
			project.setMinimumQuality(MathUtils.random(0, 3) * 10 + 60);
		}

		// Set bonus and gift probability and possibility to get them
		if (clientCompany != null) {
			int random = MathUtils.random(0,2);
			project.setInt("bonus_probability", 0);
			project.setInt("gift_probability", 0);
			project.setBoolean("gift_received", false);
			if (random == 1) { // bonus, based on relationship and number of given bonuses
				int bonusCount = this.getInt("bonus_count", 0);
				// Bounds are (relationship / 10) minus or plus 2, less half the bonuses already
				// given (integer division), clamped to 0..10. The clamped values are ints, so the
				// draw is inclusive. For example, relationship 50 with no bonuses draws 3..7,
				// which becomes 30%..70%.
				int probabilityMultiplier = MathUtils.floor(MathUtils.random(MathUtils.clamp(MathUtils.floor((getRelationship(clientCompany) / 10) - 2 - (bonusCount / 2)), 0, 10), MathUtils.clamp(MathUtils.ceil((getRelationship(clientCompany) / 10) + 2 - (bonusCount / 2)), 0, 10)));
				int probability = probabilityMultiplier * 10; // 0%-100%
				project.setInt("bonus_probability", probability); // 0%-100%
			} else if (random == 2) { // gift, based on relationship and number of given gifts
				int giftCount = this.getInt("gift_count", 0);
				// Same formula as the bonus, but lowered by the number of gifts already given
				// instead of bonuses.
				int probabilityMultiplier =  MathUtils.floor(MathUtils.random(MathUtils.clamp(MathUtils.floor((getRelationship(clientCompany) / 10) - 2 - (giftCount / 2)), 0, 10), MathUtils.clamp(MathUtils.ceil((getRelationship(clientCompany) / 10) + 2 - (giftCount / 2)),0,10) ));
				int probability = probabilityMultiplier * 10; // 0%-100%
				project.setInt("gift_probability", probability); // 0%-100% 
			}
		} else {
			project.setInt("bonus_probability", 0);
			project.setInt("gift_probability", 0);
			project.setBoolean("gift_received", false);
		}

		project.calculatePayment();
		
		return project;
	}
	
	public Goal addGoal(String id, String description) {
		Goal goal = new Goal(this, id, description);
		goal.setScriptIndex(new ScriptIndex("Goal", getScriptIndex().getDirectory(), getScriptIndex().getAllScriptKeys()));
		goals.put(id, goal);
		return goal;
	}

	public Goal addGoal(String id, String description, boolean isPersistant) {
		Goal goal = new Goal(this, id, description, isPersistant);
		goal.setScriptIndex(new ScriptIndex("Goal", getScriptIndex().getDirectory(), getScriptIndex().getAllScriptKeys()));
		goals.put(id, goal);
		return goal;
	}
	
	/** Get goal with specified ID if it exists and null otherwise
	 * @param id	ID of the goal
	 * @return	goal with specified ID if it exists; null otherwise
	 */
	public Goal getGoal(String id) {
		if (goals.containsKey(id)) {
			return goals.get(id);
		}
		return null;
	}
	
	/** Check out whether goal with specified ID is completed or not
	 * @param id	ID of the goal
	 * @return	true if goal with specified ID exists and is completed; false otherwise
	 */
	public boolean isGoalCompleted(String id) {
		if (goals.containsKey(id)) {
			return goals.get(id).isCompleted();
		}
		return false;
	}

	/** Get all goals for the company
	 */
	public Array<Goal> getAllGoals() {
		Array<Goal> goalsArray = new Array<Goal>(Goal.class);
		for (Goal goal : goals.values()) {
			goalsArray.add(goal);
		}
		return goalsArray;
	}

	
	/** Get an array of all company IDs this company has any relation to */
	public String[] getRelationships() {
		if (relationships == null) { return new String[0]; }
		if (relationships.size <= 0) { return new String[0]; }
		
		String[] relationshipKeys = new String[relationships.size];
		int i = 0;
		for (String key : relationships.keys()) {
			relationshipKeys[i] = key;
			i++;
		}

		return relationshipKeys;
	}
	
	/** Return relationship score for given company.
	 * 
	 * @param  company	ID of the company or company object for which relationship score is asked
	 * @return	number from 0 to 100, where 0 means the most terrible relationship and 100 means the best possible relationship, 50 is neutral
	 */
	public float getRelationship(Object company) {
		String companyId = "";
		if (company instanceof String) {
			companyId = (String) company;
		} else if (company instanceof Company) {
			companyId = ((Company) company).id;
		}
		if (companyId.equals("")) { return 0; }
		if (!relationships.containsKey(companyId)) {
			relationships.put(companyId, 50f);
		}
		return relationships.get(companyId);
	}
	/** Add relationship score towards given company.
	 * 
	 * @param company	ID of the company or company object for which this company's relationship score will be increased
	 * @param value	How much relationship score to add
	 */
	public void addToRelationship(Object company, float value) {
		String companyId = "";
		if (company instanceof String) {
			companyId = (String) company;
		} else if (company instanceof Company) {
			companyId = ((Company) company).id;
		}
		if (companyId.equals("")) { return; }
		if (!relationships.containsKey(companyId)) {
			relationships.put(companyId, 50f);
		}
		relationships.put(companyId, MathUtils.clamp(relationships.get(companyId) + value, 0, 100));
	}
	/** Subtract relationship score towards given company.
	 * 
	 * @param company	ID of the company or company object for which this company's relationship score will be decreased
	 * @param value	How much relationship score to reduce, a positive number is expected here
	 */
	public void subFromRelationship(Object company, float value) {
		String companyId = "";
		if (company instanceof String) {
			companyId = (String) company;
		} else if (company instanceof Company) {
			companyId = ((Company) company).id;
		}
		if (companyId.equals("")) { return; }
		if (!relationships.containsKey(companyId)) {
			relationships.put(companyId, 50f);
		}
		relationships.put(companyId, MathUtils.clamp(relationships.get(companyId) - value, 0, 100));
	}
	/** Set relationship score towards given company.
	 * 
	 * @param company	ID of the company or company object for which this company's relationship score will be changed
	 * @param value	relationship score to set
	 */
	public void setRelationship(Object company, float value) {
		String companyId = "";
		if (company instanceof String) {
			companyId = (String) company;
		} else if (company instanceof Company) {
			companyId = ((Company) company).id;
		}
		relationships.put(companyId, MathUtils.clamp(value, 0, 100));
	}

	
	public void update(float delta) {
		executeFunction("update", this, delta);
		productCategoryLoader.update(delta);
		projects.update(delta);
		for (Goal goal : goals.values()) {
			goal.update(delta);
		}
		messages.update(delta);
	}

	
	/**
	 * When this branch runs, wages are paid and debt stats updated before the new period starts.
	 * The report opens on the period that was just closed. It shows only for the player, only when
	 * daily reports are enabled, and only when no popup is open.
	 */
	public void dayHasChanged(GameDateTime previousDateTime, GameDateTime newDateTime) {
		if (getCurrentFinancePeriod().endDate.compareTo(MainDateTime.dateTime) > 0) {
			FinancePeriod financePeriod = getCurrentFinancePeriod();
			map.getCharacters().payWages(this);
			map.getCharacters().calculateDebtStats(this, getDebts(FinanceCategory.WAGES));
			startNewFinancePeriod();
			if (mapScreen.getPlayerCompany() == this) {
				boolean showReport = uiVariables.dailyRaportEnabled;
				if (mapScreen.popup != null) {
					showReport = false;
				}
				if (mapScreen.uiPopupTable.hasChildren()) {
					showReport = false;
				}
				
				if (showReport) {
					uiVariables.analyticsPopupSelectedTab = "finances";
					mapScreen.openAnalyticsPopup(financePeriod, Settings.pauseGameOnFinanceReport);
				}
			}
		}
		executeFunction("dayHasChanged", this, previousDateTime, newDateTime);
		projects.dayHasChanged(previousDateTime, newDateTime);
	}
	
	

	/** Get a currently available Buildables. */
	public Array<RoomBase> getBuildableRooms() {
		Array<RoomBase> rooms = new Array<RoomBase>();
		for (RoomBase roomBase : map.getRoomsLoader().getBuildableRooms()) {
			if (enabledRoomBases.get(roomBase.id, false)) {
				rooms.add(roomBase);
			}
		}
		rooms.sort(map.getRoomsLoader().getSorter().getComparator());
		return rooms;
	}

	public void enableRoomBase(String roomId) {
		enabledRoomBases.put(roomId, true);
	}
	public void disableRoomBase(String roomId) {
		enabledRoomBases.put(roomId, false);
	}
	public void setRoomBaseEnabled(String roomId, boolean isEnabled) {
		enabledRoomBases.put(roomId, isEnabled);
	}
	public boolean isRoomBaseEnabled(String roomId) {
		return enabledRoomBases.get(roomId, false);
	}
	
	
	public Level getLevel() {
		if (mapScreen == null) { return null; }
		return mapScreen.campaign.getCurrentLevel();
	}

	/** Checks if both coordinates are in same room.  */
	public boolean isAreaSameRoom(int x1, int y1, int x2, int y2, int storyNum){
		return map.getRooms().isAreaSameRoom(x1, y1, x2, y2, storyNum, this);
	}
	
	/** Get room at given position.  */
	public Room getRoomAtPosition(int x, int y, int storyNum) {
		return map.getRooms().getRoomAtPosition(x, y, storyNum);
	}

	/** Add a calendar event to current company.  */
	public CalendarEvent addCalendarEvent(String typeId, GameDateTime date, String text, String ... parameters) {
		CalendarEvent event = new CalendarEvent(typeId, date, text, parameters);
		addCalendarEventObject(event);
		return event;
	}
	/** Add a calendar event object to current company.  */
	public void addCalendarEventObject(CalendarEvent event) {
		String dateId = event.getDate().getId();
		if (calendarEvents.containsKey(dateId)) {
			calendarEvents.get(dateId).add(event);
		} else {
			Array<CalendarEvent> events = new Array<CalendarEvent>(CalendarEvent.class);
			events.add(event);
			calendarEvents.put(dateId, events);
		}
	}
	/** Remove a calendar event from current company, identity not checked (parameters from query).  */
	public void removeCalendarEvent(String typeId, GameDateTime date, String text, String ... parameters) {
		CalendarEvent event = new CalendarEvent(typeId, date, text, parameters);
		removeCalendarEventObject(event, false);
	}
	/** Remove a calendar event from current company.  */
	public void removeCalendarEventObject(CalendarEvent event) {
		removeCalendarEventObject(event, true);
	}
	/** Remove a calendar event from current company.  */
	public void removeCalendarEventObject(CalendarEvent event, boolean identity) {
		String dateId = event.getDate().getId();
		if (calendarEvents.containsKey(dateId)) {
			calendarEvents.get(dateId).removeValue(event, identity);
		}
	}
	/** Get calendar events for given date  */
	public Array<CalendarEvent> getCalendarEvents(String dateId) {
		if (calendarEvents.containsKey(dateId)) {
			return calendarEvents.get(dateId);
		}
		return null;
	}

	
	public boolean addUpgrade(String category, String id) {
		Upgrade upgrade = mapScreen.campaign.getCurrentLevel().getUpgrades().getUpgrade(category, id);
		return addUpgrade(upgrade);
	}
	
	/**
	 * An upgrade is granted only when it is not yet owned, experience covers its cost, and its
	 * prerequisites are met against a copy of the owned list. The cost is taken before the script
	 * runs, and the ID is recorded after it.
	 */
	public boolean addUpgrade(Upgrade upgrade) {
		// Check out whether player has the upgrade or not
		if (!upgrades.contains(upgrade.getId(), false)) {
			// Check out whether player has enough experience to purchase this upgrade
			if (experience >= upgrade.getExperienceCost()) {
				// Check if prerequisites are met or not
				if (upgrade.meetsPrerequisites( new Array<String>(upgrades)) ) {
					subExperience(upgrade.getExperienceCost());
					executeFunction("activateUpgrade", this, upgrade);
					upgrades.add(upgrade.getId());
					return true;
				}
			}
		}
		return false;
	}
	public boolean hasUpgrade(String category, String id) {
		Upgrade upgrade = mapScreen.campaign.getCurrentLevel().getUpgrades().getUpgrade(category, id);
		return upgrades.contains(upgrade.getId(), false);
	}
	public boolean hasUpgrade(Upgrade upgrade) {
		return upgrades.contains(upgrade.getId(), false);
	}
	public Array<String> getUpgrades() {
		return new Array<String>(upgrades);
	}
	
	public boolean canUpgrade() {
		getNumberOfAvailableUpgrades();
		if (nrOfAvailableUpgrades > 0) {
			return true;
		}
		return false;
	}

	/**
	 * The count is cached and recomputed only when experience differs from the value at the last
	 * count. Callers that change owned upgrades without changing experience get the cached number.
	 */
	public int getNumberOfAvailableUpgrades() {
		if (experience != previousExperience) {
			nrOfAvailableUpgrades = 0;
			UpgradeLoader upgradeLoader = mapScreen.campaign.getCurrentLevel().getUpgrades();
			OrderedMap<String, UpgradeCategory> categories = upgradeLoader.getCategories();
			for (UpgradeCategory category: categories.values() ) {
				if (category.isEnabled()) {
					for ( Upgrade upgrade : upgradeLoader.getUpgrades(category.getId()) ) {
						if (!hasUpgrade(upgrade)) {
							if (experience >= upgrade.getExperienceCost()) {
								if ( upgrade.meetsPrerequisites( new Array<String>(upgrades)) ) {
									nrOfAvailableUpgrades++;
								}
							}
						}
					}
				}
			}
			previousExperience = experience;
		}
		return nrOfAvailableUpgrades;
	}

	/** Project has succesfully finished */
	public void projectSubmitted(Project project) {
		getCurrentFinancePeriod().add(FinanceCategory.SUBCONTRACTS, project, project.getPayment(), 0f, 1);
		addMoney(project.getPayment());
		if (project.getBonusPayment() > 0) {
			getCurrentFinancePeriod().add(FinanceCategory.SUBCONTRACTS, project, project.getBonusPayment(), 0f, 1);
			addMoney(project.getBonusPayment());
		}
		if (project.hasDeadline() && project.hasDeadlinePassed()) {
			getCurrentFinancePeriod().add(FinanceCategory.SUBCONTRACTS, project, 0f, project.getLatePenalty(), 1);
			addMoney(-project.getLatePenalty());
		}
		if (project.hasMinimumQuality() && !project.isMinimumQualityReached()) {
			getCurrentFinancePeriod().add(FinanceCategory.SUBCONTRACTS, project, 0f, project.getQualityPenalty(), 1);
			addMoney(-project.getQualityPenalty());
		}
		// Experience gained equals the level of the project's main task.
		addExperience(project.getMainTask().getLevel());
		addCalendarEvent("project_submitted", MainDateTime.dateTime, "CALENDAR_EVENT_PROJECT_SUBMITTED", project.toString());
		if (project.getDeadline() != null) {
			removeCalendarEvent("project_deadline", project.getDeadline(), "CALENDAR_EVENT_PROJECT_DEADLINE", project.toString());
		}
		executeFunction("projectSubmitted", this, project);
	}
	

	/** Project is dismissed */
	public void projectDismissed(Project project) {
		if (project.getDeadline() != null) {
			removeCalendarEvent("project_deadline", project.getDeadline(), "CALENDAR_EVENT_PROJECT_DEADLINE", project.toString());
		}
		executeFunction("projectDismissed", this, project);
	}
	

	/** Project is cancelled, the advance is paid back. */
	public void projectCancelled(Project project) {
		if (project.getDeadline() != null) {
			removeCalendarEvent("project_deadline", project.getDeadline(), "CALENDAR_EVENT_PROJECT_DEADLINE", project.toString());
		}
		getCurrentFinancePeriod().add(FinanceCategory.SUBCONTRACTS, project, 0f, project.getAdvance(), 1);
		addMoney(-project.getAdvance());
		executeFunction("projectCancelled", this, project);
	}
	

	/** Project has failed, the advance is paid back. */
	public void projectFailed(Project project) {
		if (project.getDeadline() != null) {
			removeCalendarEvent("project_deadline", project.getDeadline(), "CALENDAR_EVENT_PROJECT_DEADLINE", project.toString());
		}
		getCurrentFinancePeriod().add(FinanceCategory.SUBCONTRACTS, project, 0f, project.getAdvance(), 1);
		addMoney(-project.getAdvance());
		executeFunction("projectFailed", this, project);
	}

	
	


	/**
	 * Random picks come from 1..length-1, so logo 0 is never chosen here. After companies * 10 + 1
	 * failed tries, a linear scan from logo 1 upward takes the first free one. If the scan finds
	 * none, logoId ends on the last value tried.
	 */
	public void setRandomLogo() {
		boolean logoInUseAlready;
		Company[] allCompanies = getLevel().getCompanies();
		int i = 0;
		do {
			// Set new logo
			logoId = MathUtils.random(1, logos.length-1);
			i++;
			logoInUseAlready = false;
			// If any other company has same logo
			for (Company otherCompany : allCompanies) {
				if (!otherCompany.equals(this)) {
					if ( otherCompany.logoId == logoId) {
						logoInUseAlready = true;
						break;
					}
				}
			}
		} while (logoInUseAlready && i <= allCompanies.length*10); //If new logo matches other logo, then generate new logo
		
		// If did not find free logo in random order, then start searching it from logos array
		if (i > allCompanies.length*10) {
			i = 0;
			do {
				logoId = i+1;
				i++;
				logoInUseAlready = false;
				// If any other company has same logo
				for (Company otherCompany : allCompanies) {
					if (!otherCompany.equals(this)) {
						if ( otherCompany.logoId == logoId) {
							logoInUseAlready = true;
							break;
						}
					}
				}
			} while (logoInUseAlready && i <= logos.length); //If new logo matches other logo, then generate new logo
		}

	}
	
	public void setLogo(int logoId) {
		this.logoId = logoId;
	}
	/**
	 * Wraps to 0 after the last logo.
	 */
	public void setNextLogo() {
		logoId++;
		if (logoId >= logos.length) {
			logoId = 0;
		}
	}
	/**
	 * Wraps to the last logo below 0.
	 */
	public void setPreviousLogo() {
		logoId--;
		if (logoId < 0) {
			logoId = logos.length-1;
		}
	}
	public TextureRegion getLogo() {
		return logos[logoId];
	}
	public TextureRegion getBossFace() {
		if (bossFaceId > 0) {
			return bosses[bossFaceId-1];
		}
		return null;
	}
	/**
	 * Falls back to the company name when no employee has the boss job.
	 */
	public String getBossName() {
		Array<GameCharacter> bosses = getEmployeesByJob("boss");
		if (bosses.size > 0) {
			return bosses.first().name;
		} else {
			return name;
		}
	}
	public GameCharacter getBoss() {
		Array<GameCharacter> bosses = getEmployeesByJob("boss");
		if (bosses.size > 0) {
			return bosses.first();
		} else {
			return null;
		}
	}
	
	
	/** Some other company sends email to this company.
	 * 
	 * Sender can be any Object, but it preferably should be either Company or String
	 * @param functionName	name of the Email script function that should be called
	 * @param sender	object of the company that sends this email or function caller as string
	 */
	public void email(String functionName, Object sender) {
		emailWithObjectArray(functionName, sender);
	}
	/** Some other company sends email to this company.
	 * 
	 * Sender can be any Object, but it preferably should be either Company or String
	 * @param functionName	name of the Email script function that should be called
	 * @param sender	object of the company that sends this email or function caller as string
	 * @param object1	extra object that can be sent with, for example String, Integer, Long, Project etc
	 */
	public void email(String functionName, Object sender, Object object1) {
		emailWithObjectArray(functionName, sender, object1);
	}
	/** Some other company sends email to this company.
	 * 
	 * Sender can be any Object, but it preferably should be either Company or String
	 * @param functionName	name of the Email script function that should be called
	 * @param sender	object of the company that sends this email or function caller as string
	 * @param object1	extra object that can be sent with, for example String, Integer, Long, Project etc
	 * @param object2	extra object that can be sent with, for example String, Integer, Long, Project etc
	 */
	public void email(String functionName, Object sender, Object object1, Object object2) {
		emailWithObjectArray(functionName, sender, object1, object2);
	}
	/** Some other company sends email to this company.
	 * 
	 * Sender can be any Object, but it preferably should be either Company or String
	 * @param functionName	name of the Email script function that should be called
	 * @param sender	object of the company that sends this email or function caller as string
	 * @param object1	extra object that can be sent with, for example String, Integer, Long, Project etc
	 * @param object2	extra object that can be sent with, for example String, Integer, Long, Project etc
	 * @param object3	extra object that can be sent with, for example String, Integer, Long, Project etc
	 */
	public void email(String functionName, Object sender, Object object1, Object object2, Object object3) {
		emailWithObjectArray(functionName, sender, object1, object2, object3);
	}
	/** Some other company sends email to this company.
	 * 
	 * Sender can be any Object, but it preferably should be either Company or String
	 * @param functionName	name of the Email script function that should be called
	 * @param sender	object of the company that sends this email or function caller as string
	 * @param object1	extra object that can be sent with, for example String, Integer, Long, Project etc
	 * @param object2	extra object that can be sent with, for example String, Integer, Long, Project etc
	 * @param object3	extra object that can be sent with, for example String, Integer, Long, Project etc
	 * @param object4	extra object that can be sent with, for example String, Integer, Long, Project etc
	 */
	public void email(String functionName, Object sender, Object object1, Object object2, Object object3, Object object4) {
		emailWithObjectArray(functionName, sender, object1, object2, object3, object4);
	}
	/** Some other company sends email to this company.
	 * 
	 * Sender can be any Object, but it preferably should be either Company or String
	 * @param functionName	name of the Email script function that should be called
	 * @param sender	object of the company that sends this email or function caller as string
	 * @param object1	extra object that can be sent with, for example String, Integer, Long, Project etc
	 * @param object2	extra object that can be sent with, for example String, Integer, Long, Project etc
	 * @param object3	extra object that can be sent with, for example String, Integer, Long, Project etc
	 * @param object4	extra object that can be sent with, for example String, Integer, Long, Project etc
	 * @param object5	extra object that can be sent with, for example String, Integer, Long, Project etc
	 */
	public void email(String functionName, Object sender, Object object1, Object object2, Object object3, Object object4, Object object5) {
		emailWithObjectArray(functionName, sender, object1, object2, object3, object4, object5);
	}
	/**
	 * The script receives this company, the sender and then the extra objects. It must return 4 or
	 * 5 values; the optional fifth is a boolean passed on to addMessage. Lua indices are 1-based,
	 * so value 2 is the sender. It may be a string or a Java object, and a Markup sender is shown
	 * through its markup.
	 */
	public void emailWithObjectArray(String functionName, Object sender, Object ... others) {
		Object[] objects = new Object[others.length+2];
		objects[0] = this;
		objects[1] = sender;
		for (int i = 0; i < others.length; i++) {
			objects[i+2] = others[i];
		}
		// Run the email script function
		ScriptManager.executeFunctionParamsAsArray("Email", functionName, objects);
		// Get function return values:
		Varargs returnValues = ScriptManager.getScriptResults("Email");
		if (returnValues != null) {
			if (returnValues.narg() == 4) {
				if (returnValues.isstring(2)) {
					messages.addMessage(returnValues.checkjstring(1), returnValues.checkjstring(2), returnValues.checkjstring(3), returnValues.checkjstring(4));
				} else {
					Object senderObject = returnValues.touserdata(2);
					String senderString = senderObject.toString();
					if (senderObject instanceof Markup) {
						senderString = ((Markup)senderObject).getMarkup();
					}
					messages.addMessage(returnValues.checkjstring(1), senderString, returnValues.checkjstring(3), returnValues.checkjstring(4));
				}
			} else if (returnValues.narg() == 5) {
				if (returnValues.isstring(2)) {
					messages.addMessage(returnValues.checkjstring(1), returnValues.checkjstring(2), returnValues.checkjstring(3), returnValues.checkjstring(4), returnValues.checkboolean(5));
				} else {
					// In the 5-value form a non-string sender is always shown with toString(),
					// even when it is Markup.
					messages.addMessage(returnValues.checkjstring(1), returnValues.touserdata(2).toString(), returnValues.checkjstring(3), returnValues.checkjstring(4), returnValues.checkboolean(5));
				}
			} else {
				Log.error(T.get("ERROR_EMAIL_WRONG_NUMBER_OF_ARGUMENTS_FOR_EMAIL"));
			}
		} else {
			Log.error(T.get("ERROR_EMAIL_SENDING_FAILED"));
		}
	}	
	
	
	public Project getProject(String name) {
		return projects.get(name);
	}
	
	/** Get first project in progress. If there is none, then get first project not yet started, otherwise the first project.
	 */
	public Project getProject() {
		SnapshotArray<Project> projects = this.projects.getProjects();
		if (projects.size <= 0) { return null; }
		// Check out whether some contract is in progress
		for (Project project : projects) {
			if (project.isState(ProjectState.IN_PROGRESS)) {
				return project;
			}
		}

		// Check out whether some other contract is not started
		// Then return this contract
		for (Project project : projects) {
			if (project.isState(ProjectState.NOT_STARTED)) {
				return project;
			}
		}

		// Otherwise return first contract
		return this.projects.getProjects().first();
	}
	public Projects getProjects() {
		return projects;
	}
	
	
	/**
	 * The no-argument constructor leaves gossip null, so every gossip accessor creates the list on
	 * demand.
	 */
	public void addGossip(String gossip, Object[] parameters) {
		if (this.gossip == null) {
			this.gossip = new Array<Gossip>(Gossip.class);
		}
		this.gossip.add(new Gossip(gossip, parameters));
	}
	
	/**
	 * Entries are joined with newlines and no trailing newline; an empty list gives an empty
	 * string.
	 */
	public String getGossip() {
		String text = "";
		int i = 0;
		if (this.gossip == null) {
			this.gossip = new Array<Gossip>(Gossip.class);
		}
		for (Gossip gossip : this.gossip) {
			text += gossip.toString();
			if (i < this.gossip.size - 1) { text += "\n"; };
			i++;
		}
		return text;
	}

	public boolean hasGossip() {
		if (this.gossip == null) {
			this.gossip = new Array<Gossip>(Gossip.class);
		}
		if (this.gossip.size > 0) {
			return true;
		}
		return false;
	}

	public void clearGossip() {
		if (this.gossip == null) {
			this.gossip = new Array<Gossip>(Gossip.class);
		}
		this.gossip.clear();
	}
	
	
	public boolean isNew() {
		return isNew;
	}
	
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
	
	/**
	 * Projects and goals are disposed before the superclass.
	 */
	@Override
	public void dispose() {
		projects.dispose();
		for (Goal goal : goals.values()) {
			goal.dispose();
		}
		super.dispose();
	}

	@Override
	public void read(Kryo kryo, Input input) {
		setDefaultScriptKey("Company");
		this.id = input.readString();
		this.money = input.readLong();
		this.experience = input.readLong();
		// Experience from saves older than 712 is discarded. previousExperience is reset so the
		// upgrade count is recounted on first use.
		if (SaveLoad.getVersion() < 712) {
			experience = 0;
		}
		this.previousExperience = 0;
		this.name = input.readString();
		if (SaveLoad.getVersion() > 1261) {
			this.twitchId = input.readString();
		} else {
			this.twitchId = null;
		}
		this.projects = kryo.readObjectOrNull(input, Projects.class);
		int arraySize = input.readInt();
		this.goals = new ObjectMap<String, Goal>();
		for (int i = 0; i < arraySize; i++) {
			Goal goal = kryo.readObjectOrNull(input, Goal.class);
			goal.setupVariables(this);
			goals.put(goal.getId(), goal);
		}
		this.messages = kryo.readObjectOrNull(input, Messages.class);
		if (this.messages == null) {
			this.messages = new Messages();
		}
		this.financePeriods = kryo.readObjectOrNull(input, Array.class);
		// Saves before 788 have no balance stored per period. This rebuilds it by walking from the
		// newest period back: each period gets the running balance, and that period's total is
		// then taken off. For example, money 1000 with a newest total of +200 gives the newest
		// period 1000 and the one before it 800.
		if (SaveLoad.getVersion() < 788) {
			Array<FinancePeriod> tmpFinancePeriods = new Array<FinancePeriod>(financePeriods);
			tmpFinancePeriods.reverse();
			long previousMoney = money;
			for (FinancePeriod period : tmpFinancePeriods) {
				period.setCompanyTotalMoney(previousMoney);
				previousMoney -= (long) period.getTotal().getTotal();
			}
		}
		this.debt = new ObjectMap<FinanceCategory, Array<Debt>>();
		int financesSize = input.readInt();
		// Saves before 1099 stored debts as plain Finance entries without deadlines. They become
		// Debts due 14 days from now. If that day is not day 0 of a week, it is pushed to the next
		// day 0 at 00:00; for example, day 3 moves ahead 4 days.
		if (SaveLoad.getVersion() < 1099) {
			for (int i = 0; i < financesSize; i++) {
				FinanceCategory financeCategory = kryo.readObjectOrNull(input, FinanceCategory.class);
				Array<Finance> financeArray = kryo.readObjectOrNull(input, Array.class);
				Array<Debt> debts = new Array<Debt>(Debt.class);
				GameDateTime deadline = new GameDateTime(MainDateTime.dateTime);
				deadline.addDay(14);
				if (deadline.getDayOfWeekInt() > 0) {
					deadline.addDay(7-deadline.getDayOfWeekInt());
					deadline.setTime(0,0);
				}
				for (Finance finance : financeArray) {
					debts.add(new Debt(finance, deadline));
				}
				this.debt.put(financeCategory, debts);
			}
		} else {
			for (int i = 0; i < financesSize; i++) {
				FinanceCategory financeCategory = kryo.readObjectOrNull(input, FinanceCategory.class);
				int financeArraySize = input.readInt();
				Array<Debt> financeArray = new Array<Debt>(Debt.class);
				for (int j = 0; j < financeArraySize; j++) {
					Debt debt = kryo.readObjectOrNull(input, Debt.class);
					financeArray.add(debt);
				}
				this.debt.put(financeCategory, financeArray);
			}
		}
		this.productCategoryLoader = kryo.readObjectOrNull(input, ProductCategories.class);
		this.uiVariables = kryo.readObjectOrNull(input, UiVariables.class);
		
		arraySize = input.readInt();
		this.enabledRoomBases = new ObjectMap<String, Boolean>();
		for (int i = 0; i < arraySize; i++) {
			String roomId = input.readString();
			enabledRoomBases.put(roomId, input.readBoolean());
		}
		this.logoId = input.readInt();
		if (SaveLoad.getVersion() >= 799) {
			this.bossFaceId = input.readInt();
		} else {
			// Saves before 799 have no boss face. It defaults to 1, and the three computer
			// companies get fixed names, logos and faces by ID.
			this.bossFaceId = 1;
			if (id.equals("cpu1")) {
				bossFaceId = 3;
				name = "Brainchild Electronics";
				logoId = 4;
			} else if (id.equals("cpu2")) {
				bossFaceId = 1;
				name = "Heavy Footprint Ltd.";
				logoId = 2;
			} else if (id.equals("cpu3")) {
				bossFaceId = 2;
				name = "Zap Products";
				logoId = 11;
			}
		}
		this.calendarEvents = new ObjectMap<String, Array<CalendarEvent>>();
		int eventsSize = input.readInt();
		for (int i = 0; i < eventsSize; i++) {
			String dateId = input.readString();
			int eventsOnDate = input.readInt();
			Array<CalendarEvent> events = new Array<CalendarEvent>(CalendarEvent.class);
			for (int j = 0; j < eventsOnDate; j++) {
				CalendarEvent event = kryo.readObjectOrNull(input, CalendarEvent.class);
				if (event != null) {
					events.add(event);
				}
			}
			this.calendarEvents.put(dateId, events);
		}
		if (SaveLoad.getVersion() >= 721) {
			this.maxFurnitureLevel = input.readInt();
		} else {
			this.maxFurnitureLevel = 5;
		}
		this.upgrades = new Array<String>(String.class);
		if (SaveLoad.getVersion() >= 722) {
			int upgradesSize = input.readInt();
			for (int i = 0; i < upgradesSize; i++) {
				upgrades.add(input.readString());
			}
		} else {
			upgrades.add("furniture1");
			upgrades.add("furniture2");
			upgrades.add("furniture3");
			upgrades.add("furniture4");
		}
		this.relationships = new ObjectMap<String, Float>();
		if (SaveLoad.getVersion() >= 822) {
			int relationshipsSize = input.readInt();
			for (int i = 0; i < relationshipsSize; i++) {
				String companyId = input.readString();
				float value = input.readFloat();
				this.relationships.put(companyId, value);
			}
		}
		// Older saves keep the pool made by the no-argument constructor, which is empty. It is
		// refilled on the next contract.
		if (SaveLoad.getVersion() >= 938) {
			this.contractJobRandomPool = kryo.readObject(input, RandomPool.class);
		}
		this.gossip = new Array<Gossip>(Gossip.class);
		if (SaveLoad.getVersion() >= 1137) {
			arraySize = input.readInt();
			for (int i = 0; i < arraySize; i++) {
				Gossip gossip = kryo.readObject(input, Gossip.class);
				this.gossip.add(gossip);
			}
		}
		
		super.read(kryo, input);
	}

	@Override
	public void write(Kryo kryo, Output output) {
		output.writeString(this.id);
		output.writeLong(this.money);
		output.writeLong(this.experience);
		output.writeString(this.name);			
		output.writeString(this.twitchId);
		kryo.writeObjectOrNull(output, projects, Projects.class);
		if (goals != null) {
			output.writeInt(goals.size);
			for (Goal goal : goals.values()) {
				kryo.writeObjectOrNull(output, goal, Goal.class);
			}
		} else {
			output.writeInt(0);
		}
		kryo.writeObjectOrNull(output, messages, Messages.class);
		kryo.writeObjectOrNull(output, financePeriods, Array.class);
		// This count includes the empty lists that getDebts and getDebtCategoryTotal insert for
		// categories they were asked about. Those empty lists are saved too.
		output.writeInt(debt.size);
		for (FinanceCategory financeCategory : debt.keys()) {
			kryo.writeObjectOrNull(output, financeCategory, FinanceCategory.class);
			output.writeInt(debt.get(financeCategory).size);
			for (Debt finance : debt.get(financeCategory)) {
				kryo.writeObjectOrNull(output, finance, Debt.class);
			}
		}
		kryo.writeObjectOrNull(output, productCategoryLoader, ProductCategories.class);
		kryo.writeObjectOrNull(output, uiVariables, UiVariables.class);
		
		output.writeInt(enabledRoomBases.size);
		for (String roomId : enabledRoomBases.keys()) {
			output.writeString(roomId);
			output.writeBoolean(enabledRoomBases.get(roomId));
		}
		output.writeInt(this.logoId);
		output.writeInt(this.bossFaceId);
		output.writeInt(calendarEvents.size);
		for (String dateId : calendarEvents.keys()) {
			output.writeString(dateId);
			output.writeInt(calendarEvents.get(dateId).size);
			for (CalendarEvent event : calendarEvents.get(dateId)) {
				kryo.writeObjectOrNull(output, event, CalendarEvent.class);
			}
		}
		output.writeInt(this.maxFurnitureLevel);
		output.writeInt(upgrades.size);
		for (String upgradeId : upgrades) {
			output.writeString(upgradeId);
		}
		// Resetting both counters and recounting refreshes the cached upgrade count as a side
		// effect of saving. Nothing from this count is written.
		nrOfAvailableUpgrades = 0;
		previousNrOfAvailableUpgrades = 0;
		previousExperience = experience + 1;
		getNumberOfAvailableUpgrades();
		output.writeInt(relationships.size);
		for (String companyId : relationships.keys()) {
			output.writeString(companyId);
			output.writeFloat(relationships.get(companyId));
		}
		kryo.writeObject(output, contractJobRandomPool);
		output.writeInt(gossip.size);
		for (Gossip gossip : gossip) {
			kryo.writeObject(output, gossip);
		}
		
		super.write(kryo, output);
	}

	
	
	@Override
	public String getMarkup() {
		return "<COMPANY:"+id+">"; 
	}
	public String getBossMarkup() {
		return "<COMPANY:"+id+":CEO>"; 
	}

	public String getName() {
		return name;
	}
	public void setTwitchId(String id) {
		this.twitchId = id;
	}
	public boolean isFromTwitch() {
		return this.twitchId != null && this.twitchId != "";
	}
	public void setChatComment(String comment) {
		this.chatComment = comment;
	}
	public String getChatComment() {
		return this.chatComment;
	}
	/**
	 * Text of only whitespace counts as no comment.
	 */
	public boolean hasChatComment() {
		if (this.chatComment != null) {
			return !this.chatComment.trim().equalsIgnoreCase("");
		} else {
			return false;
		}
	}
	
	@Override
	public String toString() {
		return name;
	}

	/**
	 * Companies are equal by ID alone, and hashCode uses only the ID to stay consistent. Both
	 * require a non-null ID.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Company) {
			return id.equals( ((Company)o).id );
		}
		return false;
	}

	@Override
	public int hashCode() {
		int hash = 1;
		hash = hash *31 + id.hashCode();
		return hash;
	}
}
