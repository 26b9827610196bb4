/*
 * Bean for one knowledge point, filled through setters with no checks.
 */
package com.zenranix.jiakao.android.data;

/**
 * A knowledge point of the knowledge tree (t_dictionary), with its group.
 */
public class KnowledgeItem {

    private int id;
    private String name;
    private String description;
    /**
     * parentId places the point under its parent in the tree.
     */
    private int parentId;
    /**
     * groupName is a plain label copied in; it is not looked up from parentId here.
     */
    private String groupName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
