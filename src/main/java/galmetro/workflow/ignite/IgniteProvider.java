/*
 * Keeps workflow engine state in Apache Ignite caches: process instances with their persisted
 * parameters, instance statuses, transition history, timers, global parameters, versioned process
 * schemes and raw scheme documents. Every operation gets its cache through getOrCreateCache with
 * one of the static configurations, so each cache is created on first use. Lookups by anything
 * other than the key run as SQL queries over the indexed value types, and changes are written back
 * with put or putAll. The runtime passed to init supplies the current time, so init must run
 * before updatePersistenceState or getTimersToExecute. The status and timer caches are
 * transactional, which lets setWorkflowRunning and getTimersToExecute lock entries inside
 * pessimistic transactions.
 */
package galmetro.workflow.ignite;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.cache.Cache;

import galmetro.workflow.core.DefiningParametersSerializer;
import galmetro.workflow.core.HashHelper;
import galmetro.workflow.core.fault.ImpossibleToSetStatusException;
import galmetro.workflow.core.fault.ProcessAlreadyExistsException;
import galmetro.workflow.core.fault.ProcessNotFoundException;
import galmetro.workflow.core.fault.SchemeAlreadyExistsException;
import galmetro.workflow.core.fault.SchemeLocation;
import galmetro.workflow.core.fault.SchemeNotFoundException;
import galmetro.workflow.core.fault.StatusNotDefinedException;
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
import galmetro.workflow.core.provider.WorkflowDocumentProvider;
import galmetro.workflow.core.runtime.ParametersSerializer;
import galmetro.workflow.core.runtime.ProcessHistoryItem;
import galmetro.workflow.core.runtime.TimerToExecute;
import galmetro.workflow.core.runtime.WorkflowRuntime;
import galmetro.workflow.core.util.CollectionUtil;
import galmetro.workflow.core.util.DocumentUtil;
import galmetro.workflow.core.util.JsonConvert;
import galmetro.workflow.core.util.StringUtil;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.SqlQuery;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.transactions.Transaction;
import org.apache.ignite.transactions.TransactionConcurrency;
import org.apache.ignite.transactions.TransactionIsolation;
import org.w3c.dom.Document;

/**
 * Workflow engine Ignite persistence provider
 */
public class IgniteProvider implements WorkflowDocumentProvider {
  /**
   * The configurations are static, so every provider instance shares them, and each one names its
   * cache. Calling getOrCreateCache with a configuration reaches the same named cache every time.
   */
  private static final CacheConfiguration<UUID,WorkflowProcessInstance> WORKFLOW_PROCESS_INSTANCE_CACHE_CONFIG = getCacheConfiguration(UUID.class,WorkflowProcessInstance.class,"WorkflowProcessInstance");
  /**
   * The status cache is TRANSACTIONAL because setWorkflowRunning reads and writes it inside a
   * pessimistic transaction. Caches built without setAtomicityMode keep the configuration's
   * default mode.
   */
  private static final CacheConfiguration<UUID,WorkflowProcessInstanceStatus> WORKFLOW_PROCESS_INSTANCE_STATUS_CACHE_CONFIG = getCacheConfiguration(UUID.class,WorkflowProcessInstanceStatus.class,"WorkflowProcessInstanceStatus").setAtomicityMode(CacheAtomicityMode.TRANSACTIONAL);
  private static final CacheConfiguration<UUID,WorkflowProcessScheme> WORKFLOW_PROCESS_SCHEME_CACHE_CONFIG = getCacheConfiguration(UUID.class,WorkflowProcessScheme.class,"WorkflowProcessScheme");
  private static final CacheConfiguration<UUID,WorkflowProcessTransitionHistory> WORKFLOW_PROCESS_TRANSITION_HISTORY_CACHE_CONFIG = getCacheConfiguration(UUID.class,WorkflowProcessTransitionHistory.class,"WorkflowProcessTransitionHistory");
  /**
   * Raw scheme documents use the scheme code string as key, so saveScheme(String, String) and
   * getScheme reach them with plain get and put and need no query.
   */
  private static final CacheConfiguration<String,WorkflowScheme> WORKFLOW_SCHEME_CACHE_CONFIG = getCacheConfiguration(String.class,WorkflowScheme.class,"WorkflowScheme");
  /**
   * The timer cache is TRANSACTIONAL so that getTimersToExecute can lock the due timers with
   * getAll inside its transaction.
   */
  private static final CacheConfiguration<UUID,WorkflowProcessTimer> WORKFLOW_PROCESS_TIMER_CACHE_CONFIG = getCacheConfiguration(UUID.class,WorkflowProcessTimer.class,"WorkflowProcessTimer").setAtomicityMode(CacheAtomicityMode.TRANSACTIONAL);
  private static final CacheConfiguration<UUID,WorkflowGlobalParameter> WORKFLOW_GLOBAL_PARAMETER_CACHE_CONFIG = getCacheConfiguration(UUID.class,WorkflowGlobalParameter.class,"WorkflowGlobalParameter");

  private final Ignite ignite;
  /**
   * This stays null until init is called. updatePersistenceState and getTimersToExecute call it to
   * get the current time.
   */
  private WorkflowRuntime runtime;

  public IgniteProvider(Ignite ignite)
  {
    this.ignite = ignite;
  }

  /**
   * Uses PRIMARY_SYNC, so a write returns once the primary copy is updated and does not wait for
   * backup copies.
   */
  private static <I, T> CacheConfiguration<I, T> getCacheConfiguration(
          Class<I> keyClass,
          Class<T> valueClass,
          String name){
    return getCacheConfiguration(keyClass, valueClass, name, CacheWriteSynchronizationMode.PRIMARY_SYNC);
  }

  /**
   * Builds a partitioned cache. setIndexedTypes registers the key and value classes, and every
   * SqlQuery in this class filters or sorts on value fields through that registration, such as
   * processId, name, type or nextExecutionDateTime.
   */
  private static <I, T> CacheConfiguration<I, T> getCacheConfiguration(
          Class<I> keyClass,
          Class<T> valueClass,
          String name, CacheWriteSynchronizationMode cacheWriteSynchronizationMode) {
    CacheConfiguration<I, T> cacheCfg = new CacheConfiguration(name);
    cacheCfg.setCacheMode(CacheMode.PARTITIONED);
    cacheCfg.setWriteSynchronizationMode(cacheWriteSynchronizationMode);
    cacheCfg.setIndexedTypes(keyClass, valueClass);

    return cacheCfg;
  }

  public void init(WorkflowRuntime runtime){
    this.runtime = runtime;
  }

  /**
   * Rejects an id that is already stored with ProcessAlreadyExistsException. Otherwise it stores a
   * new instance placed at the scheme's initial activity and state.
   */
  public void initializeProcess(ProcessInstance processInstance) {
    try(IgniteCache<UUID,WorkflowProcessInstance> cache = ignite.getOrCreateCache(WORKFLOW_PROCESS_INSTANCE_CACHE_CONFIG)) {

      if(cache.containsKey(processInstance.getProcessId())) {
        throw new ProcessAlreadyExistsException(processInstance.getProcessId());
      }

      WorkflowProcessInstance newProcess = new WorkflowProcessInstance();
      newProcess.setId(processInstance.getProcessId());
      newProcess.setSchemeId(processInstance.getSchemeId());
      newProcess.setActivityName(processInstance.getProcessScheme().getInitialActivity().getName());
      newProcess.setStateName(processInstance.getProcessScheme().getInitialActivity().getState());
      newProcess.setRootProcessId(processInstance.getRootProcessId());
      newProcess.setParentProcessId(processInstance.getParentProcessId());
      // The list starts empty, not null, because savePersistenceParameters returns without writing
      // anything when the list is null. Persisted parameters can only be added later because of
      // this.
      newProcess.setPersistence(new ArrayList<>());

      cache.put(processInstance.getProcessId(),newProcess);
    }
  }

