/*
 * Shows the comments for one bus stop or one bus, one page of 30 at a time, and loads each
 * commenter's profile picture. onCreate builds the request URL from the intent extras and starts
 * GetComment. GetComment parses the reply in the background into the shared lists commentsList,
 * userArrayList and imageURLArray. On the main thread it then trims the extra look-ahead comment,
 * shows "Load More" when one came back, starts DownloadAllImage and sets a new CustomAdapter.
 * DownloadAllImage stores a bitmap on each matching User and sets the adapter again so the rows
 * are redrawn with the pictures. Only one load of each kind runs at a time, because each is
 * started only when its previous task has finished.
 */
package com.dorvovo.bustime;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeeAllBusStopComment extends AppCompatActivity {

    GetComment getComment;
    DownloadAllImage downloadAllImage;
    CustomAdapter adapter;
    ArrayList<String> imageURLArray;
    ListView listView;
    /**
     * Holds the JSON array of the latest reply only; each request replaces it.
     */
    JSONArray comments;
    Button btnLoadMore, prevbtn;
    /**
     * off is the index of the first comment of the newest page and lim is the index just past it;
     * each Load More moves off to the old lim and adds 30 to lim.
     */
    int lim, prevlim, off, prevoff;
    String androidId, stationId, sino;
    Handler mHandler;
    ArrayList<User> userArrayList;
    /**
     * Stays true until a reply brings at least one comment; while it is true, onPostExecute leaves
     * the list and adapter untouched.
     */
    boolean noData = true;
    boolean isFromBus=false;
    boolean isFromStation=false;

    // URL to get comments JSON
    String urlGetComment = "http://comments.example/getComment.php";
    /**
     * Each user's thumbnail URL is this base plus the userId plus "_t.png", so every comment by
     * the same user gives the same URL.
     */
    String urlForImg = "http://comments.example/profile/";
    // JSON Node names
    public static final String TAG_USERNAME = "username";
    public static final String TAG_COMMENT = "comment";
    public static final String TAG_USERID = "userId";
    public static final String TAG_TIME = "timeofcomment";
    public static final String TAG_DATE = "date";
    public static final String TAG_TIMESTAMP = "time";

    // comments shown in the list
    public static ArrayList<HashMap<String, String>> commentsList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_see_all_bus_stop_comment);

        //Remove notification bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Bound to the main looper so that the Toast can be shown even when the message is posted
        // from the background request.
        mHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message inputMessage) {
                // Gets the responses from the server
                String message = (String) inputMessage.obj;
                // The message object must be a String, because the cast fails on anything else;
                // every reply except "Details Saved" is shown as a long toast.
                if (!message.equals("Details Saved")) {
                    Toast.makeText(SeeAllBusStopComment.this, message, Toast.LENGTH_LONG).show();
                }
            }
        };

        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);        // Getting the android id to identify the user

        if (getIntent().hasExtra("stationId")) {
            stationId = getIntent().getStringExtra("stationId");
            isFromStation=true;
            isFromBus=false;
        }

        // "sino" is checked second, so it wins when both extras are present; with neither extra,
        // isFromStation stays false and the bus branch puts the text null into the query.
        if (getIntent().hasExtra("sino")){
            sino=getIntent().getStringExtra("sino");
            isFromBus=true;
            isFromStation=false;
        }

        listView = (ListView) findViewById(R.id.listView);
        commentsList = new ArrayList<>();
        userArrayList = new ArrayList<>();
        imageURLArray = new ArrayList<>();
        btnLoadMore = new Button(this);
        btnLoadMore.setText("Load More");
        prevbtn = new Button(this);
        prevbtn.setText("Load Back");

        // The first request starts at offset 0 with a page end of 30.
        prevlim = 30;
        lim = 30;
        prevoff = 0;
        off = 0;

        // One comment more than a page is requested to know whether a further page exists
        if (isFromStation) {
            urlGetComment = urlGetComment + "?userId=" + androidId + "&station_id=" + stationId + "&lim=31&off="+off;
        }else {
            urlGetComment = urlGetComment + "?userId=" + androidId + "&sino="+ sino +"&lim=31&off="+off;
        }


        btnLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: the first click turns off 0 and lim 30 into off 30 and lim 60, so 31
                // comments are requested from offset 30.
                off = lim;
                lim = lim + 30;

                // The base URL is restored because urlGetComment still holds the previous query
                // string.
                urlGetComment = "http://comments.example/getComment.php";

                if (isFromStation) {
                    urlGetComment = urlGetComment + "?userId=" + androidId + "&station_id=" + stationId + "&lim=31&off="+off;
                }else {
                    urlGetComment = urlGetComment + "?userId=" + androidId + "&sino="+ sino +"&lim=31&off="+off;
                }

                // While a load is running the click starts nothing; a PENDING task is only logged,
                // since the task from onCreate has already been executed.
                if (getComment.getStatus() != AsyncTask.Status.RUNNING) {
                    if (getComment.getStatus() == AsyncTask.Status.PENDING) {
                        // My AsyncTask has not started yet
                        Log.e("PEnding", "downlaodimage first time come");

                    }

                    if (getComment.getStatus() == AsyncTask.Status.FINISHED) {
                        // My AsyncTask is finished

                        //create new object of asynctask class and execute.

                        getComment = new GetComment();
                        getComment.execute();
                    }
                }
            }
        });

        // Created PENDING here; the first successful GetComment executes it.
        downloadAllImage = new DownloadAllImage();
        getComment = new GetComment();
        getComment.execute();
    }





    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // commentsList is static, so clearing it empties the list that every user of this class
        // sees.
        commentsList.clear();
        userArrayList.clear();
        imageURLArray.clear();
        adapter = null;
        getComment.cancel(true);
        downloadAllImage.cancel(true);
        finish();
        listView.setAdapter(null);
    }


    /**
     * Fetches and parses one page per run and appends it to the comments already shown.
     */
    public class GetComment extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // An indeterminate dialog that the user cannot cancel; it is dismissed at the end of
            // onPostExecute, whatever the outcome.
            progressDialog = ProgressDialog.show(SeeAllBusStopComment.this, "Loading Comments", "Please wait...", true, false);
            // The list is copied so that the background thread appends to a new object, not to the
            // one the current adapter is showing; a new adapter is built for the copy afterwards.
            commentsList = new ArrayList<>(commentsList);
            // The footer is taken off so that it reappears only when this page shows that another
            // page exists.
            listView.removeHeaderView(prevbtn);
            listView.removeFooterView(btnLoadMore);

            Log.e("URL", urlGetComment);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();
            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(mHandler, urlGetComment, ServiceHandler.GET);
            Log.d("Response: ", "> " + jsonStr);
            // When there is no reply nothing is parsed, and noData keeps its value from the
            // previous run.
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node

                    comments = jsonObj.getJSONArray("comments");
                    // An empty page sets noData, so the list already shown stays as it is.
                    if (comments.length() == 0)
                        noData = true;
                    else
                        noData = false;
                    // looping through all comments and adding them to the array list
                    for (int i = 0; i < comments.length(); i++) {

                        // Checked for each comment, so a cancel from onBackPressed stops the
                        // appending partway through.
                        if (isCancelled())
                            break;

                        JSONObject c = comments.getJSONObject(i);
                        String username = c.getString(TAG_USERNAME);
                        String comment = c.getString(TAG_COMMENT);
                        String userId = c.getString(TAG_USERID);
                        String timestamp = c.getString(TAG_TIMESTAMP);
                        // The date and time are split at the space, and the seconds are dropped,
                        // so a time part of 14:05:09 is shown as 14:05. A timestamp with no space
                        // throws an index error, which is caught below; that ends the loop, and
                        // the comments parsed before it are kept.
                        String[] split = timestamp.split(" ");
                        String[] time = split[1].split(":");
                        String timeForPrint = time[0] + ":" + time[1];    // to remove the sec of time-stamp

                        comment = comment.trim();

                        // tmp hash map for single comment
                        HashMap<String, String> data = new HashMap<>();
                        // adding each record to hash map key => value
                        data.put("username", username);
                        data.put("comment", comment);
                        data.put("userId", userId);
                        data.put("time", timestamp);

                        // One User and one URL are added for each comment, so a user with several
                        // comments appears several times until onPostExecute removes the repeats.
                        User user = new User(null, username, userId, urlForImg + userId + "_t.png");
                        userArrayList.add(user);
                        imageURLArray.add(urlForImg + userId + "_t.png");
                        // Reformats the yyyy-MM-dd part as dd MMM yyyy, with the month name
                        // written in the device's default locale.
                        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
                        DateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy");
                        Date date = null;
                        try {
                            date = inputFormat.parse(split[0]);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        String outputDateStr = outputFormat.format(date);
                        data.put("date", outputDateStr);
                        data.put("timeofcomment", timeForPrint);
                        commentsList.add(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IndexOutOfBoundsException e) {
                    e.getCause();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (noData) {
                Log.e("NODATA", "commentsList is empty");
            } else if ((commentsList != null && !isCancelled())) {
                Log.e("ADAPTER", "adapter is create in getcomment");
                // Example: on the second page the list holds 30 + 31 = 61 entries and off + 30 =
                // 60, so index 60, the look-ahead comment, is removed and the footer is added. A
                // shorter page adds no footer.
                if (commentsList.size() > off + 30) {
                    commentsList.remove(off + 30);
                    listView.addFooterView(btnLoadMore);
                }
                // removing duplicates in ArrayList
                Set<String> hs = new HashSet<>();
                // The HashSet drops repeated URLs but loses their order, which does not matter
                // because images are matched to users by URL value.
                hs.addAll(imageURLArray);
                imageURLArray.clear();
                imageURLArray.addAll(hs);

                // Users are removed here only when they count as equal under User's own equality.
                Set<User> us = new HashSet<>();
                us.addAll(userArrayList);
                userArrayList.clear();
                userArrayList.addAll(us);

                // After execute() the status is RUNNING, so the FINISHED check below cannot start
                // a second download in the same call; a download already running is left alone.
                if (downloadAllImage.getStatus() != AsyncTask.Status.RUNNING) {
                    if (downloadAllImage.getStatus() == AsyncTask.Status.PENDING) {
                        downloadAllImage.execute();
                        Log.e("PEnding", "downlaodimage first time come");
                    }
                    if (downloadAllImage.getStatus() == AsyncTask.Status.FINISHED) {
                        downloadAllImage = new DownloadAllImage();
                        downloadAllImage.execute();
                    }
                }
                // Sets the adapter at once so the text is shown before the pictures;
                // DownloadAllImage sets it again when its bitmaps are ready.
                adapter = new CustomAdapter(commentsList, imageURLArray, SeeAllBusStopComment.this);
                listView.setAdapter(adapter);
            } else {
                Log.e("Comment", commentsList.toString() + " <-");
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Downloads each distinct thumbnail once and attaches it to every User whose image URL
     * matches.
     */
    private class DownloadAllImage extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("PRE;-", "DOWNLOAD IMAGE");
            // Removes the repeats again on the main thread before the background loop walks the
            // lists.
            Set<String> hs = new HashSet<>();
            hs.addAll(imageURLArray);
            imageURLArray.clear();
            imageURLArray.addAll(hs);

            Set<User> us = new HashSet<>();
            us.addAll(userArrayList);
            userArrayList.clear();
            userArrayList.addAll(us);

        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);


            // Setting the adapter again makes the list rebuild its rows, so getView picks up the
            // new bitmaps.
            listView.setAdapter(adapter);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Log.e("BACK;-", "DOWNLOAD IMAGE");
            URL imageUrl;
            Bitmap bitmap;

                for (int i = 0; i < imageURLArray.size(); i++) {

                    if (isCancelled())
                        break;
            // The try sits inside the loop, so a failed download is logged and the loop goes on to
            // the next URL.
            try {
                    imageUrl = new URL(imageURLArray.get(i));
                    Log.e("image;-", imageURLArray.get(i));
                    try (InputStream in = imageUrl.openStream()) {
                        // decodeStream returns null for data it cannot decode; that null is
                        // stored, and the row then shows no_image.
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                    // Every user entry with this URL gets the bitmap, not just the first match.
                    for (int j = 0; j < userArrayList.size(); j++) {
                        if (userArrayList.get(j).getImageUrl().equals(imageURLArray.get(i))) {
                            userArrayList.get(j).setBitmap(bitmap);
                        }
                    }
            } catch (IOException e1) {
                Log.e("error", "Downloading Image Failed");
            } catch (IndexOutOfBoundsException e) {
                e.getCause();
            }
                }
            return null;

        }
    }


    /**
     * Builds one row per comment map, reading the pictures from the activity's userArrayList
     * rather than from anything passed in.
     */
    public class CustomAdapter extends BaseAdapter {

        public ArrayList<HashMap<String, String>> allComment;
        private ArrayList<String> imageURLArray;
        Context context;
        ArrayList<Pair<Bitmap, Boolean>> imageDownload1;
        private LayoutInflater inflater = null;

        public CustomAdapter(ArrayList<HashMap<String, String>> commetsDataList, ArrayList<String> imageArray, Context context) {
            allComment = commetsDataList;
            this.context = context;
            imageURLArray = imageArray;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return allComment.size();
        }

        /**
         * Returns the position itself, not the comment map.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final Holder holder = new Holder();
            View rowView;

            // A new row is inflated on each call; convertView is not reused.
            rowView = inflater.inflate(R.layout.list_item_for_comment, null);

            holder.comment = (TextView) rowView.findViewById(R.id.userComment);
            holder.img = (ImageView) rowView.findViewById(R.id.profilePic);
            holder.name = (TextView) rowView.findViewById(R.id.userName);
            holder.time = (TextView) rowView.findViewById(R.id.timestamp);
            holder.userId = allComment.get(position).get(TAG_USERID);

            holder.name.setText(allComment.get(position).get(TAG_USERNAME));
            holder.comment.setText(allComment.get(position).get(TAG_COMMENT));
            String timeview = allComment.get(position).get(TAG_DATE) + " at " + allComment.get(position).get(TAG_TIME);
            holder.time.setText(timeview);

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the user's own comment opens UserImageTake; a tap on anyone else's
                    // opens UserProfile with that user's id.
                    if (holder.userId.equals(androidId)) {
                        Intent intent = new Intent(SeeAllBusStopComment.this, UserImageTake.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(SeeAllBusStopComment.this, UserProfile.class);
                        intent.putExtra("userId", holder.userId);
                        startActivity(intent);
                    }
                }
            });

            try {
                // If no User has this id, the ImageView keeps whatever the layout gives it.
                for (int i = 0; i < userArrayList.size(); i++) {
                    if (holder.userId.equals(userArrayList.get(i).getUserId())) {
                        Bitmap bitmap = userArrayList.get(i).getBitmap();

                        if (bitmap != null) {
                            holder.img.setImageBitmap(bitmap);
                        } else {
                            holder.img.setImageResource(R.drawable.no_image);
                        }
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                e.getCause();
            }

            return rowView;
        }

        /**
         * Carries the row's views and the comment's user id, which the click listener reads.
         */
        public class Holder {
            TextView name, comment, time;
            ImageView img;
            String imageURL, userId;
            Bitmap bitmap;

        }
    }
}
