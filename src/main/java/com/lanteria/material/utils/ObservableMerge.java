/*
 * Copies the items of source observable lists into a target list and, except in reloadConditional,
 * keeps the target in step by adding a listener to each source. Each method fills the target first
 * and only then attaches its listener, so items added to a source after the call reach the target
 * through that listener. mergeUI sends all its writes to the JavaFX thread, while the other
 * methods change the target on the thread that changed the source.
 */
package com.lanteria.material.utils;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

public class ObservableMerge {

    /**
     * In this class these static lists are used only by main.
     */
    static ObservableList listA = FXCollections.observableArrayList();
    static ObservableList listB = FXCollections.observableArrayList();
    static ObservableList aandb = FXCollections.observableArrayList();

    /**
     * A one-time filtered copy that adds no listener, so later changes to origen are not followed;
     * an empty origen leaves into empty.
     */
    static ObservableList reloadConditional(ObservableList into, ObservableList origen, ItemComparator comp) {
        final ObservableList list = into;
		into.clear();

        for (Object o : origen) {
            if (comp.includeItem(o)) {
                list.add(o);
            }
        }

        return list;
    }

    /**
     * If origen changes while it is being iterated, the caught exception ends the initial copy
     * early.
     */
    static ObservableList bindConditional(ObservableList into, ObservableList origen, ItemComparator comp) {
        final ObservableList list = into;
        try {
            for (Object o : origen) {
                if (comp.includeItem(o)) {
                    list.add(o);
                }
            }
        } catch (ConcurrentModificationException e) {
            
        }
        origen.addListener((ListChangeListener) c -> {
            while (c.next()) {
                if (c.wasAdded()) {
                    for (Object o : c.getAddedSubList()) {
                        if (comp.includeItem(o)) {
                            list.add(o);

                        }
                    }
                }
                if (c.wasRemoved()) {
                    for (Object o : c.getRemoved()) {
                        // The comparator is asked again, so a removed item is dropped from the
                        // target only if it is still accepted, and remove takes out only the first
                        // equal element.
                        if (comp.includeItem(o)) {
                            list.remove(o);
                        }
                    }
                }
            }
        });

        return list;
    }

    /**
     * Platform.runLater throws IllegalStateException when the JavaFX toolkit is not running, so
     * this method needs the toolkit started; queued runnables then run in the order they were
     * posted.
     */
    static ObservableList mergeUI(ObservableList into, ObservableList... lists) {
        final ObservableList list = into;
		
        for (final ObservableList l : lists) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					list.addAll(l);
				}
			});
			
            
            l.addListener((ListChangeListener) c -> {
                while (c.next()) {
                    // A Change is only valid while its listener runs, so its items are copied
                    // before runLater.
                    if (c.wasAdded()) {
                        final ArrayList added = new ArrayList(c.getAddedSubList());
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								list.addAll(added);
							}
						});
                        
                    }
                    if (c.wasRemoved()) {
                        final ArrayList removed = new ArrayList(c.getRemoved());
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								list.removeAll(removed);
							}
						});
                    }
                }
            });
        }
        return list;
    }

    static ObservableList mergeReversed(ObservableList into, ObservableList... lists) {
        final ObservableList list = into;
        for (ObservableList l : lists) {
            list.addAll(l);
            l.addListener((ListChangeListener) c -> {
                while (c.next()) {
                    if (c.wasAdded()) {
                        for (Object o : c.getAddedSubList()) {
                            // Each item goes to index 0, so a batch [a, b] ends up at the front as
                            // b, a, with the newest item first.
                            list.add(0, o);
                        }
                    }
                    if (c.wasRemoved()) {
                        list.removeAll(c.getRemoved());
                    }
                }
            });
        }
        return list;
    }

    static ObservableList merge(ObservableList into, ObservableList... lists) {
        final ObservableList list = into;
        for (ObservableList l : lists) {
            list.addAll(l);
            l.addListener((ListChangeListener) c -> {
                while (c.next()) {
                    if (c.wasAdded()) {
                        list.addAll(c.getAddedSubList());
                    }
                    if (c.wasRemoved()) {
                        // removeAll drops every equal element, so if the target holds [x, x, y]
                        // and x leaves a source, the target becomes [y].
                        list.removeAll(c.getRemoved());
                    }
                }
            });
        }
        return list;
    }

    public static void main(String... args) {

        // Prints [] and then [Hello, Peter], because each add to listA or listB is passed to aandb
        // by its listener.
        merge(aandb, listA, listB);

        System.out.println("" + aandb);
        listA.add("Hello");
        listB.add("Peter");
        System.out.println("" + aandb);
    }
}
