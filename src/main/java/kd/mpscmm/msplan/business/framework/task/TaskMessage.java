/*
 * Carries one message between the nodes of a distributed task: routing ids, type, payload,
 * string-keyed serializable metadata, retry and expiry data, the task context, and the tenant and
 * account of the request that created it. Instances come from MessageBuilder, which fills one
 * private instance and checks the type rules in build, or from the static factories that wrap the
 * builder for each message type. Setters let receivers change a message after it is built. equals
 * and hashCode rest on messageId alone.
 */
package kd.mpscmm.msplan.business.framework.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.mpscmm.msplan.business.framework.context.TaskContext;
import kd.mpscmm.msplan.business.framework.enums.ControlType;
import kd.mpscmm.msplan.business.framework.enums.HealthStatus;
import kd.mpscmm.msplan.business.framework.enums.MessageType;
import kd.mpscmm.msplan.business.framework.response.TaskMessageResponse;

/**
 * 任务消息类 - 分布式系统中节点间通信的消息载体
 *
 * 该类作为消息传递的数据模型，包含消息路由、内容和元数据信息。
 * 支持多种消息类型、优先级、重试计数和过期时间。
 *
 * 使用Builder模式构建实例。
 *
 */
public class TaskMessage implements Serializable {
    /**
     * Fixed, so that serialized messages stay readable as long as the class's fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;


    /** 消息唯一标识符（默认UUID格式） */
    private String messageId;

    /** 消息类型（标识消息业务类型） */
    private MessageType type;

    /** 控制消息类型（type=CONTROL时必填） */
    private ControlType controlType;


    /** 关联的任务ID（标识消息所属任务上下文） */
    private String taskId;

    /** 发送方节点ID（标识消息源头） */
    private String sourceNodeId;

    /** 接收方节点ID */
    private String targetNodeId;

    /** 消息创建时间戳（毫秒精度） */
    private long timestamp;

    /** 消息优先级（Builder仅接受0-9） */
    private int priority;

    /** 消息主体内容 */
    private Object content;

    /** 元数据存储（键值对形式，可携带额外上下文信息） */
    private Map<String, Serializable> metadata;

    /** 消息重试计数 */
    private int retryCount;

    /** 消息过期时间戳（毫秒精度，0表示永不过期） */
    private long expirationTime;

    /** 完整的任务上下文 */
    private TaskContext taskContext;

    /**
     * Filled from the current RequestContext at construction; stays null when there is none.
     */
    private String accountId;

    /**
     * Set from the same RequestContext as accountId, or null when there is none.
     */
    private String tenantId;

    /** 任务消息响应回调 **/
    private transient TaskMessageResponse taskMessageResponse;


    /**
     * 私有构造函数 - 强制通过Builder模式创建实例
     *
     * 初始化基础字段：
     * - 生成唯一消息ID
     * - 设置当前时间戳
     * - 设置默认优先级(5)
     * - 初始化元数据容器
     * - 设置默认过期时间(0表示永不过期)
     */
    private TaskMessage() {
        // Every message starts with a random UUID. The builder's messageId may replace it, and
        // setMessageId can replace it with any value, including null.
        this.messageId = UUID.randomUUID().toString();
        // Taken at construction, so a builder created early and built later keeps the earlier time
        // unless timestamp(...) overrides it.
        this.timestamp = System.currentTimeMillis();
        this.priority = 5;
        this.metadata = new HashMap<>();
        this.retryCount = 0;
        this.expirationTime = 0; // 0表示不过期

        // The null check leaves tenant and account null when there is no current request context.
        RequestContext rc = RequestContext.get();
        if (rc != null) {
            this.tenantId = rc.getTenantId();
            this.accountId = rc.getAccountId();
        }
    }

    /**
     * 获取Builder实例
     *
     * @return MessageBuilder实例
     */
    public static MessageBuilder builder() {
        // Each call starts a new message with fresh defaults and a new UUID.
        return new MessageBuilder();
    }

    /**
     * 消息构建器 - 支持流畅的API风格构建消息实例
     *
     * 提供fluent接口风格，支持方法链式调用
     * 包含构建时验证和默认值处理
     */
    public static class MessageBuilder {
        /**
         * This is the one instance the builder mutates, and build returns it directly. Builder
         * calls made after build therefore change the message already handed out, and two build
         * calls return the same object.
         */
        private final TaskMessage taskMessage;

