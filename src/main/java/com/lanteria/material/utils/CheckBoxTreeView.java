package com.lanteria.material.utils;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/**
 * A tree view of CheckBoxTreeItems that reports the values of the checked items.
 */
public class CheckBoxTreeView<T> extends TreeView<T> {

    public CheckBoxTreeView() {
    }

    /**
     * The values of the checked items, parents before their children. A parent with only some
     * children checked counts as checked. A hidden root is left out.
     */
    public List<T> getCheckedItems() {
        List<T> checked = new ArrayList<>();
        TreeItem<T> root = getRoot();
        if (root != null) {
            if (isShowRoot()) {
                collect(root, checked);
            } else {
                for (TreeItem<T> child : root.getChildren()) {
                    collect(child, checked);
                }
            }
        }
        return checked;
    }

    private void collect(TreeItem<T> item, List<T> checked) {
        if (item instanceof CheckBoxTreeItem) {
            CheckBoxTreeItem<T> box = (CheckBoxTreeItem<T>) item;
            if (box.isSelected() || box.isIndeterminate()) {
                checked.add(box.getValue());
            }
        }
        for (TreeItem<T> child : item.getChildren()) {
            collect(child, checked);
        }
    }
}
