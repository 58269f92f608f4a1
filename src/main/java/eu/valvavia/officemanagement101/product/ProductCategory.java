/*
 * Plain data holder for one product category: id, name key, description, base price, popularity,
 * icon index and the matching icon region. toString passes the stored name through T.get on every
 * call, so the shown text follows the current language.
 */
package eu.valvavia.officemanagement101.product;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

import eu.valvavia.officemanagement101.i18n.T;

/** Class used to store product category base data */
public class ProductCategory {
	public String id;
	public String name;
	public String description;
	public int basePrice;
	public int popularity;
	public int iconId;
	private TextureRegion textureRegion;

	public ProductCategory() {
	}

	public ProductCategory(String id, String name, String description, int basePrice, int popularity, int iconId,
			TextureRegion textureRegion) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.basePrice = basePrice;
		this.popularity = popularity;
		this.iconId = iconId;
		this.textureRegion = textureRegion;
	}

	/**
	 * Returns the region given to the full constructor; it is null after the no-argument
	 * constructor.
	 */
	public TextureRegion getThumbnail() {
		return textureRegion;
	}

	public String toString() {
		return T.get(name);
	}
}
