/*
 * Unchecked error for giving a status to a process that is already running.
 */
package galmetro.workflow.core.fault;

public class ImpossibleToSetStatusException extends RuntimeException {
  public ImpossibleToSetStatusException() {
    super("Impossible to set the process status: the process is already running");
  }
}
