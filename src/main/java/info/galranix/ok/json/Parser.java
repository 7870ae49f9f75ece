/*
 * Turns JSON text into plain Java values. Objects become HashMaps keyed by member name and arrays
 * become ArrayLists. Leaves become String, Boolean, a Number from stringToNumber, or null. The
 * entry points peek the first token and hand an opened object to walk or an opened array to
 * walkArray. These recurse into each other for nested containers over one shared JsonReader, so
 * each call must leave the reader just past the value it consumed. IOException and
 * JsonDataException from the reader are logged through Logger and become null values or skipped
 * tokens instead of propagating.
 */
package info.galranix.ok.json;

import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import okio.Buffer;
import okio.BufferedSource;

/**
 * JSON parser
 */
public final class Parser {

  /**
   * Parses a JSON string and converts it to a map or list of primitives (String, Boolean, Number)
   *
   * @param json The JSON String
   */
  @Nullable
  public static <T> T parse(@Nullable final String json) {
    // A null string gives null without creating a reader.
    if (json == null) {
      return null;
    }
    // Copies the text into an in-memory okio Buffer so the BufferedSource overload does the
    // parsing; the finally releases the buffer even when parsing returns early.
    Buffer buffer = new Buffer();
    try {
      return parse(buffer.writeUtf8(json));
    }
    finally {
      buffer.close();
    }
  }

  /**
   * The caller chooses T, so the cast is unchecked. The result is a Map<String,Object> for a
   * top-level object or a List<Object> for a top-level array, and assigning it to any other type
   * fails with ClassCastException at the call site.
   */
  @SuppressWarnings("unchecked")
  @Nullable
  public static <T> T parse(@Nullable final BufferedSource bufferedSource) {
    if (bufferedSource == null) {
      return null;
    }
    JsonReader reader = JsonReader.of(bufferedSource);
    try {
      // Peeks without consuming, so the matching begin call below still has the opening bracket to
      // read; null here means the peek failed with an IOException.
      JsonReader.Token token = nextToken(reader);
      if (token == null) {
        return null;
      }
      switch (token) {
        case BEGIN_OBJECT:
          try {
            reader.beginObject();
          }
          catch (IOException e) {
            Logger.log(e);
            return null;
          }
          catch (JsonDataException e) {
            Logger.log(e);
            return null;
          }
          // walk expects the reader to be inside the object already, which is why beginObject
          // comes first.
          return (T)walk(reader, new HashMap<String, Object>());
        case BEGIN_ARRAY:
          try {
            reader.beginArray();
          }
          catch (IOException e) {
            Logger.log(e);
            return null;
          }
          catch (JsonDataException e) {
            Logger.log(e);
            return null;
          }
          return (T)walkArray(reader, new ArrayList<>());
        // A top-level scalar such as 42 or true yields null, not the value.
        default:
          return null;
      }
    }
    finally {
      // The reader is closed on every path, including the early returns, and a failure while
      // closing is dropped so it cannot replace the result.
      try {
        reader.close();
      }
      catch (IOException ignored) {
      }
    }
  }

  private Parser() {
  }

  /**
   * Only IOException is caught here; a null return makes the walking loops stop and return what
   * they have collected.
   */
  @Nullable
  private static JsonReader.Token nextToken(final JsonReader reader) {
    try {
      return reader.peek();
    }
    catch (IOException e) {
      Logger.log(e);
      return null;
    }
  }

  /**
   * On a NUMBER token Moshi's nextString returns the literal text, so the type is chosen from the
   * digits as written rather than from a double.
   */
  private static Number nextNumber(final JsonReader reader) throws IOException, JsonDataException {
    return stringToNumber(reader.nextString());
  }

