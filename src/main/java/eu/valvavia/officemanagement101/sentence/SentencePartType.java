/*
 * Describes a sentence part type by its id and the ids of types whose parts may join its parts in
 * one sentence.
 */
package eu.valvavia.officemanagement101.sentence;

import com.badlogic.gdx.utils.Array;

public class SentencePartType {
  private String id;
  private Array<String> combinableTypes;
  
  public SentencePartType(String id) {
    this.id = id;
    this.combinableTypes = new Array<String>(String.class);
  }
  
  public String getId() {
    return id;
  }
  
  public boolean isCombinable(String id) {
    // Matching uses equals, not identity.
    if (this.combinableTypes.contains(id, false)) {
      return true;
    }
    return false;
  }
  
  public void setCombinableTypes(Array<String> types) {
    this.combinableTypes = types;
  }
  
  public void addCombinableType(String id) {
    // Skips duplicates; setCombinableTypes replaces the list without this check.
    if (!this.combinableTypes.contains(id, false)) {
      this.combinableTypes.add(id);
    }
  }
  
  public Array<String> getCombinableTypes() {
    return this.combinableTypes;
  }
}
