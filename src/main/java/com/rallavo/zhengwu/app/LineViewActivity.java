/*
 * Signature capture screen: the user draws on a SignaturePad and can clear it, leave without
 * saving, or confirm. Confirming takes the pad's bitmap, writes it as qm.png in the app's external
 * "sign" directory, and closes with result code 11. setfile, from the FileClick interface, also
 * closes with code 11 but puts the file path in the "data" extra.
 */
package com.rallavo.zhengwu.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.rallavo.zhengwu.app.utils.FileClick;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LineViewActivity extends AppCompatActivity implements View.OnClickListener, FileClick {
    SignaturePad line;
    Button clear ,finish,sure;
    Bitmap signatureBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line_view);
        line = findViewById(R.id.signature_pad);
         clear = findViewById(R.id.cler);
         finish =  findViewById(R.id.finish);
         sure =  findViewById(R.id.sure);
         clear.setOnClickListener(this);
         finish.setOnClickListener(this);
         sure.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.cler:
                line.clear();
                break;
            case R.id.finish:
                finish();
                break;
            case R.id.sure:
                // The result carries no intent data, so the caller must find the image at the
                // fixed qm.png path.
                signatureBitmap= line.getSignatureBitmap();
                saveBitmap();
                // saveBitmap only prints its exceptions, so code 11 is returned even when writing
                // failed.
                setResult(11);
                finish();

                break;

            default:
                break;
        }
    }

    @Override
    public void setfile(File uri) {
        Intent mIntent = new Intent();
        mIntent.putExtra("data",uri.getPath());
        setResult(11,mIntent);
        finish();
    }


    public void saveBitmap( ) {

        String filePath = this.getExternalFilesDir("sign").getAbsolutePath();
        File file = new File(filePath, "qm.png");
        // Each save replaces the previous signature, since the name is fixed.
        if (file.exists()) {
            file.delete();
        }

        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(file);
            // PNG is lossless, so Android ignores the quality value of 90.
            signatureBitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
            outStream.flush();
            outStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