  public void bindProcessToNewScheme(final ProcessInstance processInstance) throws ProcessNotFoundException {
    bindProcessToNewScheme(processInstance, false);
  }

  /**
   * Only the scheme id, and the determining-parameters flag when asked, change on the stored
   * instance. Activity, state and persistence are written back exactly as they were read.
   */
  public void bindProcessToNewScheme(final ProcessInstance processInstance,boolean resetIsDeterminingParametersChanged) throws ProcessNotFoundException {
    IgniteCache<UUID,WorkflowProcessInstance> cache = ignite.getOrCreateCache(WORKFLOW_PROCESS_INSTANCE_CACHE_CONFIG);

    WorkflowProcessInstance oldProcess = cache.get(processInstance.getProcessId());

    if(oldProcess == null)
      throw new ProcessNotFoundException(processInstance.getProcessId());

    oldProcess.setSchemeId(processInstance.getSchemeId());

    if (resetIsDeterminingParametersChanged)
      oldProcess.setDeterminingParametersChanged(false);

    cache.put(oldProcess.getId(),oldProcess);
  }

  /**
   * getProcessParameters reads persisted parameters first and then system parameters. Both reads
   * load the stored instance, so they throw ProcessNotFoundException for an unknown id.
   */
  public void fillProcessParameters(ProcessInstance processInstance) {
    processInstance.addParameters(getProcessParameters(processInstance.getProcessId(), processInstance.getProcessScheme()));
  }

  public void fillPersistedProcessParameters(ProcessInstance processInstance) {
    processInstance.addParameters(getPersistedProcessParameters(processInstance.getProcessId(), processInstance.getProcessScheme()));
  }

  public void fillSystemProcessParameters(ProcessInstance processInstance) {
    processInstance.addParameters(getSystemProcessParameters(processInstance.getProcessId(), processInstance.getProcessScheme()));
  }


  /**
   * Works in two passes. It first collects the Persistence-purpose parameters with serialized
   * values, then merges them by name into the stored instance's persistence list and writes the
   * whole instance back.
   */
  public void savePersistenceParameters(final ProcessInstance processInstance) {
    List<ParameterDefinitionWithValue> parametersToPersistList = new ArrayList<ParameterDefinitionWithValue>();

    for (ParameterDefinitionWithValue ptp : processInstance.getProcessParameters()) {
      if (ptp.getPurpose() == ParameterPurpose.Persistence) {
        ParameterDefinitionWithValue parameterDefinitionWithValue = new ParameterDefinitionWithValue();
        parameterDefinitionWithValue.setParameterDefinition(ptp);
        // Parameters of UnknownParameterType are built by getPersistedProcessParameters from the
        // raw stored string. Their value is therefore passed through as it is, so it is not
        // serialized a second time.
        if (ptp.getType().equals(UnknownParameterType.class)){
          parameterDefinitionWithValue.setValue(ptp.getValue());
        }
        else {
          parameterDefinitionWithValue.setValue(ParametersSerializer.serialize(ptp.getValue()));
        }
        parametersToPersistList.add(parameterDefinitionWithValue);
      }
    }


    IgniteCache<UUID,WorkflowProcessInstance> cache = ignite.getOrCreateCache(WORKFLOW_PROCESS_INSTANCE_CACHE_CONFIG);

    WorkflowProcessInstance process = cache.get(processInstance.getProcessId());

    // A process stored without a persistence list gets no parameters written, and the cache is not
    // touched.
    if (process.getPersistence() == null)
      return;
    for (final ParameterDefinitionWithValue parameterDefinitionWithValue : parametersToPersistList) {
      WorkflowProcessInstancePersistence persistence = CollectionUtil.singleOrDefault(process.getPersistence(), new CollectionUtil.ItemCondition<WorkflowProcessInstancePersistence>() {
        @Override public boolean check(WorkflowProcessInstancePersistence pp) {
          return pp.getParameterName().equals(parameterDefinitionWithValue.getName());
        }
      });
      // Merge rules: a name not yet stored is added only when the new value is a String. A stored
      // name is updated when the new value is a String and removed otherwise. That includes null,
      // because instanceof is false for null.
      if (persistence == null) {
        if (parameterDefinitionWithValue.getValue() instanceof String) {
          persistence = new WorkflowProcessInstancePersistence();
          persistence.setParameterName(parameterDefinitionWithValue.getName());
          persistence.setValue((String) parameterDefinitionWithValue.getValue());
          process.getPersistence().add(persistence);
        }
      }
      else {
        if(parameterDefinitionWithValue.getValue() instanceof String) {
          persistence.setValue((String) parameterDefinitionWithValue.getValue());
        }else {
          process.getPersistence().remove(persistence);
        }
      }
    }

    // The instance is written back as a whole, so every field other than the persistence list
    // keeps the value that was read.
    cache.put(process.getId(),process);
  }


  public void setWorkflowInitialized(final ProcessInstance processInstance) {
    // This is the only caller that passes createIfNotDefined as true, so it is the only path that
    // can create a status entry.
    setCustomStatus(processInstance.getProcessId(), ProcessStatus.Initialized, true);
  }


  public void setWorkflowIdled(final ProcessInstance processInstance) {
    setCustomStatus(processInstance.getProcessId(), ProcessStatus.Idled);
  }


  /**
   * The get inside the PESSIMISTIC REPEATABLE_READ transaction locks the status entry until
   * commit. If two callers race, the second waits, then sees Running and gets
   * ImpossibleToSetStatusException. A missing entry gives StatusNotDefinedException. If either
   * exception is thrown, the transaction closes without commit, so nothing is written.
   */
  public void setWorkflowRunning(final ProcessInstance processInstance)  {
    try(IgniteCache<UUID,WorkflowProcessInstanceStatus> cache = ignite.getOrCreateCache(WORKFLOW_PROCESS_INSTANCE_STATUS_CACHE_CONFIG)) {
      try (Transaction tx = ignite.transactions().txStart(TransactionConcurrency.PESSIMISTIC, TransactionIsolation.REPEATABLE_READ)) {
        WorkflowProcessInstanceStatus instanceStatus = cache.get(processInstance.getProcessId());

        if (instanceStatus == null) {
          throw new StatusNotDefinedException();
        }

        if (instanceStatus.getStatus() == ProcessStatus.Running.getId()) {
          throw new ImpossibleToSetStatusException();
        }

        instanceStatus.setStatus(ProcessStatus.Running.getId());
        cache.put(instanceStatus.getId(), instanceStatus);
        tx.commit();
      }
    }
  }


