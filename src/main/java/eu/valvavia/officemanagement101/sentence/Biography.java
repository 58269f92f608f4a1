/*
 * Holds an ordered list of sentences, renders them as one text joined by single spaces, and saves
 * or restores them with Kryo as a count followed by each sentence.
 */
package eu.valvavia.officemanagement101.sentence;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class Biography implements KryoSerializable {
  private Array<Sentence> sentences;

  public Biography() {
  }

  public Biography(Array<Sentence> sentences) {
    this.sentences = sentences;
  }

  public String toString() {
    String text = "";
    int i = 0;
    // Iterates over a copy; the counter puts a space before every sentence but the first, so three
    // sentences give "A B C".
    for (Sentence sentence : new SnapshotArray<Sentence>(sentences)) {
      if (i > 0) {
        text += " ";
      }
      text += sentence.toString();
      i++;
    }

    return text;
  }

  @Override
  public void write(Kryo kryo, Output output) {
    if (sentences != null) {
      output.writeInt(sentences.size);

      for (Sentence sentence : new SnapshotArray<Sentence>(sentences)) {
        kryo.writeObject(output, sentence);
      }
    } else {
      // A null list is written as count zero, so reading it back yields an empty list rather than
      // null.
      output.writeInt(0);
    }
  }

  @Override
  public void read(Kryo kryo, Input input) {
    int size = input.readInt();
    sentences = new Array<Sentence>(Sentence.class);
    for (int i = 0; i < size; i++) {
      sentences.add(kryo.readObject(input, Sentence.class));
    }
  }
}
