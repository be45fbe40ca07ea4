/*
 * 宿主平台（kd.bos）的替身：消息队列的消费者类型（仅类型）。
 */
package kd.bos.mq;

public interface MessageConsumer {
}
