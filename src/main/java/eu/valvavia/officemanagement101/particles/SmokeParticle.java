/*
 * Moves one smoke puff: it starts 0.6 stories above its origin, rises at its speed in stories per
 * second while swaying sideways, fades as it climbs, and counts as gone once it is a full story
 * above the origin. Instances are pooled, so init sets every motion field and reset clears them.
 */
package eu.valvavia.officemanagement101.particles;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Pool;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.cache.SpriteBatchWrapper;

/**
 * Smoke class to create and render one smoke particle.
 *
 */
public class SmokeParticle implements Particle, Pool.Poolable, KryoSerializable {
    /**
     * Seconds between spawn rounds, rise speed in stories per second, and the cap of particles per
     * stream.
     */
    public static final float PARTICLE_TIMER = 0.1f;
    public static final float PARTICLE_SPEED = 0.4f;
    public static final int PARTICLE_COUNT = 15;
    protected float x, y, storyNum;
    protected float originX, originY, originStoryNum;
    protected float speed;
    protected float timer;
    private float amplitude;
    protected TextureRegion region;

    public SmokeParticle() {}

    public SmokeParticle(float x, float y, float storyNum, float speed, float amplitude, TextureRegion region) {
        init(x, y, storyNum, speed, amplitude, region);
    }

    /**
     * The origin keeps the unraised height, so update and disappeared measure the rise from it.
     */
    public void init(float x, float y, float storyNum, float speed, float amplitude, TextureRegion region) {
        this.x = x;
        this.y = y;
        this.storyNum = storyNum + 0.6f;
        this.speed = speed;
        this.originX = x;
        this.originY = y;
        this.originStoryNum = storyNum;
        this.region = region;
        this.timer = 0;
        this.amplitude = amplitude;
    }

    @Override
    public void setRegion(TextureRegion region) {
        this.region = region;
    }

    /**
     * Position is computed from elapsed time rather than added step by step, so the path depends
     * only on timer. The sway is sin(...) / 32 * 4, at most 0.125 either side of originX, and y
     * never changes; e.g. with speed 0.4 and origin 0, storyNum is 0.8 after 0.5 s.
     */
    public void update(float delta) {
        timer += delta;
        storyNum = originStoryNum + 0.6f + speed * timer;
        x = originX + (MathUtils.sin((speed * timer * amplitude) + (amplitude / 100f)) / 32.0f) * 4;
    }

    public void render(SpriteBatchWrapper batch, float xPos, float yPos) {
        render(batch, xPos, yPos, 0);
    }

    public void render(SpriteBatchWrapper batch, float xPos, float yPos, int storyNum) {



        // Maps x and y to the screen with an isometric projection, snaps both down to 1/32 units
        // and draws the region at 1/32 of its pixel size, shifted left by half its width. Alpha is
        // scaled by 1.6 minus storyNum, so with origin 0 it falls from full at 0.6 to 0.6 at 1.0,
        // and the batch colour is restored afterwards.
        if (this.storyNum >= 0) {
            float x = this.x + xPos;
            float y = this.y + yPos;
            final float screenX = (MathUtils.floor(((x / 2 + y / 2) - region.getRegionWidth() / 64f) * 32)) / 32f;
            final float screenY = (MathUtils.floor(((y / 4 - x / 4) + (this.storyNum + storyNum) * 1.125f) * 32)) / 32f + 0.25f;

            final Color oldColor = batch.getColor();
            batch.setColor(oldColor.r, oldColor.g, oldColor.b, oldColor.a * (1.6f - this.storyNum));
            batch.draw(region, screenX, screenY, region.getRegionWidth() / 32f, region.getRegionHeight() / 32f);
            batch.setColor(oldColor.r, oldColor.g, oldColor.b, oldColor.a);
        }
    }

    @Override
    public void dispose() {

    }

    @Override
    public float getX() {
        return this.x;
    }

    @Override
    public float getY() {
        return this.y;
    }

    @Override
    public float getStoryNum() {
        return this.storyNum;
    }

    @Override
    public boolean disappeared() {
        // With origin 0 and speed 0.4 this becomes true after 1 second, when storyNum reaches 1.
        return (storyNum >= (originStoryNum + 1));
    }

    /**
     * The region is not stored, so the owner must set one after reading.
     */
    @Override
    public void read(Kryo kryo, Input input) {
        this.x = input.readFloat();
        this.y = input.readFloat();
        this.storyNum = input.readFloat();
        this.originX = input.readFloat();
        this.originY = input.readFloat();
        this.originStoryNum = input.readFloat();
        this.speed = input.readFloat();
        this.timer = input.readFloat();
        amplitude = input.readFloat();
    }

    @Override
    public void write(Kryo kryo, Output output) {
        output.writeFloat(x);
        output.writeFloat(y);
        output.writeFloat(storyNum);
        output.writeFloat(originX);
        output.writeFloat(originY);
        output.writeFloat(originStoryNum);
        output.writeFloat(speed);
        output.writeFloat(timer);
        output.writeFloat(amplitude);
    }

    /**
     * Runs when the pool frees the particle; region is cleared, so init or setRegion must supply
     * one before render.
     */
    @Override
    public void reset() {
        this.x = 0;
        this.y = 0;
        this.storyNum = 0;
        this.speed = 0;
        this.originX = 0;
        this.originY = 0;
        this.originStoryNum = 0;
        this.region = null;
        this.timer = 0;
        this.amplitude = 0;
    }
}