  public void setWorkflowFinalized(final ProcessInstance processInstance)  {
    setCustomStatus(processInstance.getProcessId(), ProcessStatus.Finalized);
  }


  public void setWorkflowTerminated(final ProcessInstance processInstance, final ErrorLevel level, final String errorMessage)  {
    setCustomStatus(processInstance.getProcessId(), ProcessStatus.Terminated);
  }

  /**
   * Moves every status equal to the Running id to Idled. Matching entries are collected while the
   * cursor is read and written with a single putAll afterwards, outside any transaction.
   */
  public void resetWorkflowRunning() {
    SqlQuery<UUID,WorkflowProcessInstanceStatus> sqlQuery = new SqlQuery(WorkflowProcessInstanceStatus.class,"status = ?").setArgs(ProcessStatus.Running.getId());

    try(IgniteCache<UUID,WorkflowProcessInstanceStatus> cache = ignite.getOrCreateCache(WORKFLOW_PROCESS_INSTANCE_STATUS_CACHE_CONFIG);
        QueryCursor<Cache.Entry<UUID,WorkflowProcessInstanceStatus>> cursor = cache.query(sqlQuery)) {

      Map<UUID,WorkflowProcessInstanceStatus> map = new HashMap<>();
      for(Cache.Entry<UUID,WorkflowProcessInstanceStatus> entry : cursor) {
          entry.getValue().setStatus(ProcessStatus.Idled.getId());
          map.put(entry.getKey(), entry.getValue());
      }

      cache.putAll(map);
    }
  }


  /**
   * The executor is the identity parameter, or "" when it is absent. The actor is the impersonated
   * identity, falling back to the executor. Example: identity "u1" and no impersonation give "u1"
   * for both fields.
   */
  public void updatePersistenceState(ProcessInstance processInstance, TransitionDefinition transition)
  {
    ParameterDefinitionWithValue paramIdentityId = processInstance.getParameter(DefaultDefinitions.PARAMETER_IDENTITY_ID);
    ParameterDefinitionWithValue paramImpIdentityId = processInstance.getParameter(DefaultDefinitions.PARAMETER_IMPERSONATED_IDENTITY_ID);
    String identityId = paramIdentityId == null ? "" : (String)paramIdentityId.getValue();
    String impIdentityId = paramImpIdentityId == null ? identityId : (String)paramImpIdentityId.getValue();

    try(IgniteCache<UUID, WorkflowProcessInstance> cache = ignite.getOrCreateCache(WORKFLOW_PROCESS_INSTANCE_CACHE_CONFIG)) {

      WorkflowProcessInstance instance = cache.get(processInstance.getProcessId());

      // When no stored instance exists, only the instance update is skipped. The history record
      // below is still written.
      if (instance != null) {
        // State names are overwritten only with a non-empty state, so a move into an activity
        // without a state keeps the last state name that was set.
        if(!StringUtil.isNullOrEmpty(transition.getTo().getState()))
          instance.setStateName(transition.getTo().getState());

        instance.setActivityName(transition.getTo().getName());
        instance.setPreviousActivity(transition.getFrom().getName());

        if(!StringUtil.isNullOrEmpty(transition.getFrom().getState()))
          instance.setPreviousState(transition.getFrom().getState());

        // Direct and Reverse transitions also record their source in separate fields. Any other
        // classifier updates only the general previous-activity and previous-state fields.
        if(transition.getClassifier() == TransitionClassifier.Direct){
          instance.setPreviousActivityForDirect(transition.getFrom().getName());

          if(!StringUtil.isNullOrEmpty(transition.getFrom().getState()))
            instance.setPreviousStateForDirect(transition.getFrom().getState());
        }
        else if(transition.getClassifier() == TransitionClassifier.Reverse){
          instance.setPreviousActivityForReverse(transition.getFrom().getName());
          if(!StringUtil.isNullOrEmpty(transition.getFrom().getState()))
            instance.setPreviousStateForReverse(transition.getFrom().getState());
        }

        // The parent and root ids are refreshed from the in-memory instance on every transition,
        // not only at creation.
        instance.setParentProcessId(processInstance.getParentProcessId());
        instance.setRootProcessId(processInstance.getRootProcessId());
        cache.put(instance.getId(),instance);
      }

      WorkflowProcessTransitionHistory history = new WorkflowProcessTransitionHistory();
      history.setActorIdentityId(impIdentityId);
      history.setExecutorIdentityId(identityId);
      // Each transition gets a new random id, so history records are only added and never
      // overwrite earlier ones.
      history.setId(UUID.randomUUID());
      history.setFinalised(transition.getTo().isFinalActivity());
      history.setProcessId(processInstance.getProcessId());
      history.setFromActivityName(transition.getFrom().getName());
      history.setFromStateName(transition.getFrom().getState());
      history.setToActivityName(transition.getTo().getName());
      history.setToStateName(transition.getTo().getState());
      history.setTransitionClassifier(transition.getClassifier().toString());
      history.setTransitionTime(runtime.getRuntimeDateTimeNow());
      // The trigger is the executed timer's name when one is set. Otherwise it is the current
      // command.
      history.setTriggerName(StringUtil.isNullOrEmpty(processInstance.getExecutedTimer()) ? processInstance.getCurrentCommand() : processInstance.getExecutedTimer());

      try(IgniteCache<UUID,WorkflowProcessTransitionHistory> transitionHistoryCache = ignite.getOrCreateCache(WORKFLOW_PROCESS_TRANSITION_HISTORY_CACHE_CONFIG)) {
        transitionHistoryCache.put(history.getId(),history);
      }
    }
  }


  public boolean isProcessExists(UUID processId) {
    IgniteCache<UUID,WorkflowProcessInstance> cache = ignite.getOrCreateCache(WORKFLOW_PROCESS_INSTANCE_CACHE_CONFIG);
    return cache.containsKey(processId);
  }


  /**
   * A missing status entry maps to NotFound instead of throwing. Any other entry is turned back
   * from its stored int id into a ProcessStatus.
   */
  public ProcessStatus getInstanceStatus(UUID processId)  {
    try(IgniteCache<UUID,WorkflowProcessInstanceStatus> cache = ignite.getOrCreateCache(WORKFLOW_PROCESS_INSTANCE_STATUS_CACHE_CONFIG)) {
      WorkflowProcessInstanceStatus instance = cache.get(processId);

      if(instance == null)
        return ProcessStatus.NotFound;

      return ProcessStatus.getById(instance.getStatus());
    }
  }

  private void setCustomStatus(UUID processId, ProcessStatus status) {
    setCustomStatus(processId, status, false);
  }

  /**
   * With no stored entry, it throws StatusNotDefinedException unless createIfNotDefined is set. A
   * created entry is always given the Initialized id, whatever status is passed. An existing entry
   * is overwritten without checking its current value.
   */
  private void setCustomStatus(UUID processId, ProcessStatus status, boolean createIfNotDefined)
  {
    try(IgniteCache<UUID,WorkflowProcessInstanceStatus> cache = ignite.getOrCreateCache(WORKFLOW_PROCESS_INSTANCE_STATUS_CACHE_CONFIG)) {
      WorkflowProcessInstanceStatus instanceStatus = cache.get(processId);

      if (instanceStatus == null) {
        if (!createIfNotDefined) {
          throw new StatusNotDefinedException();
        }
        instanceStatus = new WorkflowProcessInstanceStatus();
        instanceStatus.setId(processId);
        instanceStatus.setStatus(ProcessStatus.Initialized.getId());
      } else {
        instanceStatus.setStatus(status.getId());
      }

      cache.put(instanceStatus.getId(), instanceStatus);
    }
  }

