package com.lanteria.material.components;

import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;

/**
 * A screen of the program with a title and an icon. Its content is either one root component or
 * a set of tabs added with addTab(), in call order. The container calls onPaneShown() each time
 * it shows the screen.
 */
public abstract class MaterialTabPane extends BorderPane {

    private String title;
    private String icon;
    private TabPane tabPane;

    public MaterialTabPane() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** Sets the classpath path of the screen's icon image. */
    public void setIcon(String path) {
        this.icon = path;
    }

    public String getIcon() {
        return icon;
    }

    /** Shows the given node as the whole content of the screen. */
    public void setRootComponent(Node node) {
        tabPane = null;
        setCenter(node);
    }

    /** Adds a tab with the given title and content after the existing ones. */
    public void addTab(String title, Node content) {
        if (tabPane == null) {
            tabPane = new TabPane();
            tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
            setCenter(tabPane);
        }
        tabPane.getTabs().add(new Tab(title, content));
    }

    public abstract void onPaneShown();
}
