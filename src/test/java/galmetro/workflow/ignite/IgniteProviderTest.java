/*
 * Integration tests that drive IgniteProvider against a real Ignite node started once for the
 * class on loopback. They cover process creation, status changes, parameters, transitions and
 * history, timers, schemes, global parameters and deletion. All tests share that node, so each
 * uses random process ids, scheme codes and parameter types to keep its data apart. Helpers start
 * processes as the runtime would and read stored values into new instances, so assertions see what
 * was saved rather than what is held in memory. One test starts a second node to check that
 * concurrent claims succeed once.
 */
package galmetro.workflow.ignite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

import galmetro.workflow.core.DefiningParametersSerializer;
import galmetro.workflow.core.fault.ImpossibleToSetStatusException;
import galmetro.workflow.core.fault.ProcessAlreadyExistsException;
import galmetro.workflow.core.fault.ProcessNotFoundException;
import galmetro.workflow.core.fault.SchemeAlreadyExistsException;
import galmetro.workflow.core.fault.SchemeNotFoundException;
import galmetro.workflow.core.fault.StatusNotDefinedException;
import galmetro.workflow.core.model.ActivityDefinition;
import galmetro.workflow.core.model.DefaultDefinitions;
import galmetro.workflow.core.model.ParameterDefinition;
import galmetro.workflow.core.model.ParameterDefinitionWithValue;
import galmetro.workflow.core.model.ParameterPurpose;
import galmetro.workflow.core.model.ProcessDefinition;
import galmetro.workflow.core.model.ProcessInstance;
import galmetro.workflow.core.model.SchemeDefinition;
import galmetro.workflow.core.model.TransitionClassifier;
import galmetro.workflow.core.model.TransitionDefinition;
import galmetro.workflow.core.model.UnknownParameterType;
import galmetro.workflow.core.persistence.ErrorLevel;
import galmetro.workflow.core.persistence.ProcessStatus;
import galmetro.workflow.core.runtime.ProcessHistoryItem;
import galmetro.workflow.core.runtime.TimerToExecute;
import galmetro.workflow.core.runtime.WorkflowRuntime;
import galmetro.workflow.core.util.DocumentUtil;

