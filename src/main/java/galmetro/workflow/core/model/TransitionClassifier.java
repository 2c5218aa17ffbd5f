/*
 * Direction of a transition; Direct and Reverse moves each keep their own previous activity and
 * state parameters.
 */
package galmetro.workflow.core.model;

public enum TransitionClassifier {
  NotSpecified,
  Direct,
  Reverse
}
