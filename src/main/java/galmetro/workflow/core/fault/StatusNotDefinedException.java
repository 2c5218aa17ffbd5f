/*
 * Unchecked error for a process that has no recorded status to change.
 */
package galmetro.workflow.core.fault;

public class StatusNotDefinedException extends RuntimeException {
  public StatusNotDefinedException() {
    super("Process status is not defined");
  }
}
