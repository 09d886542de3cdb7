/*
 * Downloads a product's photo from storage to ./articles/<universe>/<key>.jpg. It does so when the
 * product has a thumbnail and no local copy exists yet, or always when forced. Consigned products
 * use their source article's id, so they share that article's image file.
 */
package com.lanteria.pos;

import com.lanteria.material.utils.FireStorage;

import java.io.File;

public class ImageSaver implements Runnable 
{

    private Producto article;
    
    public ImageSaver(Producto article)
    {
        this.article = article;
    }
    
    private boolean forced = false;
    public ImageSaver(Producto article, boolean forced)
    {
        this.article = article;
        this.forced = forced;
    }
    
    @Override
    public void run()
    {
        String key = article.getKey();
        
        // A consigned product uses the source article's id, so its file name matches the source
        // article's photo.
        if(article.getArticleSourceId() != null) // es consignado
        {
            key = article.getArticleSourceId();
        }
        
        // forced overrides both the thumbnail check and the existing-file check.
        if((article.getThumbUrl() != null && !new File("./articles/"+R.getUniversoActual()+"/"+key+".jpg").exists())
                || forced)
        {
            File file = new File("./articles/"+R.getUniversoActual());
            // Creates the universe folder first, so the download has a directory to write into.
            file.mkdirs();
            
            FireStorage.downloadFile("./articles/"+R.getUniversoActual()+"/"+key+".jpg"
                    , "photos/files/"+R.getUniversoActual()+"/"+key+".jpg"
                    , new FireStorage.DownloadCallback()
            {
                @Override
                public void onDownloadSuccess(File downloaded)
                {
                    
                }

                @Override
                public void onDownloadError()
                {
                    
                }
            });
        }
    }
    
}
