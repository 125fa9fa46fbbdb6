/*
 * Shows a history list of saved routes under summary totals of distance, time and a day count, and
 * opens a detail screen for a tapped route. onCreate installs the adapter. onCreateView inflates
 * the layout once and reuses it. Each onResume reloads routes from DbUtils into mRoutesList,
 * recomputes the totals and repaints. The inner adapter reads the same mRoutesList the fragment
 * fills, so rows and totals come from one load, and rows keep a ViewHolder in their tag so
 * recycled rows skip findViewById.
 */
package com.briralix.icycling.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.briralix.icycling.IcyclingApplication;
import com.briralix.icycling.R;
import com.briralix.icycling.activity.FinishActivity;
import com.briralix.icycling.model.Route;
import com.briralix.icycling.util.DbUtils;
import com.briralix.icycling.util.ImageUtils;
import com.briralix.icycling.util.StrUtils;
import com.briralix.icycling.widget.IcyclingTextView;

import java.util.ArrayList;
import java.util.List;

public class RecordFragment extends ListFragment {

    /**
     * Routes shown in the list, in reverse of the order DbUtils returns them. It is shared by
     * initData, repaintUI and the adapter, and is only ever cleared and refilled, never replaced.
     */
    private List<Route>        mRoutesList             = new ArrayList<Route>();
    /**
     * These totals are summed over mRoutesList by initData. They are reset before each load so
     * repeated resumes do not add up.
     */
    private double             mTotalDistance          = 0.0;
    private long               mTotalTime              = 0;
    private int                mDayCount               = 0;

    private RecordAdapter      mAdapter;
    private IcyclingTextView    mTotalDaysTextView;
    private IcyclingTextView    mTotalDistanceTextView;
    private IcyclingTextView    mTotalTimeTextView;
    private ImageView          mNoDataImageView;
    private RelativeLayout     mTitleRelativeLayout;
    private RelativeLayout     mTotalRelativeLayout;
    private RelativeLayout     mListTitleRelativeLayout;

