/*
 * Displays one image file. onCreate applies the layout and view injection, reads the file path
 * from the launching intent's "path" extra, and decodes that file into the ImageView only when it
 * exists on disk.
 */
package com.neusoft.learning;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import java.io.File;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * desc: 图片查看页
 */
@ContentView(R.layout.activity_image_view)
public class ImageViewActivity extends AppCompatActivity{

    @ViewInject(R.id.image)
    private ImageView imageView;
    private String imagePath;

    private void readIntentPath(){
        Intent intent = getIntent();
        imagePath = intent.getStringExtra("path");
    }

    private void showImage(){
        File file = new File(imagePath);
        if(file.exists()){
            // decodeFile loads the image at full resolution; if it cannot decode the file it
            // returns null, and the view is left with no image.
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        org.xutils.x.view().inject(this);
        // The path must be read before showImage builds a File from it.
        readIntentPath();
        showImage();

    }
}
