/*
 * A named group of knowledge items with a sort order. The item list is stored and returned as
 * given.
 */
package com.zenranix.jiakao.android.data;

import java.util.List;

public class KnowledgeGroup {

    private String groupName;
    private List<KnowledgeItem> knowledgeList;

    /**
     * There is a setter but no getter, so nothing in this class reads sortOrder.
     */
    private int sortOrder;

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List<KnowledgeItem> getKnowledgeList() {
        return knowledgeList;
    }

    public void setKnowledgeList(List<KnowledgeItem> knowledgeList) {
        this.knowledgeList = knowledgeList;
    }
}
