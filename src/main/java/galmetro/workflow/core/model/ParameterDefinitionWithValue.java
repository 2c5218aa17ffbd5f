/*
 * A ParameterDefinition with a value, as a ProcessInstance holds it. create copies the
 * definition's name, type and purpose into the new object, so it does not keep a reference to the
 * definition it came from.
 */
package galmetro.workflow.core.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ParameterDefinitionWithValue extends ParameterDefinition {
  private Object value;

  /**
   * Overwrites name, type and purpose; value is left as it was.
   */
  public void setParameterDefinition(ParameterDefinition definition) {
    name = definition.getName();
    type = definition.getType();
    purpose = definition.getPurpose();
  }

  public static ParameterDefinitionWithValue create(ParameterDefinition definition, Object value) {
    ParameterDefinitionWithValue parameter = new ParameterDefinitionWithValue();
    parameter.setParameterDefinition(definition);
    parameter.setValue(value);
    return parameter;
  }
}
