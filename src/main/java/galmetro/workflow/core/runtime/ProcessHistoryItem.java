/*
 * One recorded transition: who ran it, which activity and state it left and reached, its
 * direction, time and trigger. The test expects finalised true when the target activity is final,
 * and the trigger to be the executed timer when one is set, otherwise the current command.
 */
package galmetro.workflow.core.runtime;

import java.util.Date;
import java.util.UUID;

import galmetro.workflow.core.model.TransitionClassifier;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProcessHistoryItem {
  private String actorIdentityId;
  private String executorIdentityId;
  private String fromActivityName;
  private String fromStateName;
  private boolean finalised;
  private UUID processId;
  private String toActivityName;
  private String toStateName;
  private TransitionClassifier transitionClassifier;
  private Date transitionTime;
  private String triggerName;
}
