/*
 * Stores one sentence fragment as a type id plus upcase and downcase text keys, and saves them
 * with Kryo in that order.
 */
package eu.valvavia.officemanagement101.sentence;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.saving.SaveLoad;

public class SentencePart implements KryoSerializable {
  private String typeId;
  private String text;
  private String textDowncase;

  public SentencePart() {
  }

  public SentencePart(String type, String maleText, String maleTextDowncase) {
    this.typeId = type;
    this.text = maleText;
    this.textDowncase = maleTextDowncase;
  }

  public String getTypeId() {
    return typeId;
  }
  
  public String get() {
    return text;
  }
  
  public String getDowncase() {
    return textDowncase;
  }

  @Override
  public void write(Kryo kryo, Output output) {
    output.writeString(typeId);
    output.writeString(text);
    output.writeString(textDowncase);
  }

  @Override
  public void read(Kryo kryo, Input input) {
    this.typeId = input.readString();
    this.text = input.readString();
    
    // Saves whose version is below 1240 carry an extra string after the upcase text; it is read
    // and discarded so the fields line up.
    if (SaveLoad.getVersion() < 1240) {
      input.readString();
    }
    
    this.textDowncase = input.readString();
    
    // A second extra string follows the downcase text in those saves and is discarded too.
    if (SaveLoad.getVersion() < 1240) {
      input.readString();
    }
  }
}
