/*
 * Runs the provider end to end on one local Ignite node. It saves scheme text, generates a
 * document from it, stores that as a scheme definition with defining parameters, then starts a
 * process, moves it from Draft to the final Approved activity and prints what the store holds.
 * Calls follow the order the test relies on: initializeProcess, then setWorkflowInitialized,
 * before any other status change.
 */
package galmetro.workflow.ignite.example;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import galmetro.workflow.core.DefiningParametersSerializer;
import galmetro.workflow.core.model.ActivityDefinition;
import galmetro.workflow.core.model.DefaultDefinitions;
import galmetro.workflow.core.model.ParameterDefinitionWithValue;
import galmetro.workflow.core.model.ProcessDefinition;
import galmetro.workflow.core.model.ProcessInstance;
import galmetro.workflow.core.model.SchemeDefinition;
import galmetro.workflow.core.model.TransitionClassifier;
import galmetro.workflow.core.model.TransitionDefinition;
import galmetro.workflow.core.runtime.ProcessHistoryItem;
import galmetro.workflow.core.runtime.WorkflowRuntime;
import galmetro.workflow.ignite.IgniteProvider;

import org.apache.ignite.Ignite;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.w3c.dom.Document;

/**
 * The host's part: starts an embedded Ignite node on loopback, hands it to the provider and drives
 * the provider as the workflow runtime would.
 */
public class IgniteProviderExample {
  public static void main(String[] args) {
    // Discovery covers only loopback ports 47500 to 47509, so the node joins only nodes on this
    // host, and its work files go under target.
    IgniteConfiguration cfg = new IgniteConfiguration()
        .setIgniteInstanceName("workflow-example")
        .setLocalHost("127.0.0.1")
        .setWorkDirectory(System.getProperty("user.dir") + "/target/ignite-work")
        .setDiscoverySpi(new TcpDiscoverySpi().setIpFinder(
            new TcpDiscoveryVmIpFinder().setAddresses(List.of("127.0.0.1:47500..47509"))));

    // try-with-resources stops the node even when a call throws.
    try (Ignite ignite = Ignition.start(cfg)) {
      IgniteProvider provider = new IgniteProvider(ignite);
      provider.init(new WorkflowRuntime());

      provider.saveScheme("Order", "<Process Name=\"Order\"><Activity Name=\"Draft\" State=\"Draft\"/><Activity Name=\"Approved\" State=\"Approved\" IsFinal=\"true\"/></Process>");
      // Null scheme id and no parameters; the test expects the document just saved under Order.
      Document document = provider.generate("Order", null, Collections.emptyMap());

      Map<String, Object> definingParameters = Collections.singletonMap("region", "north");
      UUID schemeId = UUID.randomUUID();
      // The defining parameters are stored as the key-sorted JSON of region=north.
      provider.saveScheme(new SchemeDefinition<>(schemeId, null, "Order", null, document, false, false,
          List.of("Draft", "Approved"), null, DefiningParametersSerializer.serialize(definingParameters)));

      ActivityDefinition draft = new ActivityDefinition("Draft", "Draft", false);
      ActivityDefinition approved = new ActivityDefinition("Approved", "Approved", true);
      ProcessDefinition definition = new ProcessDefinition("Order", draft, Collections.emptyList());
      UUID processId = UUID.randomUUID();
      // A root process: its root id is its own id and it has no parent.
      ProcessInstance process = new ProcessInstance(processId, schemeId, definition, processId, null);

      provider.initializeProcess(process);
      provider.setWorkflowInitialized(process);
      provider.setWorkflowRunning(process);
      // Set before the transition so the history item names manager as its executor.
      process.addParameters(List.of(ParameterDefinitionWithValue.create(DefaultDefinitions.PARAMETER_IDENTITY_ID, "manager")));
      // No timer is set, so this command becomes the history item's trigger.
      process.setCurrentCommand("Approve");
      // Approved is final, so the history item reads final true.
      provider.updatePersistenceState(process, new TransitionDefinition(draft, approved, TransitionClassifier.Direct));
      provider.setWorkflowFinalized(process);

      // Refills the System values from the store, so the printed activity and state are what
      // updatePersistenceState saved.
      provider.fillSystemProcessParameters(process);
      System.out.println("Scheme: " + provider.getProcessSchemeByProcessId(processId).getSchemeCode());
      System.out.println("Status: " + provider.getInstanceStatus(processId));
      System.out.println("Activity: " + process.getParameter(DefaultDefinitions.PARAMETER_CURRENT_ACTIVITY).getValue()
          + ", state: " + process.getParameter(DefaultDefinitions.PARAMETER_CURRENT_STATE).getValue());
      for (ProcessHistoryItem item : provider.getProcessHistory(processId)) {
        System.out.println("History: " + item.getFromActivityName() + " -> " + item.getToActivityName()
            + " (" + item.getTransitionClassifier() + ", by " + item.getExecutorIdentityId()
            + ", command " + item.getTriggerName() + ", final " + item.isFinalised() + ")");
      }
    }
  }
}
