/*
 * Shows and edits the current device user's profile: display name, picture and contribution
 * counts. onCreate restores the saved name and picture path from the "ProfilePic" preferences. It
 * wires the name editor so that submit, Enter or D-pad center each start UploadName, and it starts
 * GetRank to fill the rank and count fields. PostCaptureHandler.setBitmap stores a non-null bitmap
 * in the static bitmap1 and sets successImage; onActivityResult, after passing the result to
 * ImageHandler, calls uploadImage when that flag is set. On an "OK" reply the upload saves the
 * picture to external storage and records its path, so the static flags and bitmap1 form shared
 * state whose order of updates matters.
 */
package com.dorvovo.bustime;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserImageTake extends AppCompatActivity {
    /**
     * Target of the image POST; the name update builds its own GET query to the same script.
     */
    public static final String UPLOAD_URL = "http://bus.example/updateUserProfile.php";
    /**
     * Form field under which the Base64 PNG text is sent.
     */
    public static final String UPLOAD_KEY = "image";
    /**
     * Preference key for the saved display name, read in onCreate and written after a successful
     * name update.
     */
    public static final String NAME = "name";
    public static final String TAG = "MY MESSAGE";
    /**
     * Picture waiting for upload; static so the static PostCaptureHandler, which holds no activity
     * reference, can set it, and read again when the upload succeeds to write it to disk.
     */
    static Bitmap bitmap1;
    /**
     * successImage means a bitmap was handed to PostCaptureHandler; isSuccessfulImgUpload means
     * the last image reply held "OK"; isNameUpdate means the last name reply held "OK" and is read
     * on the main thread after UploadName's background step.
     */
    static boolean successImage = false, isSuccessfulImgUpload = false, isNameUpdate = false;
    /**
     * Preference key for the file path of the last accepted picture, used in onCreate to show it
     * again.
     */
    public static final String PATH = "path";
    public static final String MyPREFERENCES = "ProfilePic";
    /**
     * Static so the upload callback and the main-thread handler write through the same
     * preferences; assigned in onCreate before any of them can run.
     */
    static SharedPreferences sharedpreferences;
    Bitmap bitmap;
    Handler mHandler;
    LinearLayout profile;
    LinearLayout contribute;
    RelativeLayout fullscreen;
    /**
     * Texts shown by GetRank, seeded with placeholders so onPostExecute has something to display
     * even if the request fails.
     */
    HashMap<String, String> hashMap;
    JSONArray user = null;
    private ImageHandler handler;
    private int PICK_IMAGE_REQUEST = 1;
    private static ImageView image;
    private static ImageView imageButton;
    private static ImageView imageButtonTv;
    private EditText EditName;
    private Button done;
    private Uri filePath;
    private TextView rank, noOfBus, noOfFeedback, textView;
    /**
     * nameForUrl is the URL-encoded userName sent by UploadName; androidId is the device's
     * ANDROID_ID, used as the user id in every request.
     */
    private String userName, nameForUrl, cameraImageFilePath, androidId;
    private Button btncontribute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Calling the getSupportActionBar() method and calling the setDisplayHomeAsUpEnabled() method on the returned ActionBar instance. This enables the back button on the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The device id doubles as the account id for GetRank, UploadName and the image upload.
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // Both values are null on first run; each is checked before use further down.
        cameraImageFilePath = sharedpreferences.getString(PATH, null);
        userName = sharedpreferences.getString(NAME, null);
        // ImageHandler drives the picture chooser, and its result comes back through
        // onActivityResult.
        handler = new ImageHandler(UserImageTake.this);

        hashMap = new HashMap<String, String>();
        hashMap.put("rank", "loading..");
        hashMap.put("feedbacks", "loading..");
        hashMap.put("reports", "loading..");

        image = (ImageView) findViewById(R.id.imageView);
        imageButton = (ImageView) findViewById(R.id.imageButton);
        imageButtonTv = (ImageView) findViewById(R.id.imageButtonTv);
        rank = (TextView) findViewById(R.id.rank);
        noOfBus = (TextView) findViewById(R.id.noOfB);
        noOfFeedback = (TextView) findViewById(R.id.noOfF);
        textView = (TextView) findViewById(R.id.nameTv);
        EditName = (EditText) findViewById(R.id.nameEt);
        done = (Button) findViewById(R.id.Btdone);
        btncontribute = (Button) findViewById(R.id.btnContribute);
        profile = (LinearLayout) findViewById(R.id.ll);
        contribute = (LinearLayout) findViewById(R.id.contribution);
        fullscreen = (RelativeLayout) findViewById(R.id.relative1);

        // Receives string messages posted to mHandler, which GetRank passes to
        // ServiceHandler.makeServiceCall; it is bound to the main looper so it can touch views and
        // show toasts.
        mHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message message) {
                String str = (String) message.obj;

                if (!str.equals("Details Saved"))
                    Toast.makeText(UserImageTake.this, str, Toast.LENGTH_LONG).show();
                else {
                    // "Details Saved" updates the name only right after a successful name upload;
                    // the flag is cleared so that a later message does not repeat the save.
                    if (str.equals("Details Saved") && isNameUpdate) {
                        //your success for send data
                        textView.setText(userName);
                        isNameUpdate = false;
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString(NAME, userName);
                        editor.commit();
                    }

                }
            }
        };

        // Tapping the background while the editor is open only reminds the user to submit; it
        // neither saves nor cancels the edit.
        fullscreen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (EditName.isShown()) {
                    Toast t = Toast.makeText(UserImageTake.this, "To save name, click " + "submit", Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                }
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userName = EditName.getText().toString();
                // Empty names are rejected with a toast, and the editor stays open.
                if (!userName.isEmpty()) {
                    try {
                        // Encoded so that spaces and symbols survive UploadName's query string;
                        // Java guarantees UTF-8 support, so the catch is not reached in practice.
                        nameForUrl = URLEncoder.encode(userName, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // The upload runs asynchronously while the views switch back to display mode
                    // at once; textView gets the new name only when the reply is handled.
                    new UploadName().execute();


                    EditName.setVisibility(View.INVISIBLE);
                    textView.setVisibility(View.VISIBLE);
                    imageButtonTv.setVisibility(View.VISIBLE);
                    done.setVisibility(View.INVISIBLE);
                } else
                    Toast.makeText(UserImageTake.this, "Name can't be empty", Toast.LENGTH_SHORT).show();

            }
        });

        // Shows the last saved name in both the display text and the editor.
        if (userName != null) {
            EditName.setText(userName);
            textView.setText(userName);
        }
        Log.e("New Camera PATH-", " " + cameraImageFilePath);
        // Shows the last accepted picture if its file still exists; decodeFile returns null for an
        // unreadable file, which leaves the ImageView empty.
        if (cameraImageFilePath != null) {
            File imgFile = new File(cameraImageFilePath);
            if (imgFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                image.setImageBitmap(myBitmap);
            }
        }

        imageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens the picture chooser through ImageHandler.
                handler.showView();
                // Seeds bitmap1 with the current image; getDrawingCache can return null when
                // caching is off, and a later non-null setBitmap replaces this value.
                bitmap1 = image.getDrawingCache();

            }
        });
        // The edit icon switches to edit mode, swapping the name text and icon for the editor and
        // submit button.
        imageButtonTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                textView.setVisibility(View.INVISIBLE);
                EditName.setVisibility(View.VISIBLE);
                imageButtonTv.setVisibility(View.INVISIBLE);
                done.setVisibility(View.VISIBLE);
            }
        });

        // Enter and D-pad center repeat the submit button's logic; returning true consumes the key
        // so the editor does not handle it too.
        EditName.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            // Perform action on key press
                            userName = EditName.getText().toString();
                            if (!userName.isEmpty()) {
                                try {
                                    nameForUrl = URLEncoder.encode(userName, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                                new UploadName().execute();
                                EditName.setVisibility(View.INVISIBLE);
                                textView.setVisibility(View.VISIBLE);
                                imageButtonTv.setVisibility(View.VISIBLE);
                                done.setVisibility(View.INVISIBLE);
                            } else
                                Toast.makeText(UserImageTake.this, "Name can't be empty", Toast.LENGTH_SHORT).show();
                            return true;
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            // Perform action on key press

                            userName = EditName.getText().toString();
                            if (!userName.isEmpty()) {
                                try {
                                    nameForUrl = URLEncoder.encode(userName, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                                new UploadName().execute();
                                EditName.setVisibility(View.INVISIBLE);
                                textView.setVisibility(View.VISIBLE);
                                imageButtonTv.setVisibility(View.VISIBLE);
                                done.setVisibility(View.INVISIBLE);
                            } else
                                Toast.makeText(UserImageTake.this, "Name can't be empty", Toast.LENGTH_SHORT).show();
                            return true;

                        default:
                            break;
                    }
                }
                // Other keys, and all key-up events, fall through to the editor's normal handling.
                return false;
            }
        });
        // Rank and counts are fetched once each time the activity is created.
        new GetRank().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is passed to ImageHandler before successImage is checked below.
        handler.onResult(requestCode, resultCode, data);
        Log.e("ONACTIVIY result", "no of calls");
        // An upload is started only once a bitmap has been stored through PostCaptureHandler.
        if (successImage) {
            Log.e("onActivity", "upload image called");

            uploadImage();
        }
    }


    /**
     * Swaps the profile panel and its button for the contributions panel; back reverses exactly
     * these three visibility changes.
     */
    public void yourContributions(View v) {
        contribute.setVisibility(View.VISIBLE);
        profile.setVisibility(View.GONE);
        btncontribute.setVisibility(View.GONE);
    }

    public void back(View v) {
        contribute.setVisibility(View.GONE);
        profile.setVisibility(View.VISIBLE);
        btncontribute.setVisibility(View.VISIBLE);

    }

    /**
     * Compresses the bitmap to PNG in memory, then writes it into a fixed folder on external
     * storage under a name with a random int. That int can be negative, giving for example
     * "..._pic_-42.png". Returns the file path, or null when the folder cannot be created.
     */
    public static String saveImage(Bitmap bitmap) throws IOException {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Random myRandom = new Random();
        String name = "WikiBus_profile_pic_" + myRandom.nextInt() + ".png";
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        File f = null;

        //the picture is stored in a "WikiBus" folder on external storage
        File folder = new File(Environment.getExternalStorageDirectory() + "/WikiBus");
        boolean success = true;
        if (!folder.exists()) {
            // mkdir creates only the last folder level; if it fails, no file is written and null
            // is returned.
            success = folder.mkdir();

        }
        if (success) {
            f = new File(folder + File.separator + name);
            // createNewFile returns false when the file already exists; the stream below
            // overwrites it anyway.
            f.createNewFile();
            //write the bytes in file
            try (FileOutputStream fo = new FileOutputStream(f)) {
                fo.write(bytes.toByteArray());
            }

        } else {
            //error
            Log.e("folder", "try again no enough space");
        }
        return f == null ? null : f.toString();
    }

    /**
     * Encodes the bitmap as PNG and then as Base64 with DEFAULT flags, which wrap lines. Every 3
     * bytes become 4 characters, so a 3000-byte PNG yields 4000 characters plus line breaks.
     */
    public String getStringImage(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        return encodedImage;
    }

    /**
     * Defines and runs a task that posts bitmap1 with the user id; nothing happens when bitmap1 is
     * null.
     */
    private void uploadImage() {

        class UploadImage extends AsyncTask<Bitmap, Void, String> {

            ProgressDialog loading;
            RequestHandler rh = new RequestHandler();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Log.e("Come", "onpre");
                // Indeterminate dialog that the user can cancel (last argument true) without
                // stopping the request.
                loading = ProgressDialog.show(UserImageTake.this, "Saving Profile Pic", "Please wait...", true, true);

            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                loading.dismiss();
                Log.e("Come", "onpost");
                Log.e("S=", s);
                // The reply is trimmed and searched for "OK" anywhere, so both "OK\n" and "Upload
                // OK" count as success.
                String str = s.trim();
                if (str.contains("OK")) {
                    isSuccessfulImgUpload = true;

                    try {
                        // The picture is written to disk only after the server accepts it, so PATH
                        // is updated only for accepted pictures.
                        String path = UserImageTake.saveImage(bitmap1);
                        if (path != null && isSuccessfulImgUpload) {
                            //Image saved to image view
                            image.setImageBitmap(bitmap1);
                            Log.e("Image save ", "return ok for image");
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putString(PATH, path);
                            editor.commit();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else
                    isSuccessfulImgUpload = false;

                //Showing the server response
                Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
            }

            @Override
            protected String doInBackground(Bitmap... params) {
                Log.e("Come", "doinback");
                // params[0] is the bitmap1 passed to execute below.
                Bitmap bitmap = params[0];
                String uploadImage = getStringImage(bitmap);

                //Creating parameters
                HashMap<String, String> data = new HashMap<String, String>();
                //add id and image in hash map to request handler

                data.put("userId", androidId);
                // Both fields go through RequestHandler.sendPostRequest as one POST.
                data.put(UPLOAD_KEY, uploadImage);
                //Returning the response message
                String result = rh.sendPostRequest(UPLOAD_URL, data);

                Log.e("image load resp", "-" + result);
                return result;
            }
        }

        UploadImage ui = new UploadImage();
        // Skips the upload entirely when no bitmap is available.
        if (bitmap1 != null) {
            Log.e("Not NULL", bitmap1.toString());
            ui.execute(bitmap1);
        }


    }

    /**
     * Fetches contribution stats for androidId and copies the first entry of the reply's "user"
     * array into hashMap. onPostExecute then shows the three values. The expected shape is
     * {"user":[{"rank":..,"feedbacks":..,"reports":..}]}.
     */
    class GetRank extends AsyncTask {

        ProgressDialog loading;
        String response = null;
        RequestHandler rh = new RequestHandler();
        String urlForRank = "http://bus.example/getUserContrib.php?";

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            ServiceHandler sh = new ServiceHandler();
            // The query is appended to the field, which is fine because an AsyncTask instance can
            // execute only once.
            urlForRank = urlForRank + "userId=" + androidId;
            String jsonStr = sh.makeServiceCall(mHandler, urlForRank, ServiceHandler.GET);
            Log.d("Response: ", "> " + jsonStr);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    user = jsonObj.getJSONArray("user");
                    String feedback, rank, reports;
                    // An empty array or a missing key raises JSONException, handled by the outer
                    // catch. All three values are read before any is stored, so a failure leaves
                    // every placeholder in place.
                    try {
                        JSONObject c = user.getJSONObject(0);
                        feedback = c.getString("feedbacks");
                        rank = c.getString("rank");
                        reports = c.getString("reports");

                        Log.d("Do IN BAK", "feedback " + feedback + "rank " + rank + "rep " + reports);


                        // Written on the background thread; AsyncTask runs onPostExecute only
                        // after doInBackground returns, so the reads see these values.
                        hashMap.put("rank", rank);
                        hashMap.put("feedbacks", feedback);
                        hashMap.put("reports", reports);


                    } catch (IndexOutOfBoundsException e) {
                        e.getCause();
                    }

                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {

            super.onPostExecute(o);
            // If the fetch failed, each line still shows "loading..".
            rank.setText("Rank : " + hashMap.get("rank").toString());
            noOfFeedback.setText("Correct Feedbacks Added: " + hashMap.get("feedbacks").toString());
            noOfBus.setText("Buses Added : " + hashMap.get("reports").toString());

        }

    }

    /**
     * Sends the encoded name and device id as a GET query. A reply that contains "OK" once its
     * spaces are removed sets isNameUpdate for onPostExecute.
     */
    class UploadName extends AsyncTask {

        ProgressDialog loading;
        String response = null;
        RequestHandler rh = new RequestHandler();

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            loading = ProgressDialog.show(UserImageTake.this, "Saving Name", "Please wait...", true, false);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            ServiceHandler sh = new ServiceHandler();
            Context context = getApplicationContext();
            // nameForUrl is read when the task runs, so it holds whatever name was encoded last
            // before execute.
            String url = "http://bus.example/updateUserProfile.php?name=" + nameForUrl + "&userId=" + androidId;
            String jsonStr = rh.sendGetRequest(url);
            Log.e("URL:-", url);

            if (jsonStr != null) {
                // Every space is removed, so a reply such as { "status" : "OK" } still matches the
                // check below.
                jsonStr = jsonStr.replace(" ", "").trim();

                Log.d("Response: ", ">" + jsonStr);

                if (jsonStr.contains("OK")) {
                    //your success for send data
                    isNameUpdate = true;
                } else
                    isNameUpdate = false;

            }

            return jsonStr;
        }

        @Override
        protected void onPostExecute(Object o) {

            loading.dismiss();

            super.onPostExecute(o);

            // On success the name is decoded back from nameForUrl, shown and saved under NAME.
            if (isNameUpdate) {
                Toast.makeText(UserImageTake.this, "Name Changed successfully", Toast.LENGTH_SHORT).show();
                try {
                    // Decoding reverses URLEncoder, for example "Ann B" goes to "Ann+B" and back
                    // to "Ann B".
                    userName = URLDecoder.decode(nameForUrl, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                textView.setText(userName);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString(NAME, userName);
                editor.commit();

            } else {
                // Failure path: the displayed and stored name stay as they were.
                isNameUpdate = false;
                Toast.makeText(UserImageTake.this, "Please try again or check internet", Toast.LENGTH_SHORT).show();
                //your error for send data
            }
        }

    }

    /**
     * Static holder with no activity reference, so it can hand a picture over through the static
     * bitmap1 and successImage.
     */
    public static class PostCaptureHandler {

        /**
         * Stores the given bitmap for upload and marks the capture as successful.
         *
         * @param bm the captured bitmap
         */
        public void setBitmap(Bitmap bm) {

            Log.e("Post handler", "in this");

            // A null bitmap is ignored, leaving bitmap1 and successImage unchanged.
            if (bm != null) {
                bitmap1 = bm;
                Log.e("Post handler", "bitmap1 value assign");
                successImage = true;
            }

        }

    }
}
