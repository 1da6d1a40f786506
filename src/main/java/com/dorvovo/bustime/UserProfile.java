/*
 * Shows another user's profile read-only; the user id comes from the launching Intent's "userId"
 * extra. onCreate seeds placeholders and starts two independent tasks. GetRank fetches name, rank
 * and counts as JSON into hashMap, and GetImage downloads the user's PNG by id into bitmap. Each
 * task updates its own views in onPostExecute, so they may finish in either order.
 */
package com.dorvovo.bustime;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile extends AppCompatActivity {


    LinearLayout profile;
    LinearLayout contribute;
    RelativeLayout fullscreen;
    Bitmap bitmap;
    /**
     * Base location of profile pictures; GetImage appends "<id>.png" to it.
     */
    String urlForImg = "http://bus.example/profile/";
    JSONArray user = null;
    /**
     * Passed to ServiceHandler.makeServiceCall; any string other than "Details Saved" is shown as
     * a toast.
     */
    Handler mHandler;
    /**
     * Holds the texts GetRank shows, seeded with "loading.." so failed fetches still display
     * something.
     */
    HashMap<String, String> hashMap;
    ProgressBar progressBarimageLoading;
    private ImageHandler handler;
    private int PICK_IMAGE_REQUEST = 1;
    private ImageView image;
    private TextView rank, noOfBus, noOfFeedback, textView;
    private String userName, nameForUrl, cameraImageFilePath, androidId;
    private Button btncontribute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Calling the getSupportActionBar() method and calling the setDisplayHomeAsUpEnabled() method on the returned ActionBar instance. This enables the back button on the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        progressBarimageLoading = (ProgressBar) findViewById(R.id.progressBarImageLoading);
        image = (ImageView) findViewById(R.id.imageView);

        rank = (TextView) findViewById(R.id.rank);
        noOfBus = (TextView) findViewById(R.id.noOfB);
        noOfFeedback = (TextView) findViewById(R.id.noOfF);
        textView = (TextView) findViewById(R.id.nameTv);

        btncontribute = (Button) findViewById(R.id.btnContribute);
        profile = (LinearLayout) findViewById(R.id.ll);
        contribute = (LinearLayout) findViewById(R.id.contribution);
        fullscreen = (RelativeLayout) findViewById(R.id.relative1);

        mHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message message) {
                String str = (String) message.obj;

                if (!str.equals("Details Saved"))
                    Toast.makeText(UserProfile.this, str, Toast.LENGTH_LONG).show();
                else {
                    //your success for send data
                    textView.setText(userName);

                }
            }
        };

        hashMap = new HashMap<String, String>();

        Intent i=getIntent();
        // If the extra is missing, androidId is null and the text "null" ends up in both request
        // URLs.
        androidId=i.getStringExtra("userId");

        // Kept hidden until GetImage's onPreExecute shows it.
        progressBarimageLoading.setVisibility(View.INVISIBLE);
        hashMap.put("rank", "loading..");
        hashMap.put("feedbacks", "loading..");
        hashMap.put("reports", "loading..");
        hashMap.put("username","loading..");

        new GetRank().execute();
        new GetImage().execute();
    }


    /**
     * Swaps the profile panel and button for the contributions panel; back undoes the same three
     * changes.
     */
    public void userContributions(View v) {
        contribute.setVisibility(View.VISIBLE);
        profile.setVisibility(View.GONE);
        btncontribute.setVisibility(View.GONE);


    }

    public void back(View v) {

        contribute.setVisibility(View.GONE);
        profile.setVisibility(View.VISIBLE);
        btncontribute.setVisibility(View.VISIBLE);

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



    /**
     * Downloads the picture with URL.openStream and BitmapFactory.decodeStream. An IOException, or
     * data that is not an image (decodeStream returns null), leaves bitmap null, and the no_image
     * drawable is shown instead.
     */
    class GetImage extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // For id "abc" the address becomes the base location plus "abc.png".
            urlForImg=urlForImg+androidId+".png";
            progressBarimageLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                Log.e("URL", urlForImg);

                URL imageURL = new URL(urlForImg);
                try (InputStream in = imageURL.openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (IOException e) {
                Log.e("error", "Downloading Image Failed");
            } catch (IndexOutOfBoundsException e) {
                e.getCause();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (bitmap!=null)
                image.setImageBitmap(bitmap);
            else
                image.setImageResource(R.drawable.no_image);

            // The spinner is hidden on both the success and fallback paths.
            progressBarimageLoading.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads feedbacks, rank, reports and name from the first "user" entry of the JSON reply into
     * hashMap. A missing key or an empty array raises JSONException before anything is stored, so
     * the placeholders remain.
     */
    class GetRank extends AsyncTask {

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
            // Appending to the field works once per instance, and an AsyncTask instance executes
            // only once.
            urlForRank = urlForRank + "userId=" + androidId;
            String jsonStr = sh.makeServiceCall(mHandler, urlForRank, ServiceHandler.GET);
            Log.d("Response: ", "> " + jsonStr);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    user = jsonObj.getJSONArray("user");
                    String feedback, rank, reports, name;
                    try {
                        JSONObject c = user.getJSONObject(0);
                        feedback = c.getString("feedbacks");
                        rank = c.getString("rank");
                        reports = c.getString("reports");
                        name=c.getString("name");
                        Log.d("Do IN BAK", "feedback " + feedback + "rank " + rank + "rep " + reports);


                        hashMap.put("rank", rank);
                        hashMap.put("feedbacks", feedback);
                        hashMap.put("reports", reports);
                        // The name is stored only after all four reads succeed, together with the
                        // other three values.
                        hashMap.put("username",name);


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
            // Shows the fetched name, or "loading.." if the request or parsing failed.
            textView.setText(hashMap.get("username").toString());
            rank.setText("Rank : " + hashMap.get("rank").toString());
            noOfFeedback.setText("Correct Feedbacks Added: " + hashMap.get("feedbacks").toString());
            noOfBus.setText("Buses Added : " + hashMap.get("reports").toString());
        }

    }
}