  private Collection<ParameterDefinitionWithValue> getProcessParameters(UUID processId, ProcessDefinition processDefinition)
  {
    // The size of the scheme's parameter list is only a capacity hint. The result holds persisted
    // values first, then system values.
    List<ParameterDefinitionWithValue> parameters = new ArrayList<ParameterDefinitionWithValue>(processDefinition.getParameters().size());

    parameters.addAll(getPersistedProcessParameters(processId, processDefinition));
    parameters.addAll(getSystemProcessParameters(processId, processDefinition));

    return parameters;
  }

  /**
   * Loads the stored instance, throwing ProcessNotFoundException if it is absent. It then picks
   * out the scheme's System-purpose definitions and builds exactly fourteen values from the
   * instance, the scheme name and the process id.
   */
  private Collection<ParameterDefinitionWithValue> getSystemProcessParameters(UUID processId, ProcessDefinition processDefinition) {
    WorkflowProcessInstance processInstance = getProcessInstance(processId);

    Collection<ParameterDefinition> systemParameters = CollectionUtil.where(processDefinition.getParameters(), new CollectionUtil.ItemCondition<ParameterDefinition>() {
      @Override
      public boolean check(ParameterDefinition p) {
        return p.getPurpose() == ParameterPurpose.System;
      }
    });

    List<ParameterDefinitionWithValue> parameters = new ArrayList<>(systemParameters.size());

    // Each value is matched to its definition through createSystemParameter, so each of these
    // fourteen default definitions is looked up by name among the scheme's System parameters.
    parameters.add(createSystemParameter(systemParameters, DefaultDefinitions.PARAMETER_PROCESS_ID, processId));
    parameters.add(createSystemParameter(systemParameters, DefaultDefinitions.PARAMETER_PREVIOUS_STATE, processInstance.getPreviousState()));
    parameters.add(createSystemParameter(systemParameters, DefaultDefinitions.PARAMETER_CURRENT_STATE, processInstance.getStateName()));
    parameters.add(createSystemParameter(systemParameters, DefaultDefinitions.PARAMETER_PREVIOUS_STATE_FOR_DIRECT, processInstance.getPreviousStateForDirect()));
    parameters.add(createSystemParameter(systemParameters, DefaultDefinitions.PARAMETER_PREVIOUS_STATE_FOR_REVERSE, processInstance.getPreviousStateForReverse()));
    parameters.add(createSystemParameter(systemParameters, DefaultDefinitions.PARAMETER_PREVIOUS_ACTIVITY, processInstance.getPreviousActivity()));
    parameters.add(createSystemParameter(systemParameters, DefaultDefinitions.PARAMETER_CURRENT_ACTIVITY, processInstance.getActivityName()));
    parameters.add(createSystemParameter(systemParameters, DefaultDefinitions.PARAMETER_PREVIOUS_ACTIVITY_FOR_DIRECT, processInstance.getPreviousActivityForDirect()));
    parameters.add(createSystemParameter(systemParameters, DefaultDefinitions.PARAMETER_PREVIOUS_ACTIVITY_FOR_REVERSE, processInstance.getPreviousActivityForReverse()));
    parameters.add(createSystemParameter(systemParameters, DefaultDefinitions.PARAMETER_SCHEME_CODE, processDefinition.getName()));
    parameters.add(createSystemParameter(systemParameters, DefaultDefinitions.PARAMETER_SCHEME_ID, processInstance.getSchemeId()));
    // Values read from storage are never in pre-execution, so this one is always FALSE here.
    parameters.add(createSystemParameter(systemParameters, DefaultDefinitions.PARAMETER_IS_PRE_EXECUTION, Boolean.FALSE));
    parameters.add(createSystemParameter(systemParameters, DefaultDefinitions.PARAMETER_PARENT_PROCESS_ID, processInstance.getParentProcessId()));
    parameters.add(createSystemParameter(systemParameters, DefaultDefinitions.PARAMETER_ROOT_PROCESS_ID, processInstance.getRootProcessId()));

    return parameters;
  }

  /**
   * Matches by name rather than by object identity, so the returned value carries the scheme's own
   * definition instance.
   */
  private ParameterDefinitionWithValue createSystemParameter(Collection<ParameterDefinition> systemParameters,
                                                             final ParameterDefinition definition,
                                                             Object value)
  {
    ParameterDefinition parameterDefinition = CollectionUtil.single(systemParameters, new CollectionUtil.ItemCondition<ParameterDefinition>() {
      @Override
      public boolean check(ParameterDefinition sp) {
        return sp.getName().equals(definition.getName());
      }
    });

    return ParameterDefinitionWithValue.create(parameterDefinition, value);
  }

  /**
   * For each stored entry, it finds the scheme's persistence definition with the same name.
   * Without one, it creates a definition of UnknownParameterType and keeps the raw string. With
   * one, it deserializes the string to the defined type. Example: a stored "note" that the scheme
   * no longer declares comes back as its raw string.
   */
  private Collection<ParameterDefinitionWithValue> getPersistedProcessParameters(final UUID processId, ProcessDefinition processDefinition) {
    final Collection<ParameterDefinition> persistenceParameters = processDefinition.getPersistenceParameters();
    List<ParameterDefinitionWithValue> parameters = new ArrayList<>();
    WorkflowProcessInstance workflowProcessInstance = getProcessInstance(processId);
    List<WorkflowProcessInstancePersistence> persistedParameters = workflowProcessInstance.getPersistence();

    // Returns an empty list for a null persistence list. A process id that is not stored already
    // threw in getProcessInstance.
    if (persistedParameters == null)
      return parameters; //process doesn't have persisted parameters

    for (final WorkflowProcessInstancePersistence persistedParameter : persistedParameters) {
      ParameterDefinition parameterDefinition = CollectionUtil.firstOrDefault(persistenceParameters, new CollectionUtil.ItemCondition<ParameterDefinition>() {
        @Override
        public boolean check(ParameterDefinition p) {
          return p.getName().equals(persistedParameter.getParameterName());
        }
      });

      if (parameterDefinition == null) {
        parameterDefinition = ParameterDefinition.create(persistedParameter.getParameterName(), UnknownParameterType.class, ParameterPurpose.Persistence);

        parameters.add(ParameterDefinitionWithValue.create(parameterDefinition, persistedParameter.getValue()));
      }
      else
      {
        parameters.add(ParameterDefinitionWithValue.create(parameterDefinition, ParametersSerializer.deserialize(persistedParameter.getValue(), parameterDefinition.getType())));
      }
    }

    return parameters;
  }

  /**
   * Unlike getInstanceStatus, a missing entry throws ProcessNotFoundException instead of returning
   * a marker.
   */
  private WorkflowProcessInstance getProcessInstance(UUID processId) throws ProcessNotFoundException {
    IgniteCache<UUID,WorkflowProcessInstance> cache = ignite.getOrCreateCache(WORKFLOW_PROCESS_INSTANCE_CACHE_CONFIG);
    WorkflowProcessInstance processInstance = cache.get(processId);

    if (processInstance == null)
      throw new ProcessNotFoundException(processId);

    return processInstance;
  }


