/*
 * Represents one sentence as an ordered list of parts with an optional leading name or prefix key,
 * and renders it by passing keys and the assembled text to T.get. Kryo saving writes name, prefix,
 * part count and parts in the order read expects.
 */
package eu.valvavia.officemanagement101.sentence;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import eu.valvavia.officemanagement101.i18n.T;
import eu.valvavia.officemanagement101.saving.SaveLoad;

public class Sentence implements KryoSerializable {
  private String name;
  private String prefix;
  private Array<SentencePart> parts;

  public Sentence() {
    this(new Array<SentencePart>(SentencePart.class));
  }

  public Sentence(Array<SentencePart> parts) {
    this.parts = parts;
    
    this.name = "";
    this.prefix = "";
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public void addPart(SentencePart part) {
    parts.add(part);
  }
  
  public Array<SentencePart> getParts() { 
    return parts;
  }

  public String toString() {
    String text = "";

    if (parts.size == 0) {
      return text;
    }
    
    // A name takes precedence over a prefix; when both are empty the sentence starts directly with
    // its first part.
    if (!"".equals(name)) {
      text += name;
    } else if (!"".equals(prefix)) {
      text += T.get(prefix);
    }

    // The lone part, like the first part in the loop below, uses its upcase key at the very start
    // and its downcase key after a name or prefix, joined by a space.
    if (parts.size == 1) {
      if ("".equals(text)) {
        text += T.get(parts.first().get());
      } else {
        text += " " + T.get(parts.first().getDowncase());
      }
    } else {
      int i = 0;
      for (SentencePart part : new SnapshotArray<SentencePart>(parts)) {
        if (i == 0) {
          if ("".equals(text)) {
            text += T.get(part.get());
          } else {
            text += " " + T.get(part.getDowncase());
          }
        } else {
          // Each later part is merged by passing the text so far and the part's downcase result as
          // the two arguments of the delimiter key, so a third part wraps the result built from
          // the second.
          text = T.get("BIOGRAPHY_SENTENCE_DELIMITER_1", new Object[] { text, T.get(part.getDowncase()) });
        }
        i++;
      }
    }

    text = text + T.get("BIOGRAPHY_SENTENCE_END");

    return text;
  }

  @Override
  public void write(Kryo kryo, Output output) {
    // Name and prefix
    output.writeString(name);
    output.writeString(prefix);

    // Parts
    if (parts != null) {
      output.writeInt(parts.size);

      for (SentencePart sentencePart : new SnapshotArray<SentencePart>(parts)) {
        kryo.writeObject(output, sentencePart);
      }
    } else {
      output.writeInt(0);
    }
  }
  
  @Override
  public void read(Kryo kryo, Input input) {
    // Name and prefix
    this.name = input.readString();
    this.prefix = input.readString();

    // Parts
    int size = input.readInt();
    this.parts = new Array<SentencePart>(SentencePart.class);
    for (int i = 0; i < size; i++) {
      this.parts.add(kryo.readObject(input, SentencePart.class));
    }
    
    // Saves whose version is below 1240 hold one extra byte after the parts, which is read and
    // dropped to keep the stream aligned.
    if (SaveLoad.getVersion() < 1240) {
      input.readByte();
    }
  }
}