import org.apache.ignite.Ignite;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IgniteProviderTest {
  /**
   * Persistence purpose, so savePersistenceParameters stores it and fillPersistedProcessParameters
   * reads it back.
   */
  private static final ParameterDefinition AMOUNT = ParameterDefinition.create("Amount", Integer.class, ParameterPurpose.Persistence);
  private static final ParameterDefinition COMMENT = ParameterDefinition.create("Comment", String.class, ParameterPurpose.Persistence);
  private static final ActivityDefinition DRAFT = new ActivityDefinition("Draft", "Draft", false);
  private static final ActivityDefinition REVIEW = new ActivityDefinition("Review", "InReview", false);
  /**
   * An activity with no state: after the move Review to Check the stored current state stays
   * InReview.
   */
  private static final ActivityDefinition CHECK = new ActivityDefinition("Check", null, false);
  /**
   * Final, so a transition into it gives a history item with finalised true.
   */
  private static final ActivityDefinition DONE = new ActivityDefinition("Done", "Approved", true);
  /**
   * Amount, Comment and the fourteen System parameters, sixteen in all.
   */
  private static final ProcessDefinition DEFINITION = new ProcessDefinition("Order", DRAFT, List.of(AMOUNT, COMMENT));

  private static Ignite ignite;
  private static IgniteProvider provider;

  private static Ignite startLoopbackNode(String name) {
    return Ignition.start(new IgniteConfiguration()
        .setIgniteInstanceName(name)
        .setLocalHost("127.0.0.1")
        .setWorkDirectory(System.getProperty("user.dir") + "/target/ignite-work")
        .setDiscoverySpi(new TcpDiscoverySpi().setIpFinder(
            new TcpDiscoveryVmIpFinder().setAddresses(List.of("127.0.0.1:47500..47509")))));
  }

  /**
   * Started once and shared, so data from one test stays visible to the others.
   */
  @BeforeAll
  static void startNode() {
    ignite = startLoopbackNode("workflow-test");
    provider = new IgniteProvider(ignite);
    provider.init(new WorkflowRuntime());
  }

  @AfterAll
  static void stopNode() {
    ignite.close();
  }

  /**
   * Root id equals the process id and the parent is null, making each instance a root process.
   */
  private static ProcessInstance instance(UUID processId, UUID schemeId) {
    return new ProcessInstance(processId, schemeId, DEFINITION, processId, null);
  }

  /**
   * Both calls are needed: after initializeProcess alone the status reads NotFound and
   * setWorkflowRunning fails with StatusNotDefinedException, as statusRules checks.
   */
  private static ProcessInstance startedProcess() {
    ProcessInstance process = instance(UUID.randomUUID(), UUID.randomUUID());
    provider.initializeProcess(process);
    provider.setWorkflowInitialized(process);
    return process;
  }

  /**
   * Null both when no parameter has that name and when its value is null.
   */
  private static Object value(ProcessInstance process, ParameterDefinition definition) {
    ParameterDefinitionWithValue parameter = process.getParameter(definition);
    return parameter == null ? null : parameter.getValue();
  }

  /**
   * Fills a fresh instance with no scheme id from the store, so the result does not depend on what
   * the caller's instance holds.
   */
  private static Object systemValue(UUID processId, ParameterDefinition definition) {
    ProcessInstance read = instance(processId, null);
    provider.fillSystemProcessParameters(read);
    return value(read, definition);
  }

  private static void setParameter(ProcessInstance process, ParameterDefinition definition, Object value) {
    process.addParameters(List.of(ParameterDefinitionWithValue.create(definition, value)));
  }

  /**
   * A random id on each call, so two schemes made from the same code and parameters differ only in
   * id; the document's Name attribute is the code.
   */
  private static SchemeDefinition<org.w3c.dom.Document> scheme(String code, String rootCode, Map<String, Object> definingParameters) {
    return new SchemeDefinition<>(UUID.randomUUID(), null, code, rootCode, DocumentUtil.parse("<Process Name=\"" + code + "\"/>"),
        false, false, List.of("Draft", "Done"), "Start", DefiningParametersSerializer.serialize(definingParameters));
  }

  /**
   * getTimersToExecute returns due timers of every process and hands them out, so this filters by
   * process and also marks the returned timers; a second call right after returns none of them.
   */
  private static List<String> dueTimers(UUID processId) {
    List<String> names = new ArrayList<>();
    for (TimerToExecute timer : provider.getTimersToExecute()) {
      if (timer.getProcessId().equals(processId))
        names.add(timer.getName());
    }
    return names;
  }

  @Test
  void startProcess() {
    ProcessInstance process = startedProcess();
    assertTrue(provider.isProcessExists(process.getProcessId()));
    assertFalse(provider.isProcessExists(UUID.randomUUID()));
    // A new process stands at the definition's initial activity.
    assertEquals("Draft", systemValue(process.getProcessId(), DefaultDefinitions.PARAMETER_CURRENT_ACTIVITY));

    UUID newSchemeId = UUID.randomUUID();
    // Rebinds an existing process to another scheme id, and the stored SchemeId follows.
    provider.bindProcessToNewScheme(instance(process.getProcessId(), newSchemeId));
    assertEquals(newSchemeId, systemValue(process.getProcessId(), DefaultDefinitions.PARAMETER_SCHEME_ID));
    UUID otherSchemeId = UUID.randomUUID();
    // The overload with the flag set also rebinds.
    provider.bindProcessToNewScheme(instance(process.getProcessId(), otherSchemeId), true);
    assertEquals(otherSchemeId, systemValue(process.getProcessId(), DefaultDefinitions.PARAMETER_SCHEME_ID));
  }

  @Test
  void trackStatus() {
    ProcessInstance process = startedProcess();
    UUID id = process.getProcessId();
    assertEquals(ProcessStatus.Initialized, provider.getInstanceStatus(id));
    provider.setWorkflowRunning(process);
    assertEquals(ProcessStatus.Running, provider.getInstanceStatus(id));
    // Takes no process argument; here it moves this Running process to Idled.
    provider.resetWorkflowRunning();
    assertEquals(ProcessStatus.Idled, provider.getInstanceStatus(id));
    // Running is accepted again once the process is Idled.
    provider.setWorkflowRunning(process);
    provider.setWorkflowIdled(process);
    assertEquals(ProcessStatus.Idled, provider.getInstanceStatus(id));
    provider.setWorkflowFinalized(process);
    assertEquals(ProcessStatus.Finalized, provider.getInstanceStatus(id));
    // The level and message passed in do not change the status read back.
    provider.setWorkflowTerminated(process, ErrorLevel.Critical, "failed");
    assertEquals(ProcessStatus.Terminated, provider.getInstanceStatus(id));
  }

  @Test
  void keepParameters() {
    ProcessInstance process = startedProcess();
    setParameter(process, AMOUNT, 42);
    setParameter(process, COMMENT, "rush");
    provider.savePersistenceParameters(process);

    ProcessInstance persisted = instance(process.getProcessId(), null);
    // Only persisted values come back: ProcessId, a System parameter, stays absent.
    provider.fillPersistedProcessParameters(persisted);
    assertEquals(42, value(persisted, AMOUNT));
    assertEquals("rush", value(persisted, COMMENT));
    assertNull(value(persisted, DefaultDefinitions.PARAMETER_PROCESS_ID));

    ProcessInstance all = instance(process.getProcessId(), null);
    // Persisted and System values together in one call.
    provider.fillProcessParameters(all);
    assertEquals(42, value(all, AMOUNT));
    assertEquals(process.getProcessId(), value(all, DefaultDefinitions.PARAMETER_PROCESS_ID));
    // Order is DEFINITION's name; no scheme was saved for this process's random scheme id.
    assertEquals("Order", value(all, DefaultDefinitions.PARAMETER_SCHEME_CODE));
    assertEquals("Draft", value(all, DefaultDefinitions.PARAMETER_CURRENT_STATE));
  }

  @Test
  void recordTransitionsAndReadHistory() {
    ProcessInstance process = startedProcess();
    setParameter(process, DefaultDefinitions.PARAMETER_IDENTITY_ID, "clerk");
    // With both identities set, history takes boss, the impersonated one, as actor and clerk as
    // executor.
    setParameter(process, DefaultDefinitions.PARAMETER_IMPERSONATED_IDENTITY_ID, "boss");
    process.setCurrentCommand("Submit");
    // Taken before the call, so the recorded time can be checked as not earlier without needing
    // the clocks to match exactly.
    Date before = new Date();
    provider.updatePersistenceState(process, new TransitionDefinition(DRAFT, DONE, TransitionClassifier.Direct));

    assertEquals("Done", systemValue(process.getProcessId(), DefaultDefinitions.PARAMETER_CURRENT_ACTIVITY));
    assertEquals("Approved", systemValue(process.getProcessId(), DefaultDefinitions.PARAMETER_CURRENT_STATE));
    // PreviousState is the state the transition left.
    assertEquals("Draft", systemValue(process.getProcessId(), DefaultDefinitions.PARAMETER_PREVIOUS_STATE));
    List<ProcessHistoryItem> history = provider.getProcessHistory(process.getProcessId());
    assertEquals(1, history.size());
    ProcessHistoryItem item = history.get(0);
    assertEquals("boss", item.getActorIdentityId());
    assertEquals("clerk", item.getExecutorIdentityId());
    assertEquals("Draft", item.getFromActivityName());
    assertEquals("Draft", item.getFromStateName());
    assertEquals("Done", item.getToActivityName());
    assertEquals("Approved", item.getToStateName());
    assertEquals(TransitionClassifier.Direct, item.getTransitionClassifier());
    assertEquals("Submit", item.getTriggerName());
    // DONE is final.
    assertTrue(item.isFinalised());
    assertEquals(process.getProcessId(), item.getProcessId());
    assertFalse(item.getTransitionTime().before(before));
  }

  @Test
  void timers() {
    UUID processId = UUID.randomUUID();
    // One minute back and one hour ahead, far enough from now that neither can change sides while
    // the test runs.
    Date past = new Date(System.currentTimeMillis() - 60_000);
    Date future = new Date(System.currentTimeMillis() + 3_600_000);
    provider.registerTimer(processId, "due", past, false);
    provider.registerTimer(processId, "later", future, false);
    // Same name with the flag true leaves the stored timer as it was: later keeps its future date,
    // as the check after clearTimer shows.
    provider.registerTimer(processId, "later", past, true);
    // Earliest next execution among stored timers, here due's past date.
    assertEquals(past, provider.getCloseExecutionDateTime());

    assertEquals(List.of("due"), dueTimers(processId));
    // The first call handed due out, so it stays ignored until cleared.
    assertEquals(List.of(), dueTimers(processId));
    // Clearing the ignore marks lets due be handed out once more.
    provider.clearTimersIgnore();
    // Unfiltered, so this expects no other process to hold a due timer that is not ignored at this
    // point.
    List<TimerToExecute> handedOut = provider.getTimersToExecute();
    assertEquals(1, handedOut.size());
    assertEquals("due", handedOut.get(0).getName());

    provider.clearTimer(handedOut.get(0).getTimerId());
    // With due removed, the earliest timer is later, still at its future date.
    assertEquals(future, provider.getCloseExecutionDateTime());
    // An empty keep list removes every timer of the process, leaving none in the store.
    provider.clearTimers(processId, List.of());
    assertNull(provider.getCloseExecutionDateTime());
  }

  @Test
  void processSchemes() {
    String code = "Scheme" + UUID.randomUUID();
    Map<String, Object> parameters = Map.of("region", "north");
    SchemeDefinition<org.w3c.dom.Document> scheme = scheme(code, null, parameters);
    provider.saveScheme(scheme);

    SchemeDefinition<org.w3c.dom.Document> byId = provider.getProcessSchemeBySchemeId(scheme.getId());
    assertEquals(code, byId.getSchemeCode());
    assertEquals(List.of("Draft", "Done"), byId.getAllowedActivities());
    assertEquals("Start", byId.getStartingTransition());
    assertEquals(scheme.getDefiningParameters(), byId.getDefiningParameters());
    assertEquals(code, byId.getScheme().getDocumentElement().getAttribute("Name"));
    assertFalse(byId.isObsolete());

    String definingParameters = DefiningParametersSerializer.serialize(parameters);
    // Found by code and the same key-sorted JSON; the flag true leaves out obsolete schemes, as
    // the check after setSchemeIsObsolete shows.
    assertEquals(scheme.getId(), provider.getProcessSchemeWithParameters(code, definingParameters, null, true).getId());

    ProcessInstance process = instance(UUID.randomUUID(), scheme.getId());
    provider.initializeProcess(process);
    assertEquals(scheme.getId(), provider.getProcessSchemeByProcessId(process.getProcessId()).getId());

    // Marks by code alone, with no parameter filter.
    provider.setSchemeIsObsolete(code);
    assertThrows(SchemeNotFoundException.class, () -> provider.getProcessSchemeWithParameters(code, definingParameters, null, true));
    // With the flag false an obsolete scheme is still returned.
    assertTrue(provider.getProcessSchemeWithParameters(code, definingParameters, null, false).isObsolete());
  }

  @Test
  void schemeDocuments() {
    String code = "Document" + UUID.randomUUID();
    provider.saveScheme(code, "<Process Name=\"First\"/>");
    // Saving a code again replaces its text, and both getScheme and generate then give the second
    // document.
    provider.saveScheme(code, "<Process Name=\"Second\"/>");
    assertEquals("Second", provider.getScheme(code).getDocumentElement().getAttribute("Name"));
    assertEquals("Second", provider.generate(code, null, Collections.emptyMap()).getDocumentElement().getAttribute("Name"));
  }

  @Test
  void globalParameters() {
    String type = "Type" + UUID.randomUUID();
    provider.saveGlobalParameter(type, "limits", Map.of("max", 10));
    // Same type and name overwrites: limits ends at max 20, and the type holds two entries.
    provider.saveGlobalParameter(type, "limits", Map.of("max", 20));
    provider.saveGlobalParameter(type, "other", Map.of("max", 30));

    assertEquals(Map.of("max", 20), provider.loadGlobalParameter(type, "limits", Map.class));
    // A TypeReference carries the full Map<String, Integer> type instead of a raw Map.
    Map<String, Integer> typed = provider.loadGlobalParameter(type, "limits", new TypeReference<Map<String, Integer>>() { });
    assertEquals(20, typed.get("max"));
    // A missing name gives null, not an exception.
    assertNull(provider.loadGlobalParameter(type, "missing", Map.class));
    assertEquals(2, provider.loadGlobalParameters(type, Map.class).size());

    provider.deleteGlobalParameters(type);
    assertTrue(provider.loadGlobalParameters(type, Map.class).isEmpty());
  }

  @Test
  void deleteProcesses() {
    ProcessInstance first = startedProcess();
    ProcessInstance second = startedProcess();
    // Gives first a history item, and the next line a due timer, so deletion has more than the
    // record to remove.
    provider.updatePersistenceState(first, new TransitionDefinition(DRAFT, REVIEW, TransitionClassifier.Direct));
    provider.registerTimer(first.getProcessId(), "due", new Date(System.currentTimeMillis() - 60_000), false);

    // One delete removes the record, status, history and timers, as the checks below show; second
    // is left to the array overload.
    provider.deleteProcess(first.getProcessId());
    assertFalse(provider.isProcessExists(first.getProcessId()));
    assertEquals(ProcessStatus.NotFound, provider.getInstanceStatus(first.getProcessId()));
    assertTrue(provider.getProcessHistory(first.getProcessId()).isEmpty());
    assertTrue(dueTimers(first.getProcessId()).isEmpty());

    provider.deleteProcess(new UUID[] {second.getProcessId()});
    assertFalse(provider.isProcessExists(second.getProcessId()));
  }

  @Test
  void processErrors() {
    ProcessInstance process = startedProcess();
    // initializeProcess refuses an id already stored.
    assertThrows(ProcessAlreadyExistsException.class, () -> provider.initializeProcess(process));
    // bindProcessToNewScheme needs a process that exists.
    assertThrows(ProcessNotFoundException.class, () -> provider.bindProcessToNewScheme(instance(UUID.randomUUID(), UUID.randomUUID())));
  }

  @Test
  void statusRules() {
    ProcessInstance process = startedProcess();
    provider.setWorkflowRunning(process);
    // A Running process cannot be claimed as Running again.
    assertThrows(ImpossibleToSetStatusException.class, () -> provider.setWorkflowRunning(process));

    ProcessInstance withoutStatus = instance(UUID.randomUUID(), UUID.randomUUID());
    // Stored but never given a status.
    provider.initializeProcess(withoutStatus);
    assertThrows(StatusNotDefinedException.class, () -> provider.setWorkflowRunning(withoutStatus));
    assertThrows(StatusNotDefinedException.class, () -> provider.setWorkflowIdled(withoutStatus));
    // An existing process without a status reads as NotFound.
    assertEquals(ProcessStatus.NotFound, provider.getInstanceStatus(withoutStatus.getProcessId()));
  }

  @Test
  void parameterRules() {
    ProcessInstance process = startedProcess();
    setParameter(process, AMOUNT, 1);
    setParameter(process, COMMENT, "first");
    // Legacy is not in DEFINITION; read back, its type is UnknownParameterType and its value the
    // raw text.
    setParameter(process, ParameterDefinition.create("Legacy", UnknownParameterType.class, ParameterPurpose.Persistence), "raw text");
    provider.savePersistenceParameters(process);
    // The second save overwrites Amount 1 with 2.
    setParameter(process, AMOUNT, 2);
    // Saving null removes the stored value: afterwards Comment is absent, not present with null.
    setParameter(process, COMMENT, null);
    provider.savePersistenceParameters(process);

    ProcessInstance read = instance(process.getProcessId(), null);
    provider.fillPersistedProcessParameters(read);
    assertEquals(2, value(read, AMOUNT));
    assertNull(read.getParameter(COMMENT));
    // getParameter matches by name only, so a String definition finds the entry whatever its
    // stored type.
    ParameterDefinitionWithValue legacy = read.getParameter(ParameterDefinition.create("Legacy", String.class, ParameterPurpose.Persistence));
    assertEquals(UnknownParameterType.class, legacy.getType());
    assertEquals("raw text", legacy.getValue());
  }

  @Test
  void transitionRules() {
    ProcessInstance process = startedProcess();
    UUID id = process.getProcessId();
    // No impersonated identity is set, so clerk is both actor and executor in each history item.
    setParameter(process, DefaultDefinitions.PARAMETER_IDENTITY_ID, "clerk");
    process.setCurrentCommand("Submit");
    // A set timer becomes the first transition's trigger in place of the command.
    process.setExecutedTimer("Reminder");
    provider.updatePersistenceState(process, new TransitionDefinition(DRAFT, REVIEW, TransitionClassifier.Direct));
    // Cleared, so the second transition's trigger is the command Submit.
    process.setExecutedTimer(null);
    // Reverse into CHECK, whose state is null, so the current state stays InReview.
    provider.updatePersistenceState(process, new TransitionDefinition(REVIEW, CHECK, TransitionClassifier.Reverse));

    // The Direct pair keeps what Draft to Review left and the Reverse pair what Review to Check
    // left.
    assertEquals("Draft", systemValue(id, DefaultDefinitions.PARAMETER_PREVIOUS_ACTIVITY_FOR_DIRECT));
    assertEquals("Draft", systemValue(id, DefaultDefinitions.PARAMETER_PREVIOUS_STATE_FOR_DIRECT));
    assertEquals("Review", systemValue(id, DefaultDefinitions.PARAMETER_PREVIOUS_ACTIVITY_FOR_REVERSE));
    assertEquals("InReview", systemValue(id, DefaultDefinitions.PARAMETER_PREVIOUS_STATE_FOR_REVERSE));
    assertEquals("Review", systemValue(id, DefaultDefinitions.PARAMETER_PREVIOUS_ACTIVITY));
    assertEquals("Check", systemValue(id, DefaultDefinitions.PARAMETER_CURRENT_ACTIVITY));
    assertEquals("InReview", systemValue(id, DefaultDefinitions.PARAMETER_CURRENT_STATE));

    List<String> triggers = new ArrayList<>();
    for (ProcessHistoryItem item : provider.getProcessHistory(id)) {
      assertEquals("clerk", item.getActorIdentityId());
      triggers.add(item.getTriggerName());
    }
    // Sorted so the check does not depend on the order history comes back in.
    Collections.sort(triggers);
    assertEquals(List.of("Reminder", "Submit"), triggers);
  }

  @Test
  void timerRules() {
    UUID processId = UUID.randomUUID();
    Date past = new Date(System.currentTimeMillis() - 60_000);
    provider.registerTimer(processId, "keep", past, false);
    provider.registerTimer(processId, "drop", past, false);
    List<TimerToExecute> handedOut = provider.getTimersToExecute();
    assertEquals(2, handedOut.size());

    provider.registerTimer(processId, "keep", past, false);
    assertEquals(List.of(), dueTimers(processId));
    provider.clearTimerIgnore(handedOut.get(0).getTimerId());
    assertEquals(List.of(handedOut.get(0).getName()), dueTimers(processId));

    provider.clearTimersIgnore();
    provider.clearTimers(processId, List.of("keep"));
    assertEquals(List.of("keep"), dueTimers(processId));
    provider.clearTimers(processId, List.of());
  }

  /** Calls each provider on its own thread, all at once, and returns their results. */
  private static <T> List<T> atOnce(List<IgniteProvider> providers, Function<IgniteProvider, T> call) throws Exception {
    // One thread per provider, so the calls run together instead of queueing.
    ExecutorService pool = Executors.newFixedThreadPool(providers.size());
    try {
      // Each task waits on this latch until all are submitted, and countDown then releases them
      // together.
      CountDownLatch start = new CountDownLatch(1);
      List<Future<T>> calls = new ArrayList<>();
      for (IgniteProvider caller : providers)
        calls.add(pool.submit(() -> { start.await(); return call.apply(caller); }));
      start.countDown();
      List<T> results = new ArrayList<>();
      for (Future<T> result : calls)
        results.add(result.get());
      return results;
    } finally {
      // In finally, so the threads end even when a call fails.
      pool.shutdown();
    }
  }

  @Test
  void twoNodesClaimOnce() throws Exception {
    // The second node joins the first through loopback discovery and is closed when the try ends.
    try (Ignite second = startLoopbackNode("workflow-test-2")) {
      IgniteProvider other = new IgniteProvider(second);
      other.init(new WorkflowRuntime());
      // Twenty rounds, each with a fresh process and fresh timers, so a race has many chances to
      // show.
      for (int round = 0; round < 20; round++) {
        ProcessInstance process = startedProcess();
        List<Boolean> claims = atOnce(List.of(provider, other), caller -> {
          try {
            caller.setWorkflowRunning(process);
            return true;
          } catch (ImpossibleToSetStatusException e) {
            return false;
          }
        });
        // Exactly one of the two concurrent setWorkflowRunning calls wins; the other gets
        // ImpossibleToSetStatusException.
        assertEquals(1, Collections.frequency(claims, true));

        UUID processId = UUID.randomUUID();
        for (int i = 0; i < 5; i++)
          provider.registerTimer(processId, "t" + i, new Date(System.currentTimeMillis() - 60_000), false);
        int handedOut = 0;
        for (List<TimerToExecute> timers : atOnce(List.of(provider, other), IgniteProvider::getTimersToExecute))
          handedOut += timers.size();
        // The two concurrent calls hand out five timers in total, so no timer went to both nodes.
        assertEquals(5, handedOut);
        // Removes this round's timers so the next round starts with none due.
        provider.clearTimers(processId, List.of());
      }
    }
  }

  @Test
  void schemeRules() {
    String root = "Root" + UUID.randomUUID();
    String child = "Child" + UUID.randomUUID();
    Map<String, Object> parameters = new LinkedHashMap<>();
    parameters.put("a", 1);
    parameters.put("b", "x");
    SchemeDefinition<org.w3c.dom.Document> scheme = scheme(child, root, parameters);
    provider.saveScheme(scheme);
    // Same code, root and defining parameters as a stored scheme is rejected, though the id is
    // new.
    assertThrows(SchemeAlreadyExistsException.class, () -> provider.saveScheme(scheme(child, root, parameters)));

    // The same code with different parameters finds nothing.
    assertThrows(SchemeNotFoundException.class,
        () -> provider.getProcessSchemeWithParameters(child, DefiningParametersSerializer.serialize(Map.of("a", 2)), null, false));

    Map<String, Object> reordered = new LinkedHashMap<>();
    reordered.put("b", "x");
    reordered.put("a", 1);
    // Marking by root code filters on parameters: a=2 matches no scheme of this root.
    provider.setSchemeIsObsolete(root, Map.of("a", 2));
    assertFalse(provider.getProcessSchemeBySchemeId(scheme.getId()).isObsolete());
    // reordered differs only in insertion order, and DefiningParametersSerializer sorts keys, so
    // it matches and the child scheme becomes obsolete.
    provider.setSchemeIsObsolete(root, reordered);
    assertTrue(provider.getProcessSchemeBySchemeId(scheme.getId()).isObsolete());

    // child has a saved definition but no text saved by code, and generate for it is expected to
    // throw IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> provider.generate(child, null, Map.of("a", 1)));
    // A code never saved raises SchemeNotFoundException rather than returning null.
    assertThrows(SchemeNotFoundException.class, () -> provider.getScheme("Missing" + UUID.randomUUID()));
  }

  @Test
  void deleteGlobalParameterByName() {
    String type = "Type" + UUID.randomUUID();
    provider.saveGlobalParameter(type, "first", "one");
    provider.saveGlobalParameter(type, "second", "two");
    // Deleting by type and name removes only that entry; second stays and still reads back as two.
    provider.deleteGlobalParameters(type, "first");
    assertNull(provider.loadGlobalParameter(type, "first", String.class));
    assertEquals(List.of("two"), provider.loadGlobalParameters(type, String.class));
  }
}
