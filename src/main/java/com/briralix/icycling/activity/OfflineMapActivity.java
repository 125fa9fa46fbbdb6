/*
 * Shows the map SDK's offline city packages as a list where the user can browse, download, pause,
 * resume and delete them, plus a second list of packages already on the device. onResume reloads
 * the city tree and local package state into shared list fields, and refreshListView chooses which
 * of the two adapters the single ListView shows. Row taps call start, pause or remove on the
 * offline map object, then updateView re-reads local state and redraws. SDK progress callbacks go
 * through the same updateView path, so both adapters always render from the latest lists.
 */
package com.briralix.icycling.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.briralix.icycling.IcyclingApplication;
import com.briralix.icycling.R;
import com.briralix.icycling.dialog.CustomDialog;
import com.briralix.icycling.util.Logger;
import com.briralix.icycling.util.NetUtils;
import com.briralix.icycling.util.StrUtils;
import com.briralix.icycling.widget.IcyclingImageButton;
import com.briralix.icycling.widget.IcyclingTextView;
import com.baidu.mapapi.map.MKOLSearchRecord;
import com.baidu.mapapi.map.MKOLUpdateElement;
import com.baidu.mapapi.map.MKOfflineMap;
import com.baidu.mapapi.map.MKOfflineMapListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;

import java.util.ArrayList;

/**
 * All state lives in activity fields that the inner adapters and listeners read directly, so the
 * adapters hold no data of their own and each redraw reflects whatever the fields hold at that
 * moment.
 */
public class OfflineMapActivity extends BaseActivity {
    private static final String TAG = OfflineMapActivity.class.getName();