  /**
   * Picks the narrowest type from the text alone: a '.' or an exponent ('e' or 'E') gives Double,
   * otherwise Integer when the value fits in 32 bits, Long when it fits in 64 and BigInteger when
   * it does not. Integer.valueOf is only called where the length and leading digit guarantee the
   * value fits, so it cannot overflow.
   */
  static Number stringToNumber(final String jsonString) {
    if (jsonString.indexOf('.') == -1 && jsonString.indexOf('e') == -1
        && jsonString.indexOf('E') == -1) {
      int length = jsonString.length();
      // Up to 9 characters, e.g. "999999999" or "-99999999", cannot exceed Integer.MAX_VALUE
      // 2147483647.
      if (length < 10) {
        return Integer.valueOf(jsonString);
      }
      else if (length > 11) {
        // 12 characters or more go to Long, and "9223372036854775808", one past Long.MAX_VALUE,
        // falls through to BigInteger.
        try {
          return Long.valueOf(jsonString);
        }
        catch (NumberFormatException e) {
          // Beyond the long range: BigInteger keeps every digit.
          return new BigInteger(jsonString);
        }
      }
      else if (length == 10) {
        // A leading minus leaves 9 digits, at most -999999999 in magnitude, which fits an int.
        boolean minus = jsonString.indexOf('-') == 0;
        if (minus) {
          return Integer.valueOf(jsonString);
        }
        char char0 = jsonString.charAt(0);
        // Ten digits starting with '1' are at most 1999999999, below 2147483647.
        if (char0 == '1') {
          return Integer.valueOf(jsonString);
        }
        // A first digit from '3' to '9' means at least 3000000000, past int range.
        if (char0 > '2') {
          return Long.valueOf(jsonString);
        }
        // The remaining case, mainly a leading '2', is decided by value: "2147483647" becomes
        // Integer, "2147483648" stays Long.
        Long l = Long.valueOf(jsonString);
        if (l > Integer.MAX_VALUE) {
          return l;
        }
        return l.intValue();
      }
      else {
        // Eleven characters without a minus are eleven digits, at least 10000000000 when the first
        // digit is not zero, so Long.
        boolean minus = jsonString.indexOf('-') == 0;
        if (!minus) {
          return Long.valueOf(jsonString);
        }
        // With a minus, ten digits follow, and the first-digit test is applied at index 1:
        // "-1999999999" is Integer, "-3000000000" is Long.
        char char1 = jsonString.charAt(1);
        if (char1 == '1') {
          return Integer.valueOf(jsonString);
        }
        if (char1 > '2') {
          return Long.valueOf(jsonString);
        }
        // "-2147483648" equals Integer.MIN_VALUE and becomes Integer, while "-2147483649" stays
        // Long.
        Long l = Long.valueOf(jsonString);
        if (l < Integer.MIN_VALUE) {
          return l;
        }
        return l.intValue();
      }
    }
    else {
      // Any '.', 'e' or 'E' gives Double, so "1.0" and "1e3" are Doubles even though their values
      // are whole.
      return Double.valueOf(jsonString);
    }
  }

  /**
   * Reads the members of an object whose opening brace is already consumed, up to END_OBJECT,
   * which it also consumes. A repeated name overwrites the earlier value because map.put is used.
   * If nextToken returns null, the partly filled map is returned.
   */
  private static Map<String,Object> walk(final JsonReader reader, Map<String,Object> map) {
    JsonReader.Token token;
    while ((token = nextToken(reader)) != null) {
      switch (token) {
        case END_OBJECT:
          try {
            reader.endObject();
            return map;
          }
          catch (IOException e) {
            Logger.log(e);
          }
          catch (JsonDataException e) {
            Logger.log(e);
          }
          break;
        // Each name is followed by its value, which the three-argument walk reads and stores under
        // that name.
        case NAME:
          String name;
          try {
            name = reader.nextName();
          }
          catch (IOException e) {
            Logger.log(e);
            // When reading a name fails, nothing is stored and the loop peeks again.
            continue;
          }
          catch (JsonDataException e) {
            Logger.log(e);
            continue;
          }
          walk(reader, map, name);
          break;
        // Any other token is skipped so the loop can move past it.
        default:
          try {
            reader.skipValue();
          }
          catch (IOException e) {
            Logger.log(e);
          }
          catch (JsonDataException e) {
            Logger.log(e);
          }
          break;
      }
    }
    return map;
  }

