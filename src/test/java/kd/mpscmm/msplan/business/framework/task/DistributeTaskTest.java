/*
 * Runs DistributeTask end to end with a test handler whose behaviour depends on each message's
 * content. The start helper registers the handler class and sets the concurrency limit. It then
 * publishes one message per content, each with a response callback that collects replies, and only
 * after that starts the task. The tests cover a normal run and its merged totals, a handler that
 * throws, a manual stop while a message is still being handled, and the data amount check of
 * waitTaskFinish(true).
 */
package kd.mpscmm.msplan.business.framework.task;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import kd.mpscmm.msplan.business.framework.enums.MessageType;
import kd.mpscmm.msplan.business.framework.exception.MessageQueueException;
import kd.mpscmm.msplan.business.framework.handler.TaskMessageHandler;
import kd.mpscmm.msplan.business.framework.result.DataAmountResult;

public class DistributeTaskTest {

    /**
     * Static so that handler instances, which are registered only by class, can reach them. Only
     * testManuTerminated sets them.
     */
    static CountDownLatch entered;
    static CountDownLatch release;

    /** Integer → 数据量；"bad" → 异常；"none" → 无数据量；"block" → 等待放行 */
    public static class Handler implements TaskMessageHandler {
        @Override
        public Object handle(TaskMessage message) throws Exception {
            Object content = message.getContent();
            if ("bad".equals(content)) {
                throw new IllegalStateException("bad content");
            }
            if ("block".equals(content)) {
                // Signals that the blocking message is inside the handler, then holds it until the
                // test releases it or five seconds pass.
                entered.countDown();
                release.await(5, TimeUnit.SECONDS);
            } else if ("none".equals(content)) {
                return null;
            }
            DataAmountResult result = new DataAmountResult();
            result.setDataAmount("n", 1);
            // Each result counts 1 under n and adds an integer content under sum. It also counts 1
            // under a key built from the task name and task id, so the merged totals show how many
            // messages ran and what they carried.
            result.setDataAmount("sum", content instanceof Integer ? (Integer) content : 0);
            result.setDataAmount(message.getTaskContext().getTaskName() + message.getTaskId(), 1);
            return result;
        }
    }

    private static DistributeTask start(int concurrent, List<TaskMessage> responses, Object... contents) throws Exception {
        DistributeTask task = DistributeTask.create("job");
        task.registerTaskMessageHandlerClass(Handler.class);
        task.getContext().setTaskMaxConcurrent(concurrent);
        for (Object content : contents) {
            TaskMessage message = TaskMessage.createTaskMessage(null, content);
            // Every response for the message is appended to the shared list. The list is a
            // CopyOnWriteArrayList because, with more than one worker allowed, responses may
            // arrive from several threads.
            message.setTaskMessageResponse((request, response, ack, attempt) -> responses.add(response));
            task.publishTaskMessage(message);
        }
        task.startTask();
        return task;
    }

    @Test
    public void testRunTask() throws Exception {
        List<TaskMessage> responses = new CopyOnWriteArrayList<>();
        DistributeTask task = start(3, responses, 1, 2, 3, 4, 5);
        assertSame(task, DistributeTask.getDistributeTask(task.getTaskId()));
        task.waitTaskFinish(true);
        DataAmountResult result = task.getDataAmountResult();
        // Five messages give n = 5 and sum = 1+2+3+4+5 = 15. The job-plus-task-id key reaching 5
        // shows that every message saw the task name job and the task's own id.
        assertEquals(5, result.getDataAmount("n"));
        assertEquals(15, result.getDataAmount("sum"));
        assertEquals(5, result.getDataAmount("job" + task.getTaskId()));
        assertEquals(5, responses.size());
        assertEquals(MessageType.RESULT, responses.get(0).getType());
        assertTrue(responses.get(0).getContent() instanceof DataAmountResult);
        task.taskEnd();
        // taskEnd removes the task from the registry that getDistributeTask reads.
        assertNull(DistributeTask.getDistributeTask(task.getTaskId()));
    }

    @Test
    public void testFailingHandler() throws Exception {
        List<TaskMessage> responses = new CopyOnWriteArrayList<>();
        DistributeTask task = start(2, responses, 1, "bad", 2);
        try {
            // The plain wait fails because one handler threw. The exception carries the handler's
            // exception as its cause and is not flagged as a manual stop.
            task.waitTaskFinish();
            fail();
        } catch (MessageQueueException e) {
            assertEquals("bad content", e.getCause().getMessage());
            assertFalse(e.isManuTerminated());
        }
        // The two integer messages still complete and are merged, so n is 2, and exactly one ERROR
        // response carries the thrown message.
        assertEquals(2, task.getDataAmountResult().getDataAmount("n"));
        assertEquals(1, responses.stream().filter(m -> m.getType() == MessageType.ERROR
                && "bad content".equals(m.getContent())).count());
        task.taskEnd();
    }

    @Test
    public void testManuTerminated() throws Exception {
        entered = new CountDownLatch(1);
        release = new CountDownLatch(1);
        // A limit of 1 makes the blocking message take the only slot. Waiting on entered
        // guarantees it is inside the handler before manuTerminated is called.
        DistributeTask task = start(1, new CopyOnWriteArrayList<>(), "block", 1, 2);
        assertTrue(entered.await(5, TimeUnit.SECONDS));
        task.manuTerminated();
        release.countDown();
        try {
            task.waitTaskFinish();
            fail();
        } catch (MessageQueueException e) {
            assertTrue(e.isManuTerminated());
        }
        assertTrue(task.isManuTerminated());
        // Only the blocking message's result was merged, so n is 1 and the queued 1 and 2 were not
        // counted. Publishing after the stop is refused with the manual-stop flag.
        assertEquals(1, task.getDataAmountResult().getDataAmount("n"));
        try {
            task.publishTaskMessage(TaskMessage.createTaskMessage(null, 3));
            fail();
        } catch (MessageQueueException e) {
            assertTrue(e.isManuTerminated());
        }
        task.taskEnd();
    }

    @Test
    public void testDataAmountCheck() throws Exception {
        DistributeTask task = start(2, new CopyOnWriteArrayList<>(), 1, "none");
        // The plain wait succeeds even though the none message returned null. Asking again with
        // true fails without the manual-stop flag, so the flag adds a check that the null result
        // fails. Meanwhile sum still holds the 1 from the other message.
        task.waitTaskFinish();
        try {
            task.waitTaskFinish(true);
            fail();
        } catch (MessageQueueException e) {
            assertFalse(e.isManuTerminated());
        }
        assertEquals(1, task.getDataAmountResult().getDataAmount("sum"));
        task.taskEnd();
    }
}
