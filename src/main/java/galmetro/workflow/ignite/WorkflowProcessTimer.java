/*
 * Ignite cache row for one timer of a process: its name, next execution time and ignore flag.
 * processId, name, nextExecutionDateTime and ignore are indexed SQL fields, so queries can filter
 * timers by process, name, date and flag.
 */
package galmetro.workflow.ignite;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.apache.ignite.cache.query.annotations.QuerySqlField;

@Getter
@Setter
@EqualsAndHashCode
public class WorkflowProcessTimer implements Serializable {
    private UUID id;
    @QuerySqlField(index = true)
    private UUID processId;
    @QuerySqlField(index = true)
    private String name;
    @QuerySqlField(index = true)
    private Date nextExecutionDateTime;
    @QuerySqlField(index = true)
    private boolean ignore;
}
