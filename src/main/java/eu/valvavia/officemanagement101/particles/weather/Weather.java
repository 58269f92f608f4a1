/*
 * Runs a weather state machine of clear, rain and snow. It counts down a random timer and switches
 * state when it expires; season 3 turns rain into snow, and other seasons end snow. Each update
 * advances, culls and spawns falling particles into pooled buckets. render is called per tile and
 * picks one bucket from a seed of the tile's rotated coordinates, so each outside tile shows a
 * stable subset of particles offset to its position. renderFloor adds seeded puddles in rain, a
 * Map must be set before update or rendering, and read and write persist the state and particles.
 */
package eu.valvavia.officemanagement101.particles.weather;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pools;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.cache.SpriteBatchWrapper;
import eu.valvavia.officemanagement101.datetime.MainDateTime;
import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.map.Map;
import eu.valvavia.officemanagement101.room.FurnitureLoader;
import eu.valvavia.officemanagement101.saving.SaveLoad;
import eu.valvavia.officemanagement101.settings.Settings;
import eu.valvavia.officemanagement101.sound.SoundPlayer;

import java.util.Random;

public class Weather implements KryoSerializable {
    /**
     * State codes; the rain and snow values match the particle tags written by write.
     */
    public static final byte WEATHER_CLEAR = 0b00;
    public static final byte WEATHER_RAIN = 0b01;
    public static final byte WEATHER_SNOW = 0b10;

    public static final byte WEATHER_PARTICLE_REGION_RAIN = 0;
    public static final byte WEATHER_PARTICLE_REGION_SNOW = 2;

    public static final float WEATHER_CLEAR_TIMER_MIN = 100f;
    public static final float WEATHER_CLEAR_TIMER_MAX = 1000f;

    public static final float WEATHER_RAIN_TIMER_MIN = 100f;
    public static final float WEATHER_RAIN_TIMER_MAX = 200f;

    public static final float WEATHER_SNOW_TIMER_MIN = 200f;
    public static final float WEATHER_SNOW_TIMER_MAX = 300f;

    /**
     * Sprite sheet cut into 16 by 8 pixel cells; row 0 column 0 is used for rain drops and row 2
     * column 0 for snowflakes.
     */
    private Texture weatherTexture = FileManager.get("data/spritesheets/weather.png", Texture.class);
    private TextureRegion[][] regions = TextureRegion.split(weatherTexture, 16, 8);
    /**
     * Two frames at 0.1 seconds each, so isAnimationFinished reports true 0.2 seconds into a rain
     * splash.
     */
    private Animation animation = new Animation(0.1f, regions[0][1], regions[1][0]);

    /**
     * Buckets of active particles; spawning fills each bucket independently, and render draws one
     * bucket per tile.
     */
    private Array<WeatherParticle>[] particles = new Array[10];

    private Map map;

    /**
     * Spawn accumulator shared by rain and snow; leftover time carries across frames and across a
     * change of weather.
     */
    private float timer;

    private byte currentWeather;
    private float nextWeatherTimer;

    /**
     * Builds only the empty buckets; the map must be given through setMap before update or
     * rendering.
     */
    public Weather() {
        for (int i = 0; i < particles.length; i++) {
            particles[i] = new Array<>(false, 200, WeatherParticle.class);
        }
        timer = 0;
    }

    public Weather(Map map) {
        this();

        this.map = map;

        currentWeather = WEATHER_CLEAR;
        // MathUtils.random(max) gives a value from 0 to 1000 here, so the first change can come
        // sooner than the clear minimum.
        nextWeatherTimer = MathUtils.random(WEATHER_CLEAR_TIMER_MAX);
    }

    public void setMap(Map map) {
        this.map = map;
    }

    public void changeWeather() {
        // Zeroing the countdown and updating with no elapsed time forces one transition at once
        // without moving any particle.
        nextWeatherTimer = 0;
        update(0);
    }

    public byte getCurrentWeather() {
        return currentWeather;
    }

    public int getLightingShaderPercentage() {
        if (currentWeather == WEATHER_CLEAR) {
            return 100;
        } else {
            return 50;
        }
    }

