/*
 * Names the store a scheme lookup ran against, for the scheme exception messages.
 */
package galmetro.workflow.core.fault;

public enum SchemeLocation {
  WorkflowProcessInstance,
  WorkflowProcessScheme,
  WorkflowScheme
}
