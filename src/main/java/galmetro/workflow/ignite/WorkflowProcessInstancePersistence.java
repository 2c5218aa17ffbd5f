/*
 * Ignite cache row holding one persisted parameter value as text under its parameter name, with
 * Lombok equality over both fields.
 */
package galmetro.workflow.ignite;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class WorkflowProcessInstancePersistence implements Serializable {
    private String parameterName;
    private String value;
}
