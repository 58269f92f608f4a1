/*
 * Models a job-applicant character whose level, job, birthday, perks, stats, state likings,
 * biography and procedural look are derived from the hash of its name. Each derivation reseeds the
 * shared MathUtils.random with its own salt, so they stay reproducible and independent of one
 * another; init then reseeds from a fresh Random. Constructors set the perk-rating bounds first,
 * because init calls setPerks, setStats, setStateLikingModifier, setBiography and the wage
 * calculation, in that order, and each step reads what the earlier ones produced. The sprite is
 * built on the main thread, either by drawing body parts into a framebuffer or from a special
 * image file. Kryo write and read keep one field order, and read upgrades older save layouts.
 */
package eu.valvavia.officemanagement101.character;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ArrayMap;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.ai.CharacterStateType;
import eu.valvavia.officemanagement101.ai.CharacterStateTypeLoader;
import eu.valvavia.officemanagement101.company.Company;
import eu.valvavia.officemanagement101.datetime.GameDateTime;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.markup.Markup;
import eu.valvavia.officemanagement101.mutlithreading.ThreadManager;
import eu.valvavia.officemanagement101.saving.SaveLoad;
import eu.valvavia.officemanagement101.sentence.Biography;
import eu.valvavia.officemanagement101.sentence.BiographyLoader;

import java.util.Random;

/**
 * Instances sort by the last space-separated word of their names; getMarkup yields a tag carrying
 * the id.
 */
public class CVCharacter implements Comparable<Object>, KryoSerializable, Markup {

	/**
	 * Bounds on the summed rating of all perks, enforced by the reroll loop in setPerks.
	 */
	public static final int DEFAULT_MIN_TOTAL_PERK_RATING = -1000;
	public static final int DEFAULT_MAX_TOTAL_PERK_RATING = 1000;
	/**
	 * Bounds on a single perk's rating, passed to PerksLoader.getRandom.
	 */
	public static final int DEFAULT_MIN_PERK_RATING = -100;
	public static final int DEFAULT_MAX_PERK_RATING = 100;
	/**
	 * Appears in the markup tag "<CV:id>" and is saved first in write.
	 */
	private long id;
	public String name;
	public byte gender;
	/**
	 * Held at zero or above by setWage(long); getSuggestedWage always returns a multiple of 8 that
	 * is at least 16.
	 */
	private long wage;
	public GameDateTime birthday;
	public Occupation occupation;
	public Texture texture;
	public TextureRegion textureRegion;
	/**
	 * Zero selects a procedural body-part look; any other value picks a numbered special image in
	 * loadTexture.
	 */
	public int charNumber;
	public boolean menuOpen;
	/**
	 * Indexed by statistic id from CharacterStatisticsLoader, not by position in the CV stat list.
	 */
	public int[] stats;
	private Array<Perk> perks;
	private int minPerkRating;
	private int maxPerkRating;
	private int minTotalPerkRating;
	private int maxTotalPerkRating;
	/**
	 * State type key to liking value; getStateLiking fills missing keys lazily.
	 */
	private ObjectMap<String, Integer> stateTypeLikings;
	/**
	 * Default to -5 and 5 unless a perk with stateTypeLikingModifiersEnabled overrides them.
	 */
	public int minStateTypeLikingModifier;
	public int maxStateTypeLikingModifier;
	public Biography biography;
	/**
	 * An empty string means no company; hasCompany and getCompanyId also treat null as none.
	 */
	private String companyId;
	private boolean headhunted;
	private boolean isNew;
	private boolean isRemoved;
	public String twitchId = null;
	public String chatComment = null;

	/**
	 * Null means no deadline; setDeadline stores a copy of its argument.
	 */
	public GameDateTime deadline;

	public boolean isProcedural;
	/**
	 * Seven slots indexed by part type byte; slots 4 and 6 may stay null.
	 */
	public GameCharacterPart[] bodyParts;

	/**
	 * Left empty for Kryo, which fills every field through read.
	 */
	public CVCharacter(){

	}

