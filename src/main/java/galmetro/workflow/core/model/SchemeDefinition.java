/*
 * A stored scheme: its parsed document of type T, its own and root codes and ids, the activities a
 * process may stand in, its starting transition and its defining-parameters string; only
 * determiningParametersChanged can be changed after construction.
 */
package galmetro.workflow.core.model;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@AllArgsConstructor
public class SchemeDefinition<T> {
  private UUID id;
  private UUID rootSchemeId;
  private String schemeCode;
  private String rootSchemeCode;
  private T scheme;
  private boolean obsolete;
  @Setter
  private boolean determiningParametersChanged;
  private List<String> allowedActivities;
  private String startingTransition;
  /**
   * In the test and example this is the key-sorted JSON from DefiningParametersSerializer.
   */
  private String definingParameters;
}