        /**
         * 私有构造函数 - 初始化内部消息实例
         */
        private MessageBuilder() {
            // All defaults are applied here, before any builder method runs.
            this.taskMessage = new TaskMessage();
        }

        /**
         * 设置消息类型
         *
         * @param type 消息类型枚举值
         * @return 当前Builder实例（支持链式调用）
         */
        public MessageBuilder type(MessageType type) {
            this.taskMessage.type = type;
            return this;
        }

        /**
         * 设置控制消息类型
         *
         * @param controlType 控制类型枚举值
         * @return 当前Builder实例
         */
        public MessageBuilder controlType(ControlType controlType) {
            this.taskMessage.controlType = controlType;
            return this;
        }

        /**
         * 设置关联任务ID
         *
         * @param taskId 任务唯一标识
         * @return 当前Builder实例
         */
        public MessageBuilder taskId(String taskId) {
            this.taskMessage.taskId = taskId;
            return this;
        }

        /**
         * 设置发送方节点ID
         *
         * @param sourceNodeId 发送方节点标识
         * @return 当前Builder实例
         */
        public MessageBuilder sourceNodeId(String sourceNodeId) {
            this.taskMessage.sourceNodeId = sourceNodeId;
            return this;
        }

        /**
         * 设置接收方节点ID
         *
         * @param targetNodeId 接收方节点标识
         * @return 当前Builder实例
         */
        public MessageBuilder targetNodeId(String targetNodeId) {
            this.taskMessage.targetNodeId = targetNodeId;
            return this;
        }

        /**
         * 设置消息优先级
         *
         * @param priority 优先级值（0-9，超出范围将被忽略）
         * @return 当前Builder实例
         */
        public MessageBuilder priority(int priority) {
            // Out-of-range values are dropped silently: priority(12) or priority(-1) leaves the
            // default of 5. setPriority, by contrast, stores any int.
            if (priority >= 0 && priority <= 9) {
                this.taskMessage.priority = priority;
            }
            return this;
        }

        /**
         * 设置消息内容
         *
         * @param content 消息内容
         * @return 当前Builder实例
         */
        public MessageBuilder content(Object content) {
            this.taskMessage.content = content;
            return this;
        }

        /**
         * 添加单个元数据
         *
         * @param key 元数据键
         * @param value 元数据值（必须可序列化）
         * @return 当前Builder实例
         */
        public MessageBuilder metadata(String key, Serializable value) {
            // Writes into the message's own map; a later call with the same key overwrites the
            // earlier value.
            this.taskMessage.metadata.put(key, value);
            return this;
        }

        /**
         * 批量添加元数据
         *
         * @param metadata 元数据Map（null值将被忽略）
         * @return 当前Builder实例
         */
        public MessageBuilder metadata(Map<String, Serializable> metadata) {
            if (metadata != null) {
                // Entries are copied into the existing map rather than replacing it, so metadata
                // added earlier survives unless keys clash.
                this.taskMessage.metadata.putAll(metadata);
            }
            return this;
        }

        /**
         * 设置重试计数
         *
         * @param retryCount 初始重试次数
         * @return 当前Builder实例
         */
        public MessageBuilder retryCount(int retryCount) {
            this.taskMessage.retryCount = retryCount;
            return this;
        }

        /**
         * 设置消息过期时间
         *
         * @param expirationTime 过期时间戳（毫秒，0表示永不过期）
         * @return 当前Builder实例
         */
        public MessageBuilder expirationTime(long expirationTime) {
            this.taskMessage.expirationTime = expirationTime;
            return this;
        }

        /**
         * 设置自定义消息ID
         *
         * @param messageId 消息唯一标识（若不设置则自动生成UUID）
         * @return 当前Builder实例
         */
        public MessageBuilder messageId(String messageId) {
            // Null, empty or whitespace-only ids keep the generated UUID. Other ids are stored
            // untrimmed, so " id" keeps its leading space.
            if (messageId != null && !messageId.trim().isEmpty()) {
                this.taskMessage.messageId = messageId;
            }
            return this;
        }

