/*
 * Single-selection list keyed by objects: each entry is a table holding an optional radio image
 * and the caller's actor, and clicking the entry selects its object. An ordered map keeps
 * insertion order, which selectPrevious, selectNext and removeObject walk to find neighbors.
 * setSelected moves the selected background and radio drawable from the old entry to the new one
 * and fires a non-bubbling ChangeEvent. Hovering changes the background only of entries that are
 * not selected.
 */
package eu.valvavia.officemanagement101.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.OrderedMap;
import com.badlogic.gdx.utils.Pools;

public class RadioListTable<E> extends Table
{
	/**
	 * Keys are matched by equals, and insertion order is kept; putting an equal object again
	 * replaces its mapped table.
	 */
	private OrderedMap<E, Table> objects;
	
	/**
	 * A default selection may name an object before its entry exists; addEntry then marks that
	 * entry as selected when an equal object is added.
	 */
	private E selectedObject;
	private Table selectedEntryTable;

	private boolean withRadioButton;

	public RadioListTable() {
		this(null);
	}

	public RadioListTable(E defaultSelection) {
		this(defaultSelection, true);
	}

	public RadioListTable(boolean withRadioButton) {
		this(null, withRadioButton);
	}

	public RadioListTable(E defaultSelection, boolean withRadioButton) {
		super(eu.valvavia.officemanagement101.skin.UiSkin.skin);
		objects = new OrderedMap<E, Table>();
		
		selectedObject = defaultSelection;
		selectedEntryTable = null;
		
		this.withRadioButton = withRadioButton;
	}

	public Cell<Table> addEntry(final E object, Actor actor) {
		return addEntry(object, actor, true);
	}