    /**
     * Root view is cached across view re-creation, so the layout and its looked-up children are
     * built only once per fragment instance.
     */
    private View               mMainView               = null;

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState ) {

        // Inflate and look up children only the first time; later calls reuse the same views and
        // the fields set by initView.
        if ( mMainView == null ) {
            mMainView = inflater.inflate( R.layout.fragment_home_record, container, false );
            initView( inflater, mMainView );
        }

        // A cached view can still be attached to a container from an earlier pass. Android allows
        // a view only one parent, so it is detached first; attaching it again while it has a
        // parent would throw.
        ViewGroup parent = (ViewGroup) mMainView.getParent();
        if ( parent != null ) {
            parent.removeView( mMainView );
        }
        return mMainView;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // The adapter is created before any view exists, so repaintUI can always call
        // notifyDataSetChanged on it; it reports zero rows until onResume fills mRoutesList.
        mAdapter = new RecordAdapter( getActivity() );
        setListAdapter( mAdapter );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload then repaint on every resume, so routes saved while another screen was in front
        // appear. initData must run first because repaintUI reads the totals it sets.
        initData();
        repaintUI();
    }

    private void initView( LayoutInflater inflater, View view ) {
        mTotalDaysTextView = (IcyclingTextView) view.findViewById( R.id.tv_home_record_total_days );
        mTotalDistanceTextView = (IcyclingTextView) view.findViewById( R.id.tv_home_record_total_distance );
        mTotalTimeTextView = (IcyclingTextView) view.findViewById( R.id.tv_home_record_total_time );
        mNoDataImageView = (ImageView) view.findViewById( R.id.iv_home_record_no_data );
        mTitleRelativeLayout = (RelativeLayout) view.findViewById( R.id.rl_home_record_title );
        mTotalRelativeLayout = (RelativeLayout) view.findViewById( R.id.rl_home_record_total );
        mListTitleRelativeLayout = (RelativeLayout) view.findViewById( R.id.rl_home_record_list_title );
    }

    private void initData() {
        List<Route> tmp = DbUtils.getInstance().getRoutes();
        mRoutesList.clear();
        // Walking backwards stores the routes in reverse database order, skipping any whose id
        // matches the application's route id, compared ignoring case. For example, ids A,B,C with
        // application id b give C,A.
        for ( int i = tmp.size() - 1; i >= 0; i-- ) {
            if ( !tmp.get( i ).getRouteId().equalsIgnoreCase( IcyclingApplication.getRouteId() ) )
                mRoutesList.add( tmp.get( i ) );
        }

        mTotalDistance = 0.0;
        mTotalTime = 0;
        mDayCount = 0;
        for ( Route route : mRoutesList ) {
            mTotalDistance += route.getTotalDistance();
            mTotalTime += route.getTotalTime();
        }
        // The day count comes from the last entry of the reversed list, which is the first route
        // DbUtils returned.
        if ( mRoutesList.size() > 0 ) {
            mDayCount = StrUtils.getDaysToNow( mRoutesList.get( mRoutesList.size() - 1 ).getCreatedTime() );
        } else {
            mDayCount = 0;
        }
    }

    private void repaintUI() {
        // An empty list shows only the no-data image and hides the title, totals and list header;
        // a non-empty list does the opposite.
        if ( null == mRoutesList || mRoutesList.size() == 0 ) {
            mNoDataImageView.setVisibility( View.VISIBLE );
            mTitleRelativeLayout.setVisibility( View.GONE );
            mTotalRelativeLayout.setVisibility( View.GONE );
            mListTitleRelativeLayout.setVisibility( View.GONE );
        } else {
            mNoDataImageView.setVisibility( View.GONE );
            mTitleRelativeLayout.setVisibility( View.VISIBLE );
            mTotalRelativeLayout.setVisibility( View.VISIBLE );
            mListTitleRelativeLayout.setVisibility( View.VISIBLE );
        }

        // record_title is a format string that takes the day count, so with mDayCount 5 its
        // placeholder is filled with 5.
        String daysFormat = getActivity().getResources().getString( R.string.record_title );
        mTotalDaysTextView.setText( String.format( daysFormat, mDayCount ) );
        mTotalDistanceTextView.setText( StrUtils.doubleToString3( mTotalDistance ) );
        mTotalTimeTextView.setText( StrUtils.getTime( mTotalTime ) );
        // Tells the list that mRoutesList changed, so visible rows are rebuilt from the new load.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Child views of one row, stored in the row's tag so a recycled row reuses them.
     */
    public final class ViewHolder {
        public ImageView     pointImageView;
        public IcyclingTextView dateTextView;
        public IcyclingTextView textView;
        public LinearLayout   topLine;
        public LinearLayout   bottomLine;
        public LinearLayout   cellBodyLinearLayout;
        public LinearLayout   pointTopLine;
        public LinearLayout   pointBottomLine;
    }

    /**
     * Adapter over the enclosing fragment's mRoutesList with no copy of its own, so getCount and
     * getView reflect the latest initData.
     */
    public class RecordAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public RecordAdapter( Context context ) {
            mInflater = LayoutInflater.from( context );
        }

        @Override
        public int getCount() {
            return mRoutesList.size();
        }

        @Override
        public Object getItem( int arg0 ) {
            return null;
        }

        @Override
        public long getItemId( int arg0 ) {
            return 0;
        }

        @Override
        public View getView( final int position, View convertView, ViewGroup parent ) {
            ViewHolder holder = null;
            // A null convertView means there is no row to recycle: inflate one, look up its
            // children once and keep them in the tag. Otherwise the holder is taken back from the
            // tag.
            if ( convertView == null ) {
                holder = new ViewHolder();
                convertView = mInflater.inflate( R.layout.list_view_cell_home_record, null );
                holder.pointImageView = (ImageView) convertView.findViewById( R.id.iv_home_record_list_cell_point );
                holder.textView = (IcyclingTextView) convertView.findViewById( R.id.tv_home_record_list_cell_text );
                holder.dateTextView = (IcyclingTextView) convertView.findViewById( R.id.tv_home_record_list_cell_date );
                holder.topLine = (LinearLayout) convertView.findViewById( R.id.ll_home_record_list_cell_line_top );
                holder.bottomLine = (LinearLayout) convertView.findViewById( R.id.ll_home_record_list_cell_line_bottom );
                holder.pointTopLine = (LinearLayout) convertView.findViewById( R.id.ll_home_record_list_cell_vertical_top );
                holder.pointBottomLine = (LinearLayout) convertView.findViewById( R.id.ll_home_record_list_cell_line_bottom );
                holder.cellBodyLinearLayout = (LinearLayout) convertView.findViewById( R.id.ll_home_record_list_cell );
                convertView.setTag( holder );
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The listener is set on every bind, not just on inflate, because a recycled row now
            // shows a different position and must not keep the old captured one.
            holder.cellBodyLinearLayout.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    // The route is read from the shared list at click time, then sent as a
                    // Serializable extra to FinishActivity with a bottom-to-top transition.
                    Route route = mRoutesList.get( position );
                    if ( route != null ) {
                        Intent intent = new Intent( getActivity(), FinishActivity.class );
                        Bundle bundle = new Bundle();
                        bundle.putSerializable( FinishActivity.ROUTE, route );
                        intent.putExtras( bundle );
                        startActivity( intent );
                        getActivity().overridePendingTransition( R.anim.in_bottom_to_top, R.anim.out_bottom_to_top );
                    }
                }
            } );

            // Only the last row shows the bottom line; with 3 routes, only position 2 does. Rows
            // are reused, so the line must also be hidden explicitly on every other row.
            if ( position == mRoutesList.size() - 1 ) {
                holder.bottomLine.setVisibility( View.VISIBLE );
            } else {
                holder.bottomLine.setVisibility( View.GONE );
            }

            Route route = mRoutesList.get( position );

            String date = route.getCreatedTime();
            holder.dateTextView.setText( StrUtils.getMonthAndDay( date ) );

            // record_text takes the formatted distance first and then the hours-and-minutes
            // string.
            String textFormat = getActivity().getResources().getString( R.string.record_text );
            holder.textView.setText( String.format( textFormat, StrUtils.doubleToString3( route.getTotalDistance() ),
                StrUtils.timeToHourAndMinutes( route.getTotalTime() ) ) );

            // The row's marker image is chosen by ImageUtils from the route's total distance.
            holder.pointImageView.setImageBitmap( ImageUtils.getRecordPoint( route.getTotalDistance() ) );

            return convertView;
        }
    }

}
