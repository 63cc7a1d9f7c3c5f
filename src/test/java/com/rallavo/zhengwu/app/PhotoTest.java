/*
 * Robolectric tests for the photo and signature flows reached through FristFragment's JsBridge and
 * for the photo list and gallery screens. A photo's path runs from the take_picture popup to a
 * camera intent with a content URI; the test writes a PNG there, returns RESULT_OK, waits for the
 * upload to land in the data folder, then reads the list that callback_test1 opens. The gallery
 * test starts from LookActivity's grid and carries the started intent into ImageGalleryActivity,
 * and the signature test builds LineViewActivity itself because Robolectric only records started
 * activities.
 */
package com.rallavo.zhengwu.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.rallavo.zhengwu.app.fragment.FristFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

public class PhotoTest extends AppTest {

    @Test
    public void photoIsTakenUploadedAndListed() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FristFragment home = (FristFragment) activity.fragmentlist.get(0);
        // take_picture opens a popup window whose camera item starts ACTION_IMAGE_CAPTURE for a
        // result.
        onBridgeThread(() -> home.JsBridge("take_picture", "0", ""));
        View cameraButton = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.item_popupwindows_camera);
        assertTrue(cameraButton.isShown());
        cameraButton.performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The output is a content URI rather than a file path, so the test maps its last segment
        // into the Pictures folder under external files.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());

        // The camera writes the photo where the URI points.
        File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        byte[] png = png();
        Files.write(photo.toPath(), png);
        // RESULT_OK with null data matches a camera that wrote to EXTRA_OUTPUT, and the activity
        // then uploads the file it created.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        File uploaded = new File(data.getRoot(), photo.getName());
        await(uploaded::exists);
        // Checking the full length as well as existence keeps the comparison from reading a file
        // that is still being written.
        await(() -> uploaded.length() == png.length);
        assertArrayEquals(png, Files.readAllBytes(uploaded.toPath()));

        // Clearing earlier starts makes the next started activity the one opened by
        // callback_test1.
        shadowOf(app()).clearNextStartedActivities();
        home.JsBridge("callback_test1", "0", "");
        ArrayList<String> look = shadowOf(app()).getNextStartedActivity().getStringArrayListExtra("look");
        // The list holds the local photo path, not the uploaded URL.
        assertEquals(photo.getPath(), look.get(0));
    }

    /**
     * Five PNGs are placed in the data folder and addressed through the server URL, which the stub
     * serves from that folder.
     */
    @Test
    public void photoListOpensTheGalleryAtTheTappedPhoto() throws Exception {
        ArrayList<String> photos = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            Files.write(new File(data.getRoot(), i + ".png").toPath(), png());
            photos.add(server + "/" + i + ".png");
        }
        LookActivity look = Robolectric.buildActivity(LookActivity.class, new Intent().putStringArrayListExtra("look", photos)).setup().get();
        RecyclerView grid = look.findViewById(R.id.recyclerview);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(5, grid.getAdapter().getItemCount());
        // Tapping position 2 passes that index as BigImgUrlID and the whole list as BigImgUrlList.
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent gallery = shadowOf(look).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(2, gallery.getIntExtra("BigImgUrlID", -1));
        assertEquals(photos, gallery.getStringArrayListExtra("BigImgUrlList"));
        look.findViewById(R.id.back_finish).performClick();
        assertTrue(look.isFinishing());

        // The recorded gallery intent is used to build the gallery, so it opens at page 2.
        ImageGalleryActivity shown = Robolectric.buildActivity(ImageGalleryActivity.class, gallery).setup().get();
        ViewPager pager = shown.findViewById(R.id.viewpager);
        assertEquals(2, pager.getCurrentItem());
        ImageView image = (ImageView) pager.getChildAt(1);
        await(() -> image.getDrawable() != null);
        // Once its image has loaded, tapping the picture closes the gallery.
        image.performClick();
        assertTrue(shown.isFinishing());
    }

    @Test
    public void signatureIsSavedAsQmPng() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((FristFragment) main.fragmentlist.get(0)).JsBridge("writing_sign", "0", "");
        // writing_sign starts LineViewActivity for a result, and the screen is built separately
        // below because Robolectric does not launch it.
        assertEquals(LineViewActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        LineViewActivity sign = Robolectric.buildActivity(LineViewActivity.class).setup().get();
        SignaturePad pad = sign.findViewById(R.id.signature_pad);
        stroke(pad);
        assertFalse(pad.isEmpty());
        // cler empties the pad, so a second stroke is needed before saving.
        sign.findViewById(R.id.cler).performClick();
        assertTrue(pad.isEmpty());
        stroke(pad);
        // sure writes the drawing as qm.png under external files sign, sets result code 11 and
        // finishes.
        sign.findViewById(R.id.sure).performClick();
        assertTrue(new File(sign.getExternalFilesDir("sign"), "qm.png").length() > 0);
        assertEquals(11, shadowOf(sign).getResultCode());
        assertTrue(sign.isFinishing());

        LineViewActivity cancel = Robolectric.buildActivity(LineViewActivity.class).setup().get();
        // qm.png is deleted first, so its absence after finish shows that cancelling saved
        // nothing, rather than that the file left by the save above was missing.
        new File(cancel.getExternalFilesDir("sign"), "qm.png").delete();
        cancel.findViewById(R.id.finish).performClick();
        assertTrue(cancel.isFinishing());
        assertFalse(new File(cancel.getExternalFilesDir("sign"), "qm.png").exists());
    }

    /**
     * Draws one line from (10,10) to (110,60): a down, five moves 20 ms apart each stepping 20 px
     * right and 10 px down, and an up at 120 ms, then idles the looper so posted work runs.
     */
    private static void stroke(SignaturePad pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i <= 5; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 10 + i * 20, 10 + i * 10, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 110, 60, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Encodes a blank 8×8 ARGB bitmap as a PNG through a new file in data and returns its bytes,
     * giving real image data to upload and load.
     */
    private byte[] png() throws Exception {
        File file = data.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Files.readAllBytes(file.toPath());
    }
}