  /**
   * Deletes the processes one at a time with no shared transaction. A failure partway through
   * leaves the earlier ids already deleted.
   */
  public void deleteProcess(UUID[] processIds) {
    for(UUID processId : processIds)
      deleteProcess(processId);
  }

  /**
   * Reuses the id of an existing parameter with the same type and name, so the put replaces its
   * value. Otherwise it makes a new entry with a random id. Values are stored as JSON.
   */
  public <T> void saveGlobalParameter(String type, String name, T value) {
    WorkflowGlobalParameter parameter = getWorkflowGlobalParameter(type,name);
    if(parameter == null){
      parameter = new WorkflowGlobalParameter();
      parameter.setId(UUID.randomUUID());
      parameter.setType(type);
      parameter.setName(name);
    }
    parameter.setValue(JsonConvert.serializeObject(value));

    try(IgniteCache<UUID,WorkflowGlobalParameter> cache = ignite.getOrCreateCache(WORKFLOW_GLOBAL_PARAMETER_CACHE_CONFIG)) {
      cache.put(parameter.getId(), parameter);
    }
  }


  /**
   * Returns null when no parameter has this type and name. Otherwise it deserializes the JSON
   * value to cls.
   */
  @Override public <T> T loadGlobalParameter(String type, String name, Class<T> cls) {
    WorkflowGlobalParameter parameter = getWorkflowGlobalParameter(type,name);

    if(parameter == null)
      return null;

    return JsonConvert.deserializeObject(parameter.getValue(), cls);
  }

  @Override public <T> T loadGlobalParameter(String type, String name, TypeReference<T> typeReference) {
    WorkflowGlobalParameter parameter = getWorkflowGlobalParameter(type,name);

    if(parameter == null)
      return null;

    return JsonConvert.deserializeTypeObject(parameter.getValue(), typeReference);
  }

  /**
   * Every parameter of the given type is deserialized to cls, in the order the query returns them.
   * The result is empty when none match.
   */
  @Override public <T> Collection<T> loadGlobalParameters(String type, Class<T> cls) {
    SqlQuery<UUID,WorkflowGlobalParameter> sqlQuery = new SqlQuery(WorkflowGlobalParameter.class,"type = ?").setArgs(type);

    List<T> result = new ArrayList<>();
    try(IgniteCache<UUID,WorkflowGlobalParameter> cache = ignite.getOrCreateCache(WORKFLOW_GLOBAL_PARAMETER_CACHE_CONFIG);
        QueryCursor<Cache.Entry<UUID,WorkflowGlobalParameter>> cursor = cache.query(sqlQuery)) {
      for(Cache.Entry<UUID,WorkflowGlobalParameter> entry : cursor)
        result.add(JsonConvert.deserializeObject(entry.getValue().getValue(), cls));
    }
    return result;
  }

  @Override public void deleteGlobalParameters(String type) {
    deleteGlobalParameters(type,null);
  }

  /**
   * A null or empty name removes every parameter of the type. The ids are collected while the
   * cursor is read and removed together after iteration.
   */
  @Override public void deleteGlobalParameters(String type, String name) {
    SqlQuery<UUID,WorkflowGlobalParameter> sqlQuery;
    if(StringUtil.isNullOrEmpty(name)) {
      sqlQuery = new SqlQuery(WorkflowGlobalParameter.class,"type = ?").setArgs(type);
    }else {
      sqlQuery = new SqlQuery(WorkflowGlobalParameter.class,"type = ? and name = ?").setArgs(type,name);
    }

    try(IgniteCache<UUID,WorkflowGlobalParameter> cache = ignite.getOrCreateCache(WORKFLOW_GLOBAL_PARAMETER_CACHE_CONFIG);
        QueryCursor<Cache.Entry<UUID,WorkflowGlobalParameter>> cursor = cache.query(sqlQuery)) {
      Set<UUID> ids = new HashSet<>();
      for(Cache.Entry<UUID,WorkflowGlobalParameter> entry : cursor)
        ids.add(entry.getKey());

      cache.removeAll(ids);
    }
  }


  /**
   * Removes the instance and status by key, then finds history and timers by processId and removes
   * them one by one. Each step runs on its own, with no transaction.
   */
  public void deleteProcess(UUID processId) {
    IgniteCache<UUID,WorkflowProcessInstance> cacheInstance = ignite.getOrCreateCache(WORKFLOW_PROCESS_INSTANCE_CACHE_CONFIG);
    cacheInstance.remove(processId);

    IgniteCache<UUID,WorkflowProcessInstanceStatus> cacheStatus = ignite.getOrCreateCache(WORKFLOW_PROCESS_INSTANCE_STATUS_CACHE_CONFIG);
    cacheStatus.remove(processId);

    IgniteCache<UUID,WorkflowProcessTransitionHistory> cacheTransition = ignite.getOrCreateCache(WORKFLOW_PROCESS_TRANSITION_HISTORY_CACHE_CONFIG);
    SqlQuery<UUID,WorkflowProcessTransitionHistory> sqlTransition = new SqlQuery<UUID,WorkflowProcessTransitionHistory>(WorkflowProcessTransitionHistory.class, "processId = ?").setArgs(processId);
    try (QueryCursor<Cache.Entry<UUID,WorkflowProcessTransitionHistory>> cursor = cacheTransition.query(sqlTransition)) {
      for (Cache.Entry<UUID,WorkflowProcessTransitionHistory> entry : cursor)
        cacheTransition.remove(entry.getKey());
    }

    SqlQuery<UUID,WorkflowProcessTimer> sql = new SqlQuery<UUID,WorkflowProcessTimer>(WorkflowProcessTimer.class, "processId = ?").setArgs(processId);
    IgniteCache<UUID,WorkflowProcessTimer> cacheTimer = ignite.getOrCreateCache(WORKFLOW_PROCESS_TIMER_CACHE_CONFIG);
    try (QueryCursor<Cache.Entry<UUID,WorkflowProcessTimer>> cursor = cacheTimer.query(sql)) {
      for (Cache.Entry<UUID,WorkflowProcessTimer> entry : cursor)
        cacheTimer.remove(entry.getKey());
    }

  }


  /**
   * An existing timer with the same process and name keeps its id and ignore flag, and only its
   * next execution time changes, unless notOverrideIfExists leaves it as it is. A new timer starts
   * not ignored.
   */
  public void registerTimer(UUID processId, String name, Date nextExecutionDateTime, boolean notOverrideIfExists) {
    SqlQuery<UUID,WorkflowProcessTimer> sqlQuery = new SqlQuery<UUID,WorkflowProcessTimer>(WorkflowProcessTimer.class, "processId = ? and name = ?").setArgs(processId,name);

    try(IgniteCache<UUID,WorkflowProcessTimer> cache = ignite.getOrCreateCache(WORKFLOW_PROCESS_TIMER_CACHE_CONFIG);
        QueryCursor<Cache.Entry<UUID,WorkflowProcessTimer>> cursor = cache.query(sqlQuery)) {

      // Only the first timer with this process and name is used.
      Cache.Entry<UUID, WorkflowProcessTimer> entry = CollectionUtil.firstOrDefault(cursor);

      WorkflowProcessTimer timer;
      if (entry == null) {
        timer = new WorkflowProcessTimer();
        timer.setId(UUID.randomUUID());
        timer.setName(name);
        timer.setNextExecutionDateTime(nextExecutionDateTime);
        timer.setProcessId(processId);
        timer.setIgnore(false);
      } else if (notOverrideIfExists) {
        return;
      } else {
        timer = entry.getValue();
        timer.setNextExecutionDateTime(nextExecutionDateTime);
      }

      cache.put(timer.getId(), timer);
    }
  }


