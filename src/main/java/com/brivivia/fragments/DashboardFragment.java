/*
 * Shows a live dashboard for one inverter and downloads that inverter's data file over FTP on
 * request. onCreateView reads the inverter id and model id, init binds the views and opens
 * DBManager, and startFetchingData starts a background loop. Every ten seconds that loop posts
 * fetchDashboardData to the UI thread, which reads the latest stored readings and writes them into
 * the text views. Four buttons expand and collapse detail sections with height animations.
 * AsyncData fetches the file into filesDir/inv and records the download time and line count in
 * default preferences. Other screens share state through Constants, MainActivity.IV_online and the
 * static inverterId.
 */
package com.brivivia.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivivia.inverter.MainActivity;
import com.brivivia.inverter.R;
import com.brivivia.util.Constants;
import com.brivivia.util.DBManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * Built either by the no-argument constructor plus an arguments bundle, which onCreateView reads,
 * or by the two-argument constructor; bundle values override constructor values because
 * onCreateView runs later.
 */
public class DashboardFragment extends Fragment {

	public DashboardFragment() {}
	/**
	 * Writes the static inverterId, so the value is shared with every other instance of this
	 * fragment; the last writer wins.
	 */
	public DashboardFragment(String inverterId , int modelId) {

		this.inverterId = inverterId;
		this.modelId = modelId;

	}
	/**
	 * Measures the view to find its full height, then starts it at 1 px and visible so it takes
	 * space at once. The animation grows the height linearly and ends at WRAP_CONTENT so later
	 * content changes can still resize it.
	 */
	public static void expand (final View v){
		v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final int targetHeight = v.getMeasuredHeight();

		v.getLayoutParams().height = 1;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {

				v.getLayoutParams().height = interpolatedTime == 1
						? ViewGroup.LayoutParams.WRAP_CONTENT
						: (int) (targetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// Duration is the height in dp times 3 ms: 300 px at density 2.0 gives 150 dp, so 450 ms.
		a.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density) * 3);
		v.startAnimation(a);

	}


