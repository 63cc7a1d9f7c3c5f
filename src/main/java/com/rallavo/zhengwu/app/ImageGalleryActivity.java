/*
 * Shows the image URLs from the BigImgUrlList extra as full-screen pages of a ViewPager, starting
 * at the index in BigImgUrlID. The anonymous adapter builds one ImageView for each page when the
 * pager asks for it, has Glide fill it, and removes it again when the pager lets the page go.
 * Tapping any image finishes the activity.
 */
package com.rallavo.zhengwu.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Full-screen pages of the BigImgUrlList images, opened at BigImgUrlID; a tap closes it.
 */
public class ImageGalleryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);
        final ArrayList<String> list = getIntent().getStringArrayListExtra("BigImgUrlList");
        ViewPager viewpager = findViewById(R.id.viewpager);
        viewpager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return list.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // instantiateItem returns the page's ImageView itself as its key, so a view
                // matches its key only by identity.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView image = new ImageView(ImageGalleryActivity.this);
                // Glide loads the image in the background and fits it inside the view, keeping its
                // aspect ratio.
                Glide.with(ImageGalleryActivity.this).load(list.get(position)).fitCenter().into(image);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                // The view must be in the container before it is returned, or the pager has
                // nothing to show at that position.
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        // Without the extra the gallery opens at the first image; ViewPager clamps an index past
        // the end of the list to the last page.
        viewpager.setCurrentItem(getIntent().getIntExtra("BigImgUrlID", 0));
    }
}
