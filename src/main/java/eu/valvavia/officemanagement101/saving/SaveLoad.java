/*
 * Persists game objects to .sav files in the saves directory through one Kryo instance, and reads
 * them back. The constructor builds that Kryo with registration required and a fixed numeric id
 * for each class it allows in a save. It also installs custom serializers for enums, perks, libGDX
 * Arrays, gdx-ai behavior trees, their tasks and random distributions. Each file written by save
 * starts with a header of version name, varint version code, save date and a SaveFileInfo,
 * followed by the saved object; load, getSaveGameDate and getSaveGameInfo read as much of that
 * header as they need and reject mismatched names or version codes out of range. The listing
 * helpers scan the saves directory, rank files by the date in their headers, and pass the chosen
 * names to load, delete and the header readers.
 */
package eu.valvavia.officemanagement101.saving;

import com.badlogic.gdx.ai.btree.BehaviorTree;
import com.badlogic.gdx.ai.btree.Task;
import com.badlogic.gdx.ai.btree.Task.Status;
import com.badlogic.gdx.ai.btree.branch.Parallel;
import com.badlogic.gdx.ai.btree.branch.RandomSelector;
import com.badlogic.gdx.ai.btree.branch.RandomSequence;
import com.badlogic.gdx.ai.btree.branch.Selector;
import com.badlogic.gdx.ai.btree.branch.Sequence;
import com.badlogic.gdx.ai.btree.decorator.AlwaysFail;
import com.badlogic.gdx.ai.btree.decorator.AlwaysSucceed;
import com.badlogic.gdx.ai.btree.decorator.Include;
import com.badlogic.gdx.ai.btree.decorator.Invert;
import com.badlogic.gdx.ai.btree.decorator.Repeat;
import com.badlogic.gdx.ai.btree.decorator.UntilFail;
import com.badlogic.gdx.ai.btree.decorator.UntilSuccess;
import com.badlogic.gdx.ai.btree.leaf.Failure;
import com.badlogic.gdx.ai.btree.leaf.Success;
import com.badlogic.gdx.ai.btree.leaf.Wait;
import com.badlogic.gdx.ai.utils.random.ConstantDoubleDistribution;
import com.badlogic.gdx.ai.utils.random.ConstantFloatDistribution;
import com.badlogic.gdx.ai.utils.random.ConstantIntegerDistribution;
import com.badlogic.gdx.ai.utils.random.ConstantLongDistribution;
import com.badlogic.gdx.ai.utils.random.Distribution;
import com.badlogic.gdx.ai.utils.random.GaussianDoubleDistribution;
import com.badlogic.gdx.ai.utils.random.GaussianFloatDistribution;
import com.badlogic.gdx.ai.utils.random.TriangularDoubleDistribution;
import com.badlogic.gdx.ai.utils.random.TriangularFloatDistribution;
import com.badlogic.gdx.ai.utils.random.TriangularIntegerDistribution;
import com.badlogic.gdx.ai.utils.random.TriangularLongDistribution;
import com.badlogic.gdx.ai.utils.random.UniformDoubleDistribution;
import com.badlogic.gdx.ai.utils.random.UniformFloatDistribution;
import com.badlogic.gdx.ai.utils.random.UniformIntegerDistribution;
import com.badlogic.gdx.ai.utils.random.UniformLongDistribution;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.StreamUtils;
import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.Field;
import com.badlogic.gdx.utils.reflect.ReflectionException;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Registration;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.GameBase;
import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.Version;
import eu.valvavia.officemanagement101.ai.CharacterState;
import eu.valvavia.officemanagement101.ai.CharacterStateType;
import eu.valvavia.officemanagement101.ai.FurnitureItemState;
import eu.valvavia.officemanagement101.ai.FurnitureItemStateType;
import eu.valvavia.officemanagement101.ai.LeafTaskBase;
import eu.valvavia.officemanagement101.ai.RootTask;
import eu.valvavia.officemanagement101.ai.StackStateMachine;
import eu.valvavia.officemanagement101.backpack.Backpack;
import eu.valvavia.officemanagement101.campaign.Campaign;
import eu.valvavia.officemanagement101.campaign.Goal;
import eu.valvavia.officemanagement101.campaign.Level;
import eu.valvavia.officemanagement101.campaign.Narrative;
import eu.valvavia.officemanagement101.character.CVCharacter;
import eu.valvavia.officemanagement101.character.CVCharacters;
import eu.valvavia.officemanagement101.character.CharacterComment;
import eu.valvavia.officemanagement101.character.CharacterComments;
import eu.valvavia.officemanagement101.character.Characters;
import eu.valvavia.officemanagement101.character.GameCharacter;
import eu.valvavia.officemanagement101.character.GameCharacterPart;
import eu.valvavia.officemanagement101.character.GraphicalObject;
import eu.valvavia.officemanagement101.character.ObjectTask;
import eu.valvavia.officemanagement101.character.Occupation;
import eu.valvavia.officemanagement101.character.Perk;
import eu.valvavia.officemanagement101.character.PerksLoader;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.company.Debt;
import eu.valvavia.officemanagement101.company.DefaultFinanceObject;
import eu.valvavia.officemanagement101.company.Finance;
import eu.valvavia.officemanagement101.company.FinanceCategory;
import eu.valvavia.officemanagement101.company.FinancePeriod;
import eu.valvavia.officemanagement101.datetime.CalendarEvent;
import eu.valvavia.officemanagement101.datetime.GameDate;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.expansions.ModsLoader;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.issue.Issue;
import eu.valvavia.officemanagement101.issue.IssueManager;
import eu.valvavia.officemanagement101.listener.ObjectTaskListener;
import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.map.Area;
import eu.valvavia.officemanagement101.map.FloorSprite;
import eu.valvavia.officemanagement101.map.Map;
import eu.valvavia.officemanagement101.map.MapScreen;
import eu.valvavia.officemanagement101.map.MapSprite;
import eu.valvavia.officemanagement101.map.MapStory;
import eu.valvavia.officemanagement101.map.MapTile;
import eu.valvavia.officemanagement101.map.Position;
import eu.valvavia.officemanagement101.map.Spritesheet;
import eu.valvavia.officemanagement101.map.WallSprite;
import eu.valvavia.officemanagement101.menu.SelectedSorters;
import eu.valvavia.officemanagement101.message.Gossip;
import eu.valvavia.officemanagement101.message.Message;
import eu.valvavia.officemanagement101.message.Messages;
import eu.valvavia.officemanagement101.newspaper.Newspaper;
import eu.valvavia.officemanagement101.newspaper.NewspaperImage;
import eu.valvavia.officemanagement101.particles.Smoke;
import eu.valvavia.officemanagement101.particles.SmokeParticle;
import eu.valvavia.officemanagement101.particles.weather.RainParticle;
import eu.valvavia.officemanagement101.particles.weather.SnowParticle;
import eu.valvavia.officemanagement101.particles.weather.Weather;
import eu.valvavia.officemanagement101.particles.weather.WeatherParticle;
import eu.valvavia.officemanagement101.product.AgeGroup;
import eu.valvavia.officemanagement101.product.ProductCategories;
import eu.valvavia.officemanagement101.product.Project;
import eu.valvavia.officemanagement101.product.ProjectTask;
import eu.valvavia.officemanagement101.product.Projects;
import eu.valvavia.officemanagement101.product.SalesPeriod;
import eu.valvavia.officemanagement101.product.Trend;
import eu.valvavia.officemanagement101.product.TrendPeriod;
import eu.valvavia.officemanagement101.product.Trends;
import eu.valvavia.officemanagement101.product.sorting.ProjectSorter;
import eu.valvavia.officemanagement101.random.RandomPool;
import eu.valvavia.officemanagement101.room.Furniture;
import eu.valvavia.officemanagement101.room.FurnitureBase;
import eu.valvavia.officemanagement101.room.FurnitureItem;
import eu.valvavia.officemanagement101.room.Room;
import eu.valvavia.officemanagement101.room.RoomBase;
import eu.valvavia.officemanagement101.room.Rooms;
import eu.valvavia.officemanagement101.scripting.ScriptIndex;
import eu.valvavia.officemanagement101.sentence.Biography;
import eu.valvavia.officemanagement101.sentence.Sentence;
import eu.valvavia.officemanagement101.sentence.SentencePart;
import eu.valvavia.officemanagement101.settings.Settings;
import eu.valvavia.officemanagement101.ui.UiVariables;

