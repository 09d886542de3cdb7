package com.lanteria.material.components;

import javafx.scene.control.Tab;

/** One page of a MaterialTabs. */
public class MaterialTab extends Tab {
}