	/**
	 * Shrinks from the current measured height to nothing over the same dp-based duration as
	 * expand, so a collapse mirrors the matching expand.
	 */
	public static void collapse(final View v) {

		final int initialHeight = v.getMeasuredHeight();

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// At the end the view becomes GONE instead of height 0; the click handlers test
				// visibility, so GONE is what marks a section as collapsed, and expand re-measures
				// and resets the height later.
				if (interpolatedTime == 1)
					v.setVisibility(View.GONE);
				else {
					v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density) * 3);
		v.startAnimation(a);

	}
	//Control
	ImageView TV_btnExpandOL, TV_btnExpandBS,TV_btnExpandGrid, TV_btnExpandSolar,TV_btnDownloadData;
	private ProgressDialog mDialog;
	//Summary texts
	TextView TV_inverterId, TV_OUTPUT,TV_GRID, TV_pvWatts, TV_outputLoad, TV_gridLoad, TV_outPutPower, TV_batteryCharge
			, TV_inverterLoad, TV_syncDate,TV_LastRecordDownloaded,TV_LastRecordDDate,TV_OLTitle,TV_pvEnergy;
	//Solar Inverter Values
	TextView IV_PVPow1, IV_PVV1, IV_PVPow2, IV_PVV2, IV_PVI1, IV_PVI2, IV_PVE1, IV_PVPow3, IV_PVV3;
	//Grid Values
	TextView IV_GridV, IV_GridF, IV_GridP, IV_GridC  ;
	//Output Load values
	TextView IV_OLPer, IV_OLPow  ;
	//Battery Values
	TextView IV_BSV, IV_BSPer, IV_BSNB, IV_BSCV, IV_BSCI, IV_BSCP, IV_BS21Name, IV_BS22Name  ;
	//Bars
	RelativeLayout TV_BSBar,TV_OLBar,TV_GridBar;

	/**
	 * Opened in init and used by both the refresh loop and the download task for inverter lookups.
	 */
	private DBManager dbManager;
	/**
	 * Cursor from the latest refresh; it is kept open between refreshes and closed before the next
	 * query and in onDestroy.
	 */
	Cursor cAllData;
	/**
	 * Maps each acc_id of the latest record to its value string; it is rebuilt on every refresh.
	 */
	Map<String, String> allData;
	/**
	 * prefs (default preferences, set in init) holds "LastDownloaded"+id as "date,count" and a
	 * "file" status string.
	 */
	SharedPreferences sharedpreferences,prefs;
	SharedPreferences.Editor editor;
	FTPClient mFTPClient;
	String tag2 = "CurrentInverter";
	String LOG_TAG = "FTP";
	/**
	 * Static, so every instance of this fragment reads and writes one shared value.
	 */
	public static String inverterId;
	Activity activity;
	Thread threadUpdate;
	/**
	 * Written on the main thread in onDestroy and read by the loop thread, so it is volatile.
	 */
	volatile Boolean updateThreadFlag = true;
	int modelId;
	/**
	 * Root view kept so AsyncData can reach the context and its files directory.
	 */
	View view = null;
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		// Created before init and startFetchingData because the first posted refresh fills this
		// map.
		allData = new HashMap<>();
		View rootView = inflater.inflate(R.layout.dashboard_layout, null);
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Bundle bundle = getArguments();
		// Must run before init, which uses modelId for the layout switch and shows inverterId; a
		// missing or non-numeric "modelID" makes Integer.parseInt throw NumberFormatException.
		if(bundle != null) {
			inverterId = bundle.getString("inverterID");
			modelId = Integer.parseInt(bundle.getString("modelID"));
		}
		final LinearLayout gLayout = rootView.findViewById(R.id.TV_ExpandableGrid);
		final LinearLayout solLayout = rootView.findViewById(R.id.TV_ExpandableSolar);
		final LinearLayout olLayout = rootView.findViewById(R.id.TV_ExpandableOL);
		final LinearLayout bsLayout = rootView.findViewById(R.id.TV_ExpandableBS);
		final RelativeLayout barDownload = rootView.findViewById(R.id.BarDownload);
		barDownload.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				Toast.makeText(getActivity(), inverterId.toString(), Toast.LENGTH_LONG).show();
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
		// Must come before startFetchingData and the preference reads below, since both depend on
		// the views, dbManager and prefs that init assigns.
		init(rootView);
		mDialog = new ProgressDialog(getActivity());
		// Stored so the loop thread can post to the UI through runOnUiThread.
		activity = getActivity();
		sharedpreferences = getActivity().getSharedPreferences("server_detail", Context.MODE_PRIVATE);
		startFetchingData();
		// Each of the four section buttons follows the same pattern: one full spin of the icon in
		// 200 ms, then a collapse or expand chosen by the section's visibility, with the icon
		// swapped to match the new state.
		TV_btnExpandBS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				RotateAnimation rotate = new RotateAnimation(0, 360, TV_btnExpandBS.getWidth() / 2, TV_btnExpandBS.getHeight() / 2);
				rotate.setDuration(200);
				rotate.setFillAfter(true);
				TV_btnExpandBS.startAnimation(rotate);
				if (bsLayout.getVisibility() == View.VISIBLE) {
					collapse(bsLayout);
					TV_btnExpandBS.setImageResource(R.drawable.icon_expand);
				}
				else {
					expand(bsLayout);
					TV_btnExpandBS.setImageResource(R.drawable.icon_collaps);
				}
			}
		});
		//OL
		TV_btnExpandOL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				RotateAnimation rotate = new RotateAnimation(0, 360, TV_btnExpandOL.getWidth() / 2, TV_btnExpandOL.getHeight() / 2);
				rotate.setDuration(200);
				rotate.setFillAfter(true);
				TV_btnExpandOL.startAnimation(rotate);
				if (olLayout.getVisibility() == View.VISIBLE) {
					collapse(olLayout);
					TV_btnExpandOL.setImageResource(R.drawable.icon_expand);
				}
				else {
					expand(olLayout);
					TV_btnExpandOL.setImageResource(R.drawable.icon_collaps);
				}
			}
		});
		//Solar
		TV_btnExpandSolar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				RotateAnimation rotate = new RotateAnimation(0, 360, TV_btnExpandSolar.getWidth() / 2, TV_btnExpandSolar.getHeight() / 2);
				rotate.setDuration(200);
				rotate.setFillAfter(true);
				TV_btnExpandSolar.startAnimation(rotate);
				if (solLayout.getVisibility() == View.VISIBLE) {
					collapse(solLayout);
					// The solar section uses its own icon set, unlike the other three sections.
					TV_btnExpandSolar.setImageResource(R.drawable.icon_expandw);
				}
				else {
					expand(solLayout);
					TV_btnExpandSolar.setImageResource(R.drawable.icon_collapsw);
				}
			}
		});
		//Grid
		TV_btnExpandGrid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				RotateAnimation rotate = new RotateAnimation(0, 360, TV_btnExpandGrid.getWidth() / 2, TV_btnExpandGrid.getHeight() / 2);
				rotate.setDuration(200);
				rotate.setFillAfter(true);
				TV_btnExpandGrid.startAnimation(rotate);
				if (gLayout.getVisibility() == View.VISIBLE) {
					collapse(gLayout);
					TV_btnExpandGrid.setImageResource(R.drawable.icon_expand);
				}
				else {
					expand(gLayout);
					TV_btnExpandGrid.setImageResource(R.drawable.icon_collaps);
				}
			}
		});

		TV_btnDownloadData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new task is created on every tap, because an AsyncTask instance can execute
				// only once.
				new AsyncData().execute();
			}
		});
		// The stored value is "dd-MM-yyyy hh:mm a,count"; the "-,-" default splits into two dashes
		// so both views show "-" before any download. For example, a stored count of 120 puts 120
		// in the first view and the time in the second.
		TV_LastRecordDownloaded.setText(prefs.getString("LastDownloaded"+getInverterId(),"-,-").split(",")[1]);
		TV_LastRecordDDate.setText(prefs.getString("LastDownloaded"+getInverterId(),"-,-").split(",")[0]);
		return rootView;
	}

	private void init(View v) {
		view = v;
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		TV_btnExpandGrid = v.findViewById(R.id.TV_btnExpandGrid);
		TV_btnExpandSolar = v.findViewById(R.id.TV_btnExpandSolar);
		TV_btnExpandOL = v.findViewById(R.id.TV_btnExpandOL);
		TV_btnExpandBS = v.findViewById(R.id.TV_btnExpandBS);
		TV_inverterId = v.findViewById(R.id.TV_inverterId);
		TV_OUTPUT = v.findViewById(R.id.TV_OUTPUT);
		TV_GRID = v.findViewById(R.id.TV_GRID);
		TV_pvWatts = v.findViewById(R.id.TV_pvWatts);
		TV_gridLoad = v.findViewById(R.id.TV_gridLoad);
		TV_outputLoad = v.findViewById(R.id.TV_outputLoad);
		TV_outPutPower = v.findViewById(R.id.TV_outPutPower);
		TV_batteryCharge = v.findViewById(R.id.TV_batteryCharge);
		TV_inverterLoad = v.findViewById(R.id.TV_inverterLoad);
		TV_syncDate = v.findViewById(R.id.TV_syncDate);
		TV_btnDownloadData = v.findViewById(R.id.TV_btnDownloadData);

		TV_LastRecordDownloaded = v.findViewById(R.id.TV_lastRecDownloaded);
		TV_LastRecordDDate = v.findViewById(R.id.TV_lastRecDDate);

		//Bars
		TV_GridBar = v.findViewById(R.id.TV_GridBar);
		TV_OLBar = v.findViewById(R.id.TV_OLBar);
		TV_BSBar = v.findViewById(R.id.TV_BSBar);
		//Grid Values
		IV_GridV = v.findViewById(R.id.IV_GridV);
		IV_GridF = v.findViewById(R.id.IV_GridF);
		IV_GridP = v.findViewById(R.id.IV_GridP);
		IV_GridC = v.findViewById(R.id.IV_GridC);
		//Output Load values
		IV_OLPer = v.findViewById(R.id.IV_OLPer);
		IV_OLPow = v.findViewById(R.id.IV_OLPow);
		//Battery Values
		IV_BSV = v.findViewById(R.id.IV_BSV);
		IV_BSPer = v.findViewById(R.id.IV_BSPer);
		IV_BSNB = v.findViewById(R.id.IV_BSNB);
		IV_BSCV = v.findViewById(R.id.IV_BSCV);
		IV_BSCI = v.findViewById(R.id.IV_BSCI);
		IV_BSCP = v.findViewById(R.id.IV_BSCP);
		//PV Values
		IV_PVPow1 = v.findViewById(R.id.IV_PVPow1);
		IV_PVV1 = v.findViewById(R.id.IV_PVV1);
		IV_PVPow2 = v.findViewById(R.id.IV_PVPow2);
		IV_PVV2 = v.findViewById(R.id.IV_PVV2);
		IV_PVPow3 = v.findViewById(R.id.IV_PVPow3);
		IV_PVV3 = v.findViewById(R.id.IV_PVV3);
		IV_PVI1 = v.findViewById(R.id.IV_PVI1);
		IV_PVI2 = v.findViewById(R.id.IV_PVI2);
		IV_PVE1 = v.findViewById(R.id.IV_PVE1);

		TV_OLTitle = v.findViewById(R.id.TV_OLTitle);
		TV_pvEnergy = v.findViewById(R.id.TV_pvEnergy);
		// From here the id is read back from this view by getInverterId and by the refresh query,
		// so later changes to the static field do not reach them.
		TV_inverterId.setText(inverterId);
		// Model-specific layout adjustments
		switch (modelId) {
			case 18:
				TV_GRID.setText("Pout");
				TV_OUTPUT.setText("Charger Power");
				LinearLayout BS31 = v.findViewById(R.id.LL_BS31);
				BS31.setVisibility(View.GONE);
				LinearLayout BS32 = v.findViewById(R.id.LL_BS32);
				BS32.setVisibility(View.GONE);
				IV_BS21Name = v.findViewById(R.id.IV_BS21Name);
				IV_BS21Name.setText("CH-in:");
				IV_BS22Name = v.findViewById(R.id.IV_BS22Name);
				IV_BS22Name.setText("CH-out:");
				TV_btnExpandGrid.setVisibility(View.INVISIBLE);
				TV_btnExpandSolar.setVisibility(View.GONE);
				TV_btnExpandOL.setVisibility(View.INVISIBLE);
				break;
			case 19:
				LinearLayout CURRENT1 = v.findViewById(R.id.LL_CURRENT1);
				CURRENT1.setVisibility(View.GONE);
				LinearLayout CURRENT2 = v.findViewById(R.id.LL_CURRENT2);
				CURRENT2.setVisibility(View.GONE);
				LinearLayout Power3 = v.findViewById(R.id.LL_Power3);
				Power3.setVisibility(View.GONE);
				LinearLayout Voltage3 = v.findViewById(R.id.LL_Voltage3);
				Voltage3.setVisibility(View.GONE);
				break;
		}

		// Opened once per view creation; every refresh and both download helpers query through it.
		dbManager = new DBManager(getActivity());
		dbManager.open();
	}

	private void fetchDashboardData() {
		Log.e("IDTesting",inverterId);
		// Closes the previous cursor before replacing it, since each refresh opens a new one.
		if (cAllData != null) {
			cAllData.close();
		}
		cAllData = dbManager.fetchSingleInverterDataLatest(String.valueOf(TV_inverterId.getText()));
		// Cleared so readings missing from the new record fall back to 0 instead of keeping stale
		// values.
		allData.clear();
		if (cAllData.getCount() != 0) {
			// The sync date comes from the first row; each row adds one acc_id entry, and if an
			// acc_id repeats, the later row's value replaces the earlier one.
			if (cAllData.moveToFirst()) {
				TV_syncDate.setText(cAllData.getString(cAllData.getColumnIndex("created_date")));
				do {
					allData.put(
							cAllData.getString(cAllData.getColumnIndex("acc_id")),
							String.valueOf(cAllData.getString(cAllData.getColumnIndex("value")))
					);
				} while (cAllData.moveToNext());
			}
		}

		// Each reading is looked up by its acc_id key and defaults to 0 when absent; a stored
		// value that is not numeric makes Double.valueOf throw on the UI thread.
		double pvPower1 = (allData.containsKey("36") ? Double.valueOf(allData.get("36")) : 0);
		double pvPower2 = (allData.containsKey("37") ? Double.valueOf(allData.get("37")) : 0);
		double pvVoltage1 = (allData.containsKey("39") ? Double.valueOf(allData.get("39")) : 0);//PVV1
		double pvVoltage2 = (allData.containsKey("40") ? Double.valueOf(allData.get("40")) : 0);//PVV2
		double pvCurrent1 = (allData.containsKey("48") ? Double.valueOf(allData.get("48")) : 0);//PVI1
		double pvCurrent2 = (allData.containsKey("49") ? Double.valueOf(allData.get("49")) : 0);//PVI2
		double chargePower = (allData.containsKey("52") ? Double.valueOf(allData.get("52")) : 0);//IV_BSCP
		double gridPower = (allData.containsKey("23") ? Double.valueOf(allData.get("23")) : 0);//Grid Power
		double bsPercent = (allData.containsKey("35") ? Double.valueOf(allData.get("35")) : 0);//BSPer TV_batteryCharge
		double pvEnergy = (allData.containsKey("46") ? Double.valueOf(allData.get("46")) : 0);//PVE1
		double olPercent = (allData.containsKey("30") ? Double.valueOf(allData.get("30")) : 0);//OLPer
		double gridVoltage = (allData.containsKey("22") ? Double.valueOf(allData.get("22")) : 0);//GridV TV_gridLoad
		double outputPower = (allData.containsKey("45") ? Double.valueOf(allData.get("45")) : 0);//TV_outPutPower
		double gridFrequency = (allData.containsKey("24") ? Double.valueOf(allData.get("24")) : 0);//IV_GridF
		double gridCurrent = (allData.containsKey("25") ? Double.valueOf(allData.get("25")) : 0);//IV_GridC
		double bsVoltage = (allData.containsKey("33") ? Double.valueOf(allData.get("33")) : 0);//IV_BSV
		double bsNBVoltage = (allData.containsKey("34") ? Double.valueOf(allData.get("34")) : 0);//IV_BSNB
		double bsCVoltage = (allData.containsKey("50") ? Double.valueOf(allData.get("50")) : 0);//IV_BSCV
		double bsCCurrent = (allData.containsKey("51") ? Double.valueOf(allData.get("51")) : 0);//IV_BSCI
		double pvPower3 = (allData.containsKey("38") ? Double.valueOf(allData.get("38")) : 0);//IV_PVPow3
		double pvVoltage3 = (allData.containsKey("41") ? Double.valueOf(allData.get("41")) : 0);//IV_PVV3
		double outputPowerPPV = (allData.containsKey("53") ? Double.valueOf(allData.get("53")) : 0);//TV_outputLoad

		double pvPowerTotal = 0;

		// For models other than 18, a zero PV1 power is derived as current times voltage divided
		// by 10, and a zero PV2 power takes the PV2 current reading itself. Example: 5 A and 300 V
		// give 150 W; with a PV2 current of 8, the total is 158.0 W.
		if (modelId != 18){
			pvPower1 = (pvPower1 == 0 ? (pvCurrent1 * pvVoltage1) / 10 : pvPower1);
			pvPower2 = (pvPower2 == 0 ? pvCurrent2 : pvPower2);

			pvPowerTotal = pvPower1 + pvPower2;
		}else{
			pvPowerTotal = pvPower1 + pvPower2;
		}

		// Values are doubles concatenated as strings, so whole numbers show with ".0", for example
		// "Power: 158.0 W".
		TV_pvWatts.setText("Power: " + pvPowerTotal + " W");
		IV_PVI1.setText(pvCurrent1 + " A");
		IV_PVI2.setText(pvCurrent2 + " A");
		IV_PVV1.setText(pvVoltage1 + " V");
		IV_PVPow1.setText(pvPower1 + " W");
		IV_PVPow2.setText(pvPower2 + " W");
		IV_PVV2.setText(pvVoltage2 + " V");
		IV_BSCP.setText(chargePower + " W");
		IV_GridP.setText(gridPower + " W");
		IV_BSPer.setText(bsPercent + " %");
		TV_batteryCharge.setText(bsPercent + " %");
		TV_pvEnergy.setText("Energy: " + pvEnergy + " KWh");
		IV_PVE1.setText(pvEnergy + " KWh");
		TV_outputLoad.setText(olPercent + " %");
		IV_OLPer.setText(olPercent + " %");
		TV_gridLoad.setText(gridVoltage + " V");
		IV_GridV.setText(gridVoltage + " V");
		TV_outPutPower.setText(outputPower + " W");
		IV_OLPow.setText(outputPower + " W");
		IV_GridF.setText(gridFrequency + " Hz");
		IV_GridC.setText(gridCurrent + " A");
		IV_BSV.setText(bsVoltage + " V");
		IV_BSNB.setText(bsNBVoltage + " V");
		IV_BSCV.setText(bsCVoltage + " V");
		IV_BSCI.setText(bsCCurrent + " A");
		IV_PVPow3.setText(pvPower3 + " W");
		IV_PVV3.setText(pvVoltage3 + " V");

		// Refreshed on every pass so other screens reading Constants see the same summary values
		// as this one.
		Constants.GV = gridVoltage + " V";
		Constants.SP = pvPowerTotal + " W";
		Constants.BS = bsPercent + " %";
		Constants.OL = olPercent + " %";

		// Runs after the generic fill on purpose: for model 18 these lines overwrite texts set
		// above, for example grid power replaces grid voltage in TV_gridLoad.
		if (modelId == 18) {
			TV_gridLoad.setText(gridPower + " W");

			TV_outPutPower.setText(chargePower + " W");
			TV_OLTitle.setText("EPS");

			TV_outputLoad.setText(outputPowerPPV + " W");
			IV_BSNB.setText("0 kwh");
			IV_BSCV.setText("0 kwh");
		}
	}

	public void startFetchingData() {
		// A view created again, as when a tab comes back, keeps the running loop: it refreshes
		// the new views through the same fields.
		if (threadUpdate != null && threadUpdate.isAlive()) {
			return;
		}
		Runnable updateRunnable = new Runnable() {
			@Override
			public void run() {
				// The loop stays alive while the flag is true. Each pass posts one refresh to the
				// UI thread and then waits 10 s on this runnable's monitor, which the synchronized
				// block holds because wait requires it.
				while(updateThreadFlag) {
					synchronized (this) {
						try {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// timeCounter grows by 10 per pass to match the 10 s wait.
									// Once it reaches maxOnlineWait while online, the online flag
									// clears, the counter resets and the icon switches to offline;
									// if maxOnlineWait were 60, that happens on the seventh pass
									// after the counter was last zero.
									if (Constants.IsOnline && Constants.timeCounter >= Constants.maxOnlineWait) {
										Constants.timeCounter = 0;
										Constants.IsOnline = false;
										MainActivity.IV_online.setImageResource(R.drawable.icon_offline);
									}else{
										if (Constants.IsOnline){
											MainActivity.IV_online.setImageResource(R.drawable.icon_online);
										}
										Constants.timeCounter = Constants.timeCounter + 10;
									}

									// Runs on the UI thread after the status update, so it must
									// not be moved onto the loop thread, which cannot touch views.
									fetchDashboardData();
								}
							});
							wait(10000);
						} catch (Exception e) {
							Log.e(LOG_TAG, e.toString());
						}
					}
				}
			}
		};
		threadUpdate = new Thread(updateRunnable);
		threadUpdate.start();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The interrupt ends the loop's wait, so it sees the flag now; a refresh it posted just
		// before can still run after this.
		updateThreadFlag = false;
		if (threadUpdate != null) {
			threadUpdate.interrupt();
		}
		// Closes the cursor left open by the last refresh.
		if (cAllData != null && !cAllData.isClosed()) {
			cAllData.close();
		}
	}
	/**
	 * Iterates every matching row, so the last row's inverter_ip wins; it returns an empty string
	 * when the inverter has no row, and closes the cursor either way.
	 */
	private String getInverterIp(){
		Cursor cursor = dbManager.fetchInverter(getInverterId());
		String InverterIp = "";
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				do {
					InverterIp = cursor.getString(cursor.getColumnIndex("inverter_ip"));
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		return InverterIp;
	}
	/**
	 * Reads the id shown in TV_inverterId, which init set from inverterId.
	 */
	private String getInverterId(){
		return TV_inverterId.getText().toString();
	}
	public class AsyncData extends AsyncTask<Object, Object, String> {
		/**
		 * Name of the file onPostExecute counts; each download attempt that reaches the write step
		 * sets it to the local file's name, and otherwise it keeps this initial value.
		 */
		String fileNameDownload = "1287.txt";
		/**
		 * Login result of the most recent attempt; each attempt resets it to false first, so a
		 * connection failure leaves it false and triggers the toast.
		 */
		boolean isftpConnected = false;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mDialog != null){
				// Replaces the dialog built in onCreateView with a shown indeterminate one, which
				// onPostExecute later dismisses.
				mDialog = ProgressDialog.show(getActivity(), "Please wait...", "Downloading Data...", true);
			}
		}
		@Override
		protected String doInBackground(Object[] params) {
			File file = new File(view.getContext().getFilesDir()+"/inv",
					getInverterId()+".txt");
			if(!new File(view.getContext().getFilesDir()+"/inv").exists()) {
				new File(view.getContext().getFilesDir() + "/inv").mkdir();
			}
			try {
				Log.e(LOG_TAG,"First Try........");
				Log.e(LOG_TAG,"InverterID: "+getInverterId());
				Boolean status = downloadAndSaveFiles(getInverterIp(), getInverterId() + ".dat", file);
				if (status) {
					Log.d(LOG_TAG, "Congratulations! File is  downloaded");
					Log.e(LOG_TAG, file.length()+" is File Size");
				}else {
					Log.e(LOG_TAG,"Second Try........");
					Log.e(LOG_TAG,"InverterID: "+getInverterId());
					// The result of this second attempt is not checked; onPostExecute relies on
					// the local file and isftpConnected instead.
					downloadAndSaveFile(getInverterIp(), getInverterId() + ".dat", file);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (mDialog != null){
				mDialog.dismiss();
			}
			try{
				// If the inv directory is missing, listFiles returns null; the resulting
				// exception, like a non-numeric id in parseInt below, is caught and only logged.
				if (new File(view.getContext().getFilesDir()+"/inv").listFiles().length > 0) {
					Log.e("Counting Records of: ", fileNameDownload);
					File readFile = new File(view.getContext().getFilesDir() + "/inv", fileNameDownload);
					// Only a file that still exists is counted; a failed retrieve deletes its
					// file, so nothing is recorded for that attempt.
					if (readFile.exists()) {
						BufferedReader reader = new BufferedReader(new FileReader(readFile));
						int count = 0;
						while ((reader.readLine()) != null) {
							count++;
						}
						// Saves "dd-MM-yyyy hh:mm a,count" for the two labels plus a "file"
						// summary, using commit so the write finishes before the labels reread it.
						// The database update uses the yyyy-MM-dd form of the current time.
						Calendar c = Calendar.getInstance();
						Date d = new Date();
						SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
						SimpleDateFormat fa = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
						String currentTime = f.format(c.getTime());
						editor = prefs.edit();
						editor.putString("LastDownloaded" + getInverterId(), currentTime + "," + count);
						editor.putString("file", "Downloaded: " + count + " Records, " + getInverterId() +".dat");
						editor.commit();
						reader.close();
						dbManager.updateInverterFileDownloadDate(Integer.parseInt(TV_inverterId.getText().toString()), "1", "0", " ", fa.format(d));
					}
				}
			}catch (Exception ex){
				Log.e(LOG_TAG, ex.toString());
			}
			Log.e(LOG_TAG,"test");
			// Rereads the stored pair with the same split as onCreateView, so the labels keep
			// their old values when nothing new was stored.
			TV_LastRecordDownloaded.setText(prefs.getString("LastDownloaded"+getInverterId(),"-,-").split(",")[1]);
			TV_LastRecordDDate.setText(prefs.getString("LastDownloaded"+getInverterId(),"-,-").split(",")[0]);
			if (!isftpConnected)
				Toast.makeText(getActivity(), "File doesn't exist in this network!", Toast.LENGTH_LONG).show();
		}

		/**
		 * Connects on port 21, logs in, switches to passive mode, changes to the data directory
		 * and sets binary mode. It writes locally only when the directory lists at least one name,
		 * not when remotePath itself exists. It returns true only when retrieveFile succeeds, and
		 * it always logs out and disconnects in the finally block.
		 */
		private Boolean downloadAndSaveFile(String server, String remotePath, File localFile) throws IOException {
			FTPClient ftp = null;
			Boolean flag = false;
			isftpConnected = false;
			try {
				Log.e(LOG_TAG,server);
				Log.e(LOG_TAG,remotePath);
				Log.e(LOG_TAG,localFile.getName());
				ftp = new FTPClient();
				ftp.connect(server, 21);
				Log.e(LOG_TAG,"Logged in");
				Log.e(LOG_TAG, "Connected. Reply: " + ftp.getReplyString());

				isftpConnected = ftp.login("ftpuser", "FTP_PASSWORD");
				if (isftpConnected) {
					ftp.enterLocalPassiveMode();
					if (ftp.changeWorkingDirectory("/home/ftpuser/data")) {

						ftp.setFileType(FTP.BINARY_FILE_TYPE);
						Log.e(LOG_TAG,"Downloading");
						OutputStream outputStream = null;
						if (ftp.listNames() != null && ftp.listNames().length > 0) {
							// An existing local file is kept and the download goes to
							// <id>_yyyyMMddHHmmss.txt instead, so earlier downloads remain in inv.
							if (!localFile.exists()) {
								try {
									localFile.createNewFile();
								} catch (IOException e) {
									e.printStackTrace();
								}
							} else {
								// Keep the existing file and download into a timestamped one
								Date d = new Date();
								SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
								String currentTime = f.format(d);
								File defFile = new File(view.getContext().getFilesDir() + "/inv",
										getInverterId() + "_"+currentTime+".txt");
								defFile.createNewFile();
								localFile = defFile;
							}

							try {
								// Set before the retrieve, so onPostExecute looks at this file
								// even when the copy fails and the file is deleted.
								fileNameDownload = localFile.getName();
								outputStream = new BufferedOutputStream(new FileOutputStream(localFile));
								Log.e(LOG_TAG, "Trying to Copy Data from " + remotePath);
								flag = ftp.retrieveFile(remotePath, outputStream);
								if (flag) {
									Log.e(LOG_TAG,"Data is Copied to " + localFile.getName());
									// The remote file is deleted only after a successful copy, so
									// the next download fetches only data written since then; a
									// failed copy deletes the partial local file instead.
									if (ftp.deleteFile(remotePath)) {
										Log.e(LOG_TAG, "File is Deleted");
									}
								} else {
									localFile.delete();
								}
							} finally {
								if (outputStream != null) {
									outputStream.close();
								}
							}
						}else{
							// An empty listing records "No offline Data Available!" under "file"
							// and leaves flag false, which triggers the second attempt in
							// doInBackground.
							Log.e(LOG_TAG, "Data not found");
							String fileStatus = "No offline Data Available!";
							editor = prefs.edit();
							editor.putString("file", fileStatus);
							editor.commit();
						}
					}
				}
			} finally {
				if (ftp != null) {
					ftp.logout();
					ftp.disconnect();
				}
			}
			return flag;
		}

		/**
		 * Same steps as downloadAndSaveFile, but in the root directory; doInBackground calls this
		 * one first. It applies the same timestamped-file, remote-delete and "No offline Data
		 * Available!" rules.
		 */
		private Boolean downloadAndSaveFiles(String server, String remotePath, File localFile) throws IOException {
			FTPClient ftp = null;
			Boolean flag = false;
			isftpConnected = false;
			try {
				Log.e(LOG_TAG,server);
				Log.e(LOG_TAG,remotePath);
				Log.e(LOG_TAG,localFile.getName());
				ftp = new FTPClient();
				ftp.connect(server, 21);
				Log.e(LOG_TAG,"Logged in");
				Log.e(LOG_TAG, "Connected. Reply: " + ftp.getReplyString());

				isftpConnected = ftp.login("ftpuser", "FTP_PASSWORD");
				if (isftpConnected) {
					ftp.enterLocalPassiveMode();
					if (ftp.changeWorkingDirectory("/")) {

						ftp.setFileType(FTP.BINARY_FILE_TYPE);
						Log.e(LOG_TAG,"Downloading");
						OutputStream outputStream = null;
						if (ftp.listNames() != null && ftp.listNames().length > 0) {
							if (!localFile.exists()) {
								try {
									localFile.createNewFile();
								} catch (IOException e) {
									e.printStackTrace();
								}
							} else {
								// Keep the existing file and download into a timestamped one
								Date d = new Date();
								SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
								String currentTime = f.format(d);
								File defFile = new File(view.getContext().getFilesDir() + "/inv",
										getInverterId() + "_"+currentTime+".txt");
								defFile.createNewFile();
								localFile = defFile;
							}

							try {
								fileNameDownload = localFile.getName();
								outputStream = new BufferedOutputStream(new FileOutputStream(localFile));
								Log.e(LOG_TAG, "Trying to Copy Data from " + remotePath);
									flag = ftp.retrieveFile(remotePath, outputStream);
									if (flag) {
										Log.e(LOG_TAG,"Data is Copied to " + localFile.getName());
										if (ftp.deleteFile(remotePath)) {
											Log.e(LOG_TAG, "File is Deleted");
										}
									} else {
										localFile.delete();
									}
							} finally {
								if (outputStream != null) {
									outputStream.close();
								}
							}
						}else{
							Log.e(LOG_TAG, "Data not found");
							String fileStatus = "No offline Data Available!";
							editor = prefs.edit();
							editor.putString("file", fileStatus);
							editor.commit();
						}
					}
				}
			} finally {
				if (ftp != null) {
					ftp.logout();
					ftp.disconnect();
				}
			}
			return flag;
		}
	}
}
