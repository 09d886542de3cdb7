/*
 * Holds the application name, which is used as the main window title.
 */
package com.lanteria.pos;

public class Strings {
    
    public static String appName = "La Tiendita";

}