    public void update(float delta) {

        // season 3 is the snowy season
        if (MainDateTime.dateTime.getSeasonNumber() == 3 && currentWeather == WEATHER_RAIN) {
            currentWeather = WEATHER_SNOW;
            SoundPlayer.removeAmbient("rain");
        } else if (MainDateTime.dateTime.getSeasonNumber() != 3 && currentWeather == WEATHER_SNOW) {
            currentWeather = WEATHER_CLEAR;
            removeParticles();
        }

        nextWeatherTimer -= delta;

        if (nextWeatherTimer <= 0) {
            if (currentWeather == WEATHER_CLEAR) {
                // Clear goes to snow in season 3 and otherwise to rain with its ambient sound;
                // rain and snow both go back to clear.
                if (MainDateTime.dateTime.getSeasonNumber() == 3) {
                    nextWeatherTimer = MathUtils.random(WEATHER_SNOW_TIMER_MIN, WEATHER_SNOW_TIMER_MAX);
                    currentWeather = WEATHER_SNOW;
                } else {
                    nextWeatherTimer = MathUtils.random(WEATHER_RAIN_TIMER_MIN, WEATHER_RAIN_TIMER_MAX);
                    currentWeather = WEATHER_RAIN;
                    SoundPlayer.playAmbient("rain");
                }
            } else if (currentWeather == WEATHER_RAIN) {
                nextWeatherTimer = MathUtils.random(WEATHER_CLEAR_TIMER_MIN, WEATHER_CLEAR_TIMER_MAX);
                currentWeather = WEATHER_CLEAR;
                SoundPlayer.removeAmbient("rain");
            } else if (currentWeather == WEATHER_SNOW) {
                nextWeatherTimer = MathUtils.random(WEATHER_CLEAR_TIMER_MIN, WEATHER_CLEAR_TIMER_MAX);
                currentWeather = WEATHER_CLEAR;
            }
        }


        for (int i = 0; i < particles.length; i++) {
            // Iterating over a copy lets finished particles be removed from the bucket and
            // returned to the pool during the loop.
            for (WeatherParticle particle : new SnapshotArray<WeatherParticle>(particles[i])) {
                particle.update(delta);
                if (particle.disappeared()) {
                    particles[i].removeValue(particle, true);
                    Pools.free(particle);
                }
            }
        }

        if (currentWeather == WEATHER_RAIN) {
            timer += delta;

            // Runs one spawn round per 0.1 seconds elapsed, so a 0.35 second frame runs three
            // rounds and keeps 0.05. Rounds still drain the timer when effects are off, so no
            // burst builds up.
            while (timer >= RainParticle.PARTICLE_TIMER) {
                timer -= RainParticle.PARTICLE_TIMER;

                if (Settings.weatherEffectsEnabled) {
                    for (int i = 0; i < particles.length; i++) {
                        // Each bucket gets a drop with 50% chance per round, about 5 new drops per
                        // round across ten buckets.
                        if (MathUtils.randomBoolean(RainParticle.PARTICLE_CHANCE)) {
                            RainParticle particle = Pools.obtain(RainParticle.class);
                            if (particle != null) {
                                // Offsets run from 0 to 0.9 within a tile, and the drop starts at
                                // the map's story count as its top height.
                                particle.init(
                                        MathUtils.random(0f, 0.9f),
                                        MathUtils.random(0f, 0.9f),
                                        map.getNumberOfStories(),
                                        RainParticle.PARTICLE_SPEED,
                                        regions[WEATHER_PARTICLE_REGION_RAIN][0],
                                        animation
                                );
                                particles[i].add(particle);
                            }
                        }
                    }
                }
            }
        }

        if (currentWeather == WEATHER_SNOW) {
            timer += delta;

            while (timer >= SnowParticle.PARTICLE_TIMER) {
                timer -= SnowParticle.PARTICLE_TIMER;

                if (Settings.weatherEffectsEnabled) {
                    for (int i = 0; i < particles.length; i++) {
                        if (MathUtils.randomBoolean(SnowParticle.PARTICLE_CHANCE)) {
                            SnowParticle particle = Pools.obtain(SnowParticle.class);
                            if (particle != null) {
                                particle.init(
                                        MathUtils.random(0f, 0.9f),
                                        MathUtils.random(0f, 0.9f),
                                        map.getNumberOfStories(),
                                        SnowParticle.PARTICLE_SPEED,
                                        regions[WEATHER_PARTICLE_REGION_SNOW][0],
                                        MathUtils.random(2, 15)
                                );
                                particles[i].add(particle);
                            }
                        }
                    }
                }
            }
        }

    }

