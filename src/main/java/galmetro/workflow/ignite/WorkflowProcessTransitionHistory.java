/*
 * Serializable record of one workflow transition, from one state and activity to the next, with
 * its actors and trigger; only processId is indexed for Ignite SQL.
 */
package galmetro.workflow.ignite;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import galmetro.workflow.core.util.DateUtil;

import org.apache.ignite.cache.query.annotations.QuerySqlField;

@Getter
@Setter
@EqualsAndHashCode
public class WorkflowProcessTransitionHistory implements Serializable {

    private String actorIdentityId;
    private String executorIdentityId;
    private String fromActivityName;
    private String fromStateName;
    private UUID id;
    private boolean finalised;
    @QuerySqlField(index = true)
    private UUID processId;
    private String toActivityName;
    private String toStateName;
    private String transitionClassifier;
    private Date transitionTime;
    private String triggerName;

    /**
     * Both hand-written accessors are package-private and pass the date through DateUtil.copy on
     * read and write; Lombok skips generating a getter or setter when a method of that name
     * already exists.
     */
    Date getTransitionTime(){
        return DateUtil.copy(transitionTime);
    }

    void setTransitionTime(Date transitionTime){
        this.transitionTime = DateUtil.copy(transitionTime);
    }
}
