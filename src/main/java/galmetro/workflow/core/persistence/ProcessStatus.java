/*
 * Lifecycle states of a process, each with the int stored for it in place of the name.
 */
package galmetro.workflow.core.persistence;

import lombok.Getter;

public enum ProcessStatus {
  Initialized(0),
  Running(1),
  Idled(2),
  Finalized(3),
  Terminated(4),
  NotFound(5);

  /** The value stored for this status. */
  @Getter
  private final int id;

  ProcessStatus(int id) {
    this.id = id;
  }

  /**
   * Linear search over the six values; an id outside 0 to 5 raises IllegalArgumentException rather
   * than returning null.
   */
  public static ProcessStatus getById(int id) {
    for (ProcessStatus status : values()) {
      if (status.id == id)
        return status;
    }
    throw new IllegalArgumentException("Unknown process status id " + id);
  }
}
