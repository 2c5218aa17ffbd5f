/*
 * Unchecked error naming a process id that is already stored, as on a second initializeProcess.
 */
package galmetro.workflow.core.fault;

import java.util.UUID;

public class ProcessAlreadyExistsException extends RuntimeException {
  public ProcessAlreadyExistsException(UUID processId) {
    super("Process " + processId + " already exists");
  }
}
