/*
 * Holds furniture items in insertion order with an optional capacity, where zero means unlimited.
 * add and remove change the list. update and write each iterate over a fresh SnapshotArray copy of
 * it. Kryo saving writes the capacity, then the item count, then each item, and read rebuilds the
 * list in that same order.
 */
package eu.valvavia.officemanagement101.backpack;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.room.FurnitureItem;

/**
 * A Backpack is a collection of <tt>FurnitureItem</tt>s, which can always be carried around.
 * 
 * Items should not change their position/room/floor and should stay in the backpack until removed.
 * 
 */
public class Backpack implements KryoSerializable {

	/**
	 * Typed, ordered libGDX array, so items keep insertion order and get(index) returns them in
	 * the order they were added.
	 */
	private Array<FurnitureItem> slots;
	/**
	 * Capacity limit, where 0 means no limit; the constructor turns negative values into 0.
	 */
	private int maxSlots = 0;

	public Backpack() {
		this(0);
	}

	public Backpack(int maxSlots) {
		this.maxSlots = maxSlots;
		if (this.maxSlots < 0) {
			this.maxSlots = 0;
		}
		// Tests the raw argument, so a negative value falls to the unbounded branch just like 0; a
		// positive value preallocates exactly that many slots.
		if (maxSlots > 0) {
			slots = new Array<FurnitureItem>(true, maxSlots, FurnitureItem.class);
		} else {
			slots = new Array<FurnitureItem>(FurnitureItem.class);
		}
	}

	public boolean add(FurnitureItem furnitureItem) {
		if (furnitureItem == null) {
			return false;
		}
		// The full check applies only to a bounded backpack, for example with maxSlots 3 and 3
		// items the fourth add returns false.
		if ((slots.size >= maxSlots) && (maxSlots > 0)) {
			return false;
		}
		slots.add(furnitureItem);
		return true;
	}

	public boolean remove(FurnitureItem furnitureItem) {
		if (furnitureItem == null) {
			return false;
		}
		// Passing false compares with equals() rather than ==, removes only the first match and
		// returns false when nothing matched.
		return slots.removeValue(furnitureItem, false);
	}

	/**
	 * Callers get a new SnapshotArray built from the slots rather than the internal array.
	 */
	public SnapshotArray<FurnitureItem> getAll() {
		return new SnapshotArray<FurnitureItem>(slots);
	}

	public FurnitureItem get(int index) {
		// An index at or past the count gives null instead of an exception.
		if (slots.size > index) {
			return slots.get(index);
		} else {
			return null;
		}
	}

	public int getCount() {
		return slots.size;
	}

	public int getSize() {
		return maxSlots;
	}

	public void update(float delta) {
		// Iterates a copy so an item's update can add or remove backpack items without disturbing
		// the loop.
		for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(slots)) {
			furnitureItem.update(delta);
		}
	}

	@Override
	public void write(Kryo kryo, Output output) {
		output.writeInt(maxSlots);
		output.writeInt(slots.size);
		for (FurnitureItem furnitureItem : new SnapshotArray<FurnitureItem>(slots)) {
			kryo.writeObject(output, furnitureItem);
		}
	}

	@Override
	public void read(Kryo kryo, Input input) {
		// maxSlots is read back without the constructor's clamp.
		this.maxSlots = input.readInt();
		if (maxSlots > 0) {
			slots = new Array<FurnitureItem>(true, maxSlots, FurnitureItem.class);
		} else {
			slots = new Array<FurnitureItem>(FurnitureItem.class);
		}
		int arraySize = input.readInt();
		for (int i = 0; i < arraySize; i++) {
			FurnitureItem furnitureItem = kryo.readObject(input, FurnitureItem.class);
			slots.add(furnitureItem);
		}
	}

}
