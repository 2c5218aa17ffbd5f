/*
 * A scheme's name, its first activity and the parameters a process of it holds. The constructor
 * puts the scheme's own parameters first and then the fourteen System parameters, so a definition
 * built with Amount and Comment holds sixteen. getPersistenceParameters filters that list each
 * time it is called.
 */
package galmetro.workflow.core.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import galmetro.workflow.core.util.CollectionUtil;

import lombok.Getter;

@Getter
public class ProcessDefinition {
  private final String name;
  private final ActivityDefinition initialActivity;
  private final List<ParameterDefinition> parameters = new ArrayList<>();

  /**
   * The scheme's own parameters, followed by the System parameters that every process holds.
   */
  public ProcessDefinition(String name, ActivityDefinition initialActivity, Collection<ParameterDefinition> parameters) {
    this.name = name;
    this.initialActivity = initialActivity;
    this.parameters.addAll(parameters);
    this.parameters.addAll(DefaultDefinitions.SYSTEM_PARAMETERS);
  }

  public Collection<ParameterDefinition> getPersistenceParameters() {
    // Builds a new list on each call; Temporary and System entries are left out, so for the test's
    // Order definition only Amount and Comment come back.
    return CollectionUtil.where(parameters, new CollectionUtil.ItemCondition<ParameterDefinition>() {
      @Override
      public boolean check(ParameterDefinition p) {
        return p.getPurpose() == ParameterPurpose.Persistence;
      }
    });
  }
}
