package eu.valvavia.officemanagement101.particles;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

import eu.valvavia.officemanagement101.cache.SpriteBatchWrapper;

/**
 * Interface for a particle.
 *
 */
public interface Particle {
    /**
     * Set region to render.
     * @param region Region to draw.
     */
    void setRegion(TextureRegion region);
    /**
     * Update particle.
     * @param delta Time since last update.
     */
    void update(float delta);

    /**
     * Render particle.
     * @param batch Batch to draw region to.
     * @param xPos Particle position in x offset.
     * @param yPos Particle position in y offset.
     */
    void render(SpriteBatchWrapper batch, float xPos, float yPos);

    /**
     *
     * @return Particle x.
     */
    float getX();

    /***
     *
     * @return Particle y.
     */
    float getY();

    /**
     *
     * @return Particle story number.
     */
    float getStoryNum();

    /**
     * To check if particle is not to be drawn anymore. (Has completed given trip).
     * @return Has particle completed given trip.
     */
    boolean disappeared();

    /**
     * Dispose texture and other unnecessary data.
     */
    void dispose();
}
