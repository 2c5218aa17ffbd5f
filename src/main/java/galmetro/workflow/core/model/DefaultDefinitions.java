/*
 * Shared ParameterDefinition constants that processes look up by name: two Temporary identity
 * parameters and fourteen System parameters describing where a process stands and which scheme and
 * process tree it belongs to. Each constant is built once at class load and the same instance is
 * handed to every caller. SYSTEM_PARAMETERS lists the fourteen System ones in a fixed order, and
 * ProcessDefinition appends that list to every definition it builds.
 */
package galmetro.workflow.core.model;

import java.util.List;
import java.util.UUID;

public final class DefaultDefinitions {
  /**
   * Identity of whoever runs the command; the test expects it as the history item's executor, and
   * also as its actor when no impersonated identity is set.
   */
  public static final ParameterDefinition PARAMETER_IDENTITY_ID = ParameterDefinition.create("IdentityId", String.class, ParameterPurpose.Temporary);
  /**
   * When set, the test expects it as the history item's actor, while IdentityId stays the
   * executor.
   */
  public static final ParameterDefinition PARAMETER_IMPERSONATED_IDENTITY_ID = ParameterDefinition.create("ImpersonatedIdentityId", String.class, ParameterPurpose.Temporary);

  /**
   * System values are read from the store; the test gets them back through
   * fillSystemProcessParameters.
   */
  public static final ParameterDefinition PARAMETER_PROCESS_ID = system("ProcessId", UUID.class);
  public static final ParameterDefinition PARAMETER_PREVIOUS_STATE = system("PreviousState", String.class);
  public static final ParameterDefinition PARAMETER_CURRENT_STATE = system("CurrentState", String.class);
  /**
   * The ForDirect and ForReverse pairs keep what the last Direct or Reverse transition left: after
   * Draft to Review Direct, then Review to Check Reverse, the test reads Draft and Draft for the
   * Direct pair and Review and InReview for the Reverse pair.
   */
  public static final ParameterDefinition PARAMETER_PREVIOUS_STATE_FOR_DIRECT = system("PreviousStateForDirect", String.class);
  public static final ParameterDefinition PARAMETER_PREVIOUS_STATE_FOR_REVERSE = system("PreviousStateForReverse", String.class);
  public static final ParameterDefinition PARAMETER_PREVIOUS_ACTIVITY = system("PreviousActivity", String.class);
  public static final ParameterDefinition PARAMETER_CURRENT_ACTIVITY = system("CurrentActivity", String.class);
  public static final ParameterDefinition PARAMETER_PREVIOUS_ACTIVITY_FOR_DIRECT = system("PreviousActivityForDirect", String.class);
  public static final ParameterDefinition PARAMETER_PREVIOUS_ACTIVITY_FOR_REVERSE = system("PreviousActivityForReverse", String.class);
  public static final ParameterDefinition PARAMETER_SCHEME_CODE = system("SchemeCode", String.class);
  public static final ParameterDefinition PARAMETER_SCHEME_ID = system("SchemeId", UUID.class);
  public static final ParameterDefinition PARAMETER_IS_PRE_EXECUTION = system("IsPreExecution", Boolean.class);
  public static final ParameterDefinition PARAMETER_PARENT_PROCESS_ID = system("ParentProcessId", UUID.class);
  public static final ParameterDefinition PARAMETER_ROOT_PROCESS_ID = system("RootProcessId", UUID.class);

  /** The System parameters that every process definition holds. */
  public static final List<ParameterDefinition> SYSTEM_PARAMETERS = List.of(PARAMETER_PROCESS_ID,
      PARAMETER_PREVIOUS_STATE, PARAMETER_CURRENT_STATE, PARAMETER_PREVIOUS_STATE_FOR_DIRECT,
      PARAMETER_PREVIOUS_STATE_FOR_REVERSE, PARAMETER_PREVIOUS_ACTIVITY, PARAMETER_CURRENT_ACTIVITY,
      PARAMETER_PREVIOUS_ACTIVITY_FOR_DIRECT, PARAMETER_PREVIOUS_ACTIVITY_FOR_REVERSE, PARAMETER_SCHEME_CODE,
      PARAMETER_SCHEME_ID, PARAMETER_IS_PRE_EXECUTION, PARAMETER_PARENT_PROCESS_ID, PARAMETER_ROOT_PROCESS_ID);

  private DefaultDefinitions() {
  }

  /**
   * Shorthand for a System-purpose definition; every member of SYSTEM_PARAMETERS is built through
   * it.
   */
  private static ParameterDefinition system(String name, Class<?> type) {
    return ParameterDefinition.create(name, type, ParameterPurpose.System);
  }
}
