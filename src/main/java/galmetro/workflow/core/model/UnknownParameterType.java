package galmetro.workflow.core.model;

/**
 * The type of a stored parameter that its scheme does not declare; its value is the raw stored text.
 */
public final class UnknownParameterType {
  /**
   * Serves only as a type marker; the private constructor prevents instances.
   */
  private UnknownParameterType() {
  }
}
