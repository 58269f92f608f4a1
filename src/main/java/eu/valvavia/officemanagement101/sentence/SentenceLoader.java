/*
 * Reads a JSON file whose top-level entries each name a sentence part type, recording each type
 * once with its combinable types and collecting its parts under the type id. Callers then list
 * type ids, look up a type by id, or draw a random part of a type.
 */
package eu.valvavia.officemanagement101.sentence;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.esotericsoftware.kryo.util.ObjectMap;

import eu.valvavia.officemanagement101.file.FileManager;

import java.util.Iterator;

public class SentenceLoader {
  public JsonValue json;
  public Array<SentencePartType> types;
  public ObjectMap<String, Array<SentencePart>> sentenceParts;

  public SentenceLoader() {
    this.types = new Array<SentencePartType>(SentencePartType.class);
    this.sentenceParts = new ObjectMap<String, Array<SentencePart>>();
  }

  public void load(String path) {
    JsonReader reader = new JsonReader();
    this.json = reader.parse(FileManager.getFileHandle(path));

    for (JsonValue object : json) {
      String objectId = object.name();

      // Linear search by id; a type already known from an earlier load keeps its original
      // combinable list.
      boolean foundType = false;
      for (SentencePartType type : types) {
        if (type.getId().equals(objectId)) {
          foundType = true;

          break;
        }
      }
      
      // Reuses the part list stored for this id or starts an empty one, so repeated ids add to the
      // same list; it is stored back below.
      Array<SentencePart> parts = sentenceParts.get(objectId, new Array<SentencePart>(SentencePart.class));

      if (!foundType) {
        SentencePartType type = new SentencePartType(objectId);

        if (object.has("combinable_types")) {
          for (String combinableId : object.get("combinable_types").asStringArray()) {
            type.addCombinableType(combinableId);
          }
        }

        types.add(type);
      }

      if (object.has("sentences")) {
        Iterator<JsonValue> itr = object.get("sentences").iterator();
        while (itr.hasNext()) {
          JsonValue elem = itr.next();

          // A missing upcase gives "", and a missing downcase falls back to the upcase text, so
          // {"upcase":"A"} yields a part with "A" for both.
          String maleText = elem.getString("upcase", "");

          SentencePart part = new SentencePart(objectId, maleText, elem.getString("downcase", maleText));
          parts.add(part);
        }
      }
      
      sentenceParts.put(objectId, parts);
    }
  }
  
  public Array<String> getTypeIds() {
    // Returns a new array on each call, so callers may reorder it freely.
    Array<String> array = new Array<String>(String.class);
    
    for (SentencePartType type : types) {
      array.add(type.getId());
    }

    return array;
  }

  public Array<SentencePartType> getTypes() {
    return types;
  }

  public SentencePartType getType(String id) {
    for (SentencePartType type : types) {
      if (type.getId().equals(id)) {
        return type;
      }
    }

    return null;
  }

  public Array<SentencePart> getParts(String type) {
    return sentenceParts.get(type, new Array<SentencePart>(SentencePart.class));
  }
  
  /**
   * Returns null when the type is unknown or has no parts; otherwise picks an index uniformly from
   * 0 to size - 1.
   */
  public SentencePart getRandomPart(String type) {
    Array<SentencePart> array = sentenceParts.get(type, new Array<SentencePart>(SentencePart.class));
    
    if (array.size > 0) {
      int index = MathUtils.random(0, array.size - 1);
      return array.get(index);
    }
    
    return null;
  }
}