	/**
	 * Creates new CVCharacter with random occupation based on seed
	 * @param name
	 * @param gender
	 * @param charNumber
	 * @param id 
	 */
	public CVCharacter(String name, byte gender, int charNumber, long id) {
		// Seeding with the name hash makes the same name always roll the same level;
		// randomBoolean(0.2f) gives level 2 about one time in five.
		byte level = 1;
		MathUtils.random.setSeed((long) name.hashCode());
		if (MathUtils.randomBoolean(0.2f)) {
			level = 2;
		}
		
		// Reseeding again means the job pick starts from the same seed state whether or not the
		// level roll above consumed a draw.
		MathUtils.random.setSeed((long) name.hashCode());
		Job job = JobsLoader.getRandom();

		// These bounds must be set before init, because setPerks reads them.
		minPerkRating = DEFAULT_MIN_PERK_RATING;
		maxPerkRating = DEFAULT_MAX_PERK_RATING;
		minTotalPerkRating = DEFAULT_MIN_TOTAL_PERK_RATING;
		maxTotalPerkRating = DEFAULT_MAX_TOTAL_PERK_RATING;
		init(name, gender, charNumber, id, level, job);
	}

	/**
	 * Creates new CVCharacter with given occupation and a level based on seed
	 * @param name
	 * @param gender
	 * @param charNumber
	 * @param id 
	 * @param job
	 */
	public CVCharacter(String name, byte gender, int charNumber, long id, String job) {
		// Resolves the job id through JobsLoader and delegates to the Job constructor.
		this(name, gender, charNumber, id, JobsLoader.get(job));
	}

	/**
	 * Creates new CVCharacter with given occupation and a level based on seed
	 * @param name
	 * @param gender
	 * @param charNumber
	 * @param id 
	 * @param job
	 */
	public CVCharacter(String name, byte gender, int charNumber, long id, Job job) {
		byte level = 1;
		MathUtils.random.setSeed((long) name.hashCode());
		if (MathUtils.randomBoolean(0.2f)) {
			level = 2;
		}
		minPerkRating = DEFAULT_MIN_PERK_RATING;
		maxPerkRating = DEFAULT_MAX_PERK_RATING;
		minTotalPerkRating = DEFAULT_MIN_TOTAL_PERK_RATING;
		maxTotalPerkRating = DEFAULT_MAX_TOTAL_PERK_RATING;
		init(name, gender, charNumber, id, level, job);
	}

	/**
	 * Creates new CVCharacter with random occupation and given level
	 * @param name
	 * @param gender
	 * @param charNumber
	 * @param id 
	 */
	public CVCharacter(String name, byte gender, int charNumber, long id, byte level) {
		// The level is given, so only the job is drawn from the name-seeded generator.
		MathUtils.random.setSeed((long) name.hashCode());
		Job job = JobsLoader.getRandom();
		
		minPerkRating = DEFAULT_MIN_PERK_RATING;
		maxPerkRating = DEFAULT_MAX_PERK_RATING;
		minTotalPerkRating = DEFAULT_MIN_TOTAL_PERK_RATING;
		maxTotalPerkRating = DEFAULT_MAX_TOTAL_PERK_RATING;
		init(name, gender, charNumber, id, level, job);
	}

	/**
	 * Creates new CVCharacter with given occupation and level
	 * @param name
	 * @param gender
	 * @param charNumber
	 * @param id 
	 * @param job
	 */
	public CVCharacter(String name, byte gender, int charNumber, long id, byte level, Job job) {
		minPerkRating = DEFAULT_MIN_PERK_RATING;
		maxPerkRating = DEFAULT_MAX_PERK_RATING;
		minTotalPerkRating = DEFAULT_MIN_TOTAL_PERK_RATING;
		maxTotalPerkRating = DEFAULT_MAX_TOTAL_PERK_RATING;
		init(name, gender, charNumber, id, level, job);
	}

	/**
	 * Creates new CVCharacter with given occupation and level
	 * @param name
	 * @param gender
	 * @param charNumber
	 * @param id 
	 * @param job
	 */
	public CVCharacter(String name, byte gender, int charNumber, long id, byte level, String job) {
		minPerkRating = DEFAULT_MIN_PERK_RATING;
		maxPerkRating = DEFAULT_MAX_PERK_RATING;
		minTotalPerkRating = DEFAULT_MIN_TOTAL_PERK_RATING;
		maxTotalPerkRating = DEFAULT_MAX_TOTAL_PERK_RATING;
		init(name, gender, charNumber, id, level, JobsLoader.get(job));
	}

