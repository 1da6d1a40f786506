/*
 * Shows the destination names from the "toList" extra as a checkbox list with duplicates removed
 * and sorted without regard to case, pre-checking any names passed in "checkedToList". Check state
 * lives in the adapter's stateList of FilterStates: checkbox clicks write to it, and the find
 * button reads it. The find button collects the checked names and starts AppIndexingActivity or
 * BusList, chosen by "activity_name_last". It forwards the station name, station id, the untouched
 * bus list and the selections. Clear-all unchecks every row and rebuilds the list with the earlier
 * selections ignored.
 */
package com.dorvovo.bustime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public class FilterActivity extends Activity {
	/**
	 * Replaced on every displayListView call; the button listeners read its stateList only when
	 * clicked, so they always see the current list.
	 */
	MyCustomViewAdapter dataAdapter = null;
	ListView listView;
	public static String station_name, stationId;
	ArrayList<HashMap<String, String>>  busListTemp;
	ArrayList<String> busToList, checkedToList;
	ArrayList<String> previousCheckedData;
	/**
	 * Gates pre-checking from previousCheckedData; clear-all sets it false so the rebuilt list
	 * starts unchecked.
	 */
	public Boolean hasPreviousCheckedData = false;
    String activity_name;
    private final String TAG = "Filter";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.filter_layout);

		Intent intent = getIntent();
		busListTemp = (ArrayList<HashMap<String, String>>) intent
				.getSerializableExtra("currentBusesList");
		busToList = new ArrayList<String>();
		// Replaces the empty list just created; "toList" must be present, since addAll on a null
		// collection throws below.
		busToList = intent.getStringArrayListExtra("toList");
		station_name = intent.getStringExtra("name");
		if (intent.hasExtra("checkedToList")) {
			previousCheckedData = intent.getStringArrayListExtra("checkedToList");
			hasPreviousCheckedData = true;
		}

        Bundle bundle = getIntent().getExtras();
        // Defaults to "buslist" when the extra is absent; only the exact value "AppIndexing"
        // changes where the find button goes.
        if (getIntent().hasExtra("activity_name_last")) {
            activity_name = bundle.getString("activity_name_last");
        }
        else {
            activity_name = "buslist";
        }
        Log.e("name;=", activity_name);

		stationId = intent.getStringExtra("stationId");
		// A HashSet drops duplicates but loses order, so sorting comes after copying back; for
		// example ["bay", "Airport", "bay"] becomes ["Airport", "bay"].
		Set<String> hs = new HashSet<String>();
		hs.addAll(busToList);
		busToList.clear();
		busToList.addAll(hs);
		Collections.sort(busToList, new Comparator<String>() {
			public int compare(String s1, String s2) {
				return s1.compareToIgnoreCase(s2);
			}
		});

		Log.d(TAG, "ArrayList received"+busToList);
		displayListView(busToList);
		checkButtonClick();
        unCheckAll();
		
	}
	/**
	 * Sets every current row false, then rebuilds the adapter; with hasPreviousCheckedData false,
	 * every rebuilt row starts unchecked.
	 */
	private void unCheckAll() {
        Button clearAll = (Button) findViewById(R.id.clearAll);
        clearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i=0;i<dataAdapter.stateList.size();i++){
                    dataAdapter.stateList.get(i).setSelected(false);
                    Log.e("ClearList", dataAdapter.stateList.get(i).getName());
                }
                hasPreviousCheckedData = false;
                displayListView(busToList);
            }
        });
    }

    /**
     * Keeps its own ArrayList, but it holds the same FilterStates objects passed to the
     * superclass, so state changes are seen through either list.
     */
    public class MyCustomViewAdapter extends ArrayAdapter<FilterStates> {

		Context context;
		private ArrayList<FilterStates> stateList = new ArrayList<FilterStates>();

		public MyCustomViewAdapter(Context context, int TextViewResourceId,
				ArrayList<FilterStates> stateList) {
			super(context, TextViewResourceId, stateList);
			this.stateList.addAll(stateList);
		}

        public class ViewHolder {
            CheckBox checkBox;
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
            Log.v("ConvertView", String.valueOf(position));
            // The click listener is attached once per inflated view. It finds its row through the
            // checkbox tag, which is reset at each bind, so a recycled view updates the row it
            // currently shows.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.filter_row, null);

                holder = new ViewHolder();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
                convertView.setTag(holder);

                holder.checkBox.setOnClickListener( new View.OnClickListener() {
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        FilterStates _state = (FilterStates) cb.getTag();
                        _state.setSelected(cb.isChecked());
                    }
                });
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            FilterStates state = stateList.get(position);
            holder.checkBox.setText(state.getName());
            // setChecked does not fire the OnClickListener, so binding does not write back into
            // the state.
            holder.checkBox.setChecked(state.isSelected());
            holder.checkBox.setTag(state);

            return convertView;
		}
	}

	  /**
	   * Builds one FilterStates per name; a row starts checked only while hasPreviousCheckedData
	   * is true and previousCheckedData holds the exact, case-sensitive name.
	   */
	  private void displayListView(ArrayList<String> busToList) {
		ArrayList<FilterStates> filterRowList = new ArrayList<FilterStates>();
        for (int i = 0; i < busToList.size(); i++) {
            FilterStates filterRow;
            if(previousCheckedData!=null && hasPreviousCheckedData == true && previousCheckedData.contains(busToList.get(i))){
                filterRow = new FilterStates(busToList.get(i), true);
            } else {
                filterRow = new FilterStates(busToList.get(i), false);
            }
            filterRowList.add(filterRow);
        }
		dataAdapter = new MyCustomViewAdapter(this,
				R.layout.filter_row, filterRowList);
		listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(dataAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FilterStates state = (FilterStates) parent
						.getItemAtPosition(position);
			}
		});

	}

	/**
	 * Gathers the checked names in list order into a new checkedToList each click, then navigates.
	 */
	private void checkButtonClick() {
		Button myButton = (Button) findViewById(R.id.findSelected);
		myButton.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {

				StringBuffer responseText = new StringBuffer();
				responseText.append("The following were selected...\n");

				ArrayList<FilterStates> stateList = dataAdapter.stateList;
				checkedToList = new ArrayList<String>();
				for (int i = 0; i < stateList.size(); i++) {
					FilterStates state = stateList.get(i);
					if (state.isSelected()) {
						responseText.append("\n" + state.getName());
						checkedToList.add(state.getName());
					}
				}

                // Written with the constant first, so a null activity_name does not throw and
                // falls to the BusList branch.
                if("AppIndexing".equals(activity_name)){
                    Intent intent = new Intent(FilterActivity.this,
                            AppIndexingActivity.class);
                    Bundle datas = new Bundle();
                    datas.putString("name", station_name);
                    datas.putString("stationId", stationId);
                    // An empty selection still navigates, with a Toast; "activity_name" ends up
                    // "filter" in every branch.
                    if (checkedToList.isEmpty()) {
                        datas.putString("activity_name", "filter");
                        Toast.makeText(getApplicationContext(),
                                "No destination selected",
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        datas.putString("activity_name", "filter");
                    }
                    datas.putString("activity_name", "filter");
                    Log.e("activity_name", "filter");
                    datas.putStringArrayList("checkedToList", checkedToList);
                    // The bus list is forwarded unchanged; only the names in checkedToList carry
                    // the filter.
                    intent.putExtra("currentBusesList", busListTemp);
                    intent.putExtras(datas);
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(FilterActivity.this, BusList.class);
                    Bundle datas = new Bundle();
                    datas.putString("name", station_name);
                    datas.putString("stationId", stationId);
                    if (checkedToList.isEmpty()) {
                        datas.putString("activity_name", "filter");
                        Toast.makeText(getApplicationContext(),
                                "No destination selected",
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        datas.putString("activity_name", "filter");
                    }
                    datas.putStringArrayList("checkedToList", checkedToList);
                    intent.putExtra("currentBusesList", busListTemp);
                    intent.putExtras(datas);
                    startActivity(intent);
                }
			}

		});

	}

}
