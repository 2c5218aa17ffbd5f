/*
 * Null-tolerant emptiness check, and a join that hands off to String.join, which rejects a null
 * separator or list.
 */
package galmetro.workflow.core.util;

public final class StringUtil {
  private StringUtil() {
  }

  public static boolean isNullOrEmpty(String text) {
    return text == null || text.isEmpty();
  }

  public static String join(String separator, Iterable<String> items) {
    return String.join(separator, items);
  }
}
