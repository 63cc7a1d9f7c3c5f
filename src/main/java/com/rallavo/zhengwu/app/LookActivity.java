/*
 * Shows the photo paths passed in the "look" intent extra as a four-column grid, titled "照片列表",
 * with a back button that closes the screen. Tapping a cell opens ImageGalleryActivity at that
 * index with the same list, using a slide-down entry animation.
 */
package com.rallavo.zhengwu.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallavo.zhengwu.app.adapter.GridAdapter;

import java.util.ArrayList;

public class LookActivity extends AppCompatActivity implements GridAdapter.Onclick {
    RecyclerView recyclerview;
    ArrayList<String> look;
    ImageView back_finish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_look);
        // Null if the launching intent has no "look" extra; the adapter then receives null.
        look = getIntent().getStringArrayListExtra("look");
        recyclerview = findViewById(R.id.recyclerview);
        GridLayoutManager manager = new GridLayoutManager(this, 4);
        recyclerview.setLayoutManager(manager);
        GridAdapter mGridAdapter = new GridAdapter(this, look);
        recyclerview.setAdapter(mGridAdapter);
        // GridAdapter calls back into setOnclick when a cell is tapped.
        mGridAdapter.setOnclick(this);
        TextView title = findViewById(R.id.title);
        title.setText("照片列表");

        back_finish = findViewById(R.id.back_finish);
        back_finish.setVisibility(View.VISIBLE);
        back_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }


    @Override
    public void setOnclick(View view, int i) {
        Intent intent = new Intent(this, ImageGalleryActivity.class);
        intent.putExtra("BigImgUrlID", i);
        intent.putExtra("from", 0);
        intent.putStringArrayListExtra("BigImgUrlList", look);
        startActivity(intent);
        // Called right after startActivity so that this transition replaces the default one for
        // this launch.
        overridePendingTransition(R.anim.slide_down_in, R.anim.slide_none);

    }
}
