/*
 * A process as the runtime holds it: its ids, its definition, the parameter values it carries, and
 * the timer or command behind the current transition. Parameters are held one per name:
 * addParameters replaces a same-named entry, and getParameter matches on name alone, ignoring type
 * and purpose. executedTimer and currentCommand are the only fields with setters; the getter on
 * processParameters returns the list itself.
 */
package galmetro.workflow.core.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import galmetro.workflow.core.util.CollectionUtil;

import lombok.Getter;
import lombok.Setter;

@Getter
public class ProcessInstance {
  private UUID processId;
  private UUID schemeId;
  private ProcessDefinition processScheme;
  private UUID rootProcessId;
  private UUID parentProcessId;
  private List<ParameterDefinitionWithValue> processParameters = new ArrayList<>();
  @Setter
  private String executedTimer;
  @Setter
  private String currentCommand;

  public ProcessInstance(UUID processId, UUID schemeId, ProcessDefinition processScheme, UUID rootProcessId, UUID parentProcessId) {
    this.processId = processId;
    this.schemeId = schemeId;
    this.processScheme = processScheme;
    this.rootProcessId = rootProcessId;
    this.parentProcessId = parentProcessId;
  }

  /**
   * The parameter of the definition's name, or null when the process has none.
   */
  public ParameterDefinitionWithValue getParameter(final ParameterDefinition definition) {
    // Linear scan in list order; addParameters keeps at most one entry per name, so the first
    // match is the only one.
    return CollectionUtil.firstOrDefault(processParameters, new CollectionUtil.ItemCondition<ParameterDefinitionWithValue>() {
      @Override
      public boolean check(ParameterDefinitionWithValue p) {
        return p.getName().equals(definition.getName());
      }
    });
  }

  /**
   * A name holds one value: a parameter replaces the one of the same name.
   */
  public void addParameters(Collection<ParameterDefinitionWithValue> parameters) {
    for (ParameterDefinitionWithValue parameter : parameters) {
      // For a new name getParameter gives null, and remove(null) then drops nothing unless the
      // list holds a null entry. The new parameter is added at the end, so a replaced name moves
      // to the last place.
      processParameters.remove(getParameter(parameter));
      processParameters.add(parameter);
    }
  }
}
