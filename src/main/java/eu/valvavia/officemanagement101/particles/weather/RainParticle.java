/*
 * Rain drop that falls like its base particle, slides sideways while in its lowest two stories,
 * and on reaching the ground stays at story 0 and plays a splash animation before flagging itself
 * gone. Weather pools, initialises, updates and removes these drops. Neither the region nor the
 * animation is serialized, so Weather restores both after loading.
 */
package eu.valvavia.officemanagement101.particles.weather;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.cache.SpriteBatchWrapper;

public class RainParticle extends WeatherParticle implements KryoSerializable {
    public static final float PARTICLE_TIMER = 0.1f;
    public static final float PARTICLE_CHANCE = 0.5f;

    /**
     * Stories per second of fall; with the base update, a drop started at story 3 reaches the
     * ground after 0.3 seconds.
     */
    public static final float PARTICLE_SPEED = 10f;

    private Animation<TextureRegion> animation;
    /**
     * Seconds since touching the ground. It stays 0 while falling, which render uses to choose the
     * drop image over a splash frame.
     */
    private float animationTimer;

    /**
     * Set when the splash ends, on dispose or by reset; Weather returns the particle to the pool
     * once this is true.
     */
    private boolean disappeared;

    public RainParticle() {
    }

    public RainParticle(float x, float y, float storyNum, float speed, TextureRegion region, Animation<TextureRegion> animation) {
        init(x, y, storyNum, speed, region, animation);
    }

    public void init(float x, float y, float storyNum, float speed, TextureRegion region, Animation<TextureRegion> animation) {
        super.init(x, y, storyNum, speed, region);

        this.animation = animation;
        animationTimer = 0;
        disappeared = false;
    }

    public void setAnimation(Animation<TextureRegion> animation) {
        this.animation = animation;
    }

    @Override
    public void update(float delta) {
        super.update(delta);

        // Clamping storyNum to 0 keeps render's storyNum >= 0 test true, so the splash stays
        // visible; the flag, not a negative story, ends this particle.
        if (storyNum <= 0) { //if the particle hit the ground
            animationTimer += delta;
            if (animation.isAnimationFinished(animationTimer)) {
                disappeared = true;
            }
            storyNum = 0;
        } else if (storyNum > 0 && storyNum < 2) {
            // With speed 10 the shift equals the elapsed timer, e.g. 0.5 seconds after spawning x
            // sits 0.5 below originX.
            this.x = originX - speed * timer / 10;
        }
    }

    @Override
    public void render(SpriteBatchWrapper batch, float xPos, float yPos) {
        if (storyNum >= 0 && !disappeared && region != null) {
            float x = this.x + xPos;
            float y = this.y + yPos;

            // Same isometric projection as the base class, snapped to a 1/32 grid.
            float screenX = MathUtils.floor((x / 2f + y / 2f - ((float) region.getRegionWidth()) / 64f) * 32f) / 32f;
            float screenY = MathUtils.floor((y / 4f - x / 4f + storyNum * 9f / 8f) * 32f) / 32f + 0.25f;

            // Tile row of the drawn position, compared below with the row of the floored origin at
            // the floored story, which is computed without the 0.25 offset.
            int tileY = MathUtils.floor(screenY * 2f + screenX) - 1;
            int tileX = MathUtils.floor(screenX - screenY * 2f);

            float tmpX = MathUtils.floor(originX) + xPos;
            float tmpY = MathUtils.floor(originY) + yPos;

            float tmpScreenX = MathUtils.floor((tmpX / 2f + tmpY / 2f - ((float) region.getRegionWidth()) / 64f) * 32f) / 32f;
            float tmpScreenY = MathUtils.floor((tmpY / 4f - tmpX / 4f + MathUtils.floor(storyNum) * 9f / 8f) * 32f) / 32f;

            int tmpTileY = MathUtils.floor(tmpScreenY * 2f + tmpScreenX) - 1;
            int tmpTileX = MathUtils.floor(tmpScreenX - tmpScreenY * 2f);

            // The drop is drawn only once its row lies beyond the row of its starting tile.
            if (tileY > tmpTileY) {
                if (animationTimer == 0) {
                    batch.draw(region, screenX, screenY, ((float) region.getRegionWidth() / 32f), ((float) region.getRegionHeight() / 32f));
                } else {
                    // Non-looping key frame; its size still comes from region, so splash frames
                    // are drawn at the drop image's dimensions.
                    batch.draw(animation.getKeyFrame(animationTimer, false), screenX, screenY, ((float) region.getRegionWidth() / 32f), ((float) region.getRegionHeight() / 32f));
                }
            }
        }
    }

    @Override
    public void dispose() {
        disappeared = true;
    }

    @Override
    public boolean disappeared() {
        return disappeared;
    }

    @Override
    public void read(Kryo kryo, Input input) {
        super.read(kryo, input);
        // Read after the base fields, in the same order write uses; the animation is not stored.
        animationTimer = input.readFloat();
        disappeared = input.readBoolean();
    }

    @Override
    public void write(Kryo kryo, Output output) {
        super.write(kryo, output);
        output.writeFloat(animationTimer);
        output.writeBoolean(disappeared);
    }

    @Override
    public void reset() {
        super.reset();
        animation = null;
        animationTimer = 0;
        // A pooled instance starts out flagged as gone until init clears the flag.
        disappeared = true;
    }
}
