/*
 * Jackson wrappers over one shared ObjectMapper with default settings; each turns the checked
 * JsonProcessingException into an UncheckedIOException, so callers need no throws clause.
 */
package galmetro.workflow.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;

public final class JsonConvert {
  /**
   * An ObjectMapper is safe to share across threads once configured, and nothing here reconfigures
   * it, so one instance serves every call.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private JsonConvert() {
  }

  public static String serializeObject(Object value) {
    try {
      return MAPPER.writeValueAsString(value);
    } catch (JsonProcessingException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static <T> T deserializeObject(String json, Class<T> cls) {
    try {
      return MAPPER.readValue(json, cls);
    } catch (JsonProcessingException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * For generic targets such as Map<String, Integer>, whose type arguments a Class cannot carry.
   */
  public static <T> T deserializeTypeObject(String json, TypeReference<T> typeReference) {
    try {
      return MAPPER.readValue(json, typeReference);
    } catch (JsonProcessingException e) {
      throw new UncheckedIOException(e);
    }
  }
}
