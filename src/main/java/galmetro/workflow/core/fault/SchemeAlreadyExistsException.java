/*
 * Unchecked error for a scheme code and defining-parameters string already stored at the given
 * SchemeLocation; the message names all three.
 */
package galmetro.workflow.core.fault;

public class SchemeAlreadyExistsException extends RuntimeException {
  public SchemeAlreadyExistsException(String schemeCode, SchemeLocation location, String definingParameters) {
    super("Scheme " + schemeCode + " with defining parameters " + definingParameters + " already exists in " + location);
  }
}
