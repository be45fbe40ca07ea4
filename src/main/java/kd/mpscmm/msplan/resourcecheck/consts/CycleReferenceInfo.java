/*
 * Holds one entry on a detected reference cycle: the entry's id, a group number shared by every
 * entry of that cycle, and the path text. It has plain getters and setters with no checks.
 */
package kd.mpscmm.msplan.resourcecheck.consts;

/**
 * 循环引用信息：循环路径上的一个分录
 */
public class CycleReferenceInfo {

    /**
     * 分录ID
     */
    private String entryId;

    /**
     * 组号，同一循环的分录组号相同
     */
    private String groupNo;

    /**
     * 循环引用路径，如 A-->B-->A
     */
    private String referencePath;

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public String getGroupNo() {
        return groupNo;
    }

    public void setGroupNo(String groupNo) {
        this.groupNo = groupNo;
    }

    public String getReferencePath() {
        return referencePath;
    }

    public void setReferencePath(String referencePath) {
        this.referencePath = referencePath;
    }
}
