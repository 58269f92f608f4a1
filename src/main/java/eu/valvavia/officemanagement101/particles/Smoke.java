/*
 * Runs a shared smoke effect: update advances five independent streams of particles together, and
 * render draws one of those streams at a tile, picking it from the tile's rotation so that
 * different tiles can show different streams. Particles are taken from and returned to the libGDX
 * Pools, and the whole state can be saved and restored through Kryo.
 */
package eu.valvavia.officemanagement101.particles;

import com.badlogic.gdx.graphics.Texture;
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
import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.map.Map;

import java.util.Random;

/**
 * Smoke class to create and render smoke particles.
 *
 */
public class Smoke implements KryoSerializable {

    /**
     * The texture is fetched when the object is built and cut into 16 by 8 pixel regions; only the
     * top-left two by two regions are ever chosen.
     */
    private Texture weatherTexture = FileManager.get("data/spritesheets/smoke.png", Texture.class);
    private TextureRegion[][] regions = TextureRegion.split(weatherTexture, 16, 8);
    /**
     * Five streams by default; read can replace this with the count found in the save.
     */
    private Array<SmokeParticle>[] particles = new Array[5];
    private Map map;
    private float timer;

    public Smoke()  {
        for (int i = 0; i < particles.length; i++) {
            particles[i] = new Array<SmokeParticle>(false, 200, SmokeParticle.class);
        }
        timer = 0;
    }

    public Smoke(Map map) {
        this();
        this.map = map;
    }

    public void setMap(Map map) {
        this.map = map;
    }

    /**
     * Iterates over a snapshot copy so removing finished particles does not disturb the loop, and
     * each removed particle goes back to the pool.
     */
    public void update(float delta) {
        for (int i = 0; i < particles.length; i++) {
            for (SmokeParticle particle : new SnapshotArray<SmokeParticle>(particles[i])) {
                particle.update(delta);
                if (particle.disappeared()) {
                    particles[i].removeValue(particle, true);
                    Pools.free(particle);
                }
            }
        }

        // Spawns once per elapsed PARTICLE_TIMER interval and carries the remainder, e.g. with an
        // empty timer and a 0.25 s delta two rounds run and 0.05 s is kept. Each round adds one
        // particle to every stream below PARTICLE_COUNT, starting at the tile centre with a random
        // sway amplitude of 15 to 25.
        timer += delta;
        while (timer >= SmokeParticle.PARTICLE_TIMER) {
            timer -= SmokeParticle.PARTICLE_TIMER;

            // Create new particle
            for (int i = 0; i < particles.length; i++) {
                if (particles[i].size < SmokeParticle.PARTICLE_COUNT) {
                    SmokeParticle particle = Pools.obtain(SmokeParticle.class);
                    if (particle != null) {
                        particle.init(0.5f, 0.5f, 0f, SmokeParticle.PARTICLE_SPEED, MathUtils.random(15, 25), regions[MathUtils.random(0, 1)][MathUtils.random(0, 1)]);
                        particles[i].add(particle);
                    }
                }
            }

        }
    }

    /**
     * map must be set first. The seed depends only on the tile's rotation values, so the same tile
     * picks the same stream every frame; storyNum is passed on as a vertical offset.
     */
    public void render(SpriteBatchWrapper batch, int x, int y, int storyNum) {

        final int tileRotationX = map.getTileRotationX(x, y);
        final int tileRotationY = map.getTileRotationY(x, y);
        final Random random = new Random((Math.abs(tileRotationX) + 100) * (Math.abs(tileRotationY) + 1));
        final int hash = random.nextInt(particles.length);

        for (SmokeParticle particle : particles[hash]) {
            particle.render(batch, x, y, storyNum);
        }
    }

    @Override
    public void read(Kryo kryo, Input input) {
        this.timer = input.readFloat();
        // Regions are not saved, so each restored particle gets a random one of the same four
        // regions again.
        this.particles = new Array[input.readInt()];
        for (int i = 0; i < particles.length; i++) {
            particles[i] = new Array<SmokeParticle>(false, 200, SmokeParticle.class);
            int size = input.readInt();
            for (int j = 0; j < size; j++) {
                SmokeParticle particle = kryo.readObject(input, SmokeParticle.class);
                particle.setRegion(regions[MathUtils.random(0, 1)][MathUtils.random(0, 1)]);
                particles[i].add(particle);
            }
        }
    }

    @Override
    public void write(Kryo kryo, Output output) {
        // Writes timer, stream count, then each stream's size and particles, the order read
        // expects.
        output.writeFloat(timer);
        output.writeInt(particles.length);
        for (int i = 0; i < particles.length; i++) {
            output.writeInt(particles[i].size);
            for (SmokeParticle particle : particles[i]) {
                kryo.writeObject(output, particle);
            }
        }
    }
}