  /**
   * Removes the process's timers except those whose names are in the ignore list. An empty list
   * removes every timer of the process.
   */
  public void clearTimers(final UUID processId, final Collection<String> timersIgnoreList) {
    List<Object> params = new ArrayList<>();
    params.add(processId);
    String sql = "processId = ?";

    if (!timersIgnoreList.isEmpty()) {
      // The transformer appends each name to params as it emits its "?", so the arguments follow
      // the placeholders. Example: ["a","b"] gives "processId = ? and name not in (?,?)" with
      // arguments [processId, "a", "b"].
      String placeHolders = StringUtil.join(",", CollectionUtil.select(timersIgnoreList, new CollectionUtil.ItemTransformer<String, String>() {
        @Override
        public String transform(String s) {
          params.add(s);
          return "?";
        }
      }));
      sql = sql + " and name not in (" + placeHolders + ")";
    }

    SqlQuery<UUID,WorkflowProcessTimer> sqlQuery = new SqlQuery<UUID,WorkflowProcessTimer>(WorkflowProcessTimer.class,sql).setArgs(params.toArray());

    try(IgniteCache<UUID,WorkflowProcessTimer> cache = ignite.getOrCreateCache(WORKFLOW_PROCESS_TIMER_CACHE_CONFIG);
        QueryCursor<Cache.Entry<UUID,WorkflowProcessTimer>> cursor = cache.query(sqlQuery)) {
      Set<UUID> ids = new HashSet<>();
      for(Cache.Entry<UUID,WorkflowProcessTimer> entry : cursor)
        ids.add(entry.getKey());

      cache.removeAll(ids);
    }
  }


  /**
   * Clears the ignore flag on every flagged timer with one putAll, which makes them eligible for
   * getTimersToExecute again.
   */
  public void clearTimersIgnore() {
    SqlQuery<UUID,WorkflowProcessTimer> sqlQuery = new SqlQuery<UUID,WorkflowProcessTimer>(WorkflowProcessTimer.class,"ignore = ?").setArgs(true);

    try(IgniteCache<UUID,WorkflowProcessTimer> cache = ignite.getOrCreateCache(WORKFLOW_PROCESS_TIMER_CACHE_CONFIG);
        QueryCursor<Cache.Entry<UUID,WorkflowProcessTimer>> cursor = cache.query(sqlQuery)) {
      Map<UUID,WorkflowProcessTimer> map = new HashMap<UUID, WorkflowProcessTimer>();
      for(Cache.Entry<UUID,WorkflowProcessTimer> entry : cursor) {
        entry.getValue().setIgnore(false);
        map.put(entry.getKey(), entry.getValue());
      }

      cache.putAll(map);
    }
  }


  /**
   * An unknown timer id is a no-op. Otherwise only the ignore flag changes.
   */
  public void clearTimerIgnore(UUID timerId) {
    try(IgniteCache<UUID,WorkflowProcessTimer> cache = ignite.getOrCreateCache(WORKFLOW_PROCESS_TIMER_CACHE_CONFIG)) {
      WorkflowProcessTimer timer = cache.get(timerId);
      if (timer == null)
        return;
      timer.setIgnore(false);
      cache.put(timer.getId(), timer);
    }
  }


  public void clearTimer(UUID timerId) {
    try(IgniteCache<UUID,WorkflowProcessTimer> cache = ignite.getOrCreateCache(WORKFLOW_PROCESS_TIMER_CACHE_CONFIG)) {
      cache.remove(timerId);
    }
  }


  /**
   * Sorts all timers by nextExecutionDateTime ascending, ignored timers included, and reads only
   * the first row. That is why the page size is 1. It returns null when no timers exist.
   */
  public Date getCloseExecutionDateTime() {
    SqlQuery<UUID,WorkflowProcessTimer> sql = new SqlQuery<>(WorkflowProcessTimer.class, "order by nextExecutionDateTime");
    sql.setPageSize(1);
    try(IgniteCache<UUID,WorkflowProcessTimer> cache = ignite.getOrCreateCache(WORKFLOW_PROCESS_TIMER_CACHE_CONFIG);
        QueryCursor<Cache.Entry<UUID,WorkflowProcessTimer>> cursor = cache.query(sql)) {
      Cache.Entry<UUID, WorkflowProcessTimer> entry = CollectionUtil.firstOrDefault(cursor);
      if (entry == null)
        return null;
      return entry.getValue().getNextExecutionDateTime();
    }
  }


  /**
   * Returns the due timers and marks them ignored in the same transaction, so later calls do not
   * hand them out again until a clear method resets the flag or the timer is removed.
   */
  public List<TimerToExecute> getTimersToExecute() {
    Date now = runtime.getRuntimeDateTimeNow();

    // A timer is due when it is not ignored and its next execution time is at or before the
    // runtime's current time.
    SqlQuery<UUID,WorkflowProcessTimer> sqlQuery = new SqlQuery<UUID,WorkflowProcessTimer>(WorkflowProcessTimer.class,"ignore = ? and nextExecutionDateTime <= ?").setArgs(false,now);


    try(IgniteCache<UUID,WorkflowProcessTimer> cache = ignite.getOrCreateCache(WORKFLOW_PROCESS_TIMER_CACHE_CONFIG);
        Transaction tx = ignite.transactions().txStart(TransactionConcurrency.PESSIMISTIC, TransactionIsolation.REPEATABLE_READ)) {
      try(QueryCursor<Cache.Entry<UUID,WorkflowProcessTimer>> cursor = cache.query(sqlQuery)) {
        Map<UUID, WorkflowProcessTimer> map = new HashMap<>();
        List<TimerToExecute> result = new ArrayList<>();
        // The query takes no locks. getAll locks the due timers in id order, so a concurrent call
        // waits here until this one commits and then skips the timers it flagged.
        Set<UUID> ids = new TreeSet<>();
        for (Cache.Entry<UUID,WorkflowProcessTimer> entry : cursor)
          ids.add(entry.getKey());
        for (WorkflowProcessTimer t : cache.getAll(ids).values()) {
          if (t.isIgnore())
            continue;
          TimerToExecute timerToExecute = new TimerToExecute();
          timerToExecute.setName(t.getName());
          timerToExecute.setProcessId(t.getProcessId());
          timerToExecute.setTimerId(t.getId());
          result.add(timerToExecute);

          // Sets the flag that the query above filters on, which keeps this timer out of
          // later batches.
          t.setIgnore(true);
          map.put(t.getId(), t);
        }

        // The flags are written and committed together. If anything throws before commit, the
        // transaction closes without commit and the timers stay unflagged.
        cache.putAll(map);
        tx.commit();
        return result;
      }
    }
  }


