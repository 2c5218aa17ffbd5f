/*
 * Returns a new Date with the same millisecond value, or null for null.
 */
package galmetro.workflow.core.util;

import java.util.Date;

public final class DateUtil {
  private DateUtil() {
  }

  public static Date copy(Date date) {
    return date == null ? null : new Date(date.getTime());
  }
}
