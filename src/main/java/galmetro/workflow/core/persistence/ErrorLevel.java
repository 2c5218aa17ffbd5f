/*
 * Severity passed to setWorkflowTerminated; Critical is its only value.
 */
package galmetro.workflow.core.persistence;

public enum ErrorLevel {
  Critical
}
