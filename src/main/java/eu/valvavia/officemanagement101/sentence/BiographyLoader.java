/*
 * Builds a random biography of one or two sentences for a name from parts held by a static
 * SentenceLoader that the constructor fills, so an instance must exist before getRandom is called.
 * Types are shuffled and each step draws a part of the next type, extending the current sentence
 * or starting a new one.
 */
package eu.valvavia.officemanagement101.sentence;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;

public final class BiographyLoader {
  private static SentenceLoader sentenceLoader;

  public BiographyLoader() {
    sentenceLoader = new SentenceLoader();
    sentenceLoader.load("data/presets/biography_sentences.json");
  }

  public static Biography getRandom(String name) {
    Array<Integer> prefixes = new Array<Integer>(Integer.class);
    
    String firstName = name;
    // Text before the first space is the first name; a name without spaces is used whole.
    if (name.contains(" ")) {
      firstName = name.substring(0, name.indexOf(" "));
    }
    
    Array<String> types = sentenceLoader.getTypeIds();
    // getTypeIds returns a new array, so shuffling it leaves the loader's own type order intact.
    types.shuffle();

    Array<Sentence> sentences = new Array<Sentence>(Sentence.class);
    int length = MathUtils.random(1, 2);

    Sentence sentence = new Sentence();
    SentencePart previousPart = null;
    for (int j = 0; j < length; j++) {
      SentencePart part = sentenceLoader.getRandomPart(types.get(j));

      if (part != null) {
        if (previousPart == null) {
          sentence = new Sentence();

          previousPart = part;
        } else {
          SentencePartType type = sentenceLoader.getType(previousPart.getTypeId());

          // If the first part's type lists this type as combinable, the part extends the sentence
          // already in the list; otherwise a new sentence starts.
          if (type.isCombinable(types.get(j))) {
            previousPart = null;
          } else {
            sentence = new Sentence();
            
            previousPart = part;
          }
        }

        sentence.addPart(part);
        
        if (j == 0) {
          // Of eleven equally likely values, 0 starts the first sentence with the first name and 1
          // with the full name; the rest add no name.
          int random = MathUtils.random(0, 10);
          if (random == 0) {
            sentence.setName(firstName);
          } else if (random == 1) {
            sentence.setName(name);
          }
        }
        
        // The identity check keeps a sentence that was extended by a combined part from being
        // added twice.
        if (!sentences.contains(sentence, true)) {
          if (j > 0) {
            // Only sentences after the first get a prefix: values 0 to 5 pick one of six keys, 6
            // to 10 give none, and a value already drawn is skipped.
            int prefix = MathUtils.random(0, 10);
            if (!prefixes.contains(prefix, false)) {
              prefixes.add(prefix);
              
              if (prefix == 0) {
                sentence.setPrefix("BIOGRAPHU_SENTENCE_PREFIX_1");
              } else if (prefix == 1) {
                sentence.setPrefix("BIOGRAPHU_SENTENCE_PREFIX_2");
              } else if (prefix == 2) {
                sentence.setPrefix("BIOGRAPHU_SENTENCE_PREFIX_3");
              } else if (prefix == 3) {
                sentence.setPrefix("BIOGRAPHU_SENTENCE_PREFIX_4");
              } else if (prefix == 4) {
                sentence.setPrefix("BIOGRAPHU_SENTENCE_PREFIX_5");
              } else if (prefix == 5) {
                sentence.setPrefix("BIOGRAPHU_SENTENCE_PREFIX_6");
              }
            }
          }

          sentences.add(sentence);
        }
      }
    }

    return new Biography(sentences);
  }
}
