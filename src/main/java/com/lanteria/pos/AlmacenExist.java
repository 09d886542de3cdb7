/*
 * Maps each Almacen's key to its Exist; adding another Exist under the same key replaces the
 * earlier one.
 */
package com.lanteria.pos;

import java.util.HashMap;

public class AlmacenExist extends HashMap<String, Exist> {
    public void addBodega(Almacen bodega, Exist exist){
        put(bodega.getKey(), exist);
    }

    public Exist getBodega(Almacen bodega){
        return get(bodega.getKey());
    }
}