	public Cell<Table> addEntry(final E object, Actor actor, boolean setSelectionIfNone) {
		
		// A null object or actor adds nothing and returns null.
		if(object == null || actor == null) return null;
		
		final Table entryTable = new Table(eu.valvavia.officemanagement101.skin.UiSkin.skin);
		
		objects.put(object, entryTable);

		// The first entry added becomes selected when nothing is selected yet; no change event
		// fires here.
		if(setSelectionIfNone && selectedObject == null) {
			selectedObject = object;
			selectedEntryTable = entryTable;
		}

		entryTable.setBackground(object.equals(selectedObject) ? "title_entry_selected_bg" : "title_entry_bg");

		// This also picks up a default selection passed to the constructor.
		if(object.equals(selectedObject))
			selectedEntryTable = entryTable;
			
		entryTable.setTouchable(Touchable.enabled);
		entryTable.row();
		if(withRadioButton) {
			Image entryRadioImage = new Image(eu.valvavia.officemanagement101.skin.UiSkin.skin, object.equals(selectedObject) ? "title_radio_button_selected" : "title_radio_button");
			// The name lets setSelected find this image with findActor.
			entryRadioImage.setName("radioImage");
			entryTable.add(entryRadioImage).spaceRight(4f).top().padTop(5f).padLeft(1f);
		}
		entryTable.add(actor).expandX().fillX();

		entryTable.addListener(new eu.valvavia.officemanagement101.cursor.CursorClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				setSelected(object);
				event.handle();
			}
			@Override
			public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
				super.enter(event, x, y, pointer, fromActor);
				// When nothing is selected, the comparison with the non-null object is false, so
				// the hover background is used.
				if(selectedObject != null)
					entryTable.setBackground(selectedObject.equals(object) ? "title_entry_selected_bg" : "title_entry_hover_bg");
				else
					entryTable.setBackground(selectedObject == object ? "title_entry_selected_bg" : "title_entry_hover_bg");
				event.handle();
			}
			@Override
			public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
				super.exit(event, x, y, pointer, toActor);
				if(selectedObject != null)
					entryTable.setBackground(selectedObject.equals(object) ? "title_entry_selected_bg" : "title_entry_bg");
				else
					entryTable.setBackground(selectedObject == object ? "title_entry_selected_bg" : "title_entry_bg");
				event.handle();
			}
		});
		
		// The returned cell lets the caller lay out the entry, for example by calling row().
		return add(entryTable);
	}

	public E getSelected() {
		return selectedObject;
	}

	/**
	 * Returns false only for a non-null object that is not in the map; null clears the selection.
	 * Both success paths fire a change event, even when the same object is selected again.
	 */
	public boolean setSelected(E object) {
		if(object == null) {
			Image entryRadioImage = null;
			if(selectedEntryTable != null) {
				selectedEntryTable.setBackground("title_entry_bg");
				entryRadioImage = (Image)selectedEntryTable.findActor("radioImage");
				if(entryRadioImage != null) {
					entryRadioImage.setDrawable(eu.valvavia.officemanagement101.skin.UiSkin.skin, "title_radio_button");
				}
			}
			selectedObject = null;
			selectedEntryTable = null;		
			fireStateChanged();
			return true;
		} else if(objects.containsKey(object)) {
			Image entryRadioImage = null;
			if(selectedEntryTable != null) {
				selectedEntryTable.setBackground("title_entry_bg");
				entryRadioImage = (Image)selectedEntryTable.findActor("radioImage");
				if(entryRadioImage != null) {
					entryRadioImage.setDrawable(eu.valvavia.officemanagement101.skin.UiSkin.skin, "title_radio_button");
				}
			}
			selectedObject = object;
			selectedEntryTable = objects.get(object);
			selectedEntryTable.setBackground("title_entry_selected_bg");
			entryRadioImage = (Image)selectedEntryTable.findActor("radioImage");
			if(entryRadioImage != null) {
				entryRadioImage.setDrawable(eu.valvavia.officemanagement101.skin.UiSkin.skin, "title_radio_button_selected");
			}
			
			fireStateChanged();
			return true;
		}
		return false;
	}

	public boolean deselect() {
		return setSelected(null);
	}

	/**
	 * Moves the selection to the next entry, otherwise to the previous one, otherwise to none,
	 * e.g. with A, B and C and B selected, C is selected; with C selected, B is. Each move fires a
	 * change event before the entry is removed.
	 */
	public boolean removeObject(E object) {
		if(object == null) return false;
		if(objects.containsKey(object)) {
			// select previous or next object
			if(object.equals(selectedObject)) {
				boolean objectFound = false;
				E previousObject = null;
				E nextObject = null;
				// The key after the selected one is taken, then the loop breaks; if the selected
				// key is last, nextObject stays null.
				for(E objectKey: objects.orderedKeys()) {
					nextObject = objectKey;
					if(objectFound) {
						break;
					}
					if(objectKey.equals(selectedObject)) {
						objectFound = true;
						nextObject = null;
					} else if(!objectFound) {
						previousObject = objectKey;
					}
				}
				if(nextObject != null) {
					setSelected(nextObject);
				} else if(previousObject != null) {
					setSelected(previousObject);
				} else {
					setSelected(null);
				}
			}
				
			// The entry leaves the layout and loses its children before the map drops it.
			removeActor(objects.get(object));
			objects.get(object).clear();
			objects.remove(object);
			return true;
		}
		return false;
	}

	public boolean selectPrevious() {
		boolean objectFound = false;
		E previousObject = null;
		for(E objectKey: objects.orderedKeys()) {
			// When nothing is selected, no key equals null, so objectFound stays false and the
			// method returns false.
			if(objectKey.equals(selectedObject)) {
				objectFound = true;
			} else if(!objectFound) {
				previousObject = objectKey;
			}
		}
		// Fails when the selected entry is first, since previousObject is then still null.
		if(objectFound && previousObject != null) {
			setSelected(previousObject);
			return true;
		}
		return false;
	}

	public boolean selectNext() {
		boolean objectFound = false;
		E nextObject = null;
		// The loop breaks on the key right after the selected one; when the selected entry is
		// last, nextObject ends as null.
		for(E objectKey: objects.orderedKeys()) {
			nextObject = objectKey;
			if(objectFound) {
				break;
			} else if(objectKey.equals(selectedObject)) {
				objectFound = true;
				nextObject = null;
			}
		}
		if(objectFound && nextObject != null) {
			setSelected(nextObject);
			return true;
		}
		return false;
	}

	public Table getEntryTable(E object) {
		// Returns null for objects that have no entry.
		return objects.get(object, null);
	}

	public Table getSelectedEntryTable() {
		if(selectedObject != null)
			return getEntryTable(selectedObject);
		return null;
	}

	public int getObjectCount() {
		return objects.size;
	}

	protected void fireStateChanged () {
		// The event comes from a pool and does not bubble, so only this table's listeners see it.
		// It is freed right after firing, so listeners must not keep a reference to it.
		ChangeListener.ChangeEvent changeEvent = Pools.obtain(ChangeListener.ChangeEvent.class);
		changeEvent.setBubbles(false);
		fire(changeEvent);
		Pools.free(changeEvent);
	}

}
