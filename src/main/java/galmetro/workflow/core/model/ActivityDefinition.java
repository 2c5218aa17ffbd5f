/*
 * An activity by name, with the state it stands for and whether it ends the process.
 */
package galmetro.workflow.core.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ActivityDefinition {
  private String name;
  /**
   * May be null, as for CHECK in the test, where the stored state stays unchanged.
   */
  private String state;
  private boolean finalActivity;
}
