package galmetro.workflow.core.model;

public enum ParameterPurpose {
  /** Lives only while the process is being executed, such as the identity parameters. */
  Temporary,
  /**
   * Parameters saved with the process; getPersistenceParameters selects exactly these.
   */
  Persistence,
  System
}
