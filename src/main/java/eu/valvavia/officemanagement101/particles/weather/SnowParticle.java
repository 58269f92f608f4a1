/*
 * Snowflake that descends slowly through the base fall and sways sideways on a sine wave. It is
 * drawn only while its projected tile lies past its origin tile in both column and row, and it
 * disappears through the base check once its story drops below zero. Weather restores its region
 * after loading.
 */
package eu.valvavia.officemanagement101.particles.weather;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.cache.SpriteBatchWrapper;

public class SnowParticle extends WeatherParticle implements KryoSerializable {
    public static final float PARTICLE_TIMER = 0.1f;
    public static final float PARTICLE_CHANCE = 0.5f;

    /**
     * Stories per second, so a flake starting at story 3 needs about 10.8 seconds to fall below
     * the ground.
     */
    public static final float PARTICLE_SPEED = 0.2777778f;

    /**
     * Multiplies the sine's argument, so it sets the sway frequency rather than its width; Weather
     * picks an integer from 2 to 15.
     */
    private float amplitude;


    public SnowParticle() {
    }

    public SnowParticle(float x, float y, float storyNum, float speed, TextureRegion region, float amplitude) {
        init(x, y, storyNum, speed, region, amplitude);
    }

    public void init(float x, float y, float storyNum, float speed, TextureRegion region, float amplitude) {
        super.init(x, y, storyNum, speed, region);

        this.amplitude = amplitude;
    }

    @Override
    public void update(float delta) {
        super.update(delta);

        // Sway is ±4/32 = ±0.125 around originX. With amplitude 10 the argument grows about 2.78
        // per second, so one full swing takes about 2.26 seconds.
        this.x = originX + MathUtils.sin(speed * timer * amplitude) / 32f * 4f;
    }

    @Override
    public void render(SpriteBatchWrapper batch, float xPos, float yPos) {
        if (storyNum >= 0) {
            float x = this.x + xPos;
            float y = this.y + yPos;

            float screenX = MathUtils.floor((x / 2f + y / 2f - ((float) region.getRegionWidth()) / 64f) * 32f) / 32f;
            float screenY = MathUtils.floor((y / 4f - x / 4f + storyNum * 9f / 8f) * 32f) / 32f + 0.25f;

            int tileY = MathUtils.floor(screenY * 2f + screenX) - 1;
            int tileX = MathUtils.floor(screenX - screenY * 2f);

            float tmpX = MathUtils.floor(originX) + xPos;
            float tmpY = MathUtils.floor(originY) + yPos;

            float tmpScreenX = MathUtils.floor((tmpX / 2f + tmpY / 2f - ((float) region.getRegionWidth()) / 64f) * 32f) / 32f;
            float tmpScreenY = MathUtils.floor((tmpY / 4f - tmpX / 4f + MathUtils.floor(storyNum) * 9f / 8f) * 32f) / 32f;

            int tmpTileY = MathUtils.floor(tmpScreenY * 2f + tmpScreenX) - 1;
            int tmpTileX = MathUtils.floor(tmpScreenX - tmpScreenY * 2f);

            // Unlike rain, both the column and the row must lie past those of the origin tile.
            if (tileX < tmpTileX && tileY > tmpTileY) {
                batch.draw(region, screenX, screenY, ((float) region.getRegionWidth() / 32f), ((float) region.getRegionHeight() / 32f));
            }
        }
    }

    @Override
    public void read(Kryo kryo, Input input) {
        super.read(kryo, input);
        // Read after the base fields, in the same order write uses.
        amplitude = input.readFloat();
    }

    @Override
    public void write(Kryo kryo, Output output) {
        super.write(kryo, output);
        output.writeFloat(amplitude);
    }

    @Override
    public void reset() {
        super.reset();
        amplitude = 0;
    }
}
