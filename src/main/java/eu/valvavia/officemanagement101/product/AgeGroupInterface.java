/*
 * Contract shared by age groups: a display label and a color.
 */
package eu.valvavia.officemanagement101.product;

import com.badlogic.gdx.graphics.Color;

/**
 * Age group Interface
 */
public interface AgeGroupInterface {
	public String toString();

	public Color getColor();
}
