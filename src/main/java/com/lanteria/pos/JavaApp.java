/*
 * Holds one method that prints the given string to standard output.
 */
package com.lanteria.pos;

public class JavaApp {
    
    
    public JavaApp() {
        
    }
    
    public void message(String value) {
    
        System.out.println(value);
        
    }
    
    
}
