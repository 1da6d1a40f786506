/*
 * Offers a two-item dialog to take a photo or pick an image, starts the matching activity for a
 * result, and turns the reply into a Bitmap for a new UserImageTake.PostCaptureHandler. The two
 * steps are linked only by the request codes, so the host activity must forward its
 * onActivityResult calls to onResult.
 */
package com.dorvovo.bustime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the user take a profile picture or choose one from the gallery, and hands the decoded
 * bitmap to UserImageTake.PostCaptureHandler.
 */
public class ImageHandler {

    /**
     * The request codes tag the two launches so onResult can tell a camera reply (100) from a
     * gallery reply (101); any other code yields a null bitmap.
     */
    static final int REQUEST_CAMERA = 100;
    static final int REQUEST_GALLERY = 101;
    private final Activity activity;

    public ImageHandler(Activity activity) {
        this.activity = activity;
    }

    public void showView() {
        final String[] items = {"Take photo", "Choose from gallery"};
        new AlertDialog.Builder(activity)
                .setTitle("Profile picture")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped entry in items: 0 is the camera, and
                        // anything else is the gallery.
                        if (which == 0) {
                            activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            // items[1] doubles as the chooser's title.
                            activity.startActivityForResult(Intent.createChooser(intent, items[1]), REQUEST_GALLERY);
                        }
                    }
                })
                .show();
    }

    public void onResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, or a reply without an Intent, ends here before PostCaptureHandler is
        // reached.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Bitmap bitmap = null;
        if (requestCode == REQUEST_CAMERA && data.getExtras() != null) {
            // When the capture request carries no output Uri, the picture comes back as a Bitmap
            // extra named data.
            bitmap = (Bitmap) data.getExtras().get("data");
        } else if (requestCode == REQUEST_GALLERY && data.getData() != null) {
            try {
                InputStream in = activity.getContentResolver().openInputStream(data.getData());
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                Log.e("ImageHandler", "Could not read the chosen picture", e);
            }
        }
        // The bitmap is null when the request code is unknown, the reply lacks the expected extras
        // or Uri, decoding fails, or reading throws.
        new UserImageTake.PostCaptureHandler().setBitmap(bitmap);
    }
}
