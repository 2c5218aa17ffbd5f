/*
 * Ignite cache row for a process's status, kept as a ProcessStatus id; status is an indexed SQL
 * field, so rows can be filtered by status value in queries.
 */
package galmetro.workflow.ignite;

import java.io.Serializable;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.apache.ignite.cache.query.annotations.QuerySqlField;

@Getter
@Setter
@EqualsAndHashCode
public class WorkflowProcessInstanceStatus implements Serializable {
    private UUID id;
    /**
     * The id of a ProcessStatus.
     */
    @QuerySqlField(index = true)
    private int status;
}
