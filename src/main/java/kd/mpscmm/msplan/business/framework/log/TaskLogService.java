package kd.mpscmm.msplan.business.framework.log;

import java.util.Map;

import kd.mpscmm.msplan.business.framework.context.TaskContext;
import kd.mpscmm.msplan.business.framework.enums.TaskRunStatus;
import kd.mpscmm.msplan.business.framework.exception.TaskLogException;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;

/**
 * 任务业务日志服务
 */
public interface TaskLogService {

    /**
     * 创建任务日志
     * @param taskContext 任务上下文
     * @return 日志ID
     */
    long createTaskLog(TaskContext taskContext) throws TaskLogException;

    /**
     * 更新任务日志
     * @param logId 日志ID
     * @param values 更新字段及值
     */
    void updateTaskLog(long logId, Map<String, Object> values) throws TaskLogException;
    /**
     * Same operation with the log id given as a String.
     */
    void updateTaskLog(String logId, Map<String, Object> values) throws TaskLogException;

    /**
     * 创建任务分录日志
     * @param logId 日志ID
     * @param taskMessage 任务消息
     * @return 分录ID
     */
    long createTaskEntryLog(long logId, TaskMessage taskMessage, int taskTotal) throws TaskLogException;
    long createTaskEntryLog(String logId, TaskMessage taskMessage, int taskTotal) throws TaskLogException;

    /**
     * 更新任务分录日志
     * @param logId 日志ID
     * @param values 更新字段及值
     */
    void updateTaskEntryLog(long logId, Map<String, Object> values) throws TaskLogException;

    /**
     * 更新任务分录日志
     * @param logId 日志ID
     * @param detailId 明细ID
     * @param values 更新字段及值
     */
    void updateTaskEntryLog(long logId, String detailId, Map<String, Object> values) throws TaskLogException;
    void updateTaskEntryLog(String logId, String detailId, Map<String, Object> values) throws TaskLogException;

    /**
     * This method declares no checked exception, unlike the others, so a failure can only surface
     * unchecked or through the returned status.
     */
    TaskRunStatus getTaskRunStatus(String logId);

    long getLogEntryId(String logId, String taskId) throws TaskLogException;
    /**
     * A literal null id is ambiguous between this and the String overload and will not compile;
     * cast it to the intended type.
     */
    long getLogEntryId(Long logId, String taskId) throws TaskLogException;

    void manuTerminatedTask(String taskId) throws TaskLogException;
    /**
     * Identifies the task by numeric log id, while the other overload takes a task id string.
     */
    void manuTerminatedTask(long logId) throws TaskLogException;
    }
