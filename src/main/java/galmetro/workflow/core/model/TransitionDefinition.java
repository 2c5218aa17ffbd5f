/*
 * One move between two activities and its direction, as passed to updatePersistenceState.
 */
package galmetro.workflow.core.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class TransitionDefinition {
  private ActivityDefinition from;
  private ActivityDefinition to;
  private TransitionClassifier classifier;
}
