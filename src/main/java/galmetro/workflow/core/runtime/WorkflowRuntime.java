/*
 * Gives the current time as a new Date on each call; providers take it through init.
 */
package galmetro.workflow.core.runtime;

import java.util.Date;

public class WorkflowRuntime {
  public Date getRuntimeDateTimeNow() {
    return new Date();
  }
}
