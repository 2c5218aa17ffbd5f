/*
 * Ignite cache row holding a scheme's text under its code.
 */
package galmetro.workflow.ignite;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class WorkflowScheme implements Serializable {
    private String code;
    private String scheme;
}
