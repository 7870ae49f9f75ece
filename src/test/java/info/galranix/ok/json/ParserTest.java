/*
 * Checks that Parser turns a JSON object or array from a string or an Okio source into nested
 * Maps, Lists and boxed scalars. It also checks that numbers get the narrowest fitting type, that
 * input without a top-level container gives null, and that malformed input gives back what was
 * read before the error.
 */
package info.galranix.ok.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

import org.junit.Test;

public class ParserTest {

  /**
   * Covers every value kind once: string, boolean, null, whole and fractional numbers, a nested
   * object, and an array that holds an empty object.
   */
  private static final String JSON =
      "{\"s\":\"x\",\"t\":true,\"n\":null,\"i\":7,\"d\":2.5,\"o\":{\"a\":[1,false,null,\"y\",{}]}}";

  @Test
  public void parsesString() {
    assertEquals(expected(), Parser.parse(JSON));
  }

  @Test
  public void parsesAndClosesSource() {
    // A one-element array, so the anonymous source can record that it was closed.
    final boolean[] closed = {false};
    BufferedSource source = Okio.buffer(new ForwardingSource(new Buffer().writeUtf8(JSON)) {
      @Override
      public void close() throws IOException {
        closed[0] = true;
        super.close();
      }
    });
    assertEquals(expected(), Parser.parse(source));
    assertTrue(closed[0]);
  }

  @Test
  public void choosesNumberType() {
    // 2147483648 is one past Integer.MAX_VALUE, so it becomes a Long. 12345678901234567890 is
    // above Long.MAX_VALUE, so it becomes a BigInteger. Any fraction or exponent, as in 1e5, gives
    // a Double.
    List<Object> list = Parser.parse(
        "[2147483647,2147483648,-2147483648,-2147483649,1.5,1e5,2E-3,12345678901,"
        + "12345678901234567890]");
    assertEquals(Arrays.<Object>asList(2147483647, 2147483648L, -2147483648, -2147483649L, 1.5,
        100000.0, 0.002, 12345678901L, new BigInteger("12345678901234567890")), list);
  }

  @Test
  public void givesNullWithoutTopLevelContainer() {
    assertNull(Parser.parse((String)null));
    assertNull(Parser.parse((BufferedSource)null));
    assertNull(Parser.parse(""));
    assertNull(Parser.parse("5"));
    assertNull(Parser.parse("\"x\""));
  }

  /**
   * The truncated array keeps its finished elements 1 and 2. The key "b" has no value, so it is
   * dropped while "a" is kept.
   */
  @Test
  public void recoversPartialResult() {
    assertEquals(Collections.singletonMap("a", Arrays.asList(1, 2)), Parser.parse("{\"a\":[1,2"));
    assertEquals(Collections.singletonMap("a", 1), Parser.parse("{\"a\":1,\"b\":}"));
  }

  private static Map<String, Object> expected() {
    Map<String, Object> inner = new HashMap<>();
    inner.put("a", Arrays.asList(1, false, null, "y", new HashMap<String, Object>()));
    Map<String, Object> map = new HashMap<>();
    map.put("s", "x");
    map.put("t", true);
    map.put("n", null);
    map.put("i", 7);
    map.put("d", 2.5);
    map.put("o", inner);
    return map;
  }

}