import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * Holds all of its state in static fields, so the Kryo of the most recently constructed instance
 * and the version code of the last load are shared by every caller.
 */
public final class SaveLoad {
	/**
	 * Created and configured by the constructor; save, load and the header readers all use it, so
	 * they cannot write or read anything until a SaveLoad has been constructed.
	 */
	private static Kryo kryo;
	public static final String FILE_EXTENSION = ".sav";
	public static final String AUTOSAVE_FILENAME = "autosave";
	/**
	 * Version code read from a file header by the latest call to load; getSaveGameDate and
	 * getSaveGameInfo read into local variables and leave it unchanged. The constructor resets it
	 * to zero.
	 */
	private static int versionCode;
	//saves older than this will not load
	public static final int MIN_VERSION = 600;
	public static Date latestSaveDate; //time of the latest save or load operation
	/**
	 * True only while save is running; every exit path of save, including the disabled-settings
	 * path, sets it back to false.
	 */
	public static boolean isSaving;
	/**
	 * Reset to null once load passes the canSave check, then set to a translated message or to the
	 * exception text when load fails, so callers can read the reason after a null result.
	 */
	public static String loadingErrorMessage;
	/**
	 * Accepts only ASCII letters, digits, underscore, hyphen, space and exclamation mark in a
	 * typed save name; any other key, for example '/' or '.', is rejected.
	 */
	public static final TextField.TextFieldFilter FILENAME_FILTER = new TextField.TextFieldFilter(){
		@Override
		public boolean acceptChar(TextField textField, char key){
			if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890_- !".contains(Character.toString(key))){
				return true;
			}else{
				return false;
			}
		}
	};
	/**
	 * Same character set as FILENAME_FILTER except that '.' is accepted instead of '!', so a name
	 * such as save.v2 can be typed here but not with the normal filter.
	 */
	public static final TextField.TextFieldFilter DEBUG_FILENAME_FILTER = new TextField.TextFieldFilter(){
		@Override
		public boolean acceptChar(TextField textField, char key){
			if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890_- .".contains(Character.toString(key))){
				return true;
			}else{
				return false;
			}
		}
	};
	/**
	 * Resets the static save state and builds a fresh Kryo, so constructing a second SaveLoad
	 * drops any classes that were added earlier through register.
	 */
	public SaveLoad(){
		isSaving = false;
		latestSaveDate = new Date();
		kryo = new Kryo();
		versionCode = 0;
		loadingErrorMessage = null;
		initKryo(kryo);
	}
	//serializes only the listed fields, looked up by name up the class hierarchy
	abstract class FieldSetSerializer <E> extends Serializer<E> {
		/**
		 * Field names in the order they are written and read; both directions call this same
		 * method, so reordering, adding or removing a name changes the stored format of that task
		 * type and breaks existing saves of it.
		 */
		abstract String[] getFieldNames();
		/**
		 * For each listed field, writes a presence flag, the Kryo registration id of the value's
		 * class and then the value, so read can restore the concrete subclass of a field declared
		 * with a wider type. Fields are found by reflection and made accessible, which lets
		 * private fields of library classes be listed by name.
		 */
		@Override
		public void write (Kryo kryo, Output output, E object) throws RuntimeException {
			for (String fieldName: getFieldNames()){
				Field field = null;
				Class<?> objectClass = object.getClass();
				boolean fieldFound = false;
				// Looks the field up on the object's own class first, then on each superclass in
				// turn; a name declared only on a base task class is found after climbing up from
				// the concrete task class.
				while (!fieldFound){
					try{
						field = ClassReflection.getDeclaredField(objectClass, fieldName);
						fieldFound = true;
					} catch (ReflectionException e){
						Class<?> oldClass = objectClass.getClass();
						objectClass = objectClass.getSuperclass();
						if (objectClass == null || oldClass.equals(objectClass)){
							// Reached when the top of the hierarchy is passed without a match, so
							// a misspelt or renamed field name aborts the whole write with a
							// RuntimeException.
							throw new RuntimeException(e);
						}
					}
				}
				try{
					// The declared type is replaced by the current value's class when the value is
					// non-null, so a null value keeps the declared type while a present value
					// records its concrete class.
					Class<?> fieldClass = field.getType();
					field.setAccessible(true);
					if (field.get(object) != null){
						fieldClass = field.get(object).getClass();
					}
					// Boolean, int, long and float values are written as raw values after their
					// registration id instead of going through a Kryo serializer.
					if (fieldClass.equals(boolean.class) || fieldClass.equals(Boolean.class)){
						output.writeBoolean(true);
						Registration registration = kryo.getRegistration(fieldClass);
						output.writeInt(registration.getId());
						output.writeBoolean(!Boolean.FALSE.equals(field.get(object)));
					}else if (fieldClass.equals(int.class) || fieldClass.equals(Integer.class)){
						output.writeBoolean(true);
						Registration registration = kryo.getRegistration(fieldClass);
						output.writeInt(registration.getId());
						output.writeInt((Integer) field.get(object));
					}else if (fieldClass.equals(long.class) || fieldClass.equals(Long.class)){
						output.writeBoolean(true);
						Registration registration = kryo.getRegistration(fieldClass);
						output.writeInt(registration.getId());
						output.writeLong((Long) field.get(object));
					}else if (fieldClass.equals(float.class) || fieldClass.equals(Float.class)){
						output.writeBoolean(true);
						Registration registration = kryo.getRegistration(fieldClass);
						output.writeInt(registration.getId());
						output.writeFloat((float) field.get(object));
					}else if (Modifier.isAbstract(fieldClass.getModifiers())){
						output.writeBoolean(false);
					}else{
						// Any other value, including null for a concrete declared type, goes
						// through writeObjectOrNull with the resolved class, which records the
						// null itself.
						Registration registration = kryo.getRegistration(fieldClass);
						output.writeBoolean(true);
						output.writeInt(registration.getId());
						kryo.writeObjectOrNull(output, field.get(object), fieldClass);
					}
				}catch (ReflectionException e){
					throw new RuntimeException(e);
				}
			}
		}
		/**
		 * Rebuilds the object field by field in the same order as write: a false flag leaves the
		 * field at whatever the new instance holds, otherwise the stored registration id chooses
		 * the class to read.
		 */
		@Override
		public E read (Kryo kryo, Input input, Class<E> type) throws RuntimeException {
			// Created through the instantiator strategy set in initKryo, so task classes need no
			// no-argument constructor.
			E object = kryo.newInstance(type);
			for (String fieldName: getFieldNames()){
				if (input.readBoolean()){
					int regId = input.readInt();
					Field field = null;
					Class<?> objectClass = object.getClass();
					boolean fieldFound = false;
					while (!fieldFound){
						try{
							field = ClassReflection.getDeclaredField(objectClass, fieldName);
							fieldFound = true;
						} catch (ReflectionException e){
							Class<?> oldClass = objectClass.getClass();
							objectClass = objectClass.getSuperclass();
							if (objectClass == null || oldClass.equals(objectClass)){
								throw new RuntimeException(e);
							}
						}
					}
					try{
						Class<?> fieldClass = field.getType();
						// An id of -1 keeps the field's declared type; any other id must match a
						// registration, so the ids used in initKryo have to be the same in the
						// build that saved and the build that loads.
						if (regId != -1){
							Registration registration = kryo.getRegistration(regId);
							fieldClass = registration.getType();
						}
						// Concrete types are read through Kryo; types reported as abstract fall
						// through to the raw boolean, int, long and float reads below, and any
						// other abstract type aborts the load.
						if (!Modifier.isAbstract(fieldClass.getModifiers())){
							Object value = kryo.readObjectOrNull(input, fieldClass);
							field.setAccessible(true);
							field.set(object, value);
						}else if (fieldClass.equals(boolean.class) || fieldClass.equals(Boolean.class)){
							field.setAccessible(true);
							boolean value = input.readBoolean();
							field.set(object, value);
						}else if (fieldClass.equals(int.class) || fieldClass.equals(Integer.class)){
							field.setAccessible(true);
							int value = input.readInt();
							field.set(object, value);
						}else if (fieldClass.equals(long.class) || fieldClass.equals(Long.class)){
							field.setAccessible(true);
							long value = input.readLong();
							field.set(object, value);
						}else if (fieldClass.equals(float.class) || fieldClass.equals(Float.class)){
							field.setAccessible(true);
							float value = input.readFloat();
							field.set(object, value);
						}else{
							throw new RuntimeException("Can't deserialize abstract class " + fieldClass.getName());
						}
					}catch (ReflectionException e){
						throw new RuntimeException(e);
					}
				}
			}
			return object;
		}
	}
	/**
	 * Base for the distribution serializers registered below: each subclass writes the
	 * distribution's parameters and rebuilds it through its public constructor.
	 */
	abstract class DistributionSerializer <E extends Distribution> extends Serializer<E> {
		public DistributionSerializer(){
			// Passes acceptsNull false and immutable true to Kryo, so Kryo writes its own null
			// marker around these serializers and copying a distribution returns the same
			// instance.
			super(false, true);
		}
	}
	/**
	 * Configures the given Kryo with each class the save format allows, each under a fixed id.
	 * Save files store these ids instead of class names, so changing an id or the class behind it
	 * makes existing saves read the wrong class or fail, and a new class needs an id not already
	 * used here.
	 */
	public void initKryo(Kryo kryo){
		// Uses a no-argument constructor where one exists and otherwise creates instances through
		// Objenesis without running any constructor, so for such classes the fields that are not
		// serialized start at Java defaults rather than constructor values.
		kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
		// Any class met while writing or reading that was not registered here or through register
		// makes Kryo throw, which save and load turn into a failed result.
		kryo.setRegistrationRequired(true);
		
		// Handles libGDX Array under id 100: writes the element count, then each element either
		// with the serializer of a final generic element type or together with its own class id.
		kryo.register(Array.class, new Serializer<Array>(){
			{setAcceptsNull(true);}

			// Element class handed over by Kryo for a generically typed field; it is cleared once
			// used so the next Array written or read without generics falls back to per-element
			// class ids.
			private Class genericType;

			// Only a final element class is kept, because a non-final one could hold subclasses
			// whose class must then be recorded for each element.
			public void setGenerics (Kryo kryo, Class[] generics) {
				if (kryo.isFinal(generics[0])) genericType = generics[0];
			}

			public void write (Kryo kryo, Output output, Array array) {
				int length = array.size;
				// Length is a positive varint. An empty Array writes only this and clears
				// genericType.
				output.writeInt(length, true);
				if (length == 0) {
					genericType = null;
					return;
				}
				// With a known final element type no class ids are written per element, so reading
				// must see the same generic type or the element bytes are misread.
				if (genericType != null) {
					Serializer serializer = kryo.getSerializer(genericType);
					genericType = null;
					for (Object element : array)
						kryo.writeObjectOrNull(output, element, serializer);
				} else {
					// Without a type each element carries its class id, which lets mixed element
					// classes round-trip as long as each of them is registered.
					for (Object element : array)
						kryo.writeClassAndObject(output, element);
				}
			}

			public Array read (Kryo kryo, Input input, Class<Array> type) {
				Array array = new Array();
				// Registers the new Array with Kryo before its elements are read, so an element
				// that refers back to this Array resolves to this instance when references are
				// enabled.
				kryo.reference(array);
				int length = input.readInt(true);
				// Reserves room for the stored count up front; a zero count reads no elements and
				// returns an empty Array.
				array.ensureCapacity(length);
				if (genericType != null) {
					Class componentType = genericType;
					Serializer serializer = kryo.getSerializer(genericType);
					genericType = null;
					for (int i = 0; i < length; i++)
						array.add(kryo.readObjectOrNull(input, componentType, serializer));
				} else {
					for (int i = 0; i < length; i++)
						array.add(kryo.readClassAndObject(input));
				}
				return array;
			}
		}, 100);
		// From here each game class uses Kryo's default serializer for it, and the number after
		// the class is the id stored in save files.
		kryo.register(GameBase.class, 101);
		kryo.register(MapScreen.class, 102);
		kryo.register(Message.class, 103);
		kryo.register(GameDateTime.class, 104);
		kryo.register(Company.class, 105);
		kryo.register(Furniture.class, 106);
		kryo.register(FurnitureItem.class, 107);
		kryo.register(Rooms.class, 108);
		kryo.register(Room.class, 109);
		kryo.register(GameCharacter.class, 110);
		kryo.register(Characters.class, 111);
		kryo.register(CVCharacter.class, 112);
		kryo.register(CVCharacters.class, 113);
		kryo.register(ObjectTaskListener.class, 114);
		kryo.register(ObjectTask.class, 115);
		kryo.register(GraphicalObject.class, 116);
		kryo.register(Messages.class, 117);
		kryo.register(UiVariables.class, 118);
		kryo.register(Occupation.class, 119);
		// Saves only the perk's id string; loading returns whatever PerksLoader.get gives for that
		// id, so nothing else of the perk is stored in the save.
		kryo.register(Perk.class, new Serializer<Perk>(){
			@Override
			public void write(Kryo kryo, Output output, Perk object){
				output.writeString(object.id);
			}
			@Override
			public Perk read(Kryo kryo, Input input, Class<Perk> type){
				return PerksLoader.get(input.readString());
			}
		}, 120);
		
		
		kryo.register(GameCharacterPart[].class, 121);
		kryo.register(GameCharacterPart.class, 122);
		kryo.register(Position.class, 123);
		kryo.register(Project.class, 124);
		kryo.register(Projects.class, 125);
		kryo.register(StackStateMachine.class, 126);
		kryo.register(CharacterState.class, 127);
		// The root task stores only its child, status and guard through the field-name serializer
		// above.
		kryo.register(RootTask.class, new FieldSetSerializer<RootTask>(){
			@Override
			String[] getFieldNames(){
				return new String[]{"child", "status", "guard"};
			}
		}, 128);
		kryo.register(Trend[].class, 129);
		kryo.register(LeafTaskBase.class, 131);
		kryo.register(ProductCategories.class, 134);
		kryo.register(Finance.class, 136);
		kryo.register(FinanceCategory.class, 137);
		kryo.register(FinancePeriod.class, 138);
		
		kryo.register(Trends.class, 142);
		kryo.register(Trend.class, 143);
		kryo.register(TrendPeriod.class, 144);
		
		// Stored as the enum ordinal, so reordering AgeGroup constants remaps existing saves; an
		// ordinal outside the current range, for example -1, loads as AGEGROUP_YOUNG_ADULTS.
		kryo.register(AgeGroup.class, new Serializer<AgeGroup>(){
			@Override
			public void write(Kryo kryo, Output output, AgeGroup object){
				output.writeInt(object.ordinal());
			}
			@Override
			public AgeGroup read(Kryo kryo, Input input, Class<AgeGroup> type){
				int ordinal = input.readInt();
				if (ordinal >= 0 && ordinal < AgeGroup.values().length){
					return AgeGroup.values()[ordinal];
				}else{
					return AgeGroup.AGEGROUP_YOUNG_ADULTS;
				}
			}
		}, 145);
		kryo.register(SalesPeriod.class, 146);
		// Same ordinal scheme as AgeGroup, falling back to PROJECT_SORTER_NAME for an out-of-range
		// value.
		kryo.register(ProjectSorter.class, new Serializer<ProjectSorter>(){
			@Override
			public void write(Kryo kryo, Output output, ProjectSorter object){
				output.writeInt(object.ordinal());
			}
			@Override
			public ProjectSorter read(Kryo kryo, Input input, Class<ProjectSorter> type){
				int ordinal = input.readInt();
				if (ordinal >= 0 && ordinal < ProjectSorter.values().length){
					return ProjectSorter.values()[ordinal];
				}else{
					return ProjectSorter.PROJECT_SORTER_NAME;
				}
			}
		}, 162);
		kryo.register(CharacterStateType.class, 163);
		kryo.register(Campaign.class, 164);
		kryo.register(Level.class, 165);
		kryo.register(ProjectTask.class, 166);
		kryo.register(ScriptIndex.class, 167);
		kryo.register(Narrative.class, 168);
		kryo.register(Goal.class, 172);
		kryo.register(Biography.class, 173);
		kryo.register(Sentence.class, 174);
		kryo.register(SentencePart.class, 175);
		kryo.register(FurnitureBase.class, 176);
		kryo.register(Weather.class, 177);
		kryo.register(WeatherParticle.class, 178);
		kryo.register(RainParticle.class, 179);
		kryo.register(SnowParticle.class, 180);
		kryo.register(MapTile.class, 181);
		kryo.register(MapSprite.class, 182);
		kryo.register(CharacterComment.class, 183);
		kryo.register(Map.class, 184);
		kryo.register(MapStory.class, 185);
		kryo.register(FloorSprite.class, 186);
		kryo.register(WallSprite.class, 187);
		kryo.register(Spritesheet.class, 188);
		kryo.register(CharacterComments.class, 189);
		kryo.register(Area.class, 190);
		kryo.register(DefaultFinanceObject.class, 191);
		kryo.register(RoomBase.class, 192);
		kryo.register(CalendarEvent.class, 193);
		kryo.register(Newspaper.class, 194);
		kryo.register(GameDate.class, 195);
		kryo.register(GameDateTime.class, 196);
		kryo.register(NewspaperImage.class, 197);
		kryo.register(SelectedSorters.class, 198);
		kryo.register(FurnitureItemState.class, 199);
		kryo.register(FurnitureItemStateType.class, 200);
		kryo.register(Backpack.class, 201);
		kryo.register(Issue.class, 202);
		kryo.register(IssueManager.class, 203);
		kryo.register(Smoke.class, 204);
		kryo.register(SmokeParticle.class, 205);
		// Also the type of the header record that save writes after the date, so it must stay
		// registered for headers to be written and read.
		kryo.register(SaveFileInfo.class, 206);
		
		kryo.register(RandomPool.class, 207);
		kryo.register(Debt.class, 208);
		kryo.register(Gossip.class, 209);
		
		// Kryo's own ObjectMap utility class, not the libGDX one.
		kryo.register(ObjectMap.class, 500);
		
		// Common JDK and array types, listed explicitly because registration is required; Date is
		// also what save writes into every header.
		kryo.register(ArrayList.class, 551);
		kryo.register(Object.class, 552);
		kryo.register(Object[].class, 553);
		kryo.register(int[].class, 554);
		kryo.register(long[].class, 555);
		kryo.register(float[].class, 556);
		kryo.register(String[].class, 557);
		kryo.register(Date.class, 558);
		kryo.register(Class.class, 559);
		
		// Writes a behavior tree as a flag, registration id and root task when the tree has a
		// child, then a flag, registration id and the tree's object when it has one, then the
		// status ordinal. Only the first child is written, as the root.
		kryo.register(BehaviorTree.class, new Serializer<BehaviorTree>(){
			// Walks the task tree depth first and points each task's control at its parent; read
			// calls it with the new tree as control of the root, because control is not among the
			// fields listed for FieldSetSerializer.
			public void setTaskControl(Task<CharacterState> task, Task<CharacterState> control) {
				task.setControl(control);
				for(int i = 0; i < task.getChildCount(); i++) {
					setTaskControl(task.getChild(i), task);
				}
			}
			@Override
			public void write(Kryo kryo, Output output, BehaviorTree object){
				if (object.getChildCount() > 0){
					output.writeBoolean(true);
					Task<?> rootTask = object.getChild(0);
					Registration registration = kryo.getRegistration(rootTask.getClass());
					output.writeInt(registration.getId());
					kryo.writeObject(output, rootTask);
				}else{
					output.writeBoolean(false);
				}
				if (object.getObject() != null){
					output.writeBoolean(true);
					Registration registration = kryo.getRegistration(object.getObject().getClass());
					output.writeInt(registration.getId());
					kryo.writeObject(output, object.getObject());
				}else{
					output.writeBoolean(false);
				}
				Status status = object.getStatus();
				output.writeInt(status.ordinal());
			}
			// Reads the parts in the order write produced them; an id of -1 would keep the
			// declared Task or CharacterState type.
			@Override
			public BehaviorTree<CharacterState> read(Kryo kryo, Input input, Class<BehaviorTree> type){
				Task<CharacterState> rootTask = null;
				CharacterState relatedObject = null;
				if (input.readBoolean()){
					int regId = input.readInt();
					Class<Task> fieldClass = Task.class;
					if (regId != -1){
						Registration registration = kryo.getRegistration(regId);
						fieldClass = registration.getType();
					}
					rootTask = kryo.readObject(input, fieldClass);
				}
				if (input.readBoolean()){
					Class<CharacterState> fieldClass = CharacterState.class;
					int regId = input.readInt();
					if (regId != -1){
						Registration registration = kryo.getRegistration(regId);
						fieldClass = registration.getType();
					}
					relatedObject = kryo.readObject(input, fieldClass);
				}
				int statusOrdinal = input.readInt();
				// The ordinal indexes Status.values() directly, so it relies on the Status
				// constant order being the same as when the save was written.
				Status status = Status.values()[statusOrdinal];
				// The tree is built from the restored root and object first; control links are
				// rewired and only then is the saved status replayed.
				BehaviorTree<CharacterState> behaviorTree = new BehaviorTree<CharacterState>(rootTask, relatedObject);
				if (rootTask != null) setTaskControl(rootTask, behaviorTree);
				// Status is restored by calling the matching transition on the tree; FRESH matches
				// none of the branches, so the new tree keeps its initial status.
				if (status == Status.RUNNING){
					behaviorTree.running();
				}else if (status == Status.FAILED){
					behaviorTree.fail();
				}else if (status == Status.SUCCEEDED){
					behaviorTree.success();
				}else if (status == Status.CANCELLED){
					behaviorTree.cancel();
				}
				return behaviorTree;
			}
		}, 400);
		
		// Composite and decorator tasks from gdx-ai: each lists the fields that hold its progress,
		// children and guard, so values such as currentChildIndex are stored with the children,
		// while any field left out of a list is not saved.
		kryo.register(Parallel.class, new FieldSetSerializer<Parallel>(){
			@Override
			String[] getFieldNames(){
				return new String[]{"policy", "noRunningTasks", "lastResult", "currentChildIndex", "children", "status", "guard"};
			}
		}, 401);
		kryo.register(Selector.class, new FieldSetSerializer<Selector>(){
			@Override
			String[] getFieldNames(){
				return new String[]{"runningChild", "currentChildIndex", "randomChildren", "children", "status", "guard"};
			}
		}, 402);
		kryo.register(Sequence.class, new FieldSetSerializer<Sequence>(){
			@Override
			String[] getFieldNames(){
				return new String[]{"runningChild", "currentChildIndex", "randomChildren", "children", "status", "guard"};
			}
		}, 404);
		kryo.register(AlwaysFail.class, new FieldSetSerializer<AlwaysFail>(){
			@Override
			String[] getFieldNames(){
				return new String[]{"child", "status", "guard"};
			}
		}, 405);
		kryo.register(AlwaysSucceed.class, new FieldSetSerializer<AlwaysFail>(){
			@Override
			String[] getFieldNames(){
				return new String[]{"child", "status", "guard"};
			}
		}, 406);
		kryo.register(Include.class, new FieldSetSerializer<Include>(){
			@Override
			String[] getFieldNames(){
				return new String[]{"subtree", "lazy", "child", "status", "guard"};
			}
		}, 407);
		kryo.register(Invert.class, new FieldSetSerializer<Invert>(){
			@Override
			String[] getFieldNames(){
				return new String[]{"child", "status", "guard"};
			}
		}, 408);
		kryo.register(UntilFail.class, new FieldSetSerializer<UntilFail>(){
			@Override
			String[] getFieldNames(){
				return new String[]{"loop", "child", "status", "guard"};
			}
		}, 409);
		kryo.register(UntilSuccess.class, new FieldSetSerializer<UntilSuccess>(){
			@Override
			String[] getFieldNames(){
				return new String[]{"loop", "child", "status", "guard"};
			}
		}, 410);
		// Standalone Status values, such as the status fields of tasks, are stored by ordinal and
		// fall back to FRESH when out of range.
		kryo.register(Status.class, new Serializer<Status>(){
			@Override
			public void write(Kryo kryo, Output output, Status object){
				output.writeInt(object.ordinal());
			}
			@Override
			public Status read(Kryo kryo, Input input, Class<Status> type){
				int statusOrd = input.readInt();
				if (statusOrd >= 0 && statusOrd < Status.values().length){
					return Status.values()[statusOrd];
				}else{
					return Status.FRESH;
				}
			}
		}, 411);
		kryo.register(RandomSelector.class, new FieldSetSerializer<RandomSelector>(){
			@Override
			String[] getFieldNames(){
				return new String[]{"runningChild", "currentChildIndex", "randomChildren", "children", "status", "guard"};
			}
		}, 412);
		kryo.register(RandomSequence.class, new FieldSetSerializer<RandomSequence>(){
			@Override
			String[] getFieldNames(){
				return new String[]{"runningChild", "currentChildIndex", "randomChildren", "children", "status", "guard"};
			}
		}, 413);
		kryo.register(Repeat.class, new FieldSetSerializer<Repeat>(){
			@Override
			String[] getFieldNames(){
				return new String[]{"times", "count", "loop", "child", "status", "guard"};
			}
		}, 414);
		// Wait keeps its seconds value and timing fields; the distribution in seconds is written
		// by one of the distribution serializers registered below.
		kryo.register(Wait.class, new FieldSetSerializer<Wait>(){
			@Override
			String[] getFieldNames(){
				return new String[]{"seconds", "startTime", "timeout", "status", "guard"};
			}
		}, 415);
		// Leaf tasks with no state beyond status and guard.
		kryo.register(Failure.class, new FieldSetSerializer<Failure>(){
			@Override
			String[] getFieldNames(){
				return new String[]{"status", "guard"};
			}
		}, 417);
		kryo.register(Success.class, new FieldSetSerializer<Success>(){
			@Override
			String[] getFieldNames(){
				return new String[]{"status", "guard"};
			}
		}, 418);
		kryo.register(Task[].class, 419);
		// Parallel's policy enum, stored by ordinal with Selector as the fallback for an
		// out-of-range value.
		kryo.register(Parallel.Policy.class, new Serializer<Parallel.Policy>(){
			@Override
			public void write(Kryo kryo, Output output, Parallel.Policy object){
				output.writeInt(object.ordinal());
			}
			@Override
			public Parallel.Policy read(Kryo kryo, Input input, Class<Parallel.Policy> type){
				int statusOrd = input.readInt();
				if (statusOrd >= 0 && statusOrd < Parallel.Policy.values().length){
					return Parallel.Policy.values()[statusOrd];
				}else{
					return Parallel.Policy.Selector;
				}
			}
		}, 420);
		// Distributions are rebuilt from their parameters; for example a
		// ConstantDoubleDistribution of 2.5 is stored as the single double 2.5 and read back
		// through the constructor.
		kryo.register(ConstantDoubleDistribution.class, new DistributionSerializer<ConstantDoubleDistribution>(){
			@Override
			public void write(Kryo kryo, Output output, ConstantDoubleDistribution object){
				output.writeDouble(object.getValue());
			}
			@Override
			public ConstantDoubleDistribution read(Kryo kryo, Input input, Class<ConstantDoubleDistribution> type){
				return new ConstantDoubleDistribution(input.readDouble());
			}
		}, 450);
		kryo.register(ConstantFloatDistribution.class, new DistributionSerializer<ConstantFloatDistribution>(){
			@Override
			public void write(Kryo kryo, Output output, ConstantFloatDistribution object){
				output.writeFloat(object.getValue());
			}
			@Override
			public ConstantFloatDistribution read(Kryo kryo, Input input, Class<ConstantFloatDistribution> type){
				return new ConstantFloatDistribution(input.readFloat());
			}
		}, 451);
		kryo.register(ConstantIntegerDistribution.class, new DistributionSerializer<ConstantIntegerDistribution>(){
			@Override
			public void write(Kryo kryo, Output output, ConstantIntegerDistribution object){
				output.writeInt(object.getValue());
			}
			@Override
			public ConstantIntegerDistribution read(Kryo kryo, Input input, Class<ConstantIntegerDistribution> type){
				return new ConstantIntegerDistribution(input.readInt());
			}
		}, 452);
		kryo.register(ConstantLongDistribution.class, new DistributionSerializer<ConstantLongDistribution>(){
			@Override
			public void write(Kryo kryo, Output output, ConstantLongDistribution object){
				output.writeLong(object.getValue());
			}
			@Override
			public ConstantLongDistribution read(Kryo kryo, Input input, Class<ConstantLongDistribution> type){
				return new ConstantLongDistribution(input.readLong());
			}
		}, 453);
		// Gaussian variants store mean and then standard deviation, matching the constructor's
		// argument order.
		kryo.register(GaussianDoubleDistribution.class, new DistributionSerializer<GaussianDoubleDistribution>(){
			@Override
			public void write(Kryo kryo, Output output, GaussianDoubleDistribution object){
				output.writeDouble(object.getMean());
				output.writeDouble(object.getStandardDeviation());
			}
			@Override
			public GaussianDoubleDistribution read(Kryo kryo, Input input, Class<GaussianDoubleDistribution> type){
				return new GaussianDoubleDistribution(input.readDouble(), input.readDouble());
			}
		}, 454);
		kryo.register(GaussianFloatDistribution.class, new DistributionSerializer<GaussianFloatDistribution>(){
			@Override
			public void write(Kryo kryo, Output output, GaussianFloatDistribution object){
				output.writeFloat(object.getMean());
				output.writeFloat(object.getStandardDeviation());
			}
			@Override
			public GaussianFloatDistribution read(Kryo kryo, Input input, Class<GaussianFloatDistribution> type){
				return new GaussianFloatDistribution(input.readFloat(), input.readFloat());
			}
		}, 455);
		// Triangular variants store low, high and mode in constructor order; Java evaluates the
		// three read calls left to right, so they consume the values in write order.
		kryo.register(TriangularDoubleDistribution.class, new DistributionSerializer<TriangularDoubleDistribution>(){
			@Override
			public void write(Kryo kryo, Output output, TriangularDoubleDistribution object){
				output.writeDouble(object.getLow());
				output.writeDouble(object.getHigh());
				output.writeDouble(object.getMode());
			}
			@Override
			public TriangularDoubleDistribution read(Kryo kryo, Input input, Class<TriangularDoubleDistribution> type){
				return new TriangularDoubleDistribution(input.readDouble(), input.readDouble(), input.readDouble());
			}
		}, 456);
		kryo.register(TriangularFloatDistribution.class, new DistributionSerializer<TriangularFloatDistribution>(){
			@Override
			public void write(Kryo kryo, Output output, TriangularFloatDistribution object){
				output.writeFloat(object.getLow());
				output.writeFloat(object.getHigh());
				output.writeFloat(object.getMode());
			}
			@Override
			public TriangularFloatDistribution read(Kryo kryo, Input input, Class<TriangularFloatDistribution> type){
				return new TriangularFloatDistribution(input.readFloat(), input.readFloat(), input.readFloat());
			}
		}, 457);
		// The integer variant keeps its mode as a float and the long variant as a double, so the
		// write and read calls use those types for the third value.
		kryo.register(TriangularIntegerDistribution.class, new DistributionSerializer<TriangularIntegerDistribution>(){
			@Override
			public void write(Kryo kryo, Output output, TriangularIntegerDistribution object){
				output.writeInt(object.getLow());
				output.writeInt(object.getHigh());
				output.writeFloat(object.getMode());
			}
			@Override
			public TriangularIntegerDistribution read(Kryo kryo, Input input, Class<TriangularIntegerDistribution> type){
				return new TriangularIntegerDistribution(input.readInt(), input.readInt(), input.readFloat());
			}
		}, 458);
		kryo.register(TriangularLongDistribution.class, new DistributionSerializer<TriangularLongDistribution>(){
			@Override
			public void write(Kryo kryo, Output output, TriangularLongDistribution object){
				output.writeLong(object.getLow());
				output.writeLong(object.getHigh());
				output.writeDouble(object.getMode());
			}
			@Override
			public TriangularLongDistribution read(Kryo kryo, Input input, Class<TriangularLongDistribution> type){
				return new TriangularLongDistribution(input.readLong(), input.readLong(), input.readDouble());
			}
		}, 459);
		// Uniform variants store only low and high.
		kryo.register(UniformDoubleDistribution.class, new DistributionSerializer<UniformDoubleDistribution>(){
			@Override
			public void write(Kryo kryo, Output output, UniformDoubleDistribution object){
				output.writeDouble(object.getLow());
				output.writeDouble(object.getHigh());
			}
			@Override
			public UniformDoubleDistribution read(Kryo kryo, Input input, Class<UniformDoubleDistribution> type){
				return new UniformDoubleDistribution(input.readDouble(), input.readDouble());
			}
		}, 460);
		kryo.register(UniformFloatDistribution.class, new DistributionSerializer<UniformFloatDistribution>(){
			@Override
			public void write(Kryo kryo, Output output, UniformFloatDistribution object){
				output.writeFloat(object.getLow());
				output.writeFloat(object.getHigh());
			}
			@Override
			public UniformFloatDistribution read(Kryo kryo, Input input, Class<UniformFloatDistribution> type){
				return new UniformFloatDistribution(input.readFloat(), input.readFloat());
			}
		}, 461);
		kryo.register(UniformIntegerDistribution.class, new DistributionSerializer<UniformIntegerDistribution>(){
			@Override
			public void write(Kryo kryo, Output output, UniformIntegerDistribution object){
				output.writeInt(object.getLow());
				output.writeInt(object.getHigh());
			}
			@Override
			public UniformIntegerDistribution read(Kryo kryo, Input input, Class<UniformIntegerDistribution> type){
				return new UniformIntegerDistribution(input.readInt(), input.readInt());
			}
		}, 462);
		kryo.register(UniformLongDistribution.class, new DistributionSerializer<UniformLongDistribution>(){
			@Override
			public void write(Kryo kryo, Output output, UniformLongDistribution object){
				output.writeLong(object.getLow());
				output.writeLong(object.getHigh());
			}
			@Override
			public UniformLongDistribution read(Kryo kryo, Input input, Class<UniformLongDistribution> type){
				return new UniformLongDistribution(input.readLong(), input.readLong());
			}
		}, 463);
	}
	/**
	 * Adds an extra class to the current Kryo under the given id; it takes effect only after
	 * construction, needs an id not used in initKryo, and the same id must be used by every build
	 * that loads the resulting saves.
	 */
	public void register(Class<?> className, int id){
		kryo.register(className, id);
	}
	/**
	 * Writes the header and then kryoObject to filename plus .sav in the saves directory and
	 * returns true only when everything was written. savegameName goes into the header's
	 * SaveFileInfo, while filename only names the file.
	 */
	public static boolean save(Object kryoObject, String filename, String savegameName){
		// When the settings disallow saving nothing is written and the result is false.
		if (Settings.canSave()){
			Log.log("Saving game: " + filename + FILE_EXTENSION);
			isSaving = true;
			Output output;
			try{
				// write(false) truncates an existing file instead of appending to it.
				FileHandle file = Settings.getSavesDir().child(filename + FILE_EXTENSION);
				output = new Output(file.write(false));
			} catch (Exception e) {
				Log.error("Error opening save file!");
				Log.debug(e.getMessage());
				isSaving = false;
				return false;
			}
			try{
				// Header order is version name, varint version code, Date, SaveFileInfo; load,
				// getSaveGameDate and getSaveGameInfo read these fields in exactly this order.
				output.writeString(Version.name);
				output.writeInt(Version.versionCode, true);
				kryo.writeObject(output, new Date());
				// When there is no current SaveFileInfo, a new one with only the name set is
				// written in its place.
				if (CurrentSaveFileInfo.get() != null){
					CurrentSaveFileInfo.setName(savegameName);
					kryo.writeObject(output, CurrentSaveFileInfo.get());
				}else{
					SaveFileInfo info = new SaveFileInfo();
					info.setName(savegameName);
					kryo.writeObject(output, info);
				}
				// The object is written with its runtime class and no class id, so load must be
				// given that same class to read it back.
				kryo.writeObjectOrNull(output, kryoObject, kryoObject.getClass());
				output.close();
			} catch (Exception e) {
				Log.error("Error writing save file!");
				Log.debug(e.getMessage());
				// Closes the stream without raising a second exception; the partly written file
				// stays on disk.
				StreamUtils.closeQuietly(output);
				for (StackTraceElement el: e.getStackTrace()){
					Log.debug(el.toString());
				}
				isSaving = false;
				return false;
			}
			// Upload runs only after the local file was written and closed, and its result is only
			// logged, so a failed upload still returns true.
			if (OfficeManagement101.integrationManager != null && OfficeManagement101.integrationManager.getCloudIntegration() != null){
				if (OfficeManagement101.integrationManager.getCloudIntegration().isCloudEnabled()){
					FileHandle file = Settings.getSavesDir().child(filename + FILE_EXTENSION);
					if (OfficeManagement101.integrationManager.getCloudIntegration().writeFileToCloud(file) == true){
						Log.debug("Uploaded " + filename + FILE_EXTENSION + " to cloud");
					}
				}
			}
			latestSaveDate = new Date();
			isSaving = false;
			return true;
		}else{
			isSaving = false;
			return false;
		}
	}
	/**
	 * Reads a file written by save and returns the object as className, or null when saving is
	 * disabled, the file cannot be opened, the header is rejected, required mods are missing or
	 * reading throws. Each failure after the canSave check leaves its reason in
	 * loadingErrorMessage.
	 */
	public static Object load(Class<?> className, String filename){
		if (Settings.canSave()){
			loadingErrorMessage = null;
			Log.log("Loading game: " + filename + FILE_EXTENSION);
			Object kryoObject = null;
			Input input = null;
			try{
				FileHandle file = Settings.getSavesDir().child(filename + FILE_EXTENSION);
				input = new Input(file.read());
			} catch (Exception e) {
				Log.error(T.get("ERROR_OPENING_SAVE_FILE"));
				loadingErrorMessage = T.get("ERROR_OPENING_SAVE_FILE");
				return null;
			}
			try{
				String tmpString = "";
				tmpString = input.readString();
				// A different version name rejects the file outright, whatever its version code.
				if (!tmpString.equals(Version.name)){
					Log.error(T.get("ERROR_INCOMPATIBLE_SAVE_FILE"));
					loadingErrorMessage = T.get("ERROR_INCOMPATIBLE_SAVE_FILE");
					input.close();
					return null;
				}
				// Kept in the static versionCode, so getVersion reports the version of the file
				// being read during deserialization and afterwards.
				versionCode = input.readInt(true);
				Log.debug("Savegame version: " + versionCode);
				// Only a lower bound is checked here: a save with a newer version code than this
				// build still goes on to be read.
				if (versionCode < MIN_VERSION){
					Log.error(T.get("ERROR_OLD_SAVE_GAME"));
					loadingErrorMessage = T.get("ERROR_OLD_SAVE_GAME");
					input.close();
					return null;
				}
				if (versionCode != Version.versionCode){
				}
				// The date must still be read to move the stream past it to the SaveFileInfo or
				// the object.
				Date date = kryo.readObjectOrNull(input, Date.class);		//read save game date, we do not use it here
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				
				//if savefile version is high enough, read saved mods list from save file
				if (versionCode >= 849){
					// Saves with version code 849 or above are expected to carry a SaveFileInfo
					// after the date; below that the object is read directly after the date.
					SaveFileInfo saveFileInfo = kryo.readObject(input, SaveFileInfo.class);
					//compare this list to loaded mods list
					Array<String[]> requiredMods = saveFileInfo.getRequiredMods();
					Array<String[]> missingMods = new Array<String[]>(String[].class);
					// A null list means no mods are required; for each entry, index 0 is checked
					// with ModsLoader.isModEnabled, and indexes 1 and 2 only go into the error
					// text.
					if (requiredMods != null){
						for (String[] modInfo: requiredMods){
							if (!ModsLoader.isModEnabled(modInfo[0])){
								missingMods.add(modInfo);
							}
						}
					}
					// All missing mods are collected first, so the message names every one of them
					// rather than just the first.
					if (missingMods.size > 0){
						String error = "";
						for (String[] modInfo: missingMods){
							error += T.get("ERROR_MODS_REQUIRED_MOD_STRING", modInfo[2], modInfo[0], modInfo[1]);
						}
						Log.error(T.get("ERROR_MODS_REQUIRED", error));
						loadingErrorMessage = T.get("ERROR_MODS_REQUIRED", error);
						input.close();
						return null;
					}
				}
				
				// Failures while deserializing are caught below; kryoObject then stays null and
				// the exception message becomes loadingErrorMessage.
				kryoObject = kryo.readObjectOrNull(input, className);
			} catch (Exception e) {
				Log.error("ERROR_READING_SAVE_FILE");
				Log.debug(e.getMessage());
				loadingErrorMessage = e.getMessage();
				for (StackTraceElement el: e.getStackTrace()){
					Log.debug(el.toString());
				}
			}
			// The file was opened successfully to get here, so this closes it on both the success
			// path and the exception path.
			if (input != null){
				input.close();
			}
			// Updated even when reading threw, as long as the file could be opened and was not
			// rejected by an early header check.
			latestSaveDate = new Date();
			return kryoObject;
		}else{
			return null;
		}
	}
	/**
	 * Reads the header only as far as the save date and returns it, or null when saving is
	 * disabled, the file can't be opened or read, the version name differs, or the version code
	 * lies outside MIN_VERSION to the current code. The listing helpers treat a non-null date as
	 * the sign of a usable save.
	 */
	public static Date getSaveGameDate(String filename){
		if (Settings.canSave()){
			Input input = null;
			String tmpString;
			try{
				FileHandle file = Settings.getSavesDir().child(filename + FILE_EXTENSION);
				input = new Input(file.read());
				tmpString = "";
			} catch (Exception e) {
				if (input != null){
					input.close();
				}
				return null;
			}
			try{
				tmpString = input.readString();
				if (!tmpString.equals(Version.name)){
					input.close();
					return null;
				}
				int versionCode = input.readInt(true);
				// Unlike load, newer saves are rejected too; if the current code were 900, a file
				// with 905 would return null here and drop out of every listing based on this
				// date.
				if (versionCode < MIN_VERSION || versionCode > Version.versionCode){
					input.close();
					return null;
				}
				if (versionCode != Version.versionCode){
				}
				Date date = kryo.readObjectOrNull(input, Date.class);
				input.close();
				return date;
			} catch (Exception e) {
				if (input != null){
					input.close();
				}
				return null;
			}
		}else{
			return null;
		}
	}
	/**
	 * Returns the header's SaveFileInfo, applying the same checks as getSaveGameDate; null means
	 * the header was rejected or unreadable.
	 */
	public static SaveFileInfo getSaveGameInfo(String filename){
		if (Settings.canSave()){
			Input input = null;
			String tmpString;
			try{
				FileHandle file = Settings.getSavesDir().child(filename + FILE_EXTENSION);
				input = new Input(file.read());
				tmpString = "";
			} catch (Exception e) {
				if (input != null){
					input.close();
				}
				return null;
			}
			try{
				tmpString = input.readString();
				if (!tmpString.equals(Version.name)){
					input.close();
					return null;
				}
				int versionCode = input.readInt(true);
				if (versionCode < MIN_VERSION || versionCode > Version.versionCode){
					input.close();
					return null;
				}
				if (versionCode != Version.versionCode){
				}
				Date date = kryo.readObjectOrNull(input, Date.class);
				SaveFileInfo info = null;
				// Same 849 threshold as load; for older saves, or when the stored info can't be
				// read, a new SaveFileInfo holding the file name and version code is returned
				// instead.
				if (versionCode >= 849){
					try{
						info = kryo.readObject(input, SaveFileInfo.class);
					} catch (Exception e){
						info = new SaveFileInfo();
						info.setName(filename);
						info.setVersion(versionCode);
					}
				}else{
					info = new SaveFileInfo();
					info.setName(filename);
					info.setVersion(versionCode);
				}
				input.close();
				return info;
			} catch (Exception e) {
				if (input != null){
					input.close();
				}
				return null;
			}
		}else{
			return null;
		}
	}
	/**
	 * Loads whichever save getNewestSaveName picks; with no readable save that name is autosave,
	 * which load fails to open if no such file exists.
	 */
	public static Object loadNewestGame(Class<?> className){
		return load(className, getNewestSaveName());
	}
	public static SaveFileInfo getNewestSaveGameInfo(){
		return getSaveGameInfo(getNewestSaveName());
	}
	public static Date getNewestGameDate(){
		return getSaveGameDate(getNewestSaveName());
	}
	/**
	 * Picks the file whose header date is latest among all .sav files, autosaves included; files
	 * rejected by getSaveGameDate are skipped.
	 */
	public static String getNewestSaveName(){
		FileHandle [] files = Settings.getSavesDir().list(FILE_EXTENSION);
		// Returned unchanged when no file has a readable date.
		String newestFileName = new String(AUTOSAVE_FILENAME);
		Date newestDate = null;
		for (FileHandle file: files){
			Date date = getSaveGameDate(file.nameWithoutExtension());
			if (date != null){
				if (newestDate == null){
					newestDate = new Date(date.getTime());
					newestFileName = file.nameWithoutExtension();
				}else{
					// Only a strictly later date replaces the current pick, so of two files with
					// the same date the one listed first wins.
					if (date.compareTo(newestDate) > 0){
						newestDate = new Date(date.getTime());
						newestFileName = file.nameWithoutExtension();
					}
				}
			}
		}
		return newestFileName;
	}
	public static Object loadAutosave(Class<?> className){
		return load(className, getNewestAutosaveName());
	}
	public static Date getAutosaveDate(){
		return getSaveGameDate(getNewestAutosaveName());
	}
	/**
	 * True if the file named by getNewestAutosaveName exists; when no readable autosave is found,
	 * that name is autosave itself.
	 */
	public static boolean autosaveExists(){
		if (!Settings.canSave()){
			return false;
		}
		return Settings.getSavesDir().child(getNewestAutosaveName() + FILE_EXTENSION).exists();
	}
	public static boolean savegameExists(String filename){
		if (!Settings.canSave()){
			return false;
		}
		return Settings.getSavesDir().child(filename + FILE_EXTENSION).exists();
	}
	/**
	 * Works like getNewestSaveName but only for names starting with autosave, so names such as
	 * autosave3 also count.
	 */
	public static String getNewestAutosaveName(){
		//returns newest autosave name
		FileHandle [] files = Settings.getSavesDir().list(FILE_EXTENSION);
		String newestFileName = new String(AUTOSAVE_FILENAME);
		Date newestDate = null;
		for (FileHandle file: files){
			if (file.nameWithoutExtension().startsWith(AUTOSAVE_FILENAME)){
				Date date = getSaveGameDate(file.nameWithoutExtension());
				if (date != null){
					if (newestDate == null){
						newestDate = new Date(date.getTime());
						newestFileName = file.nameWithoutExtension();
					}else{
						if (date.compareTo(newestDate) > 0){
							newestDate = new Date(date.getTime());
							newestFileName = file.nameWithoutExtension();
						}
					}
				}
			}
		}
		return newestFileName;
	}
	public static boolean savegamesExist(){
		if (!Settings.canSave()){
			return false;
		}
		// Counts any .sav file, including ones getSaveGameDate would reject, so this can be true
		// while getSaveNames returns an empty array.
		return (Settings.getSavesDir().list(FILE_EXTENSION).length > 0);
	}
	/**
	 * Deletes the local file first; the cloud copy is deleted only after that succeeds, and a
	 * failed cloud delete is only logged and still returns true.
	 */
	public static boolean delete(String filename){
		if (Settings.canSave()){
			Log.log("Deleting game: " + filename + FILE_EXTENSION);
			try{
				FileHandle file = Settings.getSavesDir().child(filename + FILE_EXTENSION);
				if (!file.delete()){
					Log.error("Error deleting save file!");
					return false;
				}
				if (OfficeManagement101.integrationManager != null && OfficeManagement101.integrationManager.getCloudIntegration() != null){
					if (OfficeManagement101.integrationManager.getCloudIntegration().isCloudEnabled()){
						if (OfficeManagement101.integrationManager.getCloudIntegration().deleteFileFromCloud(filename + FILE_EXTENSION) == true){
							Log.debug("Deleted " + filename + FILE_EXTENSION + " from cloud");
						}
					}
				}
				return true;
			} catch (Exception e) {
				Log.error("Error deleting save file!");
				return false;
			}
		}else{
			return false;
		}
	}
	/**
	 * Does nothing when the autosave count setting is zero or negative.
	 */
	public static void deleteExcessAutosaves(){
		//deletes older autosaves in a way that newest autosave count equals max autosaves variable
		if (Settings.autosaveCount <= 0){
			return;
		}
		// Only autosaves with a readable header date are collected, so autosaves with rejected
		// headers are never deleted here.
		Array<SaveFile> autosaves = new Array<SaveFile>(SaveFile.class);
		FileHandle [] files = Settings.getSavesDir().list(FILE_EXTENSION);
		for (FileHandle file: files){
			if (file.nameWithoutExtension().startsWith(AUTOSAVE_FILENAME)){
				Date date = getSaveGameDate(file.nameWithoutExtension());
				if (date != null){
					autosaves.add(new SaveFile(file.nameWithoutExtension(), date));
				}
			}
		}
		if (autosaves.size > 0){
			// Order comes from SaveFile's natural ordering, and the entries at the front of that
			// order are the ones kept.
			autosaves.sort();
			// Removes the first autosaveCount entries from the list, or all of them if there are
			// fewer, and deletes whatever remains; with autosaveCount 3 and five autosaves,
			// indexes 0 to 2 are dropped and two files are deleted, while with two autosaves both
			// are dropped and nothing is deleted.
			autosaves.removeRange(0, Math.min(Settings.autosaveCount - 1, autosaves.size - 1));
			for (SaveFile file: autosaves){
				delete(file.fileName);
			}
		}
	}
	/**
	 * Returns the names, without extension, of saves with a readable header date, leaving out
	 * those starting with autosave unless withAutoSaves is true.
	 */
	public static String[] getSaveNames(boolean withAutoSaves){
		FileHandle [] files = Settings.getSavesDir().list(FILE_EXTENSION);
		Array<String> fileNames = new Array<String>(String.class);
		for (FileHandle file: files){
			if (withAutoSaves || !file.nameWithoutExtension().startsWith(AUTOSAVE_FILENAME)){
				Date date = getSaveGameDate(file.nameWithoutExtension());
				if (date != null){
					fileNames.add(file.nameWithoutExtension());
				}
			}
		}
		return fileNames.toArray();
	}
	/**
	 * Version code from the header last read by load; zero if load has not reached a header since
	 * construction.
	 */
	public static int getVersion(){
		return versionCode;
	}
}
