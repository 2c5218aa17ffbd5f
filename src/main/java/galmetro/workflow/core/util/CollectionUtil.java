/*
 * Static helpers that filter, pick or map over any Iterable through two one-method callback
 * interfaces. Each walks the items once in iteration order; where and select build new ArrayLists,
 * while the pickers return null when nothing matches, so a matching null item cannot be told from
 * no match.
 */
package galmetro.workflow.core.util;

import java.util.ArrayList;
import java.util.List;

public final class CollectionUtil {
  public interface ItemCondition<T> {
    boolean check(T item);
  }

  public interface ItemTransformer<S, T> {
    T transform(S item);
  }

  private CollectionUtil() {
  }

  /**
   * The one item that meets the condition; none or several is an error.
   */
  public static <T> T single(Iterable<T> items, ItemCondition<T> condition) {
    // Relies on singleOrDefault, so several matches fail there before the null check here.
    T item = singleOrDefault(items, condition);
    if (item == null)
      throw new IllegalStateException("No item meets the condition");
    return item;
  }

  /**
   * The one item that meets the condition, or null when none does; several is an error.
   */
  public static <T> T singleOrDefault(Iterable<T> items, ItemCondition<T> condition) {
    // Collects every match before counting, so the whole input is walked: matches [x] give x, []
    // gives null and [x, y] throws.
    List<T> found = where(items, condition);
    if (found.size() > 1)
      throw new IllegalStateException("More than one item meets the condition");
    return found.isEmpty() ? null : found.get(0);
  }

  public static <T> T firstOrDefault(Iterable<T> items) {
    // Returns on the loop's first pass; an empty Iterable falls through to null.
    for (T item : items)
      return item;
    return null;
  }

  public static <T> T firstOrDefault(Iterable<T> items, ItemCondition<T> condition) {
    // Stops at the first match, so later items never reach the condition.
    for (T item : items) {
      if (condition.check(item))
        return item;
    }
    return null;
  }

  public static <T> List<T> where(Iterable<T> items, ItemCondition<T> condition) {
    List<T> result = new ArrayList<>();
    for (T item : items) {
      if (condition.check(item))
        result.add(item);
    }
    return result;
  }

  public static <S, T> List<T> select(Iterable<S> items, ItemTransformer<S, T> transformer) {
    List<T> result = new ArrayList<>();
    for (S item : items)
      result.add(transformer.transform(item));
    return result;
  }
}
