/*
 * Runs a distributed task inside the current process. publishTaskMessage counts and queues
 * messages, and startTask launches taskMaxConcurrent daemon workers that take messages and run
 * them through a new instance of the registered handler class. waitTaskFinish blocks until every
 * published message is accounted for, then reports the first failure, a manual stop or a missing
 * data amount. unfinishedCount, guarded by this object's monitor, links these steps: publishing
 * raises it, a worker finishing or manuTerminated draining the queue lowers it, and every decrease
 * wakes waiters. Handler results of type DataAmountResult are merged into one shared result, and
 * taskEnd stops the workers and drops the task from the cache.
 */
package kd.mpscmm.msplan.business.framework.task;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msplan.business.framework.context.TaskContext;
import kd.mpscmm.msplan.business.framework.exception.MessageQueueException;
import kd.mpscmm.msplan.business.framework.handler.TaskMessageHandler;
import kd.mpscmm.msplan.business.framework.response.TaskMessageResponse;
import kd.mpscmm.msplan.business.framework.result.DataAmountResult;

/**
 * 本进程内执行的分布式任务：消息入队，由至多 taskMaxConcurrent 个工作线程取出并交给消息处理类处理
 */
public class LocalDistributeTask extends DistributeTask {
    private static final Log logger = LogFactory.getLog(LocalDistributeTask.class);

    /**
     * volatile because setContext can replace the context while worker threads read it in handle.
     */
    private volatile TaskContext taskContext;

    // 待处理消息队列
    private final LinkedBlockingQueue<TaskMessage> messageQueue = new LinkedBlockingQueue<>();

    // 已发布未处理完的消息数（受 this 锁保护）
    private int unfinishedCount;

    /**
     * Written under this lock but read without it by workers and callers, hence volatile.
     */
    private volatile boolean manuTerminated;

    /**
     * Created by startTask; taskEnd checks for null, so ending a task that was never started only
     * clears the cache entry.
     */
    private volatile ExecutorService workers;

    // 合并后的数据量结果（受自身锁保护）
    private final DataAmountResult dataAmountResult = new DataAmountResult();

    // 第一个处理失败的异常
    private final AtomicReference<Throwable> firstFailure = new AtomicReference<>();

    // 第一个未返回数据量的消息ID
    private final AtomicReference<String> noDataAmountMessageId = new AtomicReference<>();

    /**
     * Package-private, so code outside this package gets instances through DistributeTaskService.
     */
    LocalDistributeTask(String taskId, String taskName) {
        this.taskContext = DistributeTask.createTaskContext(taskId, taskName);
    }

    @Override
    public TaskContext getContext() {
        return taskContext;
    }

    @Override
    protected void setContext(TaskContext taskContext) {
        this.taskContext = taskContext;
    }

    /**
     * These setters write into the current context object, so a later setContext call drops their
     * values.
     */
    @Override
    public void setRegion(String region) {
        taskContext.setRegion(region);
    }

    @Override
    public void setAppId(String appId) {
        taskContext.setAppId(appId);
    }

    @Override
    public void setMasterNodeId(String masterNodeId) {
        taskContext.setMasterNodeId(masterNodeId);
    }

    @Override
    public void registerTaskMessageHandlerClass(Class<? extends TaskMessageHandler> messageHandler) {
        // Only the class name is stored; handle loads it and builds a new instance for each
        // message through its no-argument constructor, so the class needs one.
        taskContext.setTaskMessageHandlerClassName(messageHandler.getName());
    }

    @Override
    public boolean isManuTerminated() {
        return manuTerminated;
    }

    /**
     * 手工终止：队列中剩余的消息不再处理
     */
    @Override
    public synchronized void manuTerminated() {
        manuTerminated = true;
        // Queued messages are dropped and subtracted from the count so waitTaskFinish does not
        // wait for them; with 5 published, 2 running and 3 queued the count goes from 5 to 2, and
        // the two running messages bring it to 0 when they finish.
        unfinishedCount -= messageQueue.drainTo(new ArrayList<>());
        // Wakes waitTaskFinish, which may now see a count of zero.
        notifyAll();
    }

    @Override
    public DataAmountResult getDataAmountResult() {
        return dataAmountResult;
    }

    @Override
    public void publishTaskMessage(TaskMessage taskMessage) throws MessageQueueException {
        // Task id and context are filled in only when the message lacks them, so a message already
        // bound keeps its own.
        if (taskMessage.getTaskId() == null) {
            taskMessage.setTaskId(getTaskId());
        }
        if (taskMessage.getTaskContext() == null) {
            taskMessage.setTaskContext(taskContext);
        }
        // Checking the flag and raising the count under the same lock that manuTerminated holds
        // means no message can be queued after the drain. A worker's decrement also needs this
        // lock, so it cannot run before the increment.
        synchronized (this) {
            if (manuTerminated) {
                throw new MessageQueueException(ResManager.loadKDString("任务已手工终止，不能再发布任务消息。",
                        "LocalDistributeTask_0", "mpscmm-msplan-business"), true);
            }
            unfinishedCount++;
            messageQueue.add(taskMessage);
        }
    }

