/*
 * Builds the settings tab's view and routes taps on its four entries: three open another screen
 * with an explicit Intent, and the fourth shows a record-clearing dialog over the hosting
 * activity. The inflated view is cached in a field, so the listener is wired once per fragment
 * instance and later calls of onCreateView return the same view.
 */
package com.briralix.icycling.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briralix.icycling.R;
import com.briralix.icycling.activity.AboutActivity;
import com.briralix.icycling.activity.MoreAppActivity;
import com.briralix.icycling.activity.OfflineMapActivity;
import com.briralix.icycling.dialog.DeleteRecordDialog;

/**
 * The settings tab: the way into offline maps, clearing all records, more apps and about.
 */
public class SettingFragment extends Fragment {

    /**
     * Built on the first onCreateView and kept for the fragment's life; null means it has not been
     * built yet.
     */
    private View mMainView = null;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // The view is built once and kept, as in the other two tabs.
        if ( mMainView == null ) {
            mMainView = inflater.inflate( R.layout.fragment_home_setting, container, false );
            initView( mMainView );
        }

        // A cached view may still be attached to the container it was returned to before, and a
        // view can have only one parent, so it is detached first or adding it again would throw.
        ViewGroup parent = (ViewGroup) mMainView.getParent();
        if ( parent != null ) {
            parent.removeView( mMainView );
        }
        return mMainView;
    }

    private void initView( View view ) {
        // One listener serves all four entries and branches on the clicked view's id; an id not
        // listed does nothing.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                if ( v.getId() == R.id.tv_setting_offline_map ) {
                    startActivity( new Intent( getActivity(), OfflineMapActivity.class ) );
                } else if ( v.getId() == R.id.tv_setting_clear_record ) {
                    new DeleteRecordDialog( getActivity(), R.style.noTitleDialog ).show();
                } else if ( v.getId() == R.id.tv_setting_more_app ) {
                    startActivity( new Intent( getActivity(), MoreAppActivity.class ) );
                } else if ( v.getId() == R.id.tv_setting_about ) {
                    startActivity( new Intent( getActivity(), AboutActivity.class ) );
                }
            }
        };
        view.findViewById( R.id.tv_setting_offline_map ).setOnClickListener( onClickListener );
        view.findViewById( R.id.tv_setting_clear_record ).setOnClickListener( onClickListener );
        view.findViewById( R.id.tv_setting_more_app ).setOnClickListener( onClickListener );
        view.findViewById( R.id.tv_setting_about ).setOnClickListener( onClickListener );
    }
}
