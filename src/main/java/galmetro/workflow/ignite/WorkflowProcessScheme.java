/*
 * Serializable workflow scheme whose hash, obsolete flag, code and root scheme fields are
 * annotated for Ignite SQL indexing, so queries can filter on them.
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
public class WorkflowProcessScheme implements Serializable{
    private String definingParameters;
    /**
     * The hash is indexed while definingParameters and the scheme text carry no annotation, so
     * lookups go through the hash.
     */
    @QuerySqlField(index = true)
    private String definingParametersHash;
    private UUID id;
    @QuerySqlField(index = true)
    private boolean obsolete;
    @QuerySqlField(index = true)
    private String schemeCode;
    private String scheme;

    @QuerySqlField(index = true)
    private UUID rootSchemeId;
    @QuerySqlField(index = true)
    private String rootSchemeCode;

    private String allowedActivities;
    private String startingTransition;

}
