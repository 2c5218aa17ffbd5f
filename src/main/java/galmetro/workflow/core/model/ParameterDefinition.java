/*
 * A parameter's name, Java type and purpose, built through create; the fields are protected with
 * no setters, so only this package and subclasses such as ParameterDefinitionWithValue can fill
 * them.
 */
package galmetro.workflow.core.model;

import lombok.Getter;

@Getter
public class ParameterDefinition {
  protected String name;
  protected Class<?> type;
  protected ParameterPurpose purpose;

  public static ParameterDefinition create(String name, Class<?> type, ParameterPurpose purpose) {
    ParameterDefinition definition = new ParameterDefinition();
    definition.name = name;
    definition.type = type;
    definition.purpose = purpose;
    return definition;
  }
}