  /**
   * Items come in the order the query returns them. No sort by transition time is applied here.
   */
  public List<ProcessHistoryItem> getProcessHistory(UUID processId) {
    SqlQuery<UUID,WorkflowProcessTransitionHistory> sqlQuery = new SqlQuery<UUID,WorkflowProcessTransitionHistory>(WorkflowProcessTransitionHistory.class, "processId = ?").setArgs(processId);

    List<ProcessHistoryItem> result = new ArrayList<>();
    try(IgniteCache<UUID,WorkflowProcessTransitionHistory> cache = ignite.getOrCreateCache(WORKFLOW_PROCESS_TRANSITION_HISTORY_CACHE_CONFIG);
        QueryCursor<Cache.Entry<UUID,WorkflowProcessTransitionHistory>> cursor = cache.query(sqlQuery)) {
      for (Cache.Entry<UUID,WorkflowProcessTransitionHistory> entry : cursor) {
        WorkflowProcessTransitionHistory item = entry.getValue();
        ProcessHistoryItem processHistoryItem = new ProcessHistoryItem();
        processHistoryItem.setActorIdentityId(item.getActorIdentityId());
        processHistoryItem.setExecutorIdentityId(item.getExecutorIdentityId());

        processHistoryItem.setFromActivityName(item.getFromActivityName());
        processHistoryItem.setFromStateName(item.getFromStateName());
        processHistoryItem.setFinalised(item.isFinalised());
        processHistoryItem.setProcessId(item.getProcessId());

        processHistoryItem.setToActivityName(item.getToActivityName());
        processHistoryItem.setToStateName(item.getToStateName());
        // The classifier was stored with toString in updatePersistenceState. valueOf can parse it
        // back only while toString returns the enum constant name.
        processHistoryItem.setTransitionClassifier(TransitionClassifier.valueOf(item.getTransitionClassifier()));
        processHistoryItem.setTransitionTime(item.getTransitionTime());
        processHistoryItem.setTriggerName(item.getTriggerName());

        result.add(processHistoryItem);
      }
    }
    return result;
  }


  /**
   * Throws ProcessNotFoundException for an unknown process and SchemeNotFoundException when the
   * instance has no scheme id.
   */
  public SchemeDefinition<Document> getProcessSchemeByProcessId(UUID processId){
    try(IgniteCache<UUID,WorkflowProcessInstance> cache = ignite.getOrCreateCache(WORKFLOW_PROCESS_INSTANCE_CACHE_CONFIG)) {
      WorkflowProcessInstance processInstance = cache.get(processId);

      if (processInstance == null)
        throw new ProcessNotFoundException(processId);

      if (processInstance.getSchemeId() == null)
        throw new SchemeNotFoundException(processId, SchemeLocation.WorkflowProcessInstance);

      SchemeDefinition<Document> schemeDefinition = getProcessSchemeBySchemeId(processInstance.getSchemeId());
      // The determining-parameters flag comes from the process instance, not the stored scheme, so
      // two processes on the same scheme can report different values.
      schemeDefinition.setDeterminingParametersChanged(processInstance.isDeterminingParametersChanged());

      return schemeDefinition;
    }
  }

  /**
   * Throws SchemeNotFoundException when the scheme is missing or its stored document text is null
   * or empty.
   */
  public SchemeDefinition<Document> getProcessSchemeBySchemeId(UUID schemeId)
  {
    try(IgniteCache<UUID,WorkflowProcessScheme> cache = ignite.getOrCreateCache(WORKFLOW_PROCESS_SCHEME_CACHE_CONFIG)) {
      WorkflowProcessScheme processScheme = cache.get(schemeId);

      if (processScheme == null || StringUtil.isNullOrEmpty(processScheme.getScheme()))
        throw new SchemeNotFoundException(schemeId, SchemeLocation.WorkflowProcessScheme);

      return convertToSchemeDefinition(processScheme);
    }
  }

  /**
   * Filters on code and on the hash of the defining parameters, then compares the full string. A
   * hash collision with different parameters is therefore never returned. The optional
   * rootSchemeId and obsolete conditions add their arguments in the same order as their
   * placeholders.
   */
  public SchemeDefinition<Document> getProcessSchemeWithParameters(final String schemeCode, final String definingParameters,UUID rootSchemeId, boolean ignoreObsolete) {
    final String hash = HashHelper.generateStringHash(definingParameters);

    List<Object> params = new ArrayList<>();
    params.add(schemeCode);
    params.add(hash);

    String baseSql = "schemeCode = ? and definingParametersHash = ?";

    if (rootSchemeId != null) {
      baseSql += " and rootSchemeId = ?";
      params.add(rootSchemeId);
    }

    SqlQuery<UUID,WorkflowProcessScheme> sqlQuery;
    if(ignoreObsolete){
      // With ignoreObsolete set, only schemes whose obsolete flag is false can match.
      params.add(false);
      sqlQuery = new SqlQuery<UUID,WorkflowProcessScheme>(WorkflowProcessScheme.class, baseSql + " and obsolete = ?").setArgs(params.toArray());
    }else {
      sqlQuery = new SqlQuery<UUID,WorkflowProcessScheme>(WorkflowProcessScheme.class, baseSql).setArgs(params.toArray());
    }

    try(IgniteCache<UUID,WorkflowProcessScheme> cache = ignite.getOrCreateCache(WORKFLOW_PROCESS_SCHEME_CACHE_CONFIG);
        QueryCursor<Cache.Entry<UUID,WorkflowProcessScheme>> cursor = cache.query(sqlQuery)) {

      Cache.Entry<UUID,WorkflowProcessScheme> entry = CollectionUtil.firstOrDefault(cursor, new CollectionUtil.ItemCondition<Cache.Entry<UUID,WorkflowProcessScheme>>() {
        @Override public boolean check(Cache.Entry<UUID,WorkflowProcessScheme> entry) {
          return entry.getValue().getDefiningParameters().equals(definingParameters);
        }
      });

      if (entry != null)
        return convertToSchemeDefinition(entry.getValue());

      throw new SchemeNotFoundException(schemeCode, SchemeLocation.WorkflowProcessScheme, definingParameters);
    }
  }

  /**
   * Marks obsolete each scheme whose code or root code matches and whose hash equals that of the
   * serialized parameters. Unlike getProcessSchemeWithParameters, no full-string comparison is
   * made here.
   */
  @Override public void setSchemeIsObsolete(String schemeCode, Map<String, Object> parameters) {
    String definingParameters =  DefiningParametersSerializer.serialize(parameters);
    String definingParametersHash = HashHelper.generateStringHash(definingParameters);

    SqlQuery<UUID,WorkflowProcessScheme> sql = new SqlQuery<UUID,WorkflowProcessScheme>(WorkflowProcessScheme.class,"(schemeCode = ? or rootSchemeCode = ?) and definingParametersHash = ?").setArgs(schemeCode,schemeCode,definingParametersHash);
    setSchemeIsObsolete(sql);
  }

