package kd.bos.entity.tree;

import java.util.List;

/** Stand-in of the host platform: a node of a tree control. */
public class TreeNode {
    private final String id;
    private final String text;
    private List<TreeNode> children;

    public TreeNode(String parentid, String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }
}
