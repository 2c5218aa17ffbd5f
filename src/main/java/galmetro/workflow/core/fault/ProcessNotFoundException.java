/*
 * Unchecked error naming a process id that has no stored process.
 */
package galmetro.workflow.core.fault;

import java.util.UUID;

public class ProcessNotFoundException extends RuntimeException {
  public ProcessNotFoundException(UUID processId) {
    super("Process " + processId + " not found");
  }
}
