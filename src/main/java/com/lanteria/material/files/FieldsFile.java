package com.lanteria.material.files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A small settings file of "key=value" lines in the working directory. Every read goes to the
 * file and every change is written at once, so several instances on one file stay in step. The
 * file is only created by the first change.
 */
public class FieldsFile {

    private static final Object LOCK = new Object();

    private final File file;

    /**
     * Names the file; a missing file is fine and is not created yet.
     *
     * @throws FileNotFoundException if the name is empty or is a directory
     */
    public FieldsFile(String name) throws FileNotFoundException {
        if (name == null || name.isEmpty()) {
            throw new FileNotFoundException("Nombre de archivo vacío");
        }
        file = new File(name);
        if (file.isDirectory()) {
            throw new FileNotFoundException(file.getAbsolutePath() + " es un directorio");
        }
    }

    /** Whether the file is already on disk. */
    public boolean exists() {
        return file.isFile();
    }

    /** Adds a field unless it is already there; a null value is stored as empty. */
    public void addField(String key, String value) {
        synchronized (LOCK) {
            Properties p = load();
            if (!p.containsKey(key)) {
                p.setProperty(key, value == null ? "" : value);
                store(p);
            }
        }
    }

    /** The value of a field, or null when it is absent. */
    public String getValue(String key) {
        return getValue(key, null);
    }

    /** The value of a field, or the default when it is absent. */
    public String getValue(String key, String defaultValue) {
        synchronized (LOCK) {
            return load().getProperty(key, defaultValue);
        }
    }

    /** Creates or replaces a field; a null value is stored as empty. */
    public void setValue(String key, String value) {
        synchronized (LOCK) {
            Properties p = load();
            p.setProperty(key, value == null ? "" : value);
            store(p);
        }
    }

    private Properties load() {
        Properties p = new Properties();
        if (file.isFile()) {
            try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                p.load(in);
            } catch (IOException ex) {
                Logger.getLogger(FieldsFile.class.getName()).log(Level.WARNING, "No se pudo leer " + file, ex);
            }
        }
        return p;
    }

    private void store(Properties p) {
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            p.store(out, null);
        } catch (IOException ex) {
            Logger.getLogger(FieldsFile.class.getName()).log(Level.WARNING, "No se pudo escribir " + file, ex);
        }
    }
}
