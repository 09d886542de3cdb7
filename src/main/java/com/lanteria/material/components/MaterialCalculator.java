/*
 * Works as a calculator that computes each step as soon as it is entered. press() is the one state
 * machine that the key buttons, typed characters and special keys all feed, and show() both
 * updates the display and calls onResultChanged. Operations chain left to right with no
 * precedence, so 2 + 3 × 4 = gives 20. The state is the text being typed, a flag telling whether
 * the next digit starts a new number, the running accumulator and the pending operator.
 */
package com.lanteria.material.components;

import java.math.BigDecimal;
import java.math.MathContext;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * A calculator with a title, a display and a keypad. While it is shown it also takes the
 * keyboard: digits, ".", "+", "-", "*" or "x", "/", "=" or Enter, Backspace, and Escape
 * or "c" to clear; loseFocus() stops that. Every change of the display is reported to onResultChanged(),
 * and "=" reports the result to onEqualPressed().
 */
public abstract class MaterialCalculator extends VBox {
    /**
     * Each label is also the key string press() switches on, so the ÷ and × signs here must match
     * the cases in press() and apply().
     */
    private static final String[][] KEYS = {
            {"7", "8", "9", "\u00F7"},
            {"4", "5", "6", "\u00D7"},
            {"1", "2", "3", "-"},
            {"0", ".", "C", "+"}};

    private final Label title = new Label();
    private final Label display = new Label("0");
    /**
     * Kept in fields because a method reference makes a new object each time, and loseFocus() can
     * only remove the exact instances added here.
     */
    private final EventHandler<KeyEvent> typedFilter = this::keyTyped;
    private final EventHandler<KeyEvent> pressedFilter = this::keyPressed;

    private String input = "0";
    private boolean newInput = true;
    private double accumulator;
    private String operator;

