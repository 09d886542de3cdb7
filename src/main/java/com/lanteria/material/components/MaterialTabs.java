package com.lanteria.material.components;

import javafx.scene.control.TabPane;

/** A tab strip holding MaterialTab pages. */
public class MaterialTabs extends TabPane {
}
