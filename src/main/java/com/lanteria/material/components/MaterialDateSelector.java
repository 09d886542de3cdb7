package com.lanteria.material.components;

import java.time.LocalDate;
import javafx.geometry.Pos;
import javafx.scene.control.DatePicker;
import javafx.scene.layout.HBox;
import org.utilities.Dates;
import org.utilities.Fecha;

/**
 * A day picker. {@link #onDateChanged} is called each time the user picks another day.
 */
public abstract class MaterialDateSelector extends HBox {

    private final DatePicker picker = new DatePicker();
    private Fecha actual;

    /** Starts on today. */
    public MaterialDateSelector() {
        this(Dates.getToday());
    }

    public MaterialDateSelector(Fecha initial) {
        LocalDate day = LocalDate.parse(initial.getEnglishInvertedDate());
        actual = new Fecha(day.getDayOfMonth(), day.getMonthValue(), day.getYear());
        picker.setValue(day);
        picker.setEditable(false);
        picker.valueProperty().addListener((obs, old, value) -> {
            if (value == null) {
                picker.setValue(old);
                return;
            }
            Fecha picked = new Fecha(value.getDayOfMonth(), value.getMonthValue(), value.getYear());
            if (!picked.equals(actual)) {
                actual = picked;
                onDateChanged(picked);
            }
        });
        setAlignment(Pos.CENTER_LEFT);
        getChildren().add(picker);
    }

    /** The chosen day, at midnight. */
    public Fecha getActual() {
        return actual;
    }

    /** Called when the user picks another day. */
    public abstract void onDateChanged(Fecha fecha);
}
