/*
 * Contract for global parameters, kept by type and name and read back through a Class or a
 * TypeReference, and for scheme documents: marking schemes obsolete by code, optionally narrowed
 * by defining parameters, reading a code's document and generating one for a code, scheme id and
 * parameters.
 */
package galmetro.workflow.core.provider;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Document;

public interface WorkflowDocumentProvider {
  <T> T loadGlobalParameter(String type, String name, Class<T> cls);

  <T> T loadGlobalParameter(String type, String name, TypeReference<T> typeReference);

  <T> Collection<T> loadGlobalParameters(String type, Class<T> cls);

  void deleteGlobalParameters(String type);

  void deleteGlobalParameters(String type, String name);

  void setSchemeIsObsolete(String schemeCode, Map<String, Object> parameters);

  void setSchemeIsObsolete(String schemeCode);

  Document getScheme(String code);

  Document generate(String schemeCode, UUID schemeId, Map<String, Object> parameters);
}