    private MapView mMap = null;
    /**
     * Created and initialised in onCreate and released in onDestroy; every download, pause, delete
     * and status query goes through it.
     */
    private MKOfflineMap mOffline = null;
    private MapController mMapController = null;
    /**
     * Holds the full top-level city list, while mOfflineMapList holds whatever level is shown now:
     * the same list at the top, or one record's childCities after drilling in.
     */
    private ArrayList<MKOLSearchRecord> mTopOfflineMapList = new ArrayList<MKOLSearchRecord>();
    private ArrayList<MKOLSearchRecord> mOfflineMapList = new ArrayList<MKOLSearchRecord>();
    /**
     * Download state for each package the SDK knows locally; browsing rows find their entry here
     * by cityID, and the local list shows it directly.
     */
    private ArrayList<MKOLUpdateElement> mLocalOfflineMapList = new ArrayList<MKOLUpdateElement>();
    private Context mContext;
    /**
     * Zero means the top level is shown; otherwise it is the cityID of the group whose children
     * are listed, which lets initData restore that level after a rescan.
     */
    private int showCityId;
    /**
     * True while the local package list is shown instead of the browsable city tree; the menu item
     * sets it and the home button clears it.
     */
    private boolean isShowLocal;
    private ListView mListView;
    private OfflineMapAdapter mAdapter;
    private LocalOfflineMapAdapter mLocalOfflineMapAdapter;
    /**
     * Full pixel width of a row's top line, shared by both adapters and used to scale progress
     * lines; it stays 0 until a row has been laid out and is then fixed for this activity
     * instance.
     */
    private int mAnimationLineLength;
    /**
     * Once set, the non-Wi-Fi download prompt is not shown again until the activity is recreated,
     * even if the user cancelled it.
     */
    private boolean isShowNotWIFI;
    /**
     * Kept as fields so the dialog's own button listeners, created before the dialog exists, can
     * reach it to dismiss it.
     */
    private CustomDialog mDeleteCustomDialog;
    private CustomDialog mDownloadCustomDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_map);
        mContext = this;

        // The MapView is built in code here so its controller can be passed to the offline map's
        // init call.
        mMap = new MapView(this);
        mMapController = mMap.getController();
        mOffline = new MKOfflineMap();
        mOffline.init(mMapController, mOfflineMapListener);
        // scan runs before onResume, so the first initData call can read the city and package
        // lists.
        mOffline.scan();
        mListView = (ListView) findViewById(R.id.lv_offline_map);
        mAdapter = new OfflineMapAdapter(mContext);
        mLocalOfflineMapAdapter = new LocalOfflineMapAdapter(mContext);
        mListView.setAdapter(mAdapter);

        // The custom title view must exist before refreshListView runs, because that method looks
        // up the title view to switch its text.
        initActionBar();
        showCityId = 0;
        isShowLocal = false;
        mAnimationLineLength = 0;
        isShowNotWIFI = false;
    }

    @Override
    public void onPause() {
        // The map and the shared map manager are paused before the superclass call and restarted
        // in onResume, so map work stops while this screen is in the background.
        mMap.onPause();
        if (IcyclingApplication.getInstance().mBMapManager != null) {
            IcyclingApplication.getInstance().mBMapManager.stop();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        mMap.onResume();
        if (IcyclingApplication.getInstance().mBMapManager != null) {
            IcyclingApplication.getInstance().mBMapManager.start();
        }
        super.onResume();
        // Lists are reloaded on each resume rather than only in onCreate, so downloads that
        // changed while the screen was hidden show their current state.
        initData();
        refreshListView();
    }

    @Override
    public void onDestroy() {
        // The offline map is destroyed before the MapView whose controller it was given, and both
        // references are cleared.
        mOffline.destroy();
        mOffline = null;
        mMap.destroy();
        mMap = null;
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Until rows are laid out their width is 0 and no progress line can be sized; refreshing
        // here redraws the rows once the window has focus.
        refreshListView();
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.local_offline_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button steps back one level at a time: from the local list to the city tree,
        // from a group's children to the top level, and only from the top level does it finish the
        // activity.
        if (item.getItemId() == R.id.menu_local_offline_map) {
            isShowLocal = true;
            refreshListView();
        } else if (item.getItemId() == android.R.id.home) {
            if (isShowLocal) {
                isShowLocal = false;
                refreshListView();
            } else {
                if (showCityId == 0) {
                    finish();
                } else {
                    showCityId = 0;
                    // Returning to the top level reuses the cached top list without a rescan; the
                    // adapter reads mOfflineMapList directly, so a notify is enough.
                    mOfflineMapList = mTopOfflineMapList;
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    private MKOfflineMapListener mOfflineMapListener = new OfflineMapListener();

    private class OfflineMapListener implements MKOfflineMapListener {
        @Override
        public void onGetOfflineMapState(int type, int num) {
            switch (type) {
            // download progress update
            case 0: {
                // Only a non-null update element triggers a redraw; updateView re-reads all local
                // states instead of patching the single element it got.
                MKOLUpdateElement update = mOffline.getUpdateInfo(num);
                if (update != null) {
                    updateView();
                }
                break;
            }
            // new offline map added
            case 6:
                Logger.i(TAG, String.format("Add offlinemap num:%d", num));
                break;
            default:
                break;
            }
        }
    }

    private void initActionBar() {
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.img_bar));
        getSupportActionBar().setLogo(R.drawable.ic_launcher);
        getSupportActionBar().setCustomView(R.layout.view_action_bar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title view is found inside the action bar's custom layout; refreshListView later
        // changes the same view's text when the list changes.
        IcyclingTextView titleTextView = (IcyclingTextView) getSupportActionBar().getCustomView().findViewById(
                R.id.tv_action_bar_title);
        titleTextView.setText(getResources().getString(R.string.offline_map));
    }

    /**
     * Rebuilds both lists from the SDK. If a group was open, its children are looked up again by
     * cityID in the fresh top list, and if that group is gone the screen falls back to the top
     * level.
     */
    private void initData() {
        mTopOfflineMapList = mOffline.getOfflineCityList();

        if (showCityId != 0) {
            boolean isFound = false;
            // A linear search; the first record with a matching cityID supplies the child list and
            // later matches are ignored.
            for (MKOLSearchRecord record : mTopOfflineMapList) {
                if (record.cityID == showCityId) {
                    mOfflineMapList = record.childCities;
                    isFound = true;
                    break;
                }
            }
            if (!isFound) {
                showCityId = 0;
                mOfflineMapList = mTopOfflineMapList;
            }
        } else {
            mOfflineMapList = mTopOfflineMapList;
        }
        // A null child or city list becomes an empty list, so the adapters can call size and get
        // on it.
        if (mOfflineMapList == null) {
            mOfflineMapList = new ArrayList<MKOLSearchRecord>();
        }
        // A null local list is also replaced by an empty one, because
        // LocalOfflineMapAdapter.getCount calls size without a null check.
        mLocalOfflineMapList = mOffline.getAllUpdateInfo();
        if (mLocalOfflineMapList == null) {
            mLocalOfflineMapList = new ArrayList<MKOLUpdateElement>();
        }
    }

    /**
     * Only local download state is refreshed here, since browsing rows take their status from
     * mLocalOfflineMapList by cityID and the city tree itself does not change on download.
     */
    private void updateView() {
        mLocalOfflineMapList = mOffline.getAllUpdateInfo();
        if (mLocalOfflineMapList == null) {
            mLocalOfflineMapList = new ArrayList<MKOLUpdateElement>();
        }
        refreshListView();
    }

    /**
     * Sets the title for the mode, then either swaps the ListView's adapter when the mode changed
     * or only notifies the current adapter when it did not, so both adapters are never attached at
     * once.
     */
    private void refreshListView() {
        if (isShowLocal) {
            IcyclingTextView titleTextView = (IcyclingTextView) getSupportActionBar().getCustomView().findViewById(
                    R.id.tv_action_bar_title);
            titleTextView.setText(getResources().getString(R.string.local_map));
            // The instanceof test on the attached adapter detects a mode change: in local mode a
            // browsing adapter is replaced, and in browsing mode a local adapter is replaced.
            if (mListView.getAdapter() instanceof LocalOfflineMapAdapter) {
                mLocalOfflineMapAdapter.notifyDataSetChanged();
            } else {
                mListView.setAdapter(mLocalOfflineMapAdapter);
            }
        } else {
            IcyclingTextView titleTextView = (IcyclingTextView) getSupportActionBar().getCustomView().findViewById(
                    R.id.tv_action_bar_title);
            titleTextView.setText(getResources().getString(R.string.offline_map));
            if (mListView.getAdapter() instanceof LocalOfflineMapAdapter) {
                mListView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Renders the current level of the city tree. Group records open their children, and leaf
     * records show download, progress, pause or delete controls according to their entry in the
     * local list.
     */
    private class OfflineMapAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public OfflineMapAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A group whose childCities is null can become mOfflineMapList after a tap, so a null
            // list counts as zero rows.
            return mOfflineMapList == null ? 0 : mOfflineMapList.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are built from position alone, so getItem and getItemId carry no data.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows keep the holder built on first inflate in their tag; every branch
            // below sets every button and line visibility, so a recycled row never keeps controls
            // from its previous city.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_view_cell_offline_map, null);
                holder.mTopLinearLayout = (LinearLayout) convertView.findViewById(R.id.ll_offline_map_list_cell_line_top);
                holder.mRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.rl_offline_map_list_cell);
                holder.mBottomLinearLayout = (LinearLayout) convertView
                        .findViewById(R.id.ll_offline_map_list_cell_line_bottom);
                holder.mAnimationLineLinearLayout = (LinearLayout) convertView
                        .findViewById(R.id.ll_offline_map_list_cell_line_bottom_yellow);
                holder.rightArrowImageView = (ImageView) convertView.findViewById(R.id.iv_item_right_arrow);
                holder.cityNameTextView = (IcyclingTextView) convertView.findViewById(R.id.tv_offline_map_city_name);
                holder.contentTextView = (IcyclingTextView) convertView.findViewById(R.id.tv_offline_map_item_content);
                holder.deleteButton = (IcyclingImageButton) convertView.findViewById(R.id.btn_offline_map_item_delete);
                holder.stopButton = (IcyclingImageButton) convertView.findViewById(R.id.btn_offline_map_item_stop);
                holder.downloadButton = (IcyclingImageButton) convertView.findViewById(R.id.btn_offline_map_item_download);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Only the last row shows the bottom divider; with 3 rows, positions 0 and 1 hide it
            // and position 2 shows it.
            if (position < mOfflineMapList.size() - 1) {
                holder.mBottomLinearLayout.setVisibility(View.INVISIBLE);
            } else {
                holder.mBottomLinearLayout.setVisibility(View.VISIBLE);
            }

            MKOLSearchRecord record = mOfflineMapList.get(position);
            holder.cityNameTextView.setText(record.cityName);
            // Size is converted from bytes to megabytes before formatting; for example 5242880
            // bytes gives 5242880 / 1024 / 1024 = 5.0.
            holder.contentTextView.setText("(" + StrUtils.doubleToString2(((double) record.size) / 1024 / 1024) + "M)");
            // Records with cityType 1 are drawn as groups with only the arrow; tapping the row
            // replaces mOfflineMapList with that record's childCities and remembers its cityID in
            // showCityId.
            if (record.cityType == 1) {
                holder.deleteButton.setVisibility(View.GONE);
                holder.downloadButton.setVisibility(View.GONE);
                holder.stopButton.setVisibility(View.GONE);
                holder.rightArrowImageView.setVisibility(View.VISIBLE);
                holder.mAnimationLineLinearLayout.setVisibility(View.GONE);
                holder.mRelativeLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The record is read again at tap time from the current list rather than
                        // captured, and position is the index this row had when it was drawn.
                        MKOLSearchRecord clickItem = mOfflineMapList.get(position);
                        showCityId = clickItem.cityID;
                        mOfflineMapList = clickItem.childCities;
                        refreshListView();
                    }
                });
            } else {
                // Clearing the row listener stops a recycled group row from still opening children
                // when it now shows a leaf city.
                holder.mRelativeLayout.setOnClickListener(null);
                // A result of -1 means the SDK has no local entry for this city, so only the
                // download button is offered.
                if (isInLocalRecordList(record.cityID) == -1) {
                    holder.deleteButton.setVisibility(View.GONE);
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    holder.stopButton.setVisibility(View.GONE);
                    holder.rightArrowImageView.setVisibility(View.GONE);
                    holder.mAnimationLineLinearLayout.setVisibility(View.GONE);
                    holder.downloadButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Off Wi-Fi the first download asks for confirmation; the flag is set
                            // before the dialog shows, so later taps, including after a cancel,
                            // start at once without asking.
                            if (!NetUtils.isWifiActive() && !isShowNotWIFI) {
                                isShowNotWIFI = true;
                                MKOLSearchRecord clickItem = mOfflineMapList.get(position);
                                // The cityID is captured in a final local so the confirm listener
                                // starts the city that was tapped even if the list changes before
                                // the user answers.
                                final int id = clickItem.cityID;
                                mDownloadCustomDialog = new CustomDialog(OfflineMapActivity.this,
                                        "\u4e0b\u8f7d\u63d0\u9192", getResources().getString(
                                        R.string.download_advise), "\u53d6\u6d88",
                                        new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                mDownloadCustomDialog.dismiss();
                                            }
                                        }, "\u7ee7\u7eed\u4e0b\u8f7d", new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                mDownloadCustomDialog.dismiss();
                                                // start is followed by updateView so the new local
                                                // entry is read and the row switches from the
                                                // download button to progress.
                                                mOffline.start(id);
                                                updateView();
                                            }
                                        });
                                mDownloadCustomDialog.show();
                            } else {
                                MKOLSearchRecord clickItem = mOfflineMapList.get(position);
                                mOffline.start(clickItem.cityID);
                                updateView();
                            }
                        }
                    });
                } else {
                    // Cities with a local entry always get the delete button; whether download and
                    // stop buttons appear depends on the entry's status below.
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    holder.rightArrowImageView.setVisibility(View.GONE);
                    holder.deleteButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The delete dialog formats the city name into the delete_advise
                            // string, and only its second button removes the package and redraws.
                            MKOLSearchRecord clickItem = mOfflineMapList.get(position);
                            final int id = clickItem.cityID;
                            mDeleteCustomDialog = new CustomDialog(OfflineMapActivity.this, "\u63d0\u9192",
                                    String.format(
                                    getResources().getString(R.string.delete_advise), clickItem.cityName),
                                    "\u53d6\u6d88", new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mDeleteCustomDialog.dismiss();
                                }
                            }, "\u5220\u9664", new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mDeleteCustomDialog.dismiss();
                                    mOffline.remove(id);
                                    updateView();
                                }
                            });
                            mDeleteCustomDialog.show();
                        }
                    });

                    // The index is looked up again here because the check above only tested for
                    // -1.
                    MKOLUpdateElement element = mLocalOfflineMapList.get(isInLocalRecordList(record.cityID));
                    // A package counts as done when its status is FINISHED or its ratio has
                    // reached 100, and then no progress line or stop button is shown.
                    if (element.status == MKOLUpdateElement.FINISHED || element.ratio == 100) {
                        holder.downloadButton.setVisibility(View.GONE);
                        holder.stopButton.setVisibility(View.GONE);
                        holder.contentTextView.setText("(\u5df2\u4e0b\u8f7d)");
                        holder.mAnimationLineLinearLayout.setVisibility(View.GONE);
                    } else {
                        holder.contentTextView.setText("(" + element.ratio + "%)");
                        holder.mAnimationLineLinearLayout.setVisibility(View.VISIBLE);
                        // The row's top line width is taken once, from the first laid-out row, and
                        // reused for every later row in both adapters.
                        if (holder.mTopLinearLayout.getWidth() > 0 && mAnimationLineLength == 0) {
                            mAnimationLineLength = holder.mTopLinearLayout.getWidth();
                        }
                        if (mAnimationLineLength != 0) {
                            LayoutParams params = holder.mAnimationLineLinearLayout.getLayoutParams();
                            // Multiplying before dividing keeps integer precision: with a
                            // 480-pixel line and ratio 25, the width is 480 * 25 / 100 = 120,
                            // whereas 25 / 100 first would give 0.
                            params.width = mAnimationLineLength * element.ratio / 100;
                            holder.mAnimationLineLinearLayout.setLayoutParams(params);
                        }
                        holder.downloadButton.setVisibility(View.GONE);
                        if (element.status == MKOLUpdateElement.DOWNLOADING) {
                            // Any status other than paused shows the stop icon in this list, so a
                            // tap on it pauses.
                            holder.stopButton.setBackgroundResource(R.drawable.btn_offline_map_stop);
                        } else if (element.status == MKOLUpdateElement.SUSPENDED) {
                            holder.stopButton.setBackgroundResource(R.drawable.btn_offline_map_download);
                        } else {
                            holder.stopButton.setBackgroundResource(R.drawable.btn_offline_map_stop);
                        }
                        holder.stopButton.setVisibility(View.VISIBLE);
                        holder.stopButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Status is re-read at tap time by cityID, because updateView may
                                // have replaced mLocalOfflineMapList since the row was drawn.
                                MKOLSearchRecord clickItem = mOfflineMapList.get(position);
                                MKOLUpdateElement clickElement = mLocalOfflineMapList
                                        .get(isInLocalRecordList(clickItem.cityID));
                                if (clickElement != null) {
                                    // A downloading package is paused, a suspended one is resumed
                                    // with the same Wi-Fi prompt rule as the download button, and
                                    // any other status is paused.
                                    if (clickElement.status == MKOLUpdateElement.DOWNLOADING) {
                                        mOffline.pause(clickItem.cityID);
                                    } else if (clickElement.status == MKOLUpdateElement.SUSPENDED) {
                                        if (!NetUtils.isWifiActive() && !isShowNotWIFI) {
                                            isShowNotWIFI = true;
                                            final int id = clickItem.cityID;
                                            mDownloadCustomDialog = new CustomDialog(OfflineMapActivity.this,
                                                    "\u4e0b\u8f7d\u63d0\u9192",
                                                    getResources().getString(R.string.download_advise),
                                                    "\u53d6\u6d88", new OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            mDownloadCustomDialog.dismiss();
                                                        }
                                                    }, "\u7ee7\u7eed\u4e0b\u8f7d",
                                                    new OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            mDownloadCustomDialog.dismiss();
                                                            mOffline.start(id);
                                                            updateView();
                                                        }
                                                    });
                                            mDownloadCustomDialog.show();
                                        } else {
                                            mOffline.start(clickItem.cityID);
                                            updateView();
                                        }
                                    } else {
                                        mOffline.pause(clickItem.cityID);
                                    }
                                } else {
                                    mOffline.pause(clickItem.cityID);
                                }
                                // This redraw runs on every tap, so a pause shows at once; when
                                // the dialog opens, confirming triggers another updateView after
                                // start.
                                updateView();
                            }
                        });
                    }
                }
            }
            return convertView;
        }

        /**
         * Caches the cell's child views so a recycled row skips the findViewById lookups.
         */
        public final class ViewHolder {
            public LinearLayout mTopLinearLayout;
            public RelativeLayout mRelativeLayout;
            public LinearLayout mBottomLinearLayout;
            public LinearLayout mAnimationLineLinearLayout;
            public ImageView rightArrowImageView;
            public IcyclingTextView cityNameTextView;
            public IcyclingTextView contentTextView;
            public IcyclingImageButton deleteButton;
            public IcyclingImageButton stopButton;
            public IcyclingImageButton downloadButton;
        }

        /**
         * Returns the index of the first local entry whose cityID matches, or -1 when none does;
         * the search is linear over mLocalOfflineMapList.
         */
        private int isInLocalRecordList(int cityId) {
            for (int i = 0; i < mLocalOfflineMapList.size(); i++) {
                MKOLUpdateElement element = mLocalOfflineMapList.get(i);
                if (cityId == element.cityID) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Renders every locally known package with its delete control and its progress or finished
     * state, using the same cell layout and button rules as the browsing list's leaf rows.
     */
    private class LocalOfflineMapAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public LocalOfflineMapAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The list is never null here because initData and updateView replace a null SDK
            // result with an empty list.
            return mLocalOfflineMapList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_view_cell_offline_map, null);
                holder.mTopLinearLayout = (LinearLayout) convertView.findViewById(R.id.ll_offline_map_list_cell_line_top);
                holder.mBottomLinearLayout = (LinearLayout) convertView
                        .findViewById(R.id.ll_offline_map_list_cell_line_bottom);
                holder.mAnimationLineLinearLayout = (LinearLayout) convertView
                        .findViewById(R.id.ll_offline_map_list_cell_line_bottom_yellow);
                holder.rightArrowImageView = (ImageView) convertView.findViewById(R.id.iv_item_right_arrow);
                holder.cityNameTextView = (IcyclingTextView) convertView.findViewById(R.id.tv_offline_map_city_name);
                holder.contentTextView = (IcyclingTextView) convertView.findViewById(R.id.tv_offline_map_item_content);
                holder.deleteButton = (IcyclingImageButton) convertView.findViewById(R.id.btn_offline_map_item_delete);
                holder.stopButton = (IcyclingImageButton) convertView.findViewById(R.id.btn_offline_map_item_stop);
                holder.downloadButton = (IcyclingImageButton) convertView.findViewById(R.id.btn_offline_map_item_download);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // As in the browsing list, only the last row shows the bottom divider.
            if (position < mLocalOfflineMapList.size() - 1) {
                holder.mBottomLinearLayout.setVisibility(View.INVISIBLE);
            } else {
                holder.mBottomLinearLayout.setVisibility(View.VISIBLE);
            }

            // The delete button is shown for every row, and the arrow is hidden because local rows
            // have no children to open.
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.rightArrowImageView.setVisibility(View.GONE);
            holder.deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MKOLUpdateElement clickItem = mLocalOfflineMapList.get(position);
                    final int id = clickItem.cityID;
                    mDeleteCustomDialog = new CustomDialog(OfflineMapActivity.this, "\u63d0\u9192",
                            String.format(getResources().getString(R.string.delete_advise),
                            clickItem.cityName), "\u53d6\u6d88", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDeleteCustomDialog.dismiss();
                        }
                    }, "\u5220\u9664", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDeleteCustomDialog.dismiss();
                            mOffline.remove(id);
                            updateView();
                        }
                    });
                    mDeleteCustomDialog.show();
                }
            });
            // The size text set next is always replaced by the finished or percentage text in the
            // branch that follows.
            MKOLUpdateElement element = mLocalOfflineMapList.get(position);
            holder.cityNameTextView.setText(element.cityName);
            holder.contentTextView.setText("(" + StrUtils.doubleToString2(((double) element.size) / 1024 / 1024) + "M)");
            // Same completion rule as the browsing list: FINISHED status or a ratio of 100 hides
            // the stop button and progress line.
            if (element.status == MKOLUpdateElement.FINISHED || element.ratio == 100) {
                holder.downloadButton.setVisibility(View.GONE);
                holder.stopButton.setVisibility(View.GONE);
                holder.contentTextView.setText("(\u5df2\u4e0b\u8f7d)");
                holder.mAnimationLineLinearLayout.setVisibility(View.GONE);
            } else {
                holder.contentTextView.setText("(" + element.ratio + "%)");
                holder.mAnimationLineLinearLayout.setVisibility(View.VISIBLE);
                // Shares mAnimationLineLength with the browsing adapter, so a width measured in
                // either list sizes progress lines in both.
                if (holder.mTopLinearLayout.getWidth() > 0 && mAnimationLineLength == 0) {
                    mAnimationLineLength = holder.mTopLinearLayout.getWidth();
                }
                if (mAnimationLineLength != 0) {
                    LayoutParams params = holder.mAnimationLineLinearLayout.getLayoutParams();
                    params.width = mAnimationLineLength * element.ratio / 100;
                    holder.mAnimationLineLinearLayout.setLayoutParams(params);
                }
                holder.downloadButton.setVisibility(View.GONE);
                if (element.status == MKOLUpdateElement.DOWNLOADING) {
                    holder.stopButton.setBackgroundResource(R.drawable.btn_offline_map_stop);
                } else if (element.status == MKOLUpdateElement.SUSPENDED) {
                    holder.stopButton.setBackgroundResource(R.drawable.btn_offline_map_download);
                } else {
                    // Any other status, such as waiting in the queue, is paused by a tap, as in
                    // the browsing list.
                    holder.stopButton.setBackgroundResource(R.drawable.btn_offline_map_stop);
                }
                holder.stopButton.setVisibility(View.VISIBLE);
                holder.stopButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The element is read again by position at tap time, so the action follows
                        // the element's status when the user taps, not when the row was drawn.
                        MKOLUpdateElement clickItem = mLocalOfflineMapList.get(position);
                        if (clickItem != null) {
                            if (clickItem.status == MKOLUpdateElement.DOWNLOADING) {
                                mOffline.pause(clickItem.cityID);
                            } else if (clickItem.status == MKOLUpdateElement.SUSPENDED) {
                                if (!NetUtils.isWifiActive() && !isShowNotWIFI) {
                                    isShowNotWIFI = true;
                                    final int id = clickItem.cityID;
                                    mDownloadCustomDialog = new CustomDialog(OfflineMapActivity.this,
                                            "\u4e0b\u8f7d\u63d0\u9192", getResources().getString(
                                            R.string.download_advise), "\u53d6\u6d88",
                                            new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    mDownloadCustomDialog.dismiss();
                                                }
                                            }, "\u7ee7\u7eed\u4e0b\u8f7d",
                                            new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    mDownloadCustomDialog.dismiss();
                                                    mOffline.start(id);
                                                    updateView();
                                                }
                                            });
                                    mDownloadCustomDialog.show();
                                } else {
                                    mOffline.start(clickItem.cityID);
                                    updateView();
                                }
                            } else {
                                mOffline.pause(clickItem.cityID);
                            }
                        }
                        // Redraws after every tap; a suspended package off Wi-Fi redraws again
                        // only if the dialog's confirm button starts it.
                        updateView();
                    }
                });
            }
            return convertView;
        }

        /**
         * Same holder as the browsing list but without the row layout, because local rows take no
         * row-level click.
         */
        public final class ViewHolder {
            public LinearLayout mTopLinearLayout;
            public LinearLayout mBottomLinearLayout;
            public LinearLayout mAnimationLineLinearLayout;
            public ImageView rightArrowImageView;
            public IcyclingTextView cityNameTextView;
            public IcyclingTextView contentTextView;
            public IcyclingImageButton deleteButton;
            public IcyclingImageButton stopButton;
            public IcyclingImageButton downloadButton;
        }
    }
}
