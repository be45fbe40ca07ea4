package kd.mpscmm.msplan.business.framework.mq;

import kd.bos.mq.MessageConsumer;
import kd.mpscmm.msplan.business.framework.enums.MessageQueueType;
import kd.mpscmm.msplan.business.framework.exception.MessageQueueException;
import kd.mpscmm.msplan.business.framework.task.TaskMessage;

/**
 * Queue operations keyed by queue name, carrying TaskMessage. registerQueue takes a consumer
 * class, while addMessageConsumer and removeMessageConsumer take consumer instances.
 * removeSendMessageByTaskId drops the sent messages for one task within one queue only.
 */
public interface MessageQueueService {

    /**
     * 向指定队列发送消息
     *
     * @param queueName 队列名称
     * @param message   任务消息
     * @throws MessageQueueException 消息队列异常
     */
    void sendMessage(String queueName, TaskMessage message) throws MessageQueueException;

    /**
     * 从指定队列接收消息
     *
     * @param queueName 队列名称
     * @param timeout   超时时间
     * @return 任务消息
     * @throws MessageQueueException 消息队列异常
     */
    TaskMessage receiveMessage(String queueName, long timeout) throws MessageQueueException;

    /**
     * 注册消息队列
     * @param queueName           队列名称
     * @param messageConsumerClass 消息消费者类
     * @throws MessageQueueException 消息队列异常
     */
    void registerQueue(String queueName, Class<? extends MessageConsumer> messageConsumerClass) throws MessageQueueException;

    /**
     * 注销消息队列
     * @param queueName 队列名称
     * @throws MessageQueueException 消息队列异常
     */
    void unregisterQueue(String queueName) throws MessageQueueException;

    /**
     * 移除指定队列下该任务的所有发送消息
     * @param queueName 队列名称
     * @param taskId    任务ID
     * @throws MessageQueueException 消息队列异常
     */
    void removeSendMessageByTaskId(String queueName, String taskId) throws MessageQueueException;

    /**
     * 添加消息消费者
     * @param queueName       队列名称
     * @param messageConsumer 消息消费者
     */
    void addMessageConsumer(String queueName, MessageConsumer messageConsumer);

    /**
     * 移除消息消费者
     * @param queueName       队列名称
     * @param messageConsumer 消息消费者
     */
    void removeMessageConsumer(String queueName, MessageConsumer messageConsumer);

    /**
     * 获取消息队列类型
     *
     * @return 消息队列类型
     */
    default MessageQueueType getType() {
        // Reports MQ by default, so a different queue backend must override this to identify
        // itself.
        return MessageQueueType.MQ;
    }
}