        /**
         * 设置消息创建时间戳
         *
         * @param timestamp 自定义时间戳（不设置则使用当前时间）
         * @return 当前Builder实例
         */
        public MessageBuilder timestamp(long timestamp) {
            // Zero or negative values are ignored and the construction time is kept.
            if (timestamp > 0) {
                this.taskMessage.timestamp = timestamp;
            }
            return this;
        }


        public MessageBuilder taskContext(TaskContext taskContext) {
            this.taskMessage.taskContext = taskContext;
            return this;
        }

        /**
         * 构建并返回最终的消息实例
         *
         * @return 配置完成的TaskMessage实例
         * @throws IllegalArgumentException 若缺少必要字段（type/controlType）
         */
        public TaskMessage build() {
            // 必要字段校验
            if (taskMessage.type == null) {
                // Every message needs a type; the static factories below always set one.
                throw new IllegalArgumentException("Message type is required");
            }
            // Only CONTROL requires a controlType. For other types a controlType may be set but is
            // not checked. createControlMessage with a null controlType fails here.
            if (taskMessage.type == MessageType.CONTROL && taskMessage.controlType == null) {
                throw new IllegalArgumentException("Control type is required for control messages");
            }
            // No other field is validated, so taskId, node ids and content may still be null.
            return taskMessage;
        }
    }

    // ============================== 访问方法 ==============================


    public String getMessageId() {
        return messageId;
    }
    public MessageType getType() {
        return type;
    }
    public ControlType getControlType() {
        return controlType;
    }
    public String getTaskId() {
        return taskId;
    }
    public String getSourceNodeId() {
        return sourceNodeId;
    }
    public String getTargetNodeId() {
        return targetNodeId;
    }
    public long getTimestamp() {
        return timestamp;
    }
    public int getPriority() {
        return priority;
    }
    public Object getContent() {
        return content;
    }

    /**
     * 获取元数据副本
     *
     * @return 元数据的新HashMap副本（防止外部修改）
     */
    public Map<String, Object> getMetadata() {
        // The copy is shallow: the map is new but its values are the same objects. If
        // setMetadata(Map) stored null, this throws NullPointerException.
        return new HashMap<>(metadata);
    }

    /**
     * 获取指定键的元数据值
     *
     * @param key 元数据键
     * @return 关联的值，若不存在返回null
     */
    public Object getMetadata(String key) {
        // Reads the live map without copying; null also comes back for a key stored with a null
        // value.
        return metadata.get(key);
    }

    public int getRetryCount() {
        return retryCount;
    }
    public long getExpirationTime() {
        return expirationTime;
    }
    public String getAccountId() {
        return accountId;
    }
    public String getTenantId() {
        return tenantId;
    }

    /**
     * 检查消息是否已过期
     *
     * @return true-已过期，false-未过期（或不过期）
     */
    public boolean isExpired() {
        // Negative values count the same as 0, so any non-positive expiration means the message
        // never expires.
        if (expirationTime <= 0) return false; // 0表示永不过期
        // The comparison is strict: with an expirationTime of 1000, the message is still valid at
        // time 1000 and expired from 1001.
        return System.currentTimeMillis() > expirationTime;
    }

    /**
     * 增加重试计数并返回新值
     *
     * @return 更新后的重试计数
     */
    public int incrementRetryCount() {
        // Pre-increment returns the new value, so a count of 2 becomes and returns 3. No upper
        // bound is applied here, and maxRetries only travels in a retry message's metadata.
        return ++this.retryCount;
    }

    /**
     * 更新消息元数据
     *
     * @param key   元数据键
     * @param value 元数据值（必须可序列化）
     */
    public void setMetadata(String key, Serializable value) {
        // Writes into whichever map is current, which after setMetadata(Map) is the caller's own
        // map.
        this.metadata.put(key, value);
    }

    public TaskContext getTaskContext() {
        return taskContext;
    }

    /**
     * Stored by reference, so later changes to the context show through this message.
     */
    public void setTaskContext(TaskContext taskContext) {
        this.taskContext = taskContext;
    }

