/*
 * Unchecked error for a failed scheme lookup. Each constructor builds the message from the key the
 * lookup used, whether an id, a code, or a code with its defining-parameters string, together with
 * the location searched.
 */
package galmetro.workflow.core.fault;

import java.util.UUID;

public class SchemeNotFoundException extends RuntimeException {
  public SchemeNotFoundException(UUID id, SchemeLocation location) {
    super("Scheme of " + id + " not found in " + location);
  }

  public SchemeNotFoundException(String schemeCode, SchemeLocation location) {
    super("Scheme " + schemeCode + " not found in " + location);
  }

  public SchemeNotFoundException(String schemeCode, SchemeLocation location, String definingParameters) {
    super("Scheme " + schemeCode + " with defining parameters " + definingParameters + " not found in " + location);
  }
}