    @Override
    public void startTask() throws MessageQueueException {
        int concurrent = taskContext.getTaskMaxConcurrent();
        // Each pool thread runs one endless work loop, so the pool never queues runnables; daemon
        // threads do not keep the JVM alive. Messages published before this call wait in the
        // queue.
        workers = Executors.newFixedThreadPool(concurrent, runnable -> {
            Thread thread = new Thread(runnable, "DistributeTask-" + getTaskId());
            thread.setDaemon(true);
            return thread;
        });
        for (int i = 0; i < concurrent; i++) {
            workers.execute(this::work);
        }
    }

    private void work() {
        try {
            // Loops until interrupted; shutdownNow in taskEnd interrupts the blocked take(), and
            // the catch below then ends the worker.
            while (!Thread.currentThread().isInterrupted()) {
                TaskMessage message = messageQueue.take();
                try {
                    // After a manual stop, a message already taken is skipped but is still counted
                    // down in the finally block.
                    if (!manuTerminated) {
                        handle(message);
                    }
                } finally {
                    // Runs in finally so every taken message is counted down exactly once even if
                    // handling throws; otherwise waitTaskFinish would never see zero.
                    synchronized (this) {
                        unfinishedCount--;
                        notifyAll();
                    }
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag after leaving the loop.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Uses a fresh handler instance per message, so instance state never carries over between
     * messages. A DataAmountResult is merged into the shared total. Any other result, including
     * null, records the message id so that waitTaskFinish(true) can report it.
     */
    private void handle(TaskMessage message) {
        Object result = null;
        Throwable failure = null;
        try {
            TaskMessageHandler handler = (TaskMessageHandler) Class.forName(taskContext.getTaskMessageHandlerClassName())
                    .getDeclaredConstructor().newInstance();
            result = handler.handle(message);
            if (result instanceof DataAmountResult) {
                // Merges are serialized on the result object because several workers can finish at
                // the same time.
                synchronized (dataAmountResult) {
                    dataAmountResult.merge((DataAmountResult) result);
                }
            } else {
                // compareAndSet keeps only the first such id; later ones are ignored.
                noDataAmountMessageId.compareAndSet(null, message.getMessageId());
            }
        } catch (Throwable e) {
            logger.error("任务消息处理失败：" + message, e);
            failure = e;
            firstFailure.compareAndSet(null, e);
        }
        TaskMessageResponse response = message.getTaskMessageResponse();
        // A reply goes to the master node only when the message carries a response object. It
        // holds either the result or the failure text, and a null failure message becomes "null"
        // through String.valueOf.
        if (response != null) {
            String nodeId = taskContext.getMasterNodeId();
            TaskMessage responseMessage = failure == null
                    ? TaskMessage.createResultMessage(nodeId, message.getTaskId(), result)
                    : TaskMessage.createErrorMessage(nodeId, message.getTaskId(), String.valueOf(failure.getMessage()));
            try {
                // Runtime errors from the reply are logged and swallowed, so a failed reply
                // neither stops the worker nor marks the task failed.
                response.response(message, responseMessage, true, 1);
            } catch (RuntimeException e) {
                logger.error("任务消息响应失败：" + message, e);
            }
        }
    }

    @Override
    public void waitTaskFinish() throws MessageQueueException {
        waitTaskFinish(false);
    }

    @Override
    public void waitTaskFinish(boolean isCheckOrgTotalDataAmount) throws MessageQueueException {
        synchronized (this) {
            try {
                // Waits in a loop because notifyAll fires on every decrement: with 3 messages the
                // waiter wakes at 2 and 1 and returns only at 0. If nothing was published it
                // returns at once.
                while (unfinishedCount > 0) {
                    wait();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into a
                // MessageQueueException.
                Thread.currentThread().interrupt();
                throw new MessageQueueException(ResManager.loadKDString("等待任务结束时被中断。",
                        "LocalDistributeTask_1", "mpscmm-msplan-business"), e);
            }
        }
        // The checks run in a fixed order once all messages are done: a handler failure wins over
        // a manual stop, and a manual stop wins over a missing data amount.
        Throwable failure = firstFailure.get();
        if (failure != null) {
            throw new MessageQueueException(ResManager.loadKDString("任务消息处理失败：{0}", "LocalDistributeTask_2",
                    "mpscmm-msplan-business", failure.getMessage()), failure);
        }
        if (manuTerminated) {
            throw new MessageQueueException(ResManager.loadKDString("任务已手工终止。",
                    "LocalDistributeTask_3", "mpscmm-msplan-business"), true);
        }
        // Checked only on request; the no-argument overload passes false, so a missing data amount
        // is ignored there.
        if (isCheckOrgTotalDataAmount && noDataAmountMessageId.get() != null) {
            throw new MessageQueueException(ResManager.loadKDString("任务消息{0}未返回数据量。", "LocalDistributeTask_4",
                    "mpscmm-msplan-business", noDataAmountMessageId.get()));
        }
    }

    /**
     * 结束任务：停止工作线程并从任务缓存中移除
     */
    @Override
    public void taskEnd() {
        if (workers != null) {
            // shutdownNow interrupts workers blocked in take(); any messages still queued are not
            // processed.
            workers.shutdownNow();
        }
        // After removal, a later getDistributeTask with the same id builds a new task.
        synchronized (distributeTaskCache) {
            distributeTaskCache.remove(getTaskId());
        }
    }
}
