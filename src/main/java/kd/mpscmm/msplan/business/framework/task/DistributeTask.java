/*
 * Defines an abstract handle for a task run across nodes. create makes a new task id and a
 * TaskContext, asks the mpscmm/msplan DistributeTaskService business service for the concrete
 * instance, and attaches the context before returning it. Subclasses supply the lifecycle
 * (registering a handler class, publishing messages, startTask, waitTaskFinish, taskEnd) and the
 * manual-termination flags. getTaskId reads through getContext, so it depends on the context set
 * in create. A static map keyed by task id lets subclasses look tasks up.
 */
package kd.mpscmm.msplan.business.framework.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.id.ID;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msplan.business.framework.context.TaskContext;
import kd.mpscmm.msplan.business.framework.exception.MessageQueueException;
import kd.mpscmm.msplan.business.framework.handler.TaskMessageHandler;
import kd.mpscmm.msplan.business.framework.result.DataAmountResult;

public abstract class DistributeTask {
    /**
     * Keyed by task id and shared by all instances; a lookup for an id with no entry returns null.
     */
    protected static final Map<String, DistributeTask> distributeTaskCache = new HashMap<>(16);


    public abstract TaskContext getContext();

    protected abstract void setContext(TaskContext taskContext);

    protected static DistributeTask getDistributeTask(String taskId){
        return distributeTaskCache.get(taskId);
    }

    public abstract void setRegion(String region);

    public abstract void setAppId(String appId);

    /**
     * Throws NullPointerException if called before a context has been set.
     */
    public String getTaskId(){
        return this.getContext().getTaskId();
    }

    public abstract boolean isManuTerminated();

    public abstract void manuTerminated();

    /**
     * 注册消息处理句柄
     * @param messageHandler 消息处理类
     */
    public abstract void registerTaskMessageHandlerClass(Class<? extends TaskMessageHandler> messageHandler);

    public abstract void setMasterNodeId(String masterNodeId);

    public abstract DataAmountResult getDataAmountResult();

    public abstract void publishTaskMessage(TaskMessage taskMessage) throws MessageQueueException;

    public abstract void startTask() throws MessageQueueException;

    public abstract void waitTaskFinish() throws MessageQueueException;

    public abstract void waitTaskFinish(boolean isCheckOrgTotalDataAmount) throws MessageQueueException;

    public abstract void taskEnd();



    public static DistributeTask create(String taskName) {

        // 创建任务ID
        String taskId = ID.longTo36Radix(ID.genLongId());

        // 创建任务上下文
        TaskContext taskContext = DistributeTask.createTaskContext(taskId, taskName);

        // 获取远程任务实现类
        DistributeTask distributeTask = (DistributeTask) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "DistributeTaskService", "getDistributeTask", new Object[]{taskId, taskName});

        // The context is attached locally after the remote call returns, so the returned object
        // carries the id and name generated here. A null result throws NullPointerException on
        // this line, and a result of another type throws ClassCastException at the cast above.
        distributeTask.setContext(taskContext);

        return distributeTask;
    }

    /**
     * Only the id and name are filled in; every other TaskContext field keeps the value its
     * constructor gives it.
     */
    public static TaskContext createTaskContext(String taskId, String taskName){
        TaskContext taskContext = new TaskContext();
        taskContext.setTaskId(taskId);
        taskContext.setTaskName(taskName);
        return taskContext;
    }

}