	/**
	 * Occupation must exist before setPerks, which reads job perk counts. Perks must exist before
	 * setStats, setStateLikingModifier and getSuggestedWage, which all add perk effects.
	 */
	public void init(String name, byte gender, int charNumber, long id, byte level, Job job) {
		this.id = id;
		this.charNumber = charNumber;
		this.name = name;
		this.gender = gender;
		this.wage = 10;
		this.isNew = true;
		this.isRemoved = false;

		occupation = new Occupation(job, level);

		// NOTE: Setting random seed based on character name
		MathUtils.random.setSeed((long) name.hashCode());
		birthday = new GameDateTime();
		birthday.setDateTime(MathUtils.random(1, 28), MathUtils.random(0, 3), 
				MathUtils.random(-80, -17), 0, 0);
		headhunted = false;
		companyId = "";
		deadline = null;

		setPerks();
		setStats();

		setStateLikingModifier();
		setBiography();

		this.wage = getSuggestedWage();

		// Only charNumber 0 gets a procedural look. Its seed is salted with 50: a name hash of 0
		// gives (1*31+0)*31+50 = 1011.
		if (charNumber == 0) {
			int hash = 1;
			hash = hash * 31 + name.hashCode();
			hash = hash * 31 + 50;
			MathUtils.random.setSeed(hash);

			isProcedural = true;
			bodyParts = new GameCharacterPart[7];

			// The creation order fixes which seeded draw each part receives. Parts 0 and 1 also
			// take the partId of parts 3 and 5, so those must be created first.
			bodyParts[5] = new GameCharacterPart((byte) 5, this.gender);
			bodyParts[3] = new GameCharacterPart((byte) 3, this.gender);
			bodyParts[0] = new GameCharacterPart((byte) 0, this.gender, bodyParts[3].partId);
			bodyParts[2] = new GameCharacterPart((byte) 2, this.gender);

			// random(1, 5) is inclusive, so slots 6 and 4 are filled one time in five; loadTexture
			// skips the null slots.
			if (MathUtils.random(1, 5) == 1) {
				bodyParts[6] = new GameCharacterPart((byte) 6, this.gender);
				bodyParts[4] = new GameCharacterPart((byte) 4, this.gender, bodyParts[6].partId);
			}

			bodyParts[1] = new GameCharacterPart((byte) 1, this.gender, bodyParts[5].partId);
		}

		// NOTE: Set random seed to random
		MathUtils.random.setSeed(new Random().nextLong());

		// Only load textures in main thread.
		if (Thread.currentThread().getId() == ThreadManager.mainThreadId) {
			loadTexture();
		}

	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	/**
	 * Does nothing on a headless desktop app. Procedural looks are composited from body parts;
	 * other looks come from a 32x64-cell sprite sheet.
	 */
	public void loadTexture() {
		if (Gdx.app.getType() != Application.ApplicationType.HeadlessDesktop) {
			if (isProcedural) {

				if (Thread.currentThread().getId() != ThreadManager.mainThreadId){
					return;
				}

				// A rebuilt texture replaces the old one, so the old GL texture is freed first.
				if (texture != null) {
					texture.dispose();
				}

				texture = new Texture(32, 64, Pixmap.Format.RGBA8888);
				SpriteBatch sb = new SpriteBatch();
				Matrix4 projectionMatrix = new Matrix4();
				// Maps y onto the 64x64 buffer with the axis inverted. The pixmap read back below
				// is copied into the texture unchanged, so this inversion alone sets the final
				// vertical orientation.
				projectionMatrix.setToOrtho2D(0, -64, 64, 64).scale(1, -1, 1);
				sb.setProjectionMatrix(projectionMatrix);

				FrameBuffer fb = new FrameBuffer(Pixmap.Format.RGBA8888, 64, 64, false);

				fb.begin();
				// Clearing to transparent black keeps uncovered pixels see-through in the result.
				Gdx.gl.glClearColor(0, 0, 0, 0);
				Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
				sb.begin();
				ArrayMap<Integer, Integer> colorReplacer = new ArrayMap<Integer, Integer>();

				// Parts are drawn in slot order, so higher slots paint over lower ones. Each
				// part's colour map is merged, and a later part wins when two map the same colour.
				for (GameCharacterPart part : new SnapshotArray<GameCharacterPart>(bodyParts)){
					if (part != null){
						if (part.isTextureLoaded() != true){
							part.loadTexture();
						}
						if (part.getThumbnail() != null) {
							sb.draw(part.getThumbnail(), 0, 0);
						}
						if (part.colorReplacer != null){
							colorReplacer.putAll(part.colorReplacer);
						}
					}
				}

				sb.end();
				// Create pixmap of FrameBuffer texture
				Pixmap pm = ScreenUtils.getFrameBufferPixmap(0, 0, 32, 64);
				// Every one of the 2048 pixels is compared by exact RGBA value against each entry.
				// The original colour is read once, so one replacement never feeds another.
				if (colorReplacer.size > 0){
					for (int y = 0; y < 64; y++){
						for (int x = 0; x < 32; x++){
							int color = pm.getPixel(x, y);
							for (ObjectMap.Entry<Integer, Integer> colorEntry : colorReplacer){
								if (color == (int)colorEntry.key){
									pm.drawPixel(x, y, colorEntry.value);
								}
							}
						}
					}
				}
				fb.end();

				// Copies the result into the owned texture; the pixmap, framebuffer and batch are
				// temporary and freed straight away.
				texture.draw(pm, 0, 0);
				pm.dispose();

				fb.dispose();
				sb.dispose();

				textureRegion = new TextureRegion(texture);

			} else {
				// Any gender byte other than male falls to the female sheet. The sheet is split
				// into 32x64 cells, and the cell at row 2, column 0 is used.
				if (gender == GameCharacter.GENDER_MALE) {
					texture = FileManager.get("data/characters/special/male" + charNumber + ".png", Texture.class);
				} else {
					texture = FileManager.get("data/characters/special/female" + charNumber + ".png", Texture.class);
				}
				TextureRegion[][] tmp2 = TextureRegion.split(texture, 32, 64);
				textureRegion = tmp2[2][0];
			}
		}
	}

	/**
	 * Salted with 300 so the biography draw does not depend on the perk or stat draws; read also
	 * calls this to rebuild a missing biography.
	 */
	public void setBiography(){
		int hash = 1;
		hash = hash * 31 + name.hashCode();
		hash = hash * 31 + 300;
		MathUtils.random.setSeed(hash);

		biography = BiographyLoader.getRandom(name);
	}

	/**
	 * These four setters only affect the next setPerks call; existing perks are left alone.
	 */
	public void setMinPerkRating(int rating) {
		minPerkRating = rating;
	}

	public void setMaxPerkRating(int rating) {
		maxPerkRating = rating;
	}

	public void setMinTotalPerkRating(int rating) {
		minTotalPerkRating = rating;
	}

	public void setMaxTotalPerkRating(int rating) {
		maxTotalPerkRating = rating;
	}

	/**
	 * Draws job.minPerks perks, then, if fewer than maxPerks were drawn, adds one more when
	 * random(3) returns 0 (one time in four). A null draw is skipped, so fewer perks can result.
	 * The whole set is redrawn while the rating sum lies outside the total bounds. Retries
	 * continue the seeded stream, so they differ from each other yet stay reproducible.
	 */
	public void setPerks() {
		int hash = 1;
		hash = hash * 31 + name.hashCode();
		hash = hash * 31 + 100;
		MathUtils.random.setSeed(hash);
		perks = new Array<Perk>();

		int totalPerkRating = 0;
		for (int i = 0; i < occupation.job.minPerks; i++) {
			Perk perk = PerksLoader.getRandom(perks, occupation.job.getId(), minPerkRating, maxPerkRating);
			if (perk != null) {
				perks.add(perk);
				totalPerkRating += perk.getRating();
			}
		}
		if (perks.size < occupation.job.maxPerks && MathUtils.random(3) == 0) {
			Perk perk = PerksLoader.getRandom(perks, occupation.job.getId(), minPerkRating, maxPerkRating);
			if (perk != null) {
				perks.add(perk);
				totalPerkRating += perk.getRating();
			}
		}
		while (totalPerkRating > maxTotalPerkRating || totalPerkRating < minTotalPerkRating) {
			perks.clear();
			totalPerkRating = 0;
			for (int i = 0; i < occupation.job.minPerks; i++) {
				Perk perk = PerksLoader.getRandom(perks, occupation.job.getId(), minPerkRating, maxPerkRating);
				if (perk != null) {
					perks.add(perk);
					totalPerkRating += perk.getRating();
				}
			}
			if (perks.size < occupation.job.maxPerks && MathUtils.random(3) == 0) {
				Perk perk = PerksLoader.getRandom(perks, occupation.job.getId(), minPerkRating, maxPerkRating);
				if (perk != null) {
					perks.add(perk);
					totalPerkRating += perk.getRating();
				}
			}
		}

		MathUtils.random.setSeed(new Random().nextLong());
	}

	/**
	 * Each stat starts at its initial value plus every perk's modifier: initial 10 with perks +2
	 * and -3 gives 9. Each liking is drawn within its type's range, then passed through each
	 * perk's getStateLiking in turn and floored.
	 */
	public void setStats() {
		int hash = 1;
		hash = hash * 31 + name.hashCode();
		hash = hash * 31 + 200;
		MathUtils.random.setSeed(hash);

		stats = new int[CharacterStatisticsLoader.length()];
		for (int i = 0; i < CharacterStatisticsLoader.length(); i++) {
			CharacterStatistic stat = CharacterStatisticsLoader.getById(i);
			stats[i] = stat.initialValue;
			for (Perk perk : new SnapshotArray<Perk>(perks)) {
				stats[i] += perk.getStatModifier(stat.keyName);
			}
		}
		stateTypeLikings = new ObjectMap<String, Integer>();
		for (CharacterStateType type : CharacterStateTypeLoader.getAll()) {
			float value = (float) MathUtils.random(type.getMinLiking(), type.getMaxLiking());
			for (Perk perk : new SnapshotArray<Perk>(perks)) {
				value = perk.getStateLiking(type.getKey(), value);
			}
			stateTypeLikings.put(type.getKey(), MathUtils.floor(value));
		}

		// NOTE: Set random seed to random
		MathUtils.random.setSeed(new Random().nextLong());
	}

	/**
	 * The last perk with modifiers enabled wins; with none, the bounds stay at -5 and 5.
	 */
	public void setStateLikingModifier() {
		minStateTypeLikingModifier = -5;
		maxStateTypeLikingModifier = 5;
		for (Perk perk : new SnapshotArray<Perk>(perks)) {
			if (perk.stateTypeLikingModifiersEnabled) {
				minStateTypeLikingModifier = perk.minStateTypeLikingModifier;
				maxStateTypeLikingModifier = perk.maxStateTypeLikingModifier;
			}
		}
	}

	/**
	 * Swaps the job and level only; perks, stats and wage keep their old values until recomputed.
	 */
	public void setOccupation(String jobId, byte level) {
		this.occupation = new Occupation(JobsLoader.get(jobId), level);
	}

	public long setWage() {
		this.wage = getSuggestedWage();
		return this.wage;
	}

	/**
	 * Example: baseWage 5, level 2, levelWage 3, two perks with wageModifier 1 (perkSum 2*1*2 =
	 * 4), name hash % 3 = -1. The name term is (-1+3)%3 = 2, so wage = 5+3+4+2 = 14 and the result
	 * is 112. The +3 keeps that term in 0..2 for negative hashes.
	 */
	public int getSuggestedWage() {
		int perkSum = 0;
		for (Perk perk : new SnapshotArray<Perk>(perks)) {
			perkSum += perk.wageModifier * occupation.level;
		}

		int wage = occupation.job.baseWage + (occupation.level - 1) * occupation.job.levelWage
				+ perkSum + (name.hashCode() % 3 + 3) % 3;

		if (wage < 2) {
			wage = 2;
		}

		return wage * 8;
	}

	public boolean isMale() {
		return this.gender == GameCharacter.GENDER_MALE;
	}

	public boolean isFemale() {
		return this.gender == GameCharacter.GENDER_FEMALE;
	}

	/**
	 * Negative amounts are clamped to zero; the stored wage is returned.
	 */
	public long setWage(long amount) {
		if (amount < 0) {
			amount = 0;
		}

		this.wage = amount;
		return this.wage;
	}

	public long getWage() {
		return wage;
	}

	public String getWageString() {
		return T.get("CHARACTER_WAGE_STRING", this.wage);
	}

	public void setTwitchId(String nickName) {
		twitchId = nickName;
	}

	public boolean isFromTwitch() {
		return twitchId != null && !twitchId.isEmpty();
	}

	public void setRemoved(boolean removed) {
		isRemoved = removed;
	}

	public boolean isRemoved() {
		return isRemoved;
	}

	public void setChatComment(String comment) {
		chatComment = comment;
	}

	public String getChatComment() {
		return chatComment;
	}

	/**
	 * A null, empty or whitespace-only comment counts as none.
	 */
	public boolean hasChatComment() {
		if (chatComment != null) {
			return !chatComment.trim().equalsIgnoreCase("");
		}
		return false;
	}

	/**
	 * The argument is a position in the CV stat list and is mapped to the statistic id that
	 * indexes stats.
	 */
	public int getStat(int stat) {
		// get stat id based on list count
		stat = CharacterStatisticsLoader.getCvStats()[stat].id;
		return stats[stat];
	}

	public String getStatString(int stat) {
		// get stat id based on list count
		stat = CharacterStatisticsLoader.getCvStats()[stat].id;
		return Integer.toString(stats[stat]);
	}

	public String getStatName(int stat) {
		return CharacterStatisticsLoader.getCvStats()[stat].getName();
	}

	public int getStat(String keyName) {
		return stats[CharacterStatisticsLoader.getId(keyName)];
	}

	public int getStateLiking(CharacterStateType stateType) {
		return getStateLiking(stateType.getKey());
	}

	/**
	 * A missing but known state type gets a liking drawn from the unseeded generator and cached,
	 * so later calls agree. An unknown key returns 50 and is not cached.
	 */
	public int getStateLiking(String stateKey) {
		if (stateTypeLikings.containsKey(stateKey)) {
			return stateTypeLikings.get(stateKey);
		} else {
			if (CharacterStateTypeLoader.get(stateKey) != null) {
				CharacterStateType stateType = CharacterStateTypeLoader.get(stateKey);
				int random = MathUtils.random(stateType.getMinLiking(), stateType.getMaxLiking());
				stateTypeLikings.put(stateType.getKey(), random);
				return random;
			}
		}
		return 50;
	}

	public void setStateLiking(String stateKey, int value) {
		stateTypeLikings.put(stateKey, value);
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * May still return null when called off the main thread or headless, since loadTexture then
	 * skips loading.
	 */
	public TextureRegion getImage() {
		if (textureRegion == null) {
			loadTexture();
		}
		return textureRegion;
	}

	public TextureRegion getAvatar() {
		if (textureRegion == null) {
			loadTexture();
		}

		// Crops a 32x32 area offset 20 pixels into the 32x64 frame; getFullAvatar crops 32x48 from
		// offset 16.
		return new TextureRegion(textureRegion, 0, 20, 32, 32);
	}

	public TextureRegion getFullAvatar() {
		if (textureRegion == null) {
			loadTexture();
		}

		return new TextureRegion(textureRegion, 0, 16, 32, 48);
	}

	/**
	 * Returns a new array, so callers cannot change the character's own perk list through it.
	 */
	public SnapshotArray<Perk> getPerks() {
		return new SnapshotArray<Perk>(perks);
	}

	public boolean isHeadhunted() {
		return headhunted;
	}

	public void setHeadhunted(boolean headhunted) {
		this.headhunted = headhunted;
	}

	public boolean hasCompany() {
		if (companyId == null) {
			return false;
		}
		return !companyId.isEmpty();
	}

	public String getCompanyId() {
		if (companyId != null) {
			return companyId;
		}
		return "";
	}

	/**
	 * Accepts a Company (its id is stored), a company id String, or null; any other type clears
	 * the company.
	 */
	public void setCompany(Object company) {
		if (company == null) {
			companyId = "";
		} else if (company instanceof Company) {
			companyId = ((Company) company).getId();
		} else if (company instanceof String) {
			companyId = (String) company;
		} else {
			companyId = "";
		}
	}

	public void setDeadline(GameDateTime gameDateTime){
		deadline = new GameDateTime(gameDateTime);
	}

	public GameDateTime getDeadline(){
		return deadline;
	}

	public boolean hasDeadline(){
		return deadline != null;
	}

	public boolean hasDeadlinePassed(){

		if(deadline != null){
			return MainDateTime.dateTime.compareTo(deadline) < 0;
		}

		// With no deadline set, the result is false.
		return false;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	@Override
	public String getMarkup() {
		return "<CV:" + id + ">";
	}

	@Override
	public int compareTo(Object compare) {
		// Compares only the text after the last space, case-sensitively: "Anna Smith" against "Bob
		// Jones" compares "Smith" with "Jones" and is positive. Names without a space are compared
		// whole.
		return name.substring(name.lastIndexOf(" ")+1).compareTo(compare.toString().substring(compare.toString().lastIndexOf(" ")+1));
	}

	@Override
	public void write(Kryo kryo, Output output) {
		output.writeLong(id);
		output.writeString(name);
		output.writeByte(gender);
		output.writeLong(wage);
		kryo.writeObject(output, birthday);
		output.writeInt(charNumber);
		output.writeInt(stats.length);
		for (int i : stats) {
			output.writeInt(i);
		}
		output.writeBoolean(headhunted);
		if (companyId != null) {
			output.writeString(companyId);
		} else {
			output.writeString("");
		}

		kryo.writeObjectOrNull(output, deadline, GameDateTime.class);
		output.writeBoolean(isNew);

		output.writeInt(stateTypeLikings.size);
		for (String key : stateTypeLikings.keys()){
			output.writeString(key);
			output.writeInt(stateTypeLikings.get(key));
		}
		output.writeInt(minStateTypeLikingModifier);
		output.writeInt(maxStateTypeLikingModifier);
		output.writeInt(minPerkRating);
		output.writeInt(maxPerkRating);
		output.writeInt(minTotalPerkRating);
		output.writeInt(maxTotalPerkRating);

		output.writeInt(perks.size);
		for (int i = 0; i < perks.size; i++) {
			output.writeString(perks.get(i).id);
		}

		kryo.writeObjectOrNull(output, occupation, Occupation.class);
		output.writeBoolean(isProcedural);
		kryo.writeObjectOrNull(output, bodyParts, GameCharacterPart[].class);

		kryo.writeObjectOrNull(output, biography, Biography.class);
	}

	@Override
	public void read(Kryo kryo, Input input) {
		id = input.readLong();
		name = input.readString();
		gender = input.readByte();
		wage = input.readLong();
		GameDateTime gameDateTime = kryo.readObjectOrNull(input, GameDateTime.class);
		if (gameDateTime != null){
			birthday = gameDateTime;
		} else {
			birthday = new GameDateTime();
		}
		charNumber = input.readInt();

		int[] stats = null;
		// Saves up to 1044 store stats as a Kryo int array; newer ones store a length prefix
		// followed by the values. Both end in the local array used to rebuild stats below.
		if (SaveLoad.getVersion() <= 1044) {
			stats = kryo.readObjectOrNull(input, int[].class);
		} else {
			int length = input.readInt();
			stats = new int[length];
			for (int i = 0; i < length; i++) {
				stats[i] = input.readInt();
			}
			this.stats = stats;
		}

		// Before 1070 no headhunting or company data was saved, so the character loads unemployed
		// and not headhunted.
		if (SaveLoad.getVersion() < 1070) {
			headhunted = false;
			companyId = "";
		} else {
			headhunted = input.readBoolean();
			companyId = input.readString();
		}

		if (SaveLoad.getVersion() < 1079) {
			deadline = null;
			isNew = false;
		} else {
			deadline = kryo.readObjectOrNull(input, GameDateTime.class);
			isNew = input.readBoolean();
		}

		// The removed flag is not saved, so every loaded character starts as not removed.
		this.isRemoved = false;

		stateTypeLikings = new ObjectMap<String, Integer>();
		int objectMapSize = input.readInt();
		for (int i = 0; i < objectMapSize; i++){
			String key = input.readString();
			int value = input.readInt();
			stateTypeLikings.put(key, value);
		}
		minStateTypeLikingModifier = input.readInt();
		maxStateTypeLikingModifier = input.readInt();

		if (SaveLoad.getVersion() < 1193) {
			minPerkRating = DEFAULT_MIN_PERK_RATING;
			maxPerkRating = DEFAULT_MAX_PERK_RATING;
		} else {
			minPerkRating = input.readInt();
			maxPerkRating = input.readInt();
		}
		if (SaveLoad.getVersion() < 1264) {
			minTotalPerkRating = DEFAULT_MIN_TOTAL_PERK_RATING;
			maxTotalPerkRating = DEFAULT_MAX_TOTAL_PERK_RATING;
		} else {
			minTotalPerkRating = input.readInt();
			maxTotalPerkRating = input.readInt();
		}

		int perkArraySize = input.readInt();
		perks = new Array<Perk>();
		// Perks whose ids no longer resolve are dropped silently.
		for (int i = 0; i < perkArraySize; i++){
			String perkKey = input.readString();
			Perk perk = PerksLoader.get(perkKey);
			if (perk != null) {
				perks.add(perk);
			}
		}

		// Resizes stats to the current statistic count. Saved values are copied by index, and
		// statistics added since the save are computed as in setStats: with 5 saved and 7 defined,
		// indices 5 and 6 are computed.
		this.stats = new int[CharacterStatisticsLoader.length()];
		for (int i = 0; i < CharacterStatisticsLoader.length(); i++) {
			if (i < stats.length) {
				this.stats[i] = stats[i];
			} else {
				CharacterStatistic stat = CharacterStatisticsLoader.getById(i);
				this.stats[i] = stat.initialValue;
				for (Perk perk : new SnapshotArray<Perk>(perks)) {
					this.stats[i] += perk.getStatModifier(stat.keyName);
				}
			}
		}

		occupation = kryo.readObjectOrNull(input, Occupation.class);
		isProcedural = input.readBoolean();

		GameCharacterPart[] bodyParts = kryo.readObjectOrNull(input, GameCharacterPart[].class);

		// Saves before 723 used five slots. Old slots 0, 1, 2, 3 and 4 go to new slots 0, 2, 3, 5
		// and 6. New slots 1 and 4 are built from the partIds of old slots 3 and 4, matching how
		// init pairs slot 1 with 5 and slot 4 with 6.
		if (SaveLoad.getVersion() < 723){
			// Convert the old body part layout to the current one
			this.bodyParts = new GameCharacterPart[7];
			this.bodyParts[0] = bodyParts[0];
			if (bodyParts[3] != null){
				this.bodyParts[1] = new GameCharacterPart((byte)1,this.gender, bodyParts[3].partId);
			}
			this.bodyParts[2] = bodyParts[1];
			this.bodyParts[3] = bodyParts[2];
			if (bodyParts[4] != null){
				this.bodyParts[4] = new GameCharacterPart((byte)4,this.gender, bodyParts[4].partId);
			}
			this.bodyParts[5] = bodyParts[3];
			this.bodyParts[6] = bodyParts[4];
		} else {
			this.bodyParts = bodyParts;
		}

		biography = kryo.readObjectOrNull(input, Biography.class);
		// Rebuilt from the name when absent, so the result matches what init would have made.
		if(biography == null){
			setBiography();
		}

		// Only produces a texture when read runs on the main thread; otherwise it is loaded lazily
		// later.
		loadTexture();
	}

	/**
	 * Only procedural textures are created by this class; special-look textures come from
	 * FileManager and are not disposed here.
	 */
	public void dispose() {
		if (isProcedural && texture != null){
			texture.dispose();
		}
	}

}
