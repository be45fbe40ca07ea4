/*
 * 宿主平台（kd.bos）的替身：按实体标识取实体类型，类型由 StandInHost 装入。
 */
package kd.bos.entity;

import kd.bos.standin.StandInHost;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return StandInHost.getEntityType(entityName);
    }
}
