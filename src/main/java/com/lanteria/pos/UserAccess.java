/*
 * Defines the permission entries of the point-of-sale app and turns each one into a path string.
 * Every static constant pairs a display description with a path segment, and getPath joins a
 * segment onto its parent's full path, so placing an entry under a parent through addChild is what
 * makes repeated segments distinct. PARENT_ARRAY fixes the top level of the permission tree that
 * UserAccessDialog builds, and the dialog stores the checked entries on a Usuario. The nested
 * Functions class lazily builds one shared AppFunction per module from these paths, while
 * getFunctionWithAccess makes a new one for any given path.
 */
package com.lanteria.pos;

import com.google.firebase.database.Exclude;

import java.util.ArrayList;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class UserAccess {

    /**
     * Each constant is one shared static instance holding the text shown in the permission tree
     * and a single path segment. Segments repeat ("access" alone is used by seven constants), so
     * two constants produce different full paths only once addChild has given them different
     * parents.
     */
    public static UserAccess POS = new UserAccess("Punto de venta", "pos");
    public static UserAccess POS_ACCESS = new UserAccess("Acceso", "access");
    public static UserAccess USER = new UserAccess("Usuarios", "user");
    public static UserAccess USER_ACCESS = new UserAccess("Editar permisos de usuario", "access");
    public static UserAccess USER_DELETE = new UserAccess("Eliminar usuarios", "delete");
    public static UserAccess USER_NEW = new UserAccess("Registrar nuevos usuarios", "new");
    public static UserAccess REPORTS = new UserAccess("Vista de reportes", "reports");
    public static UserAccess OVERVIEW = new UserAccess("Indicadores", "overview");
    public static UserAccess OVERVIEW_VENTAS = new UserAccess("Ver ventas totales", "ventas");
    public static UserAccess OVERVIEW_ARTICULOS = new UserAccess("Ver cantidad de artículos", "articulos");
    public static UserAccess OVERVIEW_VENTAS_VENCIDAS = new UserAccess("Ver ventas con crédito vencido", "ventas_vencidas");
    public static UserAccess OVERVIEW_VENTAS_RETRASADAS = new UserAccess("Ver ventas con envío retrasado", "ventas_retrasadas");
    public static UserAccess ACCESS = new UserAccess("Permisos", "access");
    public static UserAccess ARTICLE = new UserAccess("Artículos", "article");
    public static UserAccess ARTICLE_REPORT = new UserAccess("Reportes de artículos", "report");
    public static UserAccess ARTICLE_EXISTENCIAS = new UserAccess("Ver existencias", "ver_existencias");
    public static UserAccess VENTA_MARCAR_PAGADA = new UserAccess("Marcar venta pagada", "marcar_pagada");
    public static UserAccess COMPRA_MARCAR_PAGADA = new UserAccess("Marcar compra pagada", "marcar_pagada");
    public static UserAccess ARTICLE_COTIZAR = new UserAccess("Cotizar artículos", "cotizar");
    public static UserAccess ARTICLE_TOTALES = new UserAccess("Ver totales de artículos", "totales");
    public static UserAccess ARTICLE_ACCESS = new UserAccess("Ver lista de artículos", "access");
    public static UserAccess ARTICLE_DELETE = new UserAccess("Eliminar artículos", "delete");
    public static UserAccess ARTICLE_EDITION = new UserAccess("Edición de costos e inventario", "edicion");
    public static UserAccess ARTICLE_PERCENTAGE = new UserAccess("Editar porcentaje de utilidad", "percentage");
    public static UserAccess ARTICLE_NEW = new UserAccess("Agregar nuevos artículos", "nuevo");
    public static UserAccess METAS = new UserAccess("Metas semanales", "metas");
    public static UserAccess CAJA = new UserAccess("Caja chica", "caja-chica");
    public static UserAccess VENTAS = new UserAccess("Ventas", "ventas");
    public static UserAccess UPDATE = new UserAccess("Actualizaciones", "update");
    public static UserAccess UPDATE_DETAILS = new UserAccess("Ver detalles", "details");
    public static UserAccess VENTAS_KARDEX = new UserAccess("Reportes generales y gráficas", "kardex");
    public static UserAccess VENTAS_COBRANZA = new UserAccess("Reporte específico de cobranza", "reporte_cobranza");
    public static UserAccess VENTAS_EDIT_PRICE = new UserAccess("Editar precio al levantar venta", "editprice");
    public static UserAccess VENTAS_NOTA = new UserAccess("Registrar notas de venta", "nota");
    public static UserAccess VENTAS_CANCELAR = new UserAccess("Cancelar ventas", "cancelar");
    public static UserAccess COMPRAS_CANCELAR = new UserAccess("Cancelar compras", "cancelar");
    public static UserAccess COMPRAS_NOTA = new UserAccess("Registrar notas sin artículos", "nota");
    public static UserAccess VENTAS_ARMADO = new UserAccess("Armado de ventas", "armado");
    public static UserAccess VENTAS_NEW = new UserAccess("Levantar ventas", "nuevo");
    public static UserAccess VENTAS_ENVIO = new UserAccess("Registro de envío", "envio");
    public static UserAccess VENTAS_AUTH = new UserAccess("Autorizar ventas con descuentos", "auth");
    public static UserAccess VENTAS_ENTREGA = new UserAccess("Registro de entrega", "entrega");
    public static UserAccess VENTAS_ABONO = new UserAccess("Abono a cuentas", "abono");
    public static UserAccess VENTAS_ACCESS = new UserAccess("Ver listas", "access");
    public static UserAccess VENTAS_RETORNO = new UserAccess("Alta de re-ingreso", "retorno");
    public static UserAccess COMPRAS = new UserAccess("Compras", "compras");
    public static UserAccess COMPRAS_PROCESAR = new UserAccess("Procesar compras", "procesar");
    public static UserAccess COMPRAS_INGRESO = new UserAccess("Ingresar compras", "ingreso");
    public static UserAccess COMPRAS_ABONO = new UserAccess("Registrar abonos", "abono");
    public static UserAccess AUTH_COMPRAS = new UserAccess("Autorizar órdenes de compra", "autorizar");
    public static UserAccess ACCESS_COMPRAS = new UserAccess("Ver listas", "acceder");
    public static UserAccess COMPRAS_NEW = new UserAccess("Levantar compras", "nuevo");
    public static UserAccess GASTOS = new UserAccess("Módulo de gastos", "gastos");
    public static UserAccess CLIENTES = new UserAccess("Módulo de clientes", "clientes");
    public static UserAccess TRANSFERS = new UserAccess("Módulo de transferencias", "transfers");
    public static UserAccess FACTURAS = new UserAccess("Módulo de facturas", "facturas");
    public static UserAccess BANCOS = new UserAccess("Módulo de bancos", "bancos");
    public static UserAccess PROVEEDORES = new UserAccess("Módulo de proveedores", "proveedores");
    public static UserAccess SETTINGS = new UserAccess("Módulo de configuración", "settings");
    public static UserAccess ANDROID = new UserAccess("Aplicación android", "android");
    public static UserAccess ANDROID_VENDEDOR = new UserAccess("Es vendedor", "vendedor");
    public static UserAccess FACTURAS_ABONO = new UserAccess("Abonar a facturas", "abono");
    public static UserAccess FACTURAS_ACCESS = new UserAccess("Ver listas", "access");
    public static UserAccess FACTURAS_ADD = new UserAccess("Crear nuevas facturas", "add");
    public static UserAccess BANCOS_ADD = new UserAccess("Agregar cuentas", "add");
    public static UserAccess BANCOS_EDIT = new UserAccess("Editar montos", "edit");
    public static UserAccess BANCOS_ACCESS = new UserAccess("Ver cuentas", "access");
    public static UserAccess BANCOS_TRANSFER = new UserAccess("Transferir entre cuentas", "transfer");

    public static UserAccess[] ACCESS_ARRAY = new UserAccess[]{
            USER, USER_NEW
    };

    /**
     * The top level of the dialog's permission tree, in display order. A constant not listed here,
     * such as CLIENTES or FACTURAS, appears in the tree only if it has been added as a child of
     * one of these entries.
     */
    public static UserAccess[] PARENT_ARRAY = new UserAccess[]{
            ARTICLE,
            VENTAS,
            COMPRAS,
            BANCOS,
            SETTINGS,
            TRANSFERS,
            REPORTS,
            GASTOS
    };

    /**
     * Copies PARENT_ARRAY in order into a new list, so a caller can add to or remove from the list
     * without changing the array. The elements are still the shared static instances, and their
     * children are not added.
     */
    public static ArrayList<UserAccess> getFullAccessList(){
        ArrayList<UserAccess> list = new ArrayList<>();
        for (UserAccess us : PARENT_ARRAY){
            list.add(us);
        }
        return list;
    }

    /**
     * The dialog uses this entry as the value of its hidden root item. Putting items under a tree
     * item does not call setParent, so the root adds nothing to their paths.
     */
    public static UserAccess TOP_PARENT = ACCESS;

    /**
     * Each accessor builds its AppFunction on the first call and returns that same object
     * afterwards, so every caller shares one instance per module. The path is read once, at
     * creation, so reparenting the source constant later does not change an AppFunction that has
     * already been built.
     */
    public static class Functions{
        private static AppFunction articleFunction;
        private static AppFunction proveedoresFunction;
        private static AppFunction settingsFunction;
        private static AppFunction facturasFunction;
        private static AppFunction bancosFunction;
        private static AppFunction ventasFunction;
        private static AppFunction comprasFunction;
        private static AppFunction clientesFunction;

        @Exclude
        public static AppFunction getArticleFunction(){
            if (articleFunction == null){
                articleFunction = new AppFunction();
                articleFunction.setPath(ARTICLE.getPath());
            }
            return articleFunction;
        }

        @Exclude
        public static AppFunction getProveedoresFunction() {
            if (proveedoresFunction == null){
                proveedoresFunction = new AppFunction();
                proveedoresFunction.setPath(PROVEEDORES.getPath());
            }
            return proveedoresFunction;
        }

        @Exclude
        public static AppFunction getSettingsFunction() {
            if (settingsFunction == null){
                settingsFunction = new AppFunction();
                settingsFunction.setPath(SETTINGS.getPath());
            }
            return settingsFunction;
        }

        @Exclude
        public static AppFunction getFacturasFunction() {
            if (facturasFunction == null){
                facturasFunction = new AppFunction();
                facturasFunction.setPath(FACTURAS.getPath());
            }
            return facturasFunction;
        }

        @Exclude
        public static AppFunction getBancosFunction() {
            if (bancosFunction == null){
                bancosFunction = new AppFunction();
                bancosFunction.setPath(BANCOS.getPath());
            }
            return bancosFunction;
        }

        @Exclude
        public static AppFunction getVentasFunction() {
            if (ventasFunction == null){
                ventasFunction = new AppFunction();
                // The sales function takes the path of the VENTAS_ACCESS entry ("Ver listas"), not
                // that of the VENTAS module entry.
                ventasFunction.setPath(VENTAS_ACCESS.getPath());
            }
            return ventasFunction;
        }

        @Exclude
        public static AppFunction getComprasFunction() {
            if (comprasFunction == null){
                comprasFunction = new AppFunction();
                // Uses a literal path rather than a constant's getPath, so this value stays the
                // same however ACCESS_COMPRAS or COMPRAS are parented.
                comprasFunction.setPath("compras/acceder");
            }
            return comprasFunction;
        }

        @Exclude
        public static AppFunction getClientesFunction() {
            if (clientesFunction == null){
                clientesFunction = new AppFunction();
                clientesFunction.setPath(CLIENTES.getPath());
            }
            return clientesFunction;
        }
    }

    /**
     * Unlike the Functions accessors, this builds a new AppFunction on every call, with the
     * caller's path exactly as given.
     */
    public static AppFunction getFunctionWithAccess(String path){
        AppFunction function = new AppFunction();
        function.setPath(path);
        return function;
    }

    /**
     * Each property below is created on first access, so an instance built with the no-argument
     * constructor returns null from its getters rather than failing.
     */
    private StringProperty description;
    public StringProperty descriptionProperty(){
        if (description == null){
            description = new SimpleStringProperty(this, "description");
        }
        return description;
    }
    public void setDescription(String val){
        descriptionProperty().set(val);
    }
    public String getDescription(){
        return descriptionProperty().get();
    }

    private StringProperty path;
    public StringProperty pathProperty(){
        if (path == null){
            path = new SimpleStringProperty(this, "path");
        }
        return path;
    }
    public void setPath(String val){
        pathProperty().set(val);
    }
    /**
     * Builds the path by recursion through the parents. For example, after
     * VENTAS.addChild(VENTAS_NEW), VENTAS_NEW.getPath() yields "ventas" + "/" + "nuevo" =
     * "ventas/nuevo", while an entry with no parent returns just its segment. A chain of parents
     * that loops back on itself would recurse without end.
     */
    public String getPath(){
        if (getParent() != null)
            return getParent().getPath() + "/" + pathProperty().get();
        return pathProperty().get();
    }

    private ObservableList<UserAccess> children;

    @Exclude
    public ObservableList<UserAccess> getChildren() {
        if (children == null){
            children = FXCollections.observableArrayList();
        }
        return children;
    }

    /**
     * Links the entry in both directions. Adding to getChildren alone would leave getPath
     * unchanged, because only the parent link feeds the path. Adding the same child twice lists it
     * twice. Adding it to a second parent leaves it in the first parent's list, but its path then
     * follows the second parent.
     */
    @Exclude
    public void addChild(UserAccess access){
        getChildren().add(access);
        access.setParent(this);
    }

    private ObjectProperty<UserAccess> parent;
    public ObjectProperty<UserAccess> parentProperty(){
        if (parent == null){
            parent = new SimpleObjectProperty<UserAccess>(this, "parent");
        }
        return parent;
    }
    @Exclude
    public void setParent(UserAccess ua){
        parentProperty().set(ua);
    }
    @Exclude
    public UserAccess getParent(){
        return parentProperty().get();
    }


    /**
     * Firebase's mapping needs this no-argument constructor. Because getPath is what gets written,
     * an entry that is read back holds the whole path, such as "ventas/nuevo", as its segment and
     * has no parent. Its getPath therefore returns that path unchanged, which is what
     * Usuario.hasPath compares against.
     */
    public UserAccess() {
    }
    public UserAccess(String description, String path){
        setDescription(description);
        setPath(path);
    }
}
