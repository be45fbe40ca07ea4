package kd.mpscmm.msplan.business.framework.store;

import java.util.Map;
import java.util.Set;

import kd.mpscmm.msplan.business.framework.enums.ResultStoreServiceType;
import kd.mpscmm.msplan.business.framework.exception.ResultException;

/**
 * Per-task storage holding partial results keyed by node ID and a set of processed message IDs.
 * isMessageProcessed lets a handler skip a message ID already recorded for the task. Completion is
 * a separate flag set by markTaskCompleted. clear removes results and message records for one task
 * ID only; other tasks are untouched.
 */
public interface ResultStoreService {

    /**
     * 存储任务部分结果
     *
     * @param taskId 任务ID
     * @param nodeId 节点ID
     * @param result 结果数据
     * @throws ResultException 存储失败时抛出
     */
    void storeResult(String taskId, String nodeId, String result) throws ResultException;

    /**
     * 获取指定节点的部分结果
     *
     * @param taskId 任务ID
     * @param nodeId 节点ID
     * @return 结果数据
     * @throws ResultException 获取失败时抛出
     */
    String getResult(String taskId, String nodeId) throws ResultException;

    /**
     * 获取任务的所有部分结果
     *
     * @param taskId 任务ID
     * @return 节点ID到结果的映射
     * @throws ResultException 获取失败时抛出
     */
    Map<String, String> getAllResults(String taskId) throws ResultException;

    /**
     * 移除指定节点的结果
     *
     * @param taskId 任务ID
     * @param nodeId 节点ID
     * @throws ResultException 移除失败时抛出
     */
    void removeResult(String taskId, String nodeId) throws ResultException;

    /**
     * 标记消息已处理
     *
     * @param taskId    任务ID
     * @param messageId 消息ID
     * @throws ResultException 标记失败时抛出
     */
    void markMessageProcessed(String taskId, String messageId) throws ResultException;

    /**
     * 检查消息是否已处理
     *
     * @param taskId    任务ID
     * @param messageId 消息ID
     * @return 是否已处理
     * @throws ResultException 检查失败时抛出
     */
    boolean isMessageProcessed(String taskId, String messageId) throws ResultException;

    /**
     * 获取任务已处理的消息
     *
     * @param taskId 任务ID
     * @return 已处理的消息ID列表
     * @throws ResultException 获取失败时抛出
     */
    Set<String> getProcessedMessages(String taskId) throws ResultException;

    /**
     * 获取任务已处理的消息数量
     *
     * @param taskId 任务ID
     * @return 已处理的消息数量
     * @throws ResultException 获取失败时抛出
     */
    int getProcessedMessageCount(String taskId) throws ResultException;

    /**
     * 批量移除已处理消息
     *
     * @param taskId     任务ID
     * @param messageIds 消息ID列表
     * @throws ResultException 移除失败时抛出
     */
    void removeProcessedMessages(String taskId, Set<String> messageIds) throws ResultException;

    /**
     * 标记任务完成
     *
     * @param taskId 任务ID
     * @throws ResultException 标记失败时抛出
     */
    void markTaskCompleted(String taskId) throws ResultException;

    /**
     * 检查任务是否完成
     *
     * @param taskId 任务ID
     * @return 是否完成
     * @throws ResultException 检查失败时抛出
     */
    boolean isTaskCompleted(String taskId) throws ResultException;

    /**
     * 批量存储结果
     *
     * @param taskId  任务ID
     * @param results 节点ID到结果的映射
     * @throws ResultException 存储失败时抛出
     */
    void batchStoreResults(String taskId, Map<String, String> results) throws ResultException;

    /**
     * 批量标记消息已处理
     *
     * @param taskId     任务ID
     * @param messageIds 消息ID列表
     * @throws ResultException 标记失败时抛出
     */
    void batchMarkMessagesProcessed(String taskId, Set<String> messageIds) throws ResultException;

    /**
     * 清理指定任务的所有结果和消息记录
     *
     * @param taskId 任务ID
     * @throws ResultException 清理失败时抛出
     */
    void clear(String taskId) throws ResultException;

    /**
     * 获取结果存储类型
     *
     * @return 结果存储类型
     */
    default ResultStoreServiceType getType() {
        // Defaults to CACHE, so a store backed by anything else must override this to report its
        // own type.
        return ResultStoreServiceType.CACHE;
    }
}