    public void setType(MessageType type){
        this.type = type;
    }
    public void setControlType(ControlType controlType){
        this.controlType = controlType;
    }
    public void setTaskId(String taskId){
        this.taskId = taskId;
    }
    public void setSourceNodeId(String sourceNodeId){
        this.sourceNodeId = sourceNodeId;
    }
    public void setTargetNodeId(String targetNodeId){
        this.targetNodeId = targetNodeId;
    }
    public void setPriority(int priority){
        this.priority = priority;
    }
    /**
     * content is declared Object, so Java serialization of the message only succeeds if the
     * runtime content object is serializable.
     */
    public void setContent(Object content){
        this.content = content;
    }
    /**
     * Replaces the map reference itself, so the caller's map and the message share later changes;
     * no null check is made here, unlike the builder.
     */
    public void setMetadata(Map<String, Serializable> metadata){
        this.metadata = metadata;
    }

    public void setRetryCount(int retryCount){
        this.retryCount = retryCount;
    }
    public void setExpirationTime(long expirationTime){
        this.expirationTime = expirationTime;
    }

    /**
     * Unlike the builder, this accepts null or blank ids. A null id makes equals and hashCode
     * throw NullPointerException.
     */
    public void setMessageId(String messageId){
        this.messageId = messageId;
    }
    public void setTimestamp(long timestamp){
        this.timestamp = timestamp;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public TaskMessageResponse getTaskMessageResponse() {
        return taskMessageResponse;
    }

    /**
     * The field is transient, so a message passed through Java serialization arrives with this
     * callback set to null.
     */
    public void setTaskMessageResponse(TaskMessageResponse taskMessageResponse) {
        this.taskMessageResponse = taskMessageResponse;
    }

    @Override
    public String toString() {
        // Content, metadata, task context, tenant and account are left out of the text.
        return "Message{" +
                "messageId='" + messageId + '\'' +
                ", type=" + type +
                ", controlType=" + controlType +
                ", taskId='" + taskId + '\'' +
                ", sourceNodeId='" + sourceNodeId + '\'' +
                ", targetNodeId='" + targetNodeId + '\'' +
                ", timestamp=" + timestamp +
                ", priority=" + priority +
                ", retryCount=" + retryCount +
                ", expirationTime=" + expirationTime +
                '}';
    }

    /**
     * 重写equals方法 - 基于消息ID判断相等性
     *
     * @param o 要比较的对象
     * @return true-相等，false-不等
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true; // 引用相等
        // Uses a getClass comparison rather than instanceof, so a subclass instance never equals a
        // plain TaskMessage.
        if (o == null || getClass() != o.getClass()) return false; // 类型检查
        TaskMessage taskMessage = (TaskMessage) o;
        // Only messageId decides equality. Two messages with the same id but different content are
        // equal, and a retry message, which has its own new id, never equals its original.
        return messageId.equals(taskMessage.messageId); // 比较消息ID
    }

    /**
     * 重写hashCode方法 - 基于消息ID生成哈希码
     *
     * @return 哈希码（基于messageId）
     */
    @Override
    public int hashCode() {
        // Matches equals. If setMessageId changes the id while the message is a HashSet element or
        // HashMap key, the message sits in the wrong bucket.
        return messageId.hashCode();
    }

    // ============================== 静态工厂方法 ==============================
    public static TaskMessage createTaskMessage(String taskId, Object taskData) {
        // Creates a plain task message with no node ids, so the routing fields stay null unless
        // set afterwards.
        return builder().type(MessageType.TASK).taskId(taskId).content(taskData).build();
    }

    /**
     * 创建心跳消息
     *
     * @param nodeId 发送方节点ID
     * @param taskId 关联任务ID
     * @param status 健康状态对象
     * @return 心跳类型消息实例
     */
    public static TaskMessage createHeartbeatMessage(String nodeId, String taskId, HealthStatus status) {
        // The HealthStatus object goes in as content, and no target node is set.
        return builder()
                .type(MessageType.HEARTBEAT)
                .sourceNodeId(nodeId)
                .taskId(taskId)
                .content(status)
                .build();
    }

    /**
     * 创建结果消息
     *
     * @param nodeId 生成结果的节点ID
     * @param taskId 关联任务ID
     * @param result 任务执行结果
     * @return 结果类型消息实例
     */
    public static TaskMessage createResultMessage(String nodeId, String taskId, Object result) {
        // The result may be any object; only sourceNodeId identifies the node that produced it.
        return builder()
                .type(MessageType.RESULT)
                .sourceNodeId(nodeId)
                .taskId(taskId)
                .content(result)
                .build();
    }

    /**
     * 创建控制消息
     *
     * @param controlType 控制类型
     * @param taskId 关联任务ID
     * @param sourceNodeId 发送方节点ID
     * @param targetNodeId 接收方节点ID
     * @param content 控制指令内容
     * @return 控制类型消息实例
     */
    public static TaskMessage createControlMessage(ControlType controlType, String taskId,
                                                   String sourceNodeId, String targetNodeId, Object content) {
        // This is the only factory that sets both node ids and a controlType; a null controlType
        // makes build throw IllegalArgumentException.
        return builder()
                .type(MessageType.CONTROL)
                .controlType(controlType)
                .taskId(taskId)
                .sourceNodeId(sourceNodeId)
                .targetNodeId(targetNodeId)
                .content(content)
                .build();
    }

    /**
     * 创建错误消息
     *
     * @param nodeId 发生错误的节点ID
     * @param taskId 关联任务ID
     * @param error 错误描述
     * @return 错误类型消息实例
     */
    public static TaskMessage createErrorMessage(String nodeId, String taskId, String error) {
        // The error text travels as String content.
        return builder()
                .type(MessageType.ERROR)
                .sourceNodeId(nodeId)
                .taskId(taskId)
                .content(error)
                .build();
    }

    /**
     * 创建状态消息
     *
     * @param nodeId 状态源头节点ID
     * @param taskId 关联任务ID
     * @param status 状态数据
     * @return 状态类型消息实例
     */
    public static TaskMessage createStatusMessage(String nodeId, String taskId, Object status) {
        // Same shape as createResultMessage; only the type differs.
        return builder()
                .type(MessageType.STATUS)
                .sourceNodeId(nodeId)
                .taskId(taskId)
                .content(status)
                .build();
    }

    /**
     * 创建确认消息
     *
     * @param originalMessageId 被确认的原始消息ID
     * @param nodeId 发送方节点ID
     * @param taskId 关联任务ID
     * @return 确认类型消息实例
     */
    public static TaskMessage createAckMessage(String originalMessageId, String nodeId, String taskId) {
        Map<String, Serializable> metadata = new HashMap<>();
        // The ack has no content. The id of the acknowledged message travels only in metadata
        // under this key.
        metadata.put("originalMessageId", originalMessageId); // 携带原始消息ID

        return builder()
                .type(MessageType.ACK)
                .sourceNodeId(nodeId)
                .taskId(taskId)
                .metadata(metadata)
                .build();
    }

    /**
     * 创建重试消息
     *
     * @param originalTaskMessage 需要重试的原始消息
     * @param maxRetries 最大重试次数
     * @return 重试类型消息实例
     */
    public static TaskMessage createRetryMessage(TaskMessage originalTaskMessage, int maxRetries) {
        Map<String, Serializable> metadata = new HashMap<>();
        // The whole original message is nested in metadata, which is allowed because TaskMessage
        // is Serializable. Its transient response callback does not survive serialization.
        metadata.put("originalMessage", originalTaskMessage); // 原始消息
        // Autoboxed to Integer and stored for the receiver; it is not enforced here.
        metadata.put("maxRetries", maxRetries); // 最大重试次数

        // Copies the routing ids but not content, priority or expiry, and gets a new messageId
        // plus the tenant and account of the current request. retryCount is the original's plus
        // one, so an original at 2 yields 3.
        return builder()
                .type(MessageType.RETRY)
                .taskId(originalTaskMessage.getTaskId())
                .sourceNodeId(originalTaskMessage.getSourceNodeId())
                .targetNodeId(originalTaskMessage.getTargetNodeId())
                .metadata(metadata)
                .retryCount(originalTaskMessage.getRetryCount() + 1) // 递增重试计数
                .build();
    }
}