  /**
   * Marks every version with this code or root code obsolete, whatever its defining parameters.
   */
  @Override public void setSchemeIsObsolete(String schemeCode) {
    SqlQuery<UUID,WorkflowProcessScheme> sql = new SqlQuery<UUID,WorkflowProcessScheme>(WorkflowProcessScheme.class,"schemeCode = ? or rootSchemeCode = ?").setArgs(schemeCode,schemeCode);
    setSchemeIsObsolete(sql);
  }

  /**
   * A scheme counts as a duplicate when it has the same hash, code and obsolete flag. A
   * non-obsolete scheme can therefore be saved next to an obsolete one with the same parameters.
   * The entry is keyed by the scheme's id, so a put with an existing id replaces that entry.
   */
  public void saveScheme(SchemeDefinition<Document> scheme)
  {
    String definingParameters = scheme.getDefiningParameters();

    String definingParametersHash = HashHelper.generateStringHash(definingParameters);

    SqlQuery<UUID,WorkflowProcessScheme> sqlQuery = new SqlQuery<UUID,WorkflowProcessScheme>(WorkflowProcessScheme.class,"definingParametersHash = ? and schemeCode = ? and obsolete = ?").setArgs(definingParametersHash,scheme.getSchemeCode(),scheme.isObsolete());
    try(IgniteCache<UUID,WorkflowProcessScheme> cache = ignite.getOrCreateCache(WORKFLOW_PROCESS_SCHEME_CACHE_CONFIG);
        QueryCursor<Cache.Entry<UUID,WorkflowProcessScheme>> cursor = cache.query(sqlQuery)) {

      boolean exists = cursor.iterator().hasNext();

      if (exists)
        throw new SchemeAlreadyExistsException(scheme.getSchemeCode(), SchemeLocation.WorkflowProcessScheme, scheme.getDefiningParameters());

      WorkflowProcessScheme newProcessScheme = new WorkflowProcessScheme();
      newProcessScheme.setId(scheme.getId());
      newProcessScheme.setDefiningParameters(definingParameters);
      newProcessScheme.setDefiningParametersHash(definingParametersHash);
      newProcessScheme.setScheme(DocumentUtil.serialize(scheme.getScheme()));
      newProcessScheme.setSchemeCode(scheme.getSchemeCode());
      newProcessScheme.setRootSchemeCode(scheme.getRootSchemeCode());
      newProcessScheme.setRootSchemeId(scheme.getRootSchemeId());
      // Allowed activities are stored as JSON text and read back as a List in
      // convertToSchemeDefinition.
      newProcessScheme.setAllowedActivities(JsonConvert.serializeObject(scheme.getAllowedActivities()));
      newProcessScheme.setStartingTransition(scheme.getStartingTransition());
      newProcessScheme.setObsolete(scheme.isObsolete());

      cache.put(newProcessScheme.getId(),newProcessScheme);
    }
  }

  /**
   * Inserts or replaces the document under its code. Both branches end in the same put, and a
   * stored entry only gets its scheme text replaced.
   */
  public void saveScheme(String schemeCode, String scheme)
  {
    IgniteCache<String,WorkflowScheme> cache = ignite.getOrCreateCache(WORKFLOW_SCHEME_CACHE_CONFIG);
    WorkflowScheme wfScheme = cache.get(schemeCode);

    if(wfScheme == null){
      wfScheme = new WorkflowScheme();
      wfScheme.setCode(schemeCode);
      wfScheme.setScheme(scheme);
      cache.put(schemeCode,wfScheme);
    }
    else {
      wfScheme.setScheme(scheme);
      cache.put(schemeCode,wfScheme);
    }
  }

  /**
   * Throws SchemeNotFoundException when no document is stored under the code or its text is null
   * or empty. Otherwise it parses the stored text into a DOM Document.
   */
  @Override public Document getScheme(final String code) {
    IgniteCache<String,WorkflowScheme> cache = ignite.getOrCreateCache(WORKFLOW_SCHEME_CACHE_CONFIG);
    WorkflowScheme workflowScheme = cache.get(code);

    if (workflowScheme == null || StringUtil.isNullOrEmpty(workflowScheme.getScheme()))
      throw new SchemeNotFoundException(code, SchemeLocation.WorkflowScheme);

    return DocumentUtil.parse(workflowScheme.getScheme());
  }

  /**
   * Any non-empty parameter map is rejected with IllegalArgumentException. With an empty map, it
   * returns the stored document for the code.
   */
  @Override public Document generate(String schemeCode, UUID schemeId, Map<String, Object> parameters) {
    if (!parameters.isEmpty())
      throw new IllegalArgumentException("Parameters not supported");

    return getScheme(schemeCode);
  }

  /**
   * Sets obsolete on every scheme the query matches. The changes are collected during iteration
   * and written with one putAll after the cursor is read.
   */
  private void setSchemeIsObsolete(SqlQuery<UUID, WorkflowProcessScheme> sql) {
    try(IgniteCache<UUID,WorkflowProcessScheme> cache = ignite.getOrCreateCache(WORKFLOW_PROCESS_SCHEME_CACHE_CONFIG);
        QueryCursor<Cache.Entry<UUID,WorkflowProcessScheme>> cursor = cache.query(sql)) {
      Map<UUID,WorkflowProcessScheme> map = new HashMap<>();
      for(Cache.Entry<UUID,WorkflowProcessScheme> entry : cursor) {
        entry.getValue().setObsolete(true);
        map.put(entry.getKey(), entry.getValue());
      }

      cache.putAll(map);
    }
  }

  /**
   * Returns the first parameter matching both name and type, or null when there is none.
   * saveGlobalParameter relies on that null to decide whether to create an entry.
   */
  private WorkflowGlobalParameter getWorkflowGlobalParameter(String type, String name){
    SqlQuery<UUID,WorkflowGlobalParameter> sql = new SqlQuery<UUID,WorkflowGlobalParameter>(WorkflowGlobalParameter.class, "name = ? and type = ?").setArgs(name,type);
    try(IgniteCache<UUID,WorkflowGlobalParameter> cache = ignite.getOrCreateCache(WORKFLOW_GLOBAL_PARAMETER_CACHE_CONFIG);
        QueryCursor<Cache.Entry<UUID,WorkflowGlobalParameter>> cursor = cache.query(sql)) {
      Cache.Entry<UUID,WorkflowGlobalParameter> entry = CollectionUtil.firstOrDefault(cursor);

      return entry == null ? null : entry.getValue();
    }
  }

  /**
   * Allowed activities stay null when none were stored. Otherwise the JSON is read back as a plain
   * List.
   */
  private SchemeDefinition<Document> convertToSchemeDefinition(WorkflowProcessScheme workflowProcessScheme){
    List<String> allowedActivities = null;
    if (workflowProcessScheme.getAllowedActivities() != null)
      allowedActivities = JsonConvert.deserializeObject(workflowProcessScheme.getAllowedActivities(), List.class);

    return new SchemeDefinition<Document>(
            workflowProcessScheme.getId(),
            workflowProcessScheme.getRootSchemeId(),
            workflowProcessScheme.getSchemeCode(),
            workflowProcessScheme.getRootSchemeCode(),
            DocumentUtil.parse(workflowProcessScheme.getScheme()),
            workflowProcessScheme.isObsolete(),
            false,
            allowedActivities,
            workflowProcessScheme.getStartingTransition(),
            workflowProcessScheme.getDefiningParameters());
  }
}
