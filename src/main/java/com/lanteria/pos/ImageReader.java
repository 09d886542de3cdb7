package com.lanteria.pos;

import com.lanteria.material.utils.FireStorage;

import java.io.File;

public abstract class ImageReader implements Runnable 
{

    private Producto article;
    private boolean forced = false;
    
    public abstract void onImageRead(byte[] imageBytes);
    
    public ImageReader(Producto article)
    {
        this.article = article;
    }
    /**
     * @param forced Si esta en true, se descarga la imagen aunque ya exista.
     */
    public ImageReader(Producto article, boolean forced)
    {
        this.article = article;
        this.forced = forced;
    }
    
    @Override
    public void run()
    {
        String key = article.getKey();
        
        if(article.getArticleSourceId() != null) // es consignado
        {
            key = article.getArticleSourceId();
        }
        // Si no existe la imagen o si estas forzando su reescritura.
        if((article.getThumbUrl() != null && !new File("./articles/"+R.getUniversoActual()+"/"+key+".jpg").exists())
                || forced)
        {
            // devuelve la imagen en memoria
            byte[] imagen = FireStorage.downloadImage("photos/files/"+R.getUniversoActual()+"/"+key+".jpg");
            onImageRead(imagen);
        }
    }
    
}
