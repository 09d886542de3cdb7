/*
 * Declares an empty class with no fields or methods.
 */
package com.lanteria.pos;

public class TicketController {
    
}
