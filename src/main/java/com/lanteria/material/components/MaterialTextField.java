package com.lanteria.material.components;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.VBox;

/**
 * A text input with a small caption above it and an error line below it. Typing is filtered:
 * by default only letters (accented ones too) and digits are accepted; allowSpace(), allowDot(),
 * allowMiddleLine() and allowEverything() widen that, lockLetters() takes letters away and
 * setLimite() caps the length. Text set through setText() is not filtered. A masked field hides
 * what it holds, as a password field does.
 */
public class MaterialTextField extends VBox {
    private static final String FIELD_STYLE = "-fx-background-color: transparent; -fx-background-insets: 0; "
            + "-fx-background-radius: 0; -fx-padding: 4 0 4 0; -fx-font-size: 14px; -fx-border-width: 0 0 1 0; -fx-border-color: ";

    private final Label caption;
    private final TextField field;
    private final Label errorLabel = new Label();

    private boolean everything;
    private boolean letters = true;
    private String extraCharacters = "";
    private int limit;
    private boolean programmatic;
    private boolean errorShown;

    public MaterialTextField(String label) {
        this(label, false);
    }

    public MaterialTextField(String label, boolean masked) {
        field = masked ? new PasswordField() : new TextField();
        caption = new Label(label);
        errorLabel.setStyle("-fx-text-fill: #F44336; -fx-font-size: 12px;");
        errorLabel.setWrapText(true);
        setErrorShown(false);
        field.setTextFormatter(new TextFormatter<String>(change -> accepts(change) ? change : null));
        field.textProperty().addListener((observable, oldValue, newValue) -> setErrorShown(false));
        field.focusedProperty().addListener((observable, oldValue, newValue) -> updateStyle());
        setSpacing(2);
        getChildren().addAll(caption, field, errorLabel);
        updateStyle();
    }

    /** The inner text field. */
    public TextField textField() {
        return field;
    }

    public String getText() {
        return field.getText();
    }

    /** The text without leading and trailing spaces, or null when there is no text. */
    public String getTrimmedText() {
        String text = field.getText();
        return text == null ? null : text.trim();
    }

    /** Sets the text as given, past the input filters; null clears the field. */
    public void setText(String text) {
        programmatic = true;
        try {
            field.setText(text == null ? "" : text);
        } finally {
            programmatic = false;
        }
    }

    /** The handler runs when Enter is pressed in the field. */
    public void setOnAction(EventHandler<ActionEvent> handler) {
        field.setOnAction(handler);
    }

    @Override
    public void requestFocus() {
        field.requestFocus();
    }

    public void allowEverything() {
        everything = true;
    }

    public void allowSpace() {
        allowCharacters(" ");
    }

    public void allowDot() {
        allowCharacters(".");
    }

    public void allowMiddleLine() {
        allowCharacters("-");
    }

    /** Accepts digits but no letters. */
    public void lockLetters() {
        letters = false;
    }

    /** Caps the number of characters that can be typed. */
    public void setLimite(int maxChars) {
        limit = maxChars;
    }

    /** Sets the text that showError() shows under the field. */
    public void setErrorText(String text) {
        errorLabel.setText(text);
    }

    /** Shows the error text until the text changes. */
    public void showError() {
        setErrorShown(true);
    }

    /** Adds the given characters to those accepted by the filter. */
    void allowCharacters(String characters) {
        extraCharacters += characters;
    }

    void setErrorShown(boolean shown) {
        errorShown = shown;
        errorLabel.setVisible(shown);
        errorLabel.setManaged(shown);
        updateStyle();
    }

    private boolean accepts(TextFormatter.Change change) {
        if (programmatic) {
            return true;
        }
        if (limit > 0 && !change.getText().isEmpty() && change.getControlNewText().length() > limit) {
            return false;
        }
        if (everything) {
            return true;
        }
        for (char c : change.getText().toCharArray()) {
            boolean ok = Character.isDigit(c) || (letters && Character.isLetter(c)) || extraCharacters.indexOf(c) >= 0;
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private void updateStyle() {
        String color = errorShown ? "#F44336" : field.isFocused() ? "#3F51B5" : "rgba(0,0,0,0.42)";
        caption.setStyle("-fx-font-size: 12px; -fx-text-fill: " + (errorShown || field.isFocused() ? color : "rgba(0,0,0,0.54)") + ";");
        field.setStyle(FIELD_STYLE + color + ";");
    }
}