    public void renderFloor(SpriteBatchWrapper batch, int x, int y, int storyNum) {
        int tileRotationX = map.getTileRotationX(x, y);
        int tileRotationY = map.getTileRotationY(x, y);

        if (currentWeather == WEATHER_RAIN && map.getGroundStory() == storyNum && map.isTileOutside(tileRotationX, tileRotationY, map.getGroundStory())) {
            // Seeded from the rotated tile coordinates so a tile gets the same draw every frame.
            // The +100 and +1 keep zero coordinates from collapsing the product, e.g. tile (0,0)
            // seeds 100.
            Random random = new Random((Math.abs(tileRotationX) + 100) * (Math.abs(tileRotationY) + 1));
            // nextInt(100) < 3 puts a stable puddle on about 3% of outside ground tiles.
            if (random.nextInt(100) < 3) {
                TextureRegion region = FurnitureLoader.get("objects", "water_puddle").getTextureRegion(new String[]{"default"}, map.getRotation(), 0, 0);
                // Same isometric projection as the particles, without snapping, one tile wide.
                batch.draw(region, x / 2f + y / 2f, y / 4f - x / 4f + storyNum * 9f / 8f + 0.25f, ((float) 1), ((float) region.getRegionHeight() / 32f));
            }
        }
    }

    public void render(SpriteBatchWrapper batch, int x, int y, int storyNum) {
        if (Settings.weatherEffectsEnabled) {
            int tileRotationX = map.getTileRotationX(x, y);
            int tileRotationY = map.getTileRotationY(x, y);

            // Whether the tile is outside is tested on the ground story, whatever story is being
            // drawn.
            if (map.isTileOutside(tileRotationX, tileRotationY, map.getGroundStory())) {
                Random random = new Random((Math.abs(tileRotationX) + 100) * (Math.abs(tileRotationY) + 1));
                // Uses the same seed as renderFloor, so a tile picks the same bucket each frame.
                // Many tiles share a bucket and repeat its particles at their own offsets.
                for (WeatherParticle particle : particles[random.nextInt(particles.length)]) {
                    // The half-open range draws each particle in exactly one story pass, e.g.
                    // storyNum 2.4 is drawn with story 2.
                    if (particle.getStoryNum() >= storyNum && particle.getStoryNum() < storyNum + 1) {
                        particle.render(batch, x, y);
                    }
                }
            }
        }
    }

    public void removeParticles() {
        for (int i = 0; i < particles.length; i++) {
            for (WeatherParticle particle : new SnapshotArray<WeatherParticle>(particles[i])) {
                particles[i].removeValue(particle, true);
                Pools.free(particle);
            }
        }
    }

    @Override
    public void read(Kryo kryo, Input input) {
        // Layout: weather byte, countdown, spawn timer, then, for saves from version 524 on, a
        // bucket count and per bucket a size followed by a tag byte and the particle for each
        // entry. Older saves keep the buckets built by the constructor.
        currentWeather = input.readByte();
        if (currentWeather == WEATHER_RAIN) {
            // Ambient rain is not saved, so it is restarted here.
            SoundPlayer.playAmbient("rain");
        }
        nextWeatherTimer = input.readFloat();
        timer = input.readFloat();
        if (SaveLoad.getVersion() >= 524) {
            // The bucket count comes from the save rather than the fixed ten.
            particles = new Array[input.readInt()];
            for (int i = 0; i < particles.length; i++) {
                particles[i] = new Array<>(false, 200, WeatherParticle.class);
                int arraySize = input.readInt();
                for (int j = 0; j < arraySize; j++) {
                    byte particleType = input.readByte();
                    WeatherParticle particle = null;

                    if (particleType == 0b01) {
                        RainParticle rainParticle = kryo.readObject(input, RainParticle.class);
                        // Regions and the animation are not serialized, so they are taken from
                        // this instance's sprite sheet.
                        rainParticle.setRegion(regions[0][0]);
                        rainParticle.setAnimation(animation);
                        particle = rainParticle;
                    } else if (particleType == 0b10) {
                        particle = kryo.readObject(input, SnowParticle.class);
                        particle.setRegion(regions[2][0]);
                    } else {
                        particle = kryo.readObject(input, WeatherParticle.class);
                        particle.setRegion(regions[0][0]);
                    }

                    particles[i].add(particle);
                }
            }
        }
    }

    @Override
    public void write(Kryo kryo, Output output) {
        // Must mirror read field by field; it writes the version 524 layout.
        output.writeByte(currentWeather);
        output.writeFloat(nextWeatherTimer);
        output.writeFloat(timer);
        output.writeInt(particles.length);
        for (int i = 0; i < particles.length; i++) {
            output.writeInt(particles[i].size);
            for (WeatherParticle particle : particles[i]) {
                if (particle instanceof RainParticle) {
                    output.writeByte((byte) 0b01);
                } else if (particle instanceof SnowParticle) {
                    output.writeByte((byte) 0b10);
                } else {
                    output.writeByte((byte) 0b00);
                }
                kryo.writeObject(output, particle);
            }
        }
    }
}
