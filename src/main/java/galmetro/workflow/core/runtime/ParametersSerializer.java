package galmetro.workflow.core.runtime;

import galmetro.workflow.core.util.JsonConvert;

/**
 * A parameter value to its stored text and back: a String is stored as it is, any other value as
 * JSON, and null stays null.
 */
public final class ParametersSerializer {
  private ParametersSerializer() {
  }

  public static String serialize(Object value) {
    if (value == null || value instanceof String)
      return (String) value;
    return JsonConvert.serializeObject(value);
  }

  public static <T> T deserialize(String text, Class<T> type) {
    // type.cast(null) is null for any type; for a String type the text comes back unparsed, even
    // when it looks like JSON.
    if (text == null || type == String.class)
      return type.cast(text);
    return JsonConvert.deserializeObject(text, type);
  }
}
