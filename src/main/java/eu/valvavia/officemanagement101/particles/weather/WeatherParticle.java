/*
 * Base falling particle: init records a starting position and story, update lowers the story
 * linearly with elapsed time, and render projects the position to isometric screen coordinates. It
 * is pooled through reset and persisted by Kryo. The region is not serialized, so the owner sets
 * it after reading, and subclasses extend update, render and serialization.
 */
package eu.valvavia.officemanagement101.particles.weather;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Pool;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.cache.SpriteBatchWrapper;
import eu.valvavia.officemanagement101.particles.Particle;

public class WeatherParticle implements Particle, Pool.Poolable, KryoSerializable {
    /**
     * Offsets within a tile; render adds the tile's coordinates.
     */
    protected float x;
    protected float y;
    /**
     * Height in stories, fractional while falling.
     */
    protected float storyNum;

    protected float originX;
    protected float originY;
    protected float originStoryNum;

    /**
     * Stories per second of descent.
     */
    protected float speed;

    /**
     * Seconds since init.
     */
    protected float timer;

    protected TextureRegion region;

    public WeatherParticle() {
    }

    public WeatherParticle(float x, float y, float storyNum, float speed, TextureRegion region) {
        init(x, y, storyNum, speed, region);
    }

    public void init(float x, float y, float storyNum, float speed, TextureRegion region) {
        this.x = x;
        this.y = y;
        this.storyNum = storyNum;

        this.speed = speed;

        originX = x;
        originY = y;
        originStoryNum = storyNum;

        this.region = region;

        timer = 0;
    }

    @Override
    public void setRegion(TextureRegion region) {
        this.region = region;
    }

    @Override
    public void update(float delta) {
        timer += delta;
        // Computed from the origin rather than by decrement, so the height depends only on timer;
        // e.g. origin 3, speed 10 and timer 0.2 give story 1.
        storyNum = originStoryNum - speed * timer;
    }

    @Override
    public void render(SpriteBatchWrapper batch, float xPos, float yPos) {
        if (storyNum >= 0) {
            float x = this.x + xPos;
            float y = this.y + yPos;

            // Isometric projection: each unit of x and y moves half a unit across and a quarter up
            // or down, and each story lifts 9/8. The region is centred by half its width in
            // 32-pixel units, and the result snaps to 1/32 of a unit.
            float screenX = MathUtils.floor((x / 2f + y / 2f - ((float) region.getRegionWidth()) / 64f) * 32f) / 32f;
            float screenY = MathUtils.floor((y / 4f - x / 4f + storyNum * 9f / 8f) * 32f) / 32f + 0.25f;
            batch.draw(region, screenX, screenY, ((float) region.getRegionWidth() / 32f), ((float) region.getRegionHeight() / 32f));
        }
    }

    @Override
    public void dispose() {

    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public float getY() {
        return y;
    }

    @Override
    public float getStoryNum() {
        return storyNum;
    }

    @Override
    public boolean disappeared() {
        // True once the particle falls below the lowest story.
        return storyNum < 0;
    }


    @Override
    public void read(Kryo kryo, Input input) {
        // Same order as write; any change must be made in both.
        x = input.readFloat();
        y = input.readFloat();
        storyNum = input.readFloat();
        originX = input.readFloat();
        originY = input.readFloat();
        originStoryNum = input.readFloat();
        speed = input.readFloat();
        timer = input.readFloat();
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
    }

    @Override
    public void reset() {
        x = 0;
        y = 0;
        storyNum = 0;
        speed = 0;
        originX = 0;
        originY = 0;
        originStoryNum = 0;
        // Dropping the region means a pooled particle holds no texture reference.
        region = null;
        timer = 0;
    }
}