  /**
   * Reads one value and stores it under name. A nested container is opened here and filled by walk
   * or walkArray, which consume its closing bracket.
   */
  private static void walk(final JsonReader reader, Map<String,Object> map, final String name) {
    JsonReader.Token token = nextToken(reader);
    if (token == null) {
      return;
    }
    switch (token) {
      case NULL:
        try {
          reader.nextNull();
        }
        catch (IOException e) {
          Logger.log(e);
        }
        catch (JsonDataException e) {
          Logger.log(e);
        }
        // A JSON null still creates the key, so containsKey is true while get returns null.
        map.put(name, null);
        break;
      case BEGIN_OBJECT:
        try {
          reader.beginObject();
        }
        catch (IOException e) {
          Logger.log(e);
          // If a nested container cannot be opened, the key maps to null instead of being dropped.
          map.put(name, null);
          break;
        }
        catch (JsonDataException e) {
          Logger.log(e);
          map.put(name, null);
          break;
        }
        map.put(name, walk(reader, new HashMap<String,Object>()));
        break;
      case BEGIN_ARRAY:
        try {
          reader.beginArray();
        }
        catch (IOException e) {
          Logger.log(e);
          map.put(name, null);
          break;
        }
        catch (JsonDataException e) {
          Logger.log(e);
          map.put(name, null);
          break;
        }
        map.put(name, walkArray(reader, new ArrayList<>()));
        break;
      case BOOLEAN:
        try {
          map.put(name, reader.nextBoolean());
        }
        catch (IOException e) {
          Logger.log(e);
          map.put(name, null);
        }
        catch (JsonDataException e) {
          Logger.log(e);
          map.put(name, null);
        }
        break;
      case NUMBER:
        try {
          map.put(name, nextNumber(reader));
        }
        catch (IOException e) {
          Logger.log(e);
          map.put(name, null);
        }
        catch (JsonDataException e) {
          Logger.log(e);
          map.put(name, null);
        }
        break;
      case STRING:
        try {
          map.put(name, reader.nextString());
        }
        catch (IOException e) {
          Logger.log(e);
          map.put(name, null);
        }
        catch (JsonDataException e) {
          Logger.log(e);
          map.put(name, null);
        }
        break;
      // Any other token adds no entry for name.
      default:
        break;
    }
  }

  /**
   * Array counterpart of walk: appends elements in document order until END_ARRAY, which it
   * consumes before returning; if nextToken returns null the partial list is returned.
   */
  private static List<Object> walkArray(final JsonReader reader, List<Object> list) {
    JsonReader.Token token;
    while ((token = nextToken(reader)) != null) {
      switch (token) {
        case BEGIN_OBJECT:
          try {
            reader.beginObject();
          }
          catch (IOException e) {
            Logger.log(e);
            // A failed element still adds null, so later elements keep their indexes.
            list.add(null);
            continue;
          }
          catch (JsonDataException e) {
            Logger.log(e);
            list.add(null);
            continue;
          }
          list.add(walk(reader, new HashMap<String,Object>()));
          break;
        case BEGIN_ARRAY:
          try {
            reader.beginArray();
          }
          catch (IOException e) {
            Logger.log(e);
            list.add(null);
            continue;
          }
          catch (JsonDataException e) {
            Logger.log(e);
            list.add(null);
            continue;
          }
          list.add(walkArray(reader, new ArrayList<>()));
          break;
        case END_ARRAY:
          try {
            reader.endArray();
            return list;
          }
          catch (IOException e) {
            Logger.log(e);
          }
          catch (JsonDataException e) {
            Logger.log(e);
          }
          break;
        case BOOLEAN:
          try {
            list.add(reader.nextBoolean());
          }
          catch (IOException e) {
            Logger.log(e);
            list.add(null);
          }
          catch (JsonDataException e) {
            Logger.log(e);
            list.add(null);
          }
          break;
        case NUMBER:
          try {
            list.add(nextNumber(reader));
          }
          catch (IOException e) {
            Logger.log(e);
            list.add(null);
          }
          catch (JsonDataException e) {
            Logger.log(e);
            list.add(null);
          }
          break;
        case STRING:
          try {
            list.add(reader.nextString());
          }
          catch (IOException e) {
            Logger.log(e);
            list.add(null);
          }
          catch (JsonDataException e) {
            Logger.log(e);
            list.add(null);
          }
          break;
        case NULL:
          try {
            reader.nextNull();
          }
          catch (IOException e) {
            Logger.log(e);
          }
          catch (JsonDataException e) {
            Logger.log(e);
          }
          // A JSON null becomes a null entry and takes a position like any other element.
          list.add(null);
          break;
        default:
          try {
            reader.skipValue();
          }
          catch (IOException e) {
            Logger.log(e);
          }
          catch (JsonDataException e) {
            Logger.log(e);
          }
          break;
      }
    }
    return list;
  }

}
