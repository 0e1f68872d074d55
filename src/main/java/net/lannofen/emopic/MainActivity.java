/*
 * Main screen: onCreate sets up Fresco with a shared pipeline config, the local database, the
 * WeChat API and the cloud backend, then sets the layout. The tabs are built later by initUI,
 * called from the backend's user refresh or login callback, so mTabHost and mTabAdapter stay null
 * until that callback fires. Back presses go first to the fragment last registered through
 * setSelectedFragment, then to the fragment back stack, and only then to the activity.
 */
package net.lannofen.emopic;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.avos.avoscloud.AVAnonymousUtils;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.RefreshCallback;
import com.avos.avoscloud.SaveCallback;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.tencent.mm.sdk.openapi.IWXAPI;

import net.lannofen.emopic.adapter.MainTabAdapter;
import net.lannofen.emopic.ui.fragments.BackHandledFragment;
import net.lannofen.emopic.ui.fragments.BackHandledInterface;
import net.lannofen.emopic.ui.fragments.MessageFragment;
import net.lannofen.emopic.ui.fragments.ProfileFragment;
import net.lannofen.emopic.ui.fragments.TabFragment;
import net.lannofen.emopic.ui.fragments.UserFragment;
import net.lannofen.emopic.utils.DataEngine;
import net.lannofen.emopic.utils.FrescoConfigConstants;
import net.lannofen.emopic.utils.OpenAPIHelper;

public class MainActivity extends ActionBarActivity implements BackHandledInterface {

	private TabHost mTabHost;

	private MainTabAdapter mTabAdapter;

	private TabWidget mTabWidget;

	private ViewPager mViewPager;

	private IWXAPI weixinAPI = null;
	
	public ProfileFragment mProfileFragment;
	
	public UserFragment mUserFragment;
	
	/**
	 * Fragment that gets the first chance at back presses; null until a fragment registers.
	 */
	private BackHandledFragment mBackHandledFragment;

	private String AVOS_AppID = "YOUR_AVOS_APP_ID";

	private String AVOS_AppKey = "YOUR_AVOS_APP_KEY";
	

    @Override  
    public void setSupportProgressBarIndeterminate(boolean indeterminate) {  
    	super.setSupportProgressBarIndeterminate(indeterminate);  
    } 

	@Override
	public void setSelectedFragment(BackHandledFragment selectedFragment) {
		// A later registration replaces the earlier one; only one fragment is asked at a time.
		this.mBackHandledFragment = selectedFragment;
	}
	
	@Override
	public void onBackPressed() {
		// A true result from the fragment means it consumed the press, and nothing else happens.
		if(mBackHandledFragment == null || !mBackHandledFragment.onBackPressed()){
			// With an empty back stack the activity's default handling runs; otherwise only the
			// top fragment transaction is popped.
			if(getSupportFragmentManager().getBackStackEntryCount() == 0){
				super.onBackPressed();
			}else{
				getSupportFragmentManager().popBackStack();
			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// FrescoConfigConstants gets the resources before its pipeline config is requested, and
		// Fresco is initialized before setContentView inflates any layout.
		FrescoConfigConstants.init(getResources());
        ImagePipelineConfig pipelineConfig = FrescoConfigConstants.getImagePipelineConfig(this);      
        Fresco.initialize(
                this,
                pipelineConfig
        );
        
		DataEngine.getInstance().InitDatabase(getApplicationContext());

		initWeixin();

		// The tabs are built by initUI() once the user login/refresh completes
		initAVOS();
		
		// The layout is set here, synchronously, before the asynchronous login or refresh callback
		// runs initUI and looks up its views.
		setContentView(R.layout.activity_main);
	}

	/**
	 * Wires the tab host, tab strip and pager together through MainTabAdapter; the three tabs are
	 * added in order, so their indexes are 0, 1 and 2.
	 */
	public void initUI() {
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// A TabHost found by id needs setup() before any tab is added.
		mTabHost.setup();
		mTabWidget = (TabWidget) findViewById(android.R.id.tabs);

		mViewPager = (ViewPager) findViewById(R.id.main_view_pager);
		// An offscreen limit of 3 keeps every page alive: with three tabs, no page is more than 2
		// away from the current one.
		mViewPager.setOffscreenPageLimit(3);
		mTabAdapter = new MainTabAdapter(this, mTabHost, mViewPager);

		addTabItem(TabFragment.class, "广场", R.drawable.tab_icon_glass);
		addTabItem(UserFragment.class, "我", R.drawable.tab_icon_profile);
		addTabItem(MessageFragment.class, "消息中心", R.drawable.tab_icon_message);
	}

	/**
	 * Builds a custom indicator with the title and icon and registers the tab with the adapter;
	 * the title also serves as the tab's tag.
	 */
	private void addTabItem(Class<? extends Fragment> fragment, String title, int image_id) {
		TabHost.TabSpec spec;
		spec = mTabHost.newTabSpec(title);

		final View tabIndicator = LayoutInflater.from(getApplicationContext()).inflate(R.layout.custom_tab_view,
				mTabWidget, false);
		final TextView tabTitle = (TextView) tabIndicator.findViewById(R.id.tabsText);
		final ImageView imageTitle = (ImageView) tabIndicator.findViewById(R.id.tabsImage);
		tabTitle.setText(title);
		imageTitle.setImageResource(image_id);

		spec.setIndicator(tabIndicator);
		mTabAdapter.addTab(spec, fragment, null);

		// This check runs after each tab is added, and TabHost ignores out-of-range indexes. For
		// example, a tabIndex of 2 is skipped after the first and second tabs and applied after
		// the third. An index of 0 or a missing extra changes nothing, since the first tab is
		// already current.
		if (getIntent().getExtras() != null && getIntent().getExtras().getInt("tabIndex") > 0) {
			mTabHost.setCurrentTab(getIntent().getExtras().getInt("tabIndex"));
		}
	}

	private void initWeixin() {
		weixinAPI = OpenAPIHelper.getWeixinApiInstance(getApplicationContext());
	}

	private void initAVOS() {
		// Initialization comes first because the installation and user calls below depend on it.
		AVOSCloud.initialize(getApplicationContext(), AVOS_AppID, AVOS_AppKey);

		// When the first save finishes, with or without an error, the installation is saved once
		// more without a callback.
		AVInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {

			@Override
			public void done(AVException arg0) {
				AVInstallation.getCurrentInstallation().saveInBackground();
			}

		});

		AVUser currentUser = AVUser.getCurrentUser();
		// A signed-in, non-anonymous user is refreshed from the server. Otherwise, including when
		// the stored user is anonymous, a new anonymous login is made. Both callbacks call initUI
		// whatever the error, so the tabs are built even when the request fails.
		if (currentUser != null && currentUser.isAnonymous() == false) {
			currentUser.refreshInBackground(new RefreshCallback<AVObject>() {
				@Override
				public void done(AVObject arg0, AVException arg1) {
					initUI();
				}

			});

		} else {

			AVAnonymousUtils.logIn(new LogInCallback<AVUser>() {

				@Override
				public void done(AVUser arg0, AVException exception) {
					initUI();
				}
			});
		}
	}

}