    public MaterialCalculator() {
        title.setStyle("-fx-background-color: #3F51B5; -fx-text-fill: white; -fx-font-size: 16px; -fx-padding: 12 16 12 16;");
        title.setMaxWidth(Double.MAX_VALUE);
        title.setWrapText(true);
        display.setStyle("-fx-font-size: 28px; -fx-text-fill: rgba(0,0,0,0.87); -fx-padding: 8 16 8 16;");
        display.setMaxWidth(Double.MAX_VALUE);
        display.setAlignment(Pos.CENTER_RIGHT);

        GridPane keypad = new GridPane();
        keypad.setHgap(4);
        keypad.setVgap(4);
        keypad.setPadding(new Insets(8));
        for (int r = 0; r < KEYS.length; r++) {
            for (int c = 0; c < KEYS[r].length; c++) {
                keypad.add(key(KEYS[r][c]), c, r);
            }
        }
        Button equals = key("=");
        equals.setMaxWidth(Double.MAX_VALUE);
        // Appends to the style from key(), which ends with "; " so the two declarations stay
        // separate.
        equals.setStyle(equals.getStyle() + "-fx-background-color: #3F51B5; -fx-text-fill: white;");
        // Spans all four columns on the row below the last keypad row.
        keypad.add(equals, 0, KEYS.length, 4, 1);

        setStyle("-fx-background-color: white;");
        getChildren().addAll(title, display, keypad);

        addEventFilter(KeyEvent.KEY_TYPED, typedFilter);
        addEventFilter(KeyEvent.KEY_PRESSED, pressedFilter);
        // Takes focus once the calculator is placed in a scene, so key events are sent to it and
        // pass its filters.
        sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene != null) {
                requestFocus();
            }
        });
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    /** Stops taking keyboard input. */
    public void loseFocus() {
        removeEventFilter(KeyEvent.KEY_TYPED, typedFilter);
        removeEventFilter(KeyEvent.KEY_PRESSED, pressedFilter);
    }

    /** Runs on every change of the displayed number, with the displayed text. */
    public abstract void onResultChanged(String result);

    /** Runs when "=" is pressed, with the result. */
    public abstract void onEqualPressed(double number);

    private Button key(String text) {
        Button button = new Button(text);
        // Not focus-traversable, so a click on a key does not take focus away from the calculator.
        button.setFocusTraversable(false);
        button.setPrefSize(56, 44);
        button.setStyle("-fx-font-size: 18px; -fx-background-radius: 2; ");
        button.setOnAction(event -> press(text));
        return button;
    }

    private void keyTyped(KeyEvent event) {
        String c = event.getCharacter();
        String key;
        switch (c) {
            case "*": case "x": case "X": key = "\u00D7"; break;
            case "/": key = "\u00F7"; break;
            case ",": key = "."; break;
            case "c": case "C": key = "C"; break;
            // The length check lets only a single character match, since contains would also
            // accept a substring such as "12".
            default: key = c.length() == 1 && "0123456789.+-=".contains(c) ? c : null;
        }
        if (key != null) {
            press(key);
            event.consume();
        }
    }

    private void keyPressed(KeyEvent event) {
        switch (event.getCode()) {
            case ENTER:
                press("=");
                event.consume();
                break;
            case BACK_SPACE:
                backspace();
                event.consume();
                break;
            case ESCAPE:
                press("C");
                event.consume();
                break;
            default:
        }
    }

    private void press(String key) {
        switch (key) {
            case "C":
                input = "0";
                newInput = true;
                accumulator = 0;
                operator = null;
                show(input);
                break;
            case ".":
                // After an operator or "=", a decimal point starts the new number "0.".
                if (newInput) {
                    input = "0";
                    newInput = false;
                }
                if (!input.contains(".")) {
                    input += ".";
                }
                show(input);
                break;
            case "+": case "-": case "\u00D7": case "\u00F7":
                // A number typed after an operator is folded into the accumulator, so 2 + 3 then ×
                // gives 5. With no operator, the typed number becomes the accumulator, which also
                // carries on from the last "=" result. Two operators in a row only replace the
                // pending one.
                if (operator != null && !newInput) {
                    accumulator = apply(accumulator, operator, Double.parseDouble(input));
                } else if (operator == null) {
                    accumulator = Double.parseDouble(input);
                }
                operator = key;
                newInput = true;
                show(format(accumulator));
                break;
            case "=":
                double result = operator == null ? Double.parseDouble(input) : apply(accumulator, operator, Double.parseDouble(input));
                operator = null;
                newInput = true;
                // A non-finite result, as from 1 ÷ 0, shows "Error", resets the input to "0" and
                // skips onEqualPressed.
                input = Double.isFinite(result) ? format(result) : "0";
                show(format(result));
                if (Double.isFinite(result)) {
                    onEqualPressed(result);
                }
                break;
            default:
                // A leading zero is replaced, so 0 then 7 gives "7", not "07".
                input = newInput || input.equals("0") ? key : input + key;
                newInput = false;
                show(input);
        }
    }

    /** Removes the last typed digit of the number being entered. */
    private void backspace() {
        // Right after an operator or "=", the display shows a result rather than typed digits, so
        // there is nothing to erase.
        if (newInput) {
            return;
        }
        input = input.length() > 1 ? input.substring(0, input.length() - 1) : "0";
        if (input.equals("-")) {
            input = "0";
        }
        show(input);
    }

    private void show(String text) {
        display.setText(text);
        onResultChanged(text);
    }

    private static double apply(double a, String operator, double b) {
        switch (operator) {
            case "+": return a + b;
            case "-": return a - b;
            case "\u00D7": return a * b;
            // Any other operator divides; dividing by zero gives an infinity or NaN rather than an
            // exception.
            default: return a / b;
        }
    }

    private static String format(double number) {
        if (!Double.isFinite(number)) {
            return "Error";
        }
        // new BigDecimal keeps the exact binary value, which is then rounded to 12 significant
        // digits. For example, 0.1 + 0.2 = 0.30000000000000004 becomes "0.3", and toPlainString
        // keeps 10 as "10" instead of "1E+1".
        return new BigDecimal(number).round(new MathContext(12)).stripTrailingZeros().toPlainString();
    }
}
