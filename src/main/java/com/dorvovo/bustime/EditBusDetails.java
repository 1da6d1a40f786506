/*
 * Shows one bus departure's details and the comments other users left on it, and lets the user
 * post a comment, confirm the bus, share it, or report it. onCreate reads the bus either from a
 * notification bundle or from normal extras, then starts GetComment. GetComment fills commentsList
 * and userArrayList and starts DownloadAllImage, which attaches profile bitmaps to users and
 * rebinds the adapter. Posting runs CommentSend, and a successful post reloads comments through a
 * new GetComment. The flag isAllImageDownload gates posting while a send or an image pass is in
 * flight, and all network calls go through ServiceHandler with mHandler as the message sink.
 */
package com.dorvovo.bustime;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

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

public class EditBusDetails extends AppCompatActivity {
    Bundle bundle;
    /**
     * Bus fields are filled once in onCreate from the launching intent; androidId is the device's
     * secure ID and is used as the user id in every request URL.
     */
    String busId, sId, sino, time, to, name, from, station_name, stationId, stationName,androidId;
    Button editButton, shareButton, verifiedButton, btnLoadMore;
    ListView commentList;
    EditText comment;
    /**
     * viaStr keeps the literal text "null" unless regular extras supply a value, and the via row
     * is shown only when it differs from that text.
     */
    String userComment, viaStr = "null";
    /**
     * Set by GetComment when the server returns an empty comments array; onPostExecute then skips
     * building the list.
     */
    boolean noData;
    CustomAdapter adapter;
    CommentSend commentSend;
    GetComment getComment;
    DownloadAllImage downloadAllImage;
    /**
     * One URL slot shared by every reportBus run; each caller sets it just before executing the
     * task, which reads it on the background thread.
     */
    private static String url;
    public static final String TAG_DATE = "date";
    private static final String TAG_VIA = "via", TAG_PRED_PRECENT = "conf", TAG_PRED = "origin", TAG_SERIAL_NO = "sino",TAG_ID = "bus_id";
    public static final String TAG_TIMESTAMP = "time",TAG_COMMENT = "comment",TAG_USERID = "userId",TAG_USERNAME = "username",TAG_TIME= "timeofcomment";
    /**
     * Static so the comment rows and bus list are held at class level, and replaced on each
     * GetComment run and each onCreate respectively.
     */
    public static ArrayList<HashMap<String, String>> commentsList,busList;
    /**
     * Preference file that holds the user's profile PATH and NAME; both must be present before a
     * comment may be posted.
     */
    public static final String MyPREFERENCES = "ProfilePic";static SharedPreferences sharedpreferences;
    /**
     * Base endpoints; urlSetComment is rebuilt on every post, while urlGetComment gets its query
     * appended once in onCreate.
     */
    String urlSetComment = "http://transit-api.example/setComment.php",urlGetComment = "http://transit-api.example/getComment.php",urlForImg = "http://transit-api.example/profile/";
    public static final String PATH = "path",NAME = "name";
    ArrayList<String> imageURLArray;
    ProgressBar progressBarForComment;
    ProgressBar progressBarForCommentSend;
    TableRow viaRow;
    TextView busName, busFrom, busTo, busTime, approvalView,via;
    int approval;
    Bundle data=new Bundle();
    ArrayList<Boolean> isImageDownloded;
    ArrayList<Bitmap> imageBitmap;
    LinearLayout linearLayoutForComment;
    /**
     * Gate for posting: it starts true, a post sets it false, and it becomes true again when an
     * image pass finishes or a send does not get an OK reply.
     */
    boolean isAllImageDownload=true;
    /**
     * Set from the background thread when the send reply contains OK; onPostExecute reads it, then
     * resets it.
     */
    boolean DetailsSend=false;
    /**
     * Makes mHandler show the "Details Saved" toast only after this screen submitted or reported a
     * bus, and is reset once shown.
     */
    boolean isNotFromEditDetails=false;
    ImageButton postComment;
    JSONArray comments = null;
    Handler mHandler;
    ArrayList<User> userArrayList;
    /**
     * True when launched from a notification; the duplicate-report menu item is refused then,
     * because the extras bundle it forwards is never set on that path.
     */
    boolean isNotification=false;
        @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            setContentView(R.layout.edit_bus_details);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_for_edit_bus);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            // Notification launches carry an "INFO" bundle with different keys (frm, stationName,
            // stationId) and approvals as a string; no bus id or via value is given, so busId is
            // empty and viaStr stays "null".
            if(getIntent().hasExtra("INFO")) {
                isNotification = true;
                Bundle bun=getIntent().getBundleExtra("INFO");
                name = bun.getString("name");
                time = bun.getString("dept_time");
                to = bun.getString("to");
                // Notification payloads encode spaces as '$', the same encoding submitBusDetails
                // applies, so they are turned back into spaces for display.
                to = to.replace('$', ' ');
                from = bun.getString("frm");
                from = from.replace('$', ' ');
                station_name = bun.getString("stationName");
                sId = bun.getString("stationId");
                busId = "";
                sino = bun.getString("sino");
                String approvals = bun.getString("approvals");
                Log.e("TAG-", ">" + approvals + name + time + to + from + station_name + sId+sino);
                // parseInt throws NumberFormatException if the approvals string is missing or not
                // a number, which would end onCreate.
                approval = Integer.parseInt(approvals);
            } else {
                // The regular path keeps the whole extras bundle in a field so the
                // duplicate-report item can forward it unchanged to FeedbackForBus.
                bundle = getIntent().getExtras();
                name = bundle.getString("name");
                time = bundle.getString("dept_time");
                to = bundle.getString("to");
                from = bundle.getString("from");
                station_name = bundle.getString("station_name");
                sId = bundle.getString("sId");
                approval = bundle.getInt("approvals");
                busId = bundle.getString("bus_id");
                sino = bundle.getString("sino");
                viaStr = bundle.getString(TAG_VIA);
            }

            commentSend=new CommentSend();
            getComment=new GetComment();
            downloadAllImage=new DownloadAllImage();
            // The list of buses passed by the caller, forwarded as-is when reporting a duplicate.
            busList = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("bus_list");
            commentsList = new ArrayList<HashMap<String, String>>();
            imageURLArray = new ArrayList<String>();
            imageBitmap = new ArrayList<Bitmap>();
            isImageDownloded = new ArrayList<Boolean>();
            userArrayList = new ArrayList<User>();
            verifiedButton = (Button) findViewById(R.id.submitDetails);
            shareButton = (Button) findViewById(R.id.shareButton);
            busName = (TextView) findViewById(R.id.name);
            busFrom = (TextView) findViewById(R.id.from);
            busTo = (TextView) findViewById(R.id.to);
            busTime = (TextView) findViewById(R.id.time);
            approvalView = (TextView) findViewById(R.id.approval);
            via =(TextView) findViewById(R.id.via);
            viaRow=(TableRow) findViewById(R.id.table_row_5);
            comment = (EditText) findViewById(R.id.etcomment);
            commentList = (ListView) findViewById(R.id.commentList);
            commentList.setOnItemClickListener(listHandler);
            progressBarForComment = (ProgressBar) findViewById(R.id.progressBarForComment);
            progressBarForCommentSend = (ProgressBar) findViewById(R.id.progressBarForCommentSend);
            linearLayoutForComment = (LinearLayout) findViewById(R.id.CommentIsAvailable);
            progressBarForComment.setVisibility(View.INVISIBLE);
            linearLayoutForComment.setVisibility(View.INVISIBLE);
            progressBarForCommentSend.setVisibility(View.INVISIBLE);
            viaRow.setVisibility(View.GONE);
            postComment = (ImageButton) findViewById(R.id.postbtn);
            // Created in code rather than inflated; GetComment adds it as a list footer only when
            // more than five comments came back.
            btnLoadMore = new Button(this);
            btnLoadMore.setText("Load More");
        postComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both profile entries must exist; otherwise a dialog offers to open UserImageTake
                // to complete the profile.
                if (null != sharedpreferences.getString(PATH, null) && null != sharedpreferences.getString(NAME, null)) {
                    if (!comment.getText().toString().equals("")) {
                        userComment = comment.getText().toString();
                        try {
                            // The comment is encoded here once and appended raw below, while the
                            // other parameters go through encodeParam.
                            userComment = URLEncoder.encode(userComment, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // Reset to the bare endpoint first, so query strings from earlier posts do
                        // not pile up.
                        urlSetComment = "http://transit-api.example/setComment.php";
                        urlSetComment += "?sino=" + encodeParam(sino) + "&userId=" + encodeParam(androidId) + "&comment=" + userComment + "&busId=" + encodeParam(busId);
                        // AsyncTask instances run once: a PENDING task is executed directly, a
                        // FINISHED one is replaced with a fresh CommentSend, and a RUNNING one is
                        // left alone.
                        if (isAllImageDownload) {
                            if (commentSend.getStatus() != AsyncTask.Status.RUNNING) {
                                if (commentSend.getStatus() == AsyncTask.Status.PENDING) {
                                    commentSend.execute();
                                } else {
                                    if (commentSend.getStatus() == AsyncTask.Status.FINISHED) {

                                        commentSend = new CommentSend();
                                        commentSend.execute();
                                    }
                                }
                            }
                            // Blocks further posts until CommentSend fails or the image pass
                            // started by the follow-up GetComment completes.
                            isAllImageDownload = false;
                        } else {
                            Toast.makeText(EditBusDetails.this, "Please wait and try again", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(EditBusDetails.this, "Comment can't be empty", Toast.LENGTH_SHORT).show();
                    }
                } else {

                    // Shown when the profile is incomplete; OK opens the profile screen and CANCEL
                    // only closes the dialog.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EditBusDetails.this);

// set title
                    alertDialogBuilder.setTitle("Profile Required");

// set dialog message
                    alertDialogBuilder
                            .setMessage("Please complete profile details to post comment")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {

                                    Intent intent = new Intent(EditBusDetails.this, UserImageTake.class);
                                    startActivity(intent);
                                }
                            });
                    alertDialogBuilder.setNegativeButton("CANCEL",new DialogInterface.OnClickListener(){
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();

                }
            }
        });
        busName.setText(name);
        busFrom.setText(from);
        busTo.setText(to);
        busTime.setText(time);
        approvalView.setText("Approvals : " + approval);
        // Compares against the text "null", which is also what a server-side missing value can
        // arrive as.
        if(viaStr.equals("null")){
            viaRow.setVisibility(View.GONE);
        }else{
            via.setText(viaStr);
            viaRow.setVisibility(View.VISIBLE);
        }
            Log.e("In EditBUs", "no of approval " + approval);
            // Must be read before urlGetComment is built below and before any post, since both
            // embed it.
            androidId = Settings.Secure.getString(this.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // Receives string messages that ServiceHandler posts during makeServiceCall and runs
            // on the main looper so toasts can be shown from background tasks.
            mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                String data = (String) message.obj;
                // Any text other than "Details Saved" is shown as a long toast.
                if (!data.equals("Details Saved")) {
                    Toast.makeText(EditBusDetails.this, data, Toast.LENGTH_LONG).show();
                } else {
                    // "Details Saved" is only toasted when this screen started the request, so the
                    // other requests stay silent on that text.
                    if (isNotFromEditDetails == true) {
                        Toast.makeText(EditBusDetails.this, "Details Saved", Toast.LENGTH_LONG).show();
                        isNotFromEditDetails = false;
                        Log.d("IN isfrom", "HANMDLEER");
                    }
                    Log.d("ELSE", "HANMDLEER");
                }
            }
        };

            verifiedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // submitBusDetails already calls finish; the flag and result code are still
                    // set before the activity goes away, telling the caller the bus was verified.
                    submitBusDetails();
                    ((StoredVariables) getApplication()).verifiedBus = true;
                    // Result code 1 tells the calling activity that the bus was confirmed.
                    setResult(1);
                    finish();
                }
            });
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Share gets the display fields and approval count but no sino or bus id.
                    final Intent shareIntent = new Intent(EditBusDetails.this,
                            Share.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("name", name);
                    bundle.putString("to", to);
                    bundle.putString("dept_time", time);
                    bundle.putString("from", from);
                    bundle.putString("station_name", station_name);
                    bundle.putString("sId", sId);
                    bundle.putInt("approvals", approval);
                    shareIntent.putExtras(bundle);
                    startActivity(shareIntent);
                }
            });
            // Appended once; androidId, sino and busId are already known here, and encodeParam
            // turns a null into the text "null".
            urlGetComment += "?userId=" + encodeParam(androidId) + "&sino=" + encodeParam(sino) + "&busId=" + encodeParam(busId);
        // The task was created a few lines up, so on this path it is PENDING and is executed once.
        if(getComment.getStatus()==AsyncTask.Status.RUNNING){
            Log.e("STATUS","R");
        }else if(getComment.getStatus()==AsyncTask.Status.PENDING){
            Log.e("STATUS","P");
            getComment.execute();
        }else if(getComment.getStatus()==AsyncTask.Status.FINISHED){
            getComment.execute();
            Log.e("STATUS","F");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * URL-encodes a query value as UTF-8; String.valueOf turns null into "null", so a missing
     * value is sent as that text, and "a b" becomes "a+b".
     */
    static String encodeParam(String value) {
        try {
            // UTF-8 support is required of every Java platform, so the empty-string fallback is
            // not expected to be reached.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Sends the displayed bus to addBus.php as a verification, adds its origin to the shared
     * toList if absent, and closes the screen.
     */
    public void submitBusDetails() {
            url = "http://transit-api.example/addBus.php?";
            // "yet not set" is a placeholder origin and is sent as an empty value.
            if (from.equals("yet not set")) {
                from = "";
            }
            // The origin is recorded before the '$' substitution below, so toList holds the spaced
            // form.
            if (!((StoredVariables) getApplication()).toList.contains(from)) {
                ((StoredVariables) getApplication()).toList.add(from);
            }
            // Spaces become '$' before encoding, e.g. "City Center" becomes "City$Center" and then
            // "City%24Center" in the URL; the fields themselves are changed too.
            to = to.trim().replace(' ', '$');
            name = name.trim().replace(' ', '$');
            from = from.trim().replace(' ', '$');
            // The seconds suffix is appended after encoding, so a time "10:30" is sent as
            // "10%3A30:00".
            url += "userId=" + encodeParam(androidId) + "&from=" + encodeParam(from) + "&busName=" + encodeParam(name) + "&to=" + encodeParam(to) + "&deptTime=" + encodeParam(time) + ":00&stationId=" + encodeParam(sId) + "&added_from=verify&sino="+encodeParam(sino);
            Log.d("URL Request", url);
            // Set before the task starts so a "Details Saved" reply is toasted by mHandler.
            isNotFromEditDetails = true;
            new reportBus().execute();
            finish();
        }

    /**
     * Item clicks only log the row's text; row navigation is handled by the click listener each
     * row gets in CustomAdapter.getView.
     */
    AdapterView.OnItemClickListener listHandler = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view,
                                int position, long id) {

            Log.d("AlterDetails", "Clicked in Adapter view of my listview");
            String comment=((TextView)view.findViewById(R.id.userComment)).getText().toString();
            String name=((TextView)view.findViewById(R.id.userName)).getText().toString();
            Log.e("Details",name+comment);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.menu_tab, menu);
            return true;

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Handled items fall through to return true; unknown ids go to the superclass.
            switch(item.getItemId()){
                case android.R.id.home :
                    onBackPressed();
                    break;
                case R.id.your_profile:
                    Intent myintent = new Intent(this, UserImageTake.class);
                    startActivity(myintent);
                    break;

                // Passes the current fields to the second edit screen through the reused data
                // bundle, including sino but not the bus id.
                case  R.id.action_edit_details: {
                    final Intent intent = new Intent(getApplicationContext(),
                            EditBusDetailsSecondActivity.class);
                    data.putString("name", name);
                    data.putString("to", to);
                    data.putString("dept_time", time);
                    data.putString("from", from);
                    data.putString("station_name", station_name);
                    data.putString("sId", sId);
                    data.putString("sino", sino);
                    intent.putExtras(data);
                    startActivity(intent);
                    break;
                }
                case  R.id.action_report_duplication: {
                    // From a notification the bundle field is null, so the duplicate report is
                    // refused instead of forwarding it.
                    if(isNotification){
                        Toast.makeText(this,"You cannot use this feature from notification",Toast.LENGTH_SHORT).show();
                    }else{
                        Intent intent1 = new Intent(this,
                                FeedbackForBus.class);
                        intent1.putExtras(bundle);
                        intent1.putExtra("bus_list",busList);
                        startActivity(intent1);
                    }
                    break;
                }
                case R.id.action_report_no_such_bus: {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

// set title
                    alertDialogBuilder.setTitle("Are you sure?");
                    alertDialogBuilder.setPositiveButton("yes",new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // issue=2 marks the report as "no such bus"; the shared url is set
                            // just before reportBus reads it.
                            url="http://transit-api.example/feedbackforbus.php?stationId="+encodeParam(sId);
                            url+="&issue=2&bus_id="+encodeParam(busId)+"&userId="+encodeParam(androidId)+"&sino="+encodeParam(sino);
                            Log.e("URL",url);
                            new reportBus().execute();
                            finish();

                        }
                    });
                    alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener(){
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();

                    break;
                }
                default:
                    return super.onOptionsItemSelected(item);

        }


        // Reached by every handled menu item, marking the selection as consumed.
        return true;
    }



    /**
     * Fires one GET at the shared url and ignores the reply body apart from logging; any messages
     * reach the user only through mHandler.
     */
    private class reportBus extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            ServiceHandler sh = new ServiceHandler();
            // Runs on a background thread, so url must already be set by the caller; a later
            // caller changing it first would change what is sent.
            String jsonStr = sh.makeServiceCall(mHandler, url, ServiceHandler.GET);
            Log.d("EditBusDetails", "url:" + url);
            Log.d("Response: ", "> " + jsonStr);
            isNotFromEditDetails = true;
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            isNotFromEditDetails = true;
        }
    }
    /**
     * Ends the screen and cancels all three tasks so they do not keep updating views after the
     * user leaves.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Clearing the shared lists stops a pending image pass from matching any further users.
        commentsList.clear();
        userArrayList.clear();
        imageURLArray.clear();
        linearLayoutForComment.setVisibility(View.INVISIBLE);
        adapter = null;
        // cancel(true) may interrupt network reads; the loops in GetComment and DownloadAllImage
        // also check isCancelled between items.
        getComment.cancel(true);
        downloadAllImage.cancel(true);
        commentSend.cancel(true);
        finish();
        commentList.setAdapter(null);
    }

    /**
     * Downloads each distinct profile image and stores the bitmap on every User whose image URL
     * matches, then rebinds the adapter so rows show the pictures.
     */
    private class DownloadAllImage extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // De-duplicates the URL list through a HashSet, so each image is fetched once; list
            // order is not kept.
            Set<String> hs = new HashSet<>();
            hs.addAll(imageURLArray);
            imageURLArray.clear();
            imageURLArray.addAll(hs);
            // Collapsing duplicate User objects relies on User's own equals and hashCode.
            Set<User> us=new HashSet<>();
            us.addAll(userArrayList);
            userArrayList.clear();
            userArrayList.addAll(us);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Rebinding makes the list redraw and pick up the new bitmaps, and reopening the
            // posting gate lets the user comment again.
            commentList.setAdapter(adapter);
            isAllImageDownload=true;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Cancellation is checked before each download, so an interrupted pass stops at the
            // next URL.
            for(int i=0;i<imageURLArray.size()&&!isCancelled();i++) {
            try {
                        URL imageURL = new URL(imageURLArray.get(i));
                    Log.e("image;-",imageURLArray.get(i));
                    Bitmap bitmap;
                    // The stream is closed after decoding; decodeStream yields null for
                    // undecodable data, which getView then shows as the placeholder.
                    try (InputStream in = imageURL.openStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                        // Several users can share an image URL, so every match gets the same
                        // bitmap.
                        for(int j=0;j<userArrayList.size();j++){
                                if(userArrayList.get(j).getImageUrl().equals(imageURLArray.get(i))){
                                    userArrayList.get(j).setBitmap(bitmap);
                                }
                            }
            } catch (IOException e) {
                Log.e("error", "Downloading Image Failed" );

            } catch (IndexOutOfBoundsException e) {
                e.getCause();
            }
                }
            return null;
        }
    }


    /**
     * Adapter over the comment rows; each row shows name, comment and date with time, and looks up
     * the poster's bitmap in userArrayList by user id.
     */
    public class CustomAdapter extends BaseAdapter {

        public ArrayList<HashMap<String, String>> allComment;
        private LayoutInflater inflater = null;
        Context context;
        private ArrayList<String> imageURLArray;

        public CustomAdapter(ArrayList<HashMap<String, String>> commetsDataList,ArrayList<String> imageArray, Context context) {
            allComment=commetsDataList;
            this.context=context;
            imageURLArray=imageArray;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return allComment.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the row map; callers needing the data read
            // allComment directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A fresh row is inflated for every call, without using convertView, so no view state
         * carries over between positions.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Holder holder=new Holder();
            View rowView;
            // Inflating with a null parent means the row's root layout params from XML are not
            // applied.
            rowView = inflater.inflate(R.layout.list_item_for_comment, null);
            holder.comment = (TextView) rowView.findViewById(R.id.userComment);
            holder.img=(ImageView)rowView.findViewById(R.id.profilePic);
            holder.name=(TextView)rowView.findViewById(R.id.userName);
            holder.time=(TextView)rowView.findViewById(R.id.timestamp);
            // The user id is kept on the holder so the click listener below can decide whose
            // profile to open.
            holder.userId=allComment.get(position).get(TAG_USERID);
            holder.name.setText(allComment.get(position).get(TAG_USERNAME));
            holder.comment.setText(allComment.get(position).get(TAG_COMMENT));
            // Combines the reformatted date and the hours:minutes string, e.g. a time of "14:05"
            // gives "<date> at 14:05".
            String timeview =allComment.get(position).get(TAG_DATE)+" at "+allComment.get(position).get(TAG_TIME);
            holder.time.setText(timeview);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping one's own comment opens the editable profile screen; anyone else's
                    // opens UserProfile with their id.
                    if(holder.userId.equals(androidId)){
                        Intent intent = new Intent(EditBusDetails.this,UserImageTake.class);
                        startActivity(intent);
                    }else{
                        Intent intent = new Intent(EditBusDetails.this,UserProfile.class);
                        intent.putExtra("userId",holder.userId);
                        startActivity(intent);
                    }
                }
            });
            try {
                // Scans all users; if none match the row's id, the image keeps whatever the layout
                // set.
                for (int i = 0; i < userArrayList.size(); i++) {
                    if (holder.userId.equals(userArrayList.get(i).getUserId())){
                        Bitmap bitmap = userArrayList.get(i).getBitmap();
                        if (bitmap != null) {
                            holder.img.setImageBitmap(bitmap);
                        } else {
                            // A matching user without a downloaded bitmap gets the no_image
                            // placeholder.
                            holder.img.setImageResource(R.drawable.no_image);
                        }
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                e.getCause();
            }
            return rowView;
        }
        public class Holder
        {
            TextView comment,name,time;
            ImageView img;
            String imageURL,userId;
            Bitmap bitmap;
        }
    }
    /**
     * Fetches comments for this bus, builds one row map per comment, queues each poster's image
     * URL and User, and on completion binds the list and starts an image pass.
     */
    public class GetComment extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new list replaces the shared static one, so an adapter built earlier keeps its old
            // rows until a new adapter is set.
            commentsList = new ArrayList<HashMap<String, String>>();
            // The footer is removed first so a reload does not add a second "Load More" button.
            commentList.removeFooterView(btnLoadMore);
            imageURLArray.clear();
            linearLayoutForComment.setVisibility(View.INVISIBLE);
            progressBarForComment.setVisibility(View.VISIBLE);
            Log.e("URL",urlGetComment);
        }


        @Override
        protected Void doInBackground(Void... arg0) {
            ServiceHandler sh = new ServiceHandler();
            // Runs on a background thread; a null reply leaves the lists empty and noData at its
            // previous value.
            String jsonStr = sh.makeServiceCall(mHandler,urlGetComment, ServiceHandler.GET);
            Log.d("Response: ", "> " + jsonStr);

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // Getting JSON Array node
                    comments = jsonObj.getJSONArray("comments");
                    // An empty array marks noData, which makes onPostExecute skip binding and
                    // leave the comment area hidden.
                    if (comments.length() == 0) {
                        noData = true;
                    } else {
                        noData = false;
                    }
                    // Stops early if cancelled, so a partial list can remain.
                    for (int i = 0; i < comments.length()&&!isCancelled(); i++) {
                        JSONObject c = comments.getJSONObject(i);

                        String username = c.getString(TAG_USERNAME);
                        String comment = c.getString(TAG_COMMENT);
                        String userId = c.getString(TAG_USERID);
                        String timestamp = c.getString(TAG_TIMESTAMP);
                        // The timestamp is expected as "date time"; the time part keeps only hours
                        // and minutes, e.g. "14:05:33" becomes "14:05", and a value without a
                        // space throws IndexOutOfBoundsException, caught below, ending the loop.
                        String[] split = timestamp.split(" ");
                        String[] time = split[1].split(":");
                        String timeForPrint = time[0] + ":" + time[1];
                        comment = comment.trim();
                        HashMap<String, String> data = new HashMap<String, String>();

                        data.put(TAG_USERNAME, username);
                        data.put(TAG_COMMENT, comment);
                        data.put(TAG_USERID, userId);
                        data.put(TAG_TIMESTAMP, timestamp);
                        // Profile thumbnails are looked up by user id as "<id>_t.png" under
                        // urlForImg; the same URL goes on the User so the image pass can match
                        // them.
                        imageURLArray.add(urlForImg + userId + "_t.png");
                        User user = new User(null,username,userId,urlForImg + userId + "_t.png");
                        userArrayList.add(user);
                        Log.e("DO in BAck", data.get(TAG_USERID));
                        // The date part is parsed as yyyy-MM-dd and reformatted as day, short
                        // month name and year for display.
                        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
                        DateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy");
                        Date date = null;
                        try {
                            date = inputFormat.parse(split[0]);
                        } catch (ParseException e1) {
                            e1.printStackTrace();
                        }
                        // date is null if parsing failed, and format is still called with it.
                        String outputDateStr = outputFormat.format(date);
                        data.put(TAG_DATE, outputDateStr);
                        data.put(TAG_TIME, timeForPrint);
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
            // With no comments the progress bar is hidden but the list and the posting gate are
            // left as they are.
            if(noData){
                Log.e("NODATA","commentsList is empty");
            }else{
                if (commentsList != null&&!isCancelled()) {
                    Log.e("ADAPTER", "adapter is create in getcomment");
                    linearLayoutForComment.setVisibility(View.VISIBLE);
                    // More than five results triggers the footer that opens SeeAllBusStopComment
                    // with this sino; only the entry at index 5 is removed here.
                    if (commentsList.size() > 5) {
                        commentsList.remove(5);
                        commentList.addFooterView(btnLoadMore);
                        btnLoadMore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(EditBusDetails.this, SeeAllBusStopComment.class);
                                intent.putExtra("sino", sino);
                                startActivity(intent);
                            }
                        });
                    }
                    // The same de-duplication as DownloadAllImage.onPreExecute, done here so the
                    // lists are de-duplicated before the adapter is built.
                    Set<String> hs = new HashSet<>();
                    hs.addAll(imageURLArray);
                    imageURLArray.clear();
                    imageURLArray.addAll(hs);
                    Set<User> us=new HashSet<>();
                    us.addAll(userArrayList);
                    userArrayList.clear();
                    userArrayList.addAll(us);
                    // As with CommentSend, a finished image task is replaced because an AsyncTask
                    // cannot be executed twice; a running one is left to finish.
                    if (downloadAllImage.getStatus() != AsyncTask.Status.RUNNING) {
                        if (downloadAllImage.getStatus() == AsyncTask.Status.PENDING) {
                            downloadAllImage.execute();
                            Log.e("PEnding", "downlaodimage first time come");
                        } else if (downloadAllImage.getStatus() == AsyncTask.Status.FINISHED) {
                            downloadAllImage = new DownloadAllImage();
                            downloadAllImage.execute();
                        }
                    }
                    // Bound now so text appears at once; DownloadAllImage rebinds after images
                    // arrive.
                    adapter = new CustomAdapter(commentsList, imageURLArray, EditBusDetails.this);
                    commentList.setAdapter(adapter);
                    linearLayoutForComment.setVisibility(View.VISIBLE);

                } else {
                    Log.e("Comment", commentList + " <-");
                }
            }
            progressBarForComment.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Posts the comment with the prebuilt urlSetComment, then on an OK reply clears the field and
     * reloads the comments.
     */
    private class CommentSend extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("URL",""+urlSetComment);
            progressBarForCommentSend.setVisibility(View.VISIBLE);
            // The text field is disabled while sending so the comment cannot be edited
            // mid-request.
            comment.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            ServiceHandler sh = new ServiceHandler();
            String jsonStr = sh.makeServiceCall(mHandler,urlSetComment, ServiceHandler.GET);
            Log.d("Response: ", "> " + jsonStr);
            if(jsonStr!=null) {
                // Success is any reply that contains OK after trimming; otherwise DetailsSend
                // stays false.
                if (jsonStr.trim().contains("OK")) {
                    DetailsSend = true;
                    isAllImageDownload = false;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // On success the new comment appears through a full reload rather than being appended
            // locally.
            if(DetailsSend){
                comment.setText("");
                Log.e("INPOST", "ok");
                // Only a FINISHED GetComment is replaced and re-run; a running or still-pending
                // one is left, and then no reload happens.
                if(getComment.getStatus()!=AsyncTask.Status.RUNNING){
                    if(getComment.getStatus()!=AsyncTask.Status.PENDING){
                        if(getComment.getStatus()==AsyncTask.Status.FINISHED) {
                            getComment = new GetComment();
                            getComment.execute();
                        }
                    }
                }
                DetailsSend=false;
            } else {
                // A failed send reopens the posting gate at once, because no image pass will
                // follow to do it.
                isAllImageDownload = true;
            }
            comment.setEnabled(true);
            progressBarForCommentSend.setVisibility(View.INVISIBLE);
        }

    }

}
