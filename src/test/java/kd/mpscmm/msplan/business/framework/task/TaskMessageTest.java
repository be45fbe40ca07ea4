/*
 * Checks the TaskMessage building rules: the required type and control type, the accepted priority
 * range, and how a retry message is derived from an original.
 */
package kd.mpscmm.msplan.business.framework.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import kd.mpscmm.msplan.business.framework.enums.ControlType;
import kd.mpscmm.msplan.business.framework.enums.MessageType;

public class TaskMessageTest {

    @Test
    public void buildNeedsTypeAndControlTypeForControlMessages() {
        // A builder without a message type is rejected. A CONTROL message also needs a control
        // type, which createControlMessage supplies.
        assertThrows(IllegalArgumentException.class, () -> TaskMessage.builder().taskId("t").build());
        assertThrows(IllegalArgumentException.class, () -> TaskMessage.builder().type(MessageType.CONTROL).build());
        assertEquals(ControlType.STOP_TASK,
                TaskMessage.createControlMessage(ControlType.STOP_TASK, "t", "a", "b", null).getControlType());
    }

    @Test
    public void priorityOutsideZeroToNineKeepsDefault() {
        // Only 0 to 9 are stored. Both 10 and -1 leave the default 5 in place rather than being
        // clamped to 9 or 0.
        assertEquals(5, TaskMessage.builder().type(MessageType.TASK).priority(10).build().getPriority());
        assertEquals(5, TaskMessage.builder().type(MessageType.TASK).priority(-1).build().getPriority());
        assertEquals(0, TaskMessage.builder().type(MessageType.TASK).priority(0).build().getPriority());
        assertEquals(9, TaskMessage.builder().type(MessageType.TASK).priority(9).build().getPriority());
    }

    @Test
    public void retryMessageRaisesRetryCountAndCarriesOriginal() {
        TaskMessage original = TaskMessage.builder().type(MessageType.TASK).taskId("t1").sourceNodeId("a")
                .targetNodeId("b").retryCount(2).content("data").build();

        // The copy gets type RETRY and retry count 3, which is the argument and one above the
        // original's 2. Its metadata holds the very same original instance and maxRetries. Task id
        // and target carry over, and the original keeps its count of 2.
        TaskMessage retry = TaskMessage.createRetryMessage(original, 3);

        assertEquals(MessageType.RETRY, retry.getType());
        assertEquals(3, retry.getRetryCount());
        assertEquals("t1", retry.getTaskId());
        assertEquals("b", retry.getTargetNodeId());
        assertSame(original, retry.getMetadata("originalMessage"));
        assertEquals(3, retry.getMetadata("maxRetries"));
        assertEquals(2, original.getRetryCount());
    }
}
