/*
 * Serializable record of one workflow process's current scheme, state and activity, the prior ones
 * kept separately for direct and reverse moves, and links to parent and root processes, with
 * Lombok accessors and field-wise equality.
 */
package galmetro.workflow.ignite;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class WorkflowProcessInstance implements Serializable {
    private String activityName;
    private UUID id;
    private boolean determiningParametersChanged;
    private String previousActivity;
    private String previousActivityForDirect;
    private String previousActivityForReverse;
    private String previousState;
    private String previousStateForDirect;
    private String previousStateForReverse;
    private UUID schemeId;
    private String stateName;

    private UUID parentProcessId;
    private UUID rootProcessId;

    /**
     * Equality and hash code include this list, so instances with matching scalar fields still
     * differ when their persistence entries differ.
     */
    private List<WorkflowProcessInstancePersistence> persistence;

}
