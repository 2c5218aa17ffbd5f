package galmetro.workflow.core;

import java.util.Map;
import java.util.TreeMap;

import galmetro.workflow.core.util.JsonConvert;

public final class DefiningParametersSerializer {
  private DefiningParametersSerializer() {
  }

  /**
   * JSON of the entries sorted by name, so the same entries give the same string whatever their order.
   */
  public static String serialize(Map<String, Object> parameters) {
    // TreeMap sorts keys by natural order; a null key makes this copy throw NullPointerException.
    return JsonConvert.serializeObject(new TreeMap<>(parameters));
  }
}
