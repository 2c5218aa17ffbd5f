/*
 * A due timer handed out for running: its name, process id and timer id.
 */
package galmetro.workflow.core.runtime;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TimerToExecute {
  private String name;
  private UUID processId;
  private UUID timerId;
}
