/*
 * Hands out one task per id and creates a LocalDistributeTask on the first request; later calls
 * return the cached task even if taskName differs.
 */
package kd.mpscmm.msplan.business.framework.task;

/**
 * 分布式任务服务：按任务ID获取任务，缓存中没有时新建并放入缓存
 */
public class DistributeTaskService {

    /**
     * 获取分布式任务
     * @param taskId 任务ID
     * @param taskName 任务名称
     * @return 分布式任务
     */
    public DistributeTask getDistributeTask(String taskId, String taskName) {
        // Locking the cache makes lookup and creation one step; taskEnd removes entries under the
        // same lock.
        synchronized (DistributeTask.distributeTaskCache) {
            return DistributeTask.distributeTaskCache.computeIfAbsent(taskId, id -> new LocalDistributeTask(id, taskName));
        }
    }
}
