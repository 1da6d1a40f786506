/*
 * Shows one bus stop on a map with its comment thread, and lets the user post a comment. The
 * stop's id, name and coordinates come from the launching intent, either from an "INFO" bundle or
 * by searching a passed stop list. CommentSend sends the comment as a GET query; on success it
 * starts GetComment, which parses the comments into maps, shows them through CustomAdapter, and
 * starts DownloadAllImage to fetch one profile picture per distinct URL. The flag
 * isAllImageDownload links these tasks: starting a post clears it, and it is set again when the
 * image download ends or a post fails.
 */
package com.dorvovo.bustime;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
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

/**
 * Implements many map and seek bar callbacks, but their bodies are empty; onCreate registers the
 * activity only as the info-window, marker-drag and camera-change listener.
 */
public class StationDetails extends AppCompatActivity implements GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerDragListener,
        SeekBar.OnSeekBarChangeListener ,OnMapReadyCallback ,GoogleMap.OnCameraChangeListener
{
    private GoogleMap googleMap;
    String stationId,stationName;
    Handler mHandler;
    /**
     * Coordinates are kept as strings from the intent and parsed with Double.parseDouble each time
     * a LatLng is built.
     */
    String  orignal_latitude,orignal_longitude;
    /**
     * Gate for posting: true lets a new CommentSend start. The post click clears it, a failed post
     * sets it again, and after a successful post it stays false until DownloadAllImage finishes.
     */
    boolean isAllImageDownload=true;
    /**
     * Reset to this base and given a fresh query on every post, so parameters from an earlier
     * comment never pile up.
     */
    String url="http://transit.example/setComment.php";
    /**
     * The userId and station_id query is appended once in onCreate; appending again would repeat
     * the parameters.
     */
    String urlGetComment="http://transit.example/getComment.php";
    GetComment getComment;
    CustomAdapter adapter;
    CommentSend commentSend;
    /**
     * Static, so the last created instance sets the value seen by every instance.
     */
    static LatLng StationPosition;
    boolean hasPosition=false;
    EditText comment;
    DownloadAllImage downloadAllImage;
    public static final String TAG_USERNAME = "username";
    public static final String TAG_COMMENT = "comment";
    public static final String TAG_DATE="date";
    public static final String TAG_TIME="timeofcomment";
    private static final String TAG_LAT="latitude";
    private static final String TAG_LONG="longitude";
    public static final String TAG_USERID="userId";
    public static final String TAG_TIMESTAMP="time";
    /**
     * Static preferences; the PATH and NAME entries must both be present before a comment may be
     * posted.
     */
    static SharedPreferences sharedpreferences;
    public static final String MyPREFERENCES = "ProfilePic" ;
    public static final String PATH = "path";
    public static final String NAME = "name";

    String urlForImg="http://transit.example/profile/";
    /**
     * Filled from the serialized "stopList" extra and searched by its "id2" key.
     */
    public static ArrayList<HashMap<String, String>> stationList;
    /**
     * GetComment.onPreExecute replaces this with a new list on each load rather than clearing it,
     * so an adapter built earlier keeps the old rows until a new adapter is set.
     */
    public static ArrayList<HashMap<String, String>> commentsList;
    ProgressBar progressBarForComment;
    ProgressBar progressBarForCommentSend;
    LinearLayout linearLayoutForComment;
    /**
     * Profile image URLs, one per comment while parsing, then reduced to distinct entries before
     * the images are downloaded.
     */
    ArrayList<String> imageURLArray;
    ArrayList<Bitmap> imageBitmap;
    ArrayList<Boolean> isImageDownloded;
    /**
     * Gets one (null, false) pair per parsed comment and is passed to CustomAdapter; the rows read
     * their pictures from userArrayList instead.
     */
    ArrayList<Pair<Bitmap,Boolean>> imageDownload;
    ArrayList<Pair<Bitmap,String>> userIdImage;
    Button btnLoadMore;
    /**
     * One User per parsed comment, deduplicated through a HashSet, so how duplicates collapse
     * depends on User's equals and hashCode. DownloadAllImage stores each bitmap on these objects.
     */
    ArrayList<User> userArrayList;
    /**
     * Used as the user id in both request URLs and to recognise the device's own comments in the
     * list.
     */
    String androidId;
    String userComment;
    /**
     * DetailsSend is set by CommentSend's background work when the server reply contains "OK", and
     * reset after it is handled. noData records whether the last parsed "comments" array was
     * empty.
     */
    boolean DetailsSend=false,noData;
    JSONArray comments=null;
    ListView commentList;
    ImageButton postComment;
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        setContentView(R.layout.activity_station_details);
        // Hides the status bar for this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        commentSend=new CommentSend();
        getComment=new GetComment();
        downloadAllImage=new DownloadAllImage();
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        commentsList=new ArrayList<HashMap<String, String>>();
        imageURLArray=new ArrayList<>();
        imageBitmap=new ArrayList<>();
        isImageDownloded=new ArrayList<>();

        imageDownload=new ArrayList<>();
        userArrayList=new ArrayList<>();
        btnLoadMore = new Button(this);
        btnLoadMore.setText("Load More");
        // Runs on the main thread so ServiceHandler can report from the background tasks. The
        // message obj is cast to String, and every text except "Details Saved" is shown as a long
        // toast.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                //This is where you do your work in the UI thread.
                // Your worker tells you in the message what to do.
                String data = (String) message.obj;
                if(!(data.equals("Details Saved"))) {
                    Toast.makeText(StationDetails.this, data, Toast.LENGTH_LONG).show();
                }
            }
        };
        // Two launch paths. An "INFO" bundle carries the name, id and both coordinates directly.
        // Otherwise the stop id is looked up in the serialized stop list.
        if(!getIntent().hasExtra("INFO")) {

            Bundle bundle = getIntent().getExtras();
            stationName = bundle.getString("stopName");
            stationId = bundle.getString("stopId");
            stationList = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("stopList");
            // Takes the coordinates of the first entry whose "id2" equals the stop id and stops
            // searching.
            for (int i = 0; i < stationList.size(); i++) {
                if (stationList.get(i).get("id2").equals(stationId)) {
                    orignal_latitude = stationList.get(i).get("latitude");
                    orignal_longitude = stationList.get(i).get("longitude");
                    hasPosition = true;
                    break;
                }
            }
        }else {
            Bundle bundle = getIntent().getBundleExtra("INFO");
            stationName = bundle.getString("stationName");
            stationId = bundle.getString("stationId");
            orignal_latitude = bundle.getString("lat");
            orignal_longitude = bundle.getString("long");
            Log.e("DATA COME;-",stationId+stationName+orignal_latitude+orignal_longitude);
           hasPosition=true;

        }
        // hasPosition is used only to decide whether to log the coordinates.
        if(hasPosition)
        { Log.e("MAPs LAt and Log= ",orignal_latitude+" : "+orignal_longitude);
        }
        StationPosition = new LatLng(Double.parseDouble(orignal_latitude), Double.parseDouble(orignal_longitude));

        // Any failure while getting the map or adding the marker is printed and ignored, so the
        // screen still loads its comments; later map setup checks googleMap for null.
        try {

            if (googleMap == null) {
                googleMap = ((MapFragment) getFragmentManager().findFragmentById(
                        R.id.map)).getMap();
            }
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMap.addMarker(new MarkerOptions().position(StationPosition).title(stationName + ""));

        } catch (Exception e) {
            e.printStackTrace();
        }
        comment=(EditText)findViewById(R.id.etcomment);
        commentList = (ListView) findViewById(R.id.commentList);
        commentList.setOnItemClickListener(listHandler);
        progressBarForComment = (ProgressBar) findViewById(R.id.progressBarForComment);
        progressBarForCommentSend = (ProgressBar) findViewById(R.id.progressBarForCommentSend);

        linearLayoutForComment=(LinearLayout)findViewById(R.id.CommentIsAvailable);
        // The comment area and both spinners stay hidden until a load or post starts.
        progressBarForComment.setVisibility(View.INVISIBLE);
        linearLayoutForComment.setVisibility(View.INVISIBLE);
        progressBarForCommentSend.setVisibility(View.INVISIBLE);
        postComment=(ImageButton)findViewById(R.id.postbtn);
        postComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // If profile not aviable
                if(sharedpreferences.getString(PATH, null)==null ||sharedpreferences.getString(NAME, null)==null){

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(StationDetails.this);
                    alertDialogBuilder.setTitle("Profile Required");
                    alertDialogBuilder.setMessage("Please complete profile details to post comment");
                    alertDialogBuilder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    Intent intent=new Intent(StationDetails.this, UserImageTake.class);
                                    startActivity(intent);

                                }
                            });

                    alertDialogBuilder.setNegativeButton("CANCEL",
                            new DialogInterface.OnClickListener() {
                                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                                @Override
                                public void onClick(DialogInterface dialog,int id) {
                                }
                            });


                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }

                else {
                    // Only an exactly empty field is rejected; text made only of spaces passes and
                    // is encoded.
                    if(!comment.getText().toString().equals("")) {
                        userComment = comment.getText().toString();
                        try {
                            // Makes the text safe for a query string; for example "bus late"
                            // becomes "bus+late".
                            userComment = URLEncoder.encode(userComment, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        url = "http://transit.example/setComment.php";

                        url = url + "?stationId=" + stationId + "&userId=" + androidId + "&comment=" + userComment;
                        // An AsyncTask instance can run only once. A running task is left alone,
                        // the instance made in onCreate is run if still pending, and a finished
                        // one is replaced by a new instance before executing.
                        if(isAllImageDownload) {
                            if (commentSend.getStatus() == AsyncTask.Status.RUNNING) {

                            } else if (commentSend.getStatus() == AsyncTask.Status.PENDING) {

                                commentSend.execute();

                            } else if (commentSend.getStatus() == AsyncTask.Status.FINISHED) {
                                commentSend = new CommentSend();
                                commentSend.execute();

                            }
                            // Closes the gate as soon as a post is attempted, whatever the task
                            // status was, so a second tap shows "Please wait and try again".
                            isAllImageDownload=false;
                        }else {
                            Toast.makeText(StationDetails.this, "Please wait and try again", Toast.LENGTH_SHORT).show();


                        }

                    }else{
                        Toast.makeText(StationDetails.this, "Comment can't be empty", Toast.LENGTH_SHORT).show();
                    }


                }




            }
        });
        // Map setup runs only on a fresh start with a map available: the camera jumps to the stop,
        // then animates to zoom level 18. The info window adapter returns null from both methods,
        // so the map uses its default window.
        if (savedInstanceState == null && googleMap != null) {
            CameraUpdate center =
                    CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(orignal_latitude),
                            Double.parseDouble(orignal_longitude)));
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(18);
            googleMap.moveCamera(center);
            googleMap.animateCamera(zoom);

            googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    return null;
                }
            });

            googleMap.setOnInfoWindowClickListener(this);
            googleMap.setOnMarkerDragListener(this);
            googleMap.setOnCameraChangeListener(this);


        }


        // Builds the fetch URL once. The same user id and station id serve every later reload in
        // CommentSend.
        urlGetComment=urlGetComment+"?userId="+androidId+"&station_id="+stationId;

            // On first creation the task made above is still pending, so this branch starts the
            // first comment load.
            if(getComment.getStatus() == AsyncTask.Status.RUNNING) {
                Log.e("STATUS", "R");
            }else if(getComment.getStatus() == AsyncTask.Status.PENDING) {
                Log.e("STATUS", "P");
                getComment.execute();
            }else if(getComment.getStatus() == AsyncTask.Status.FINISHED) {
                getComment.execute();
                Log.e("STATUS", "F");
            }



    }
    /**
     * Returning false keeps the map's default marker behaviour of centring the camera and opening
     * the info window.
     */
    @Override
    public boolean onMarkerClick(Marker maker) {

        return false;

    }
    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
    }

    @Override
    public void onInfoWindowClick(Marker marker) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onMapReady(GoogleMap map) {
    }
    /** check the device to make sure it has the Google Play Services APK. If
     it
     doesn't, display a dialog that allows users to download the APK from Google Play or
     enable it in the device's system settings.
     */

    private boolean isGooglePlayServicesAvailable() {
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            // Continue
            return true;
        } else {
            // Google Play services was not available for some reason
            GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0).show();
            return false;
        }
    }
    /**
     * Reads the comment and name text from the tapped row's views and only logs them.
     */
    AdapterView.OnItemClickListener listHandler = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View target, int position, long id)
        {
            Log.d("AlterDetails", "Clicked in Adapter view of my listview");
            String comment=((TextView)target.findViewById(R.id.userComment)).getText().toString();
            String name=((TextView)target.findViewById(R.id.userName)).getText().toString();
            Log.e("Details",name+comment);
        }
    };
    /**
     * Sends the comment in the url field, already built and encoded by the post button handler,
     * and reloads the comments on success.
     */
    private class CommentSend extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("URL",url);
            progressBarForCommentSend.setVisibility(View.VISIBLE);
            // The field is locked while sending so its text cannot change before it is cleared on
            // success.
            comment.setEnabled(false);



        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();

            String jsonStr;


            // Blocking call on the worker thread; it gets mHandler so messages can be shown on the
            // UI thread, and its result may be null.
            jsonStr = sh.makeServiceCall(mHandler, url, ServiceHandler.GET);


            Log.d("Response: ", "> " + jsonStr);

            if(jsonStr!=null) {
                // Any reply that contains "OK" after trimming counts as success; a null or other
                // reply leaves DetailsSend false.
                if(jsonStr.trim().contains("OK")){
                    DetailsSend=true;
                    isAllImageDownload=false;
                }

            }
            return null;

        }


        @Override
        protected void onPostExecute(Void result) {


            // On success the field is cleared and, if the last GetComment has finished, a new one
            // reloads the list. A running or pending loader is left alone.
            if(DetailsSend) {
                comment.setText("");
                Log.e("INPOST","ok");
                if (getComment.getStatus() == AsyncTask.Status.RUNNING) {
                } else if (getComment.getStatus() == AsyncTask.Status.PENDING) {
                } else if (getComment.getStatus() == AsyncTask.Status.FINISHED) {
                    getComment=new GetComment();
                    getComment.execute();
                }
                DetailsSend=false;

            } else {
                // On failure the gate reopens at once. On success it stays closed until
                // DownloadAllImage ends after the reload.
                isAllImageDownload = true;
            }


            comment.setEnabled(true);
            progressBarForCommentSend.setVisibility(View.INVISIBLE);
        }

    }



    /**
     * Fetches the station's comments, turns each into a map of display strings, then shows them
     * and starts the profile image download.
     */
    public class GetComment extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            commentsList = new ArrayList<HashMap<String, String>>();
            // Removed first so a later load, which may add it again, never leaves two footers.
            commentList.removeFooterView(btnLoadMore);
            imageURLArray.clear();
            imageBitmap.clear();
            isImageDownloded.clear();
            imageDownload.clear();
            linearLayoutForComment.setVisibility(View.INVISIBLE);
            progressBarForComment.setVisibility(View.VISIBLE);
            Log.e("URL",urlGetComment);


        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();

            String jsonStr;


            jsonStr = sh.makeServiceCall(mHandler,urlGetComment, ServiceHandler.GET);


            Log.d("Response: ", "> " + jsonStr);

            if(jsonStr!=null) {
                try {

                    // Expects a JSON object with a "comments" array whose items have username,
                    // comment, userId and time fields.
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    comments = jsonObj.getJSONArray("comments");
                    if (comments.length() == 0) {
                        noData = true;
                    } else {
                        noData = false;
                    }

                    // looping through all comments
                    for (int i = 0; i < comments.length() && !isCancelled(); i++) {
                        JSONObject c = comments.getJSONObject(i);

                        // Storing each json item in variable
                        String username = c.getString(TAG_USERNAME);
                        String comment = c.getString(TAG_COMMENT);
                        String userId = c.getString(TAG_USERID);
                        String timestamp = c.getString(TAG_TIMESTAMP);
                        // The time field is split at the space into date and time, and only hours
                        // and minutes are kept; for example a time part of "14:05:33" gives
                        // "14:05".
                        String[] split = timestamp.split(" ");
                        String[] time = split[1].split(":");
                        String timeForPrint = time[0] + ":" + time[1];
                        comment = comment.trim();

                        HashMap<String, String> data = new HashMap<String, String>();


                        data.put(TAG_USERNAME, username);
                        data.put(TAG_COMMENT, comment);
                        data.put(TAG_USERID, userId);
                        data.put(TAG_TIMESTAMP, timestamp);
                        // The picture URL comes from the user id, so several comments by one user
                        // give the same URL, collapsed to one entry before download.
                        imageURLArray.add(urlForImg + userId + "_t.png");
                        isImageDownloded.add(false);
                        Pair<Bitmap, Boolean> pair = Pair.create(null, false);
                        imageDownload.add(pair);
                        User user = new User(null, username, userId, urlForImg + userId + "_t.png");


                        userArrayList.add(user);
                        Log.e("DO in BAck", data.get("userId"));
                        // Converts the "yyyy-MM-dd" date part to "dd MMM yyyy" for display, with
                        // the month name in the device's default locale.
                        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
                        DateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy");
                        Date date = null;
                        try {
                            date = inputFormat.parse(split[0]);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        String outputDateStr = outputFormat.format(date);

                        data.put(TAG_DATE, outputDateStr);
                        data.put(TAG_TIME, timeForPrint);
                        commentsList.add(data);

                    }
                } catch (JSONException e) {
                    // A malformed reply or missing field ends parsing; comments already added stay
                    // in the list and are still shown.
                    e.printStackTrace();
                }
                catch (IndexOutOfBoundsException e) {
                    // A timestamp with no space, or with no colon in its time part, makes the
                    // split indexing throw here, ending the loop the same way.
                    e.getCause();
                }



            }
            else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }

            return null;

        }


        @Override
        protected void onPostExecute(Void result) {

            // An empty array shows nothing and leaves the comment area hidden; only the spinner is
            // hidden below.
            if(noData){
                Log.e("NODATA","commentsList is empty");
            }else if (commentsList != null && !isCancelled()) {

                Log.e("ADAPTER", "adapter is create in getcomment");
                linearLayoutForComment.setVisibility(View.VISIBLE);

                // With more than five comments, the entry at index 5 is dropped and a "Load More"
                // footer opens SeeAllBusStopComment for this station.
                if (commentsList.size() > 5) {
                    commentsList.remove(5);
                    commentList.addFooterView(btnLoadMore);
                    btnLoadMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(StationDetails.this, SeeAllBusStopComment.class);
                            intent.putExtra("stationId", stationId);
                            startActivity(intent);
                        }
                    });

                }

                // Reduces URLs and users to distinct entries; HashSet does not keep order, which
                // the download loop does not rely on.
                Set<String> hs = new HashSet<>();
                hs.addAll(imageURLArray);
                imageURLArray.clear();
                imageURLArray.addAll(hs);
                Set<User> us = new HashSet<User>();
                us.addAll(userArrayList);
                userArrayList.clear();
                userArrayList.addAll(us);
                // Starts one download pass, using the same run-once pattern: a running pass is
                // left alone, a finished one is replaced.
                if (downloadAllImage.getStatus() == AsyncTask.Status.RUNNING) {


                } else if (downloadAllImage.getStatus() == AsyncTask.Status.PENDING) {
                    downloadAllImage.execute();
                    Log.e("PEnding", "downlaodimage first time come");


                } else if (downloadAllImage.getStatus() == AsyncTask.Status.FINISHED) {
                    downloadAllImage = new DownloadAllImage();
                    downloadAllImage.execute();
                }
                // The adapter is built before the pictures arrive, so rows first show the
                // placeholder; DownloadAllImage sets the adapter again once done.
                adapter = new CustomAdapter(commentsList, imageURLArray, imageDownload, StationDetails.this);
                commentList.setAdapter(adapter);
                linearLayoutForComment.setVisibility(View.VISIBLE);

            } else {
                Log.e("Comment",commentList+" <-");

            }

            progressBarForComment.setVisibility(View.INVISIBLE);




        }
    }
    /**
     * super.onBackPressed already ends the activity. Each task is cancelled with interruption, so
     * none of their onPostExecute methods run against the cleared lists or null adapter.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        imageDownload.clear();
        commentsList.clear();
        userArrayList.clear();
        imageURLArray.clear();
        linearLayoutForComment.setVisibility(View.INVISIBLE);
        adapter=null;
        getComment.cancel(true);
        downloadAllImage.cancel(true);
        commentSend.cancel(true);
        finish();
        commentList.setAdapter(null);

    }
    /**
     * Builds comment rows from the list of maps. Pictures come from the activity's userArrayList,
     * matched by user id, rather than from the lists passed in.
     */
    public class CustomAdapter extends BaseAdapter{
        Context context;

        private LayoutInflater inflater=null;
        public ArrayList<HashMap<String, String>> allComment;
        private ArrayList<String> imageURLArray;

        ArrayList<Pair<Bitmap,Boolean>> imageDownload;
        public CustomAdapter(ArrayList<HashMap<String, String>> commetsDataList,
                             ArrayList<String> imageArray, ArrayList<Pair<Bitmap,Boolean>> imageDownload, Context context) {
            allComment=commetsDataList;
            this.context=context;
            imageURLArray=imageArray;
            this.imageDownload=imageDownload;

            inflater = ( LayoutInflater )context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }
        public class Holder
        {

            TextView comment;
            ImageView img;
            TextView name;
            TextView time;
            String imageURL;
            String userId;
            Bitmap bitmap;
        }

        @Override
        public int getCount() {
            // One row per comment map; the footer button added by GetComment is not counted.
            return allComment.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the comment map.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so each Holder
            // belongs to exactly one row view.
            final Holder holder=new Holder();
            View rowView=null;
            rowView = inflater.inflate(R.layout.list_item_for_comment, null);

            holder.comment=(TextView) rowView.findViewById(R.id.userComment);
            holder.img=(ImageView) rowView.findViewById(R.id.profilePic);
            holder.name=(TextView) rowView.findViewById(R.id.userName);
            holder.time=(TextView) rowView.findViewById(R.id.timestamp);
            holder.userId=allComment.get(position).get("userId");




            holder.name.setText(allComment.get(position).get(TAG_USERNAME));
            holder.comment.setText(allComment.get(position).get(TAG_COMMENT));

            // Displays as "dd MMM yyyy at HH:mm", using the strings GetComment stored.
            String timeview=allComment.get(position).get(TAG_DATE)+" at " +allComment.get(position).get(TAG_TIME);

            holder.time.setText(timeview);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the device's own comment opens the profile editor; any other opens
                    // UserProfile with that user's id.
                    if(holder.userId.equals(androidId))
                    {
                        Intent intent =new Intent(StationDetails.this,UserImageTake.class);
                        startActivity(intent);

                    }else {
                        Intent intent =new Intent(StationDetails.this,UserProfile.class);
                        intent.putExtra("userId",holder.userId);
                        startActivity(intent);

                    }

                }
            });
            try {
                // Scans every user for a matching id; each match sets the picture, so with
                // duplicates the last one wins. A user with no bitmap yet gets the placeholder
                // image.
                for (int i = 0; i < userArrayList.size(); i++) {
                    if (holder.userId.equals(userArrayList.get(i).getUserId())) {
                        Bitmap bitmap=userArrayList.get(i).getBitmap();
                        if(bitmap!=null) {
                            holder.img.setImageBitmap(bitmap);
                        }else {
                            holder.img.setImageResource(R.drawable.no_image);

                        }
                    }
                }
            }catch (IndexOutOfBoundsException e){
                e.getCause();
            }

            return rowView;
        }


    }
    /**
     * Fetches one picture for a Holder's imageURL on a worker thread, then shows it in that
     * Holder's ImageView, or the placeholder if nothing was decoded.
     */
    private class DownloadImage extends AsyncTask<CustomAdapter.Holder, Void, CustomAdapter.Holder> {


        //The code to be executed in a background thread.
        @Override
        protected CustomAdapter.Holder doInBackground(CustomAdapter.Holder... params)
        {

            CustomAdapter.Holder imageInfo = params[0];

            try
            {
                /* Creating a URL object for the given location */
                URL url = new URL(imageInfo.imageURL);
                //Creating Bitmap from the URL using the methods of BitmapFactory and the opetStream() of URL.
                imageInfo.bitmap = BitmapFactory.decodeStream(url.openStream());
            }
            catch(IOException e)
            {
                Log.e("error", "Downloading Image Failed");
                imageInfo.bitmap = null;
            }

            return imageInfo;
        }

        //The code to be executed in UI thread after the work of background thread is done.
        @Override
        protected void onPostExecute(CustomAdapter.Holder result)
        {
            if(result.bitmap==null){
                result.img.setImageResource(R.drawable.no_image);

            }else{
                result.img.setImageBitmap(result.bitmap);
            }




        }
    }
    /**
     * Raw AsyncTask that downloads each distinct profile picture and stores it on every User with
     * that URL, then refreshes the list.
     */
    private class DownloadAllImage extends AsyncTask {


        //Before running code in separate thread
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Deduplicates again on the UI thread before the worker loop reads both lists.
            Set<String> hs = new HashSet<>();
            hs.addAll(imageURLArray);
            imageURLArray.clear();
            imageURLArray.addAll(hs);
            Set<User> us = new HashSet<User>();
            us.addAll(userArrayList);
            userArrayList.clear();
            userArrayList.addAll(us);
        }
        //The code to be executed in a background thread.
        @Override
        protected Object doInBackground(Object[] params) {
                   // Each URL is fetched in turn; a failed one is skipped and the loop continues
                   // with the rest.
                   for(int i=0;i<imageURLArray.size() && !isCancelled();i++) {
            try
            {
                /* Creating a URL object for the given location */
                URL url = new URL(imageURLArray.get(i));
                Log.e("image;-", imageURLArray.get(i));

                //Creating Bitmap from the URL using the methods of BitmapFactory and the opetStream() of URL.
                Bitmap bitmap;
                // try-with-resources closes the connection stream even when decoding fails.
                try (InputStream in = url.openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }


                    // Every user whose image URL matches gets the bitmap; a null result from
                    // decoding leaves those users on the placeholder.
                    for(int j=0;j<userArrayList.size();j++) {
                           if(userArrayList.get(j).getImageUrl().equals(imageURLArray.get(i))){

                               userArrayList.get(j).setBitmap(bitmap);
                           }
                    }


            }
            catch(IOException e)
            {
                Log.e("error", "Downloading Image Failed");
            }
            catch (IndexOutOfBoundsException e)
            {
                e.getCause();
            }
            }


            return null;
        }

        //The code to be executed in UI thread after the work of background thread is done.
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Setting the adapter again makes the list rebuild its rows, so getView now finds the
            // downloaded bitmaps.
            commentList.setAdapter(adapter);
            // Reopens the posting gate that the post click closed.
            isAllImageDownload=true;

        }
    }
}
