/*
 * Ties a permission path to an action and, optionally, a Node. Setting a node checks the current
 * user's access list for the path, shows or hides the node to match, sets the execute flag, and
 * listens for later access changes to repeat the check. execute() then runs the action only while
 * the flag is true, whereas function() runs it unconditionally.
 */
package com.lanteria.pos;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;

/**
 * A AppFunction is a node visible / available depending on the permissions
 * of an user. It also can be disabled manually
 **/
public class AppFunction {

    /**
     * Shared instances for the user and article permission paths.
     */
    public static AppFunction registerUser = new AppFunction("user/new");
    public static AppFunction registerArticle = new AppFunction("article/new")
;

    /**
     * Lazily falls back to a handler that only prints an error, so function() always has a
     * handler; passing null to setAction brings the fallback back on the next getAction call.
     */
    private EventHandler<ActionEvent> action;
    public EventHandler<ActionEvent> getAction(){
        if(action == null) {
            action = new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    System.err.println("No action put on AppFunction");
                }
            };
        }
        return action;
    }
    public void setAction(EventHandler<ActionEvent> act){
        this.action = act;
    }

    private StringProperty path;
    public StringProperty pathProperty(){
        if (path == null) {
            path = new SimpleStringProperty(this, "path");
        }
        return path;
    }
    public void setPath(String val) { pathProperty().set(val); }
    public String getPath() { return pathProperty().get(); }

    private BooleanProperty execute;
    public BooleanProperty executeProperty(){
        if (execute == null) {
            execute = new SimpleBooleanProperty(this, "execute");
            // Execution starts denied and stays so until a node is set while the current user has
            // the path.
            execute.set(false);
        }
        return execute;
    }
    public void setExecute(boolean val){
        executeProperty().set(val);
    }
    public boolean getExecute() { return executeProperty().get(); }

    /**
     * Executes the function only if execution is allowed
     */
    public void execute(){
        if(getExecute()){
            function();
        }else{
            System.err.println("No permissions for executing path function "+getPath());
        }
    }

    public void function(){
        // The action receives a null event, so handlers must not read it.
        getAction().handle(null);
    }

    private ObjectProperty<Node> node;
    public AppFunction(String path){
        setPath(path);
    }
    public AppFunction(){
    }
    public ObjectProperty<Node> nodeProperty(){
        if (node == null) {
            node = new SimpleObjectProperty<>(this, "node");
            // Only non-null changes trigger the check; setting the node to null leaves the flag
            // and the previous node's visibility as they were.
            node.addListener(new ChangeListener<Node>() {
                @Override
                public void changed(ObservableValue<? extends Node> observable, Node oldValue, Node newValue) {
                    if(newValue != null) {
                        setExecuteFunctions(newValue);
                    }
                }
            });
        }
        return node;
    }

    private void setExecuteFunctions(Node newValue) {
        try {
            final Usuario usuario = FirebaseGlobal.getCurrent();
            if (usuario != null) {
                if(usuario != null) {
                    // Re-runs the check whenever entries are added to or removed from the user's
                    // access list, looking only at the first change of each batch.
                    usuario.getObservableList().addListener(new ListChangeListener<UserAccess>() {
                        @Override
                        public void onChanged(Change<? extends UserAccess> c) {
                            if (c.next()) {
                                if (c.wasAdded() || c.wasRemoved()) {
                                    if (usuario.hasPath(getPath())) {
                                        setExecute(true);
                                        // Visible and managed change together so a hidden node
                                        // also gives up its layout space.
                                        newValue.setVisible(true); newValue.setManaged(true);
                                    } else {
                                        setExecute(false);
                                        newValue.setVisible(false); newValue.setManaged(false);
                                    }
                                }
                            }
                        }
                    });
                }
            }
            // Immediate check: without a current user, or without the path, the function is denied
            // and the node hidden.
            if (usuario != null && usuario.hasPath(getPath())) {
                setExecute(true);
                newValue.setVisible(true); newValue.setManaged(true);
            }else{
                setExecute(false);
                newValue.setVisible(false); newValue.setManaged(false);
                System.err.println("Cannot execute path "+getPath());
            }
        } catch (NullPointerException e) {
            //Ignore
        }
    }

    public void setNode(Node node) { nodeProperty().set(node); }
    public Node getNode() { return nodeProperty().get(); }

}
