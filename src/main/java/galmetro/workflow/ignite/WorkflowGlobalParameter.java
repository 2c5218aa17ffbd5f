/*
 * Ignite cache row for one global parameter. type and name are indexed SQL fields, so rows can be
 * filtered in queries by type alone or by type and name, while the value stays JSON text. Lombok
 * supplies accessors and equality over all four fields.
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
public class WorkflowGlobalParameter implements Serializable {
    private UUID id;
    @QuerySqlField(index = true)
    private String type;
    @QuerySqlField(index = true)
    private String name;
    /**
     * The parameter's value as JSON.
     */
    private String value;
}
