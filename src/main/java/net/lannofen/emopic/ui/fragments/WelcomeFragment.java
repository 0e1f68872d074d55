/*
 * Shows the welcome screen to users who are not signed in, with login and sign-up popups, and
 * hands off to the profile page once a non-anonymous user exists. onStart either forwards straight
 * to the profile or wires the two buttons, builds both popups once, and starts fetching a random
 * cover and a random avatar from the cloud Cover and Avatar tables. Each fetch first counts its
 * table and caches the count in a field, then skips to a random row and loads that row's image
 * through Fresco. Registering attaches the last fetched avatar to the new user, signs up and then
 * logs in. Both flows dismiss their popup and open the profile on success.
 */
package net.lannofen.emopic.ui.fragments;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.SignUpCallback;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import net.lannofen.emopic.MainActivity;
import net.lannofen.emopic.R;

@SuppressWarnings("deprecation")
public class WelcomeFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Popup content views, kept so their input fields and image views can be read and updated
	 * after the popups are built.
	 */
	private View mLoginView;
	private View mRegisterView;

	/**
	 * Both popups are created together in initPopup and reused; every method that shows or
	 * dismisses them assumes initUI has already run.
	 */
	private PopupWindow mPopupLogin;
	private PopupWindow mPopupRegister;

	/**
	 * Cached row counts of the Cover and Avatar tables; zero or less means the count is not known
	 * yet, so the next fetch counts again before picking a row.
	 */
	private int mCoverCount = 0;
	private int mAvatarCount = 0;
	/**
	 * Avatar row last shown in the register popup, stored on the new user at sign-up; null until
	 * an avatar fetch succeeds.
	 */
	private AVObject mCurrentAvatar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Inflated without attaching, since the fragment manager adds the returned view to
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_welcome, container,
				false);
		return rootView;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// An anonymous current user counts as not signed in, so that user still sees the welcome
		// page.
		AVUser currentUser = AVUser.getCurrentUser();
		if (null != currentUser && !currentUser.isAnonymous())
		{
			goProfilePage();
		}
		else
		{
			initUI();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Resets the shared action bar by dropping menu items and tabs left by other fragments and
		// showing a plain title bar. The cast requires the host activity to be MainActivity.
		menu.clear();
		MainActivity activity = (MainActivity) getActivity();
		android.support.v7.app.ActionBar actionBar = activity
				.getSupportActionBar();
		actionBar.removeAllTabs();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		activity.setTitle("魔片");
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Needs the inflated root view, so this runs from onStart rather than onCreateView; both popups
	 * are built on the first call only, so one still shown stays the one that cancel and success
	 * dismiss.
	 */
	private void initUI()
	{
		initButtons();
		if (null == mPopupLogin) initPopup();
		getCoverCount();
		getAvatarCount();
	}

	private void initButtons()
	{
		View signin = getView().findViewById(R.id.signin);
		signin.setOnClickListener(this);
		View signup = getView().findViewById(R.id.signup);
		signup.setOnClickListener(this);
	}

	private void initPopup()
	{
		// Inflated with no parent, so the popup's MATCH_PARENT size decides its extent, not the
		// layout's root params. The final true in the PopupWindow constructor makes the popup
		// focusable, so its EditTexts can take typing.
		mLoginView = getActivity().getLayoutInflater().inflate(
				R.layout.popup_login, null);
		mLoginView.setFocusable(true);
		mLoginView.setFocusableInTouchMode(true);
		mLoginView.findViewById(R.id.login_ok).setOnClickListener(this);
		mLoginView.findViewById(R.id.login_cancel).setOnClickListener(this);
		mPopupLogin = new PopupWindow(mLoginView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		mPopupLogin.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
		mPopupLogin.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mPopupLogin.setBackgroundDrawable(new BitmapDrawable());

		mRegisterView = getActivity().getLayoutInflater().inflate(
				R.layout.popup_register, null);
		mRegisterView.setFocusable(true);
		mRegisterView.setFocusableInTouchMode(true);
		mRegisterView.findViewById(R.id.register_ok).setOnClickListener(this);
		mRegisterView.findViewById(R.id.register_cancel).setOnClickListener(
				this);
		mPopupRegister = new PopupWindow(mRegisterView,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		mPopupRegister.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
		mPopupRegister
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mPopupRegister.setBackgroundDrawable(new BitmapDrawable());
	}

	private void getCoverCount()
	{
		// Counts first only when the count is unknown. For example, with 7 covers counted earlier,
		// a later call goes straight to picking a row in 0..6.
		if (mCoverCount <= 0)
		{
			AVQuery<AVObject> query = new AVQuery<AVObject>("Cover");
			query.countInBackground(new CountCallback()
			{
				@Override
				public void done(int count, AVException e)
				{
					// Stored as given even when e is set; if that leaves the count at zero or
					// less, the next getCoverCount call counts again.
					mCoverCount = count;
					randomCoverImage();
				}
			});
		}
		else
		{
			randomCoverImage();
		}
	}

	private void randomCoverImage()
	{
		AVQuery<AVObject> query = new AVQuery<AVObject>("Cover");
		// Math.random() is in [0,1), so the index stays below the count: with 7 covers, 0.95 * 7 =
		// 6.65 truncates to 6, the last row. A count of zero gives index 0.
		int cover_index = (int) (Math.random() * mCoverCount);
		query.setSkip(cover_index);
		query.setLimit(1);
		// Fetches the Cover's icon pointer in the same query, so its file URL can be read without
		// a second request.
		query.include("icon");
		query.getFirstInBackground(new GetCallback<AVObject>()
		{
			@Override
			public void done(AVObject cover, AVException e)
			{
				// The welcome page may be gone by the time the answer comes.
				if (null == getView()) return;
				if (null != cover && null == e)
				{
					// Requires the cover row to hold an icon object whose file field is set.
					String cover_url = cover.getAVObject("icon")
							.getAVFile("file").getUrl();
					DraweeController controller = Fresco
							.newDraweeControllerBuilder()
							.setUri(Uri.parse(cover_url)).setAutoPlayAnimations(true).build();
					SimpleDraweeView login_cover = (SimpleDraweeView) mLoginView
							.findViewById(R.id.login_cover);
					login_cover.setController(controller);
					
					// A second controller is built so each DraweeView has its own; the same URL
					// feeds the login popup and the welcome page.
					DraweeController controller2 = Fresco
							.newDraweeControllerBuilder()
							.setUri(Uri.parse(cover_url)).setAutoPlayAnimations(true).build();
					SimpleDraweeView welcome_cover = (SimpleDraweeView) getView().findViewById(R.id.gif_welcome_view);
					welcome_cover.setController(controller2);
				}
				else if (null == e && mCoverCount > 0)
				{
					// An empty result while covers were counted goes back through the count step
					// and retries; a failed query or an empty Cover table stops here.
					getCoverCount();
				}
			}
		});
	}

	private void getAvatarCount()
	{
		if (mAvatarCount <= 0)
		{
			AVQuery<AVObject> query = new AVQuery<AVObject>("Avatar");
			query.countInBackground(new CountCallback()
			{
				@Override
				public void done(int count, AVException e)
				{
					mAvatarCount = count;
					randomAvatarImage();
				}
			});
		}
		else
		{
			randomAvatarImage();
		}
	}

	private void randomAvatarImage()
	{
		AVQuery<AVObject> query = new AVQuery<AVObject>("Avatar");
		// Same random-row pick as randomCoverImage, over the Avatar table.
		int avatar_index = (int) (Math.random() * mAvatarCount);
		query.setSkip(avatar_index);
		query.setLimit(1);
		// Loads the avatar's file field together with the row.
		query.include("file");
		query.getFirstInBackground(new GetCallback<AVObject>()
		{
			@Override
			public void done(AVObject avatar, AVException e)
			{
				// A failed or empty avatar fetch is not retried and mCurrentAvatar keeps its
				// previous value, which may be null.
				if (null != avatar && null == e)
				{
					mCurrentAvatar = avatar;
					String avatar_url = avatar.getAVFile("file").getUrl();
					DraweeController controller = Fresco
							.newDraweeControllerBuilder()
							.setUri(Uri.parse(avatar_url)).setAutoPlayAnimations(true).build();
					// Writes only to the register popup's view, which the fragment holds as a
					// field apart from its own root view.
					SimpleDraweeView register_avatar = (SimpleDraweeView) mRegisterView
							.findViewById(R.id.register_avatar);
					register_avatar.setController(controller);
				}
			}
		});
	}

	private void doLogin()
	{
		EditText edit_email = (EditText) mLoginView
				.findViewById(R.id.login_email);
		EditText edit_password = (EditText) mLoginView
				.findViewById(R.id.login_password);
		// Fields are read as entered; only empty input is rejected before the network call, and
		// the email is passed as the username.
		final String email = edit_email.getText().toString();
		final String password = edit_password.getText().toString();
		if (email.length() > 0 && password.length() > 0)
		{
			AVUser.logInInBackground(email, password, new LogInCallback<AVUser>()
			{
				@Override
				public void done(AVUser user, AVException e)
				{
					if (e == null && user != null)
					{
						// The popup is a separate window from the fragment's views, so it is
						// dismissed before switching to the profile page.
						dismissLoginPopup();
						goProfilePage();
					}
					else
					{
						Toast.makeText(getActivity().getApplicationContext(),
								"登陆失败，请确认账号密码", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		else
		{
			Toast.makeText(getActivity().getApplicationContext(),
					"请正确输入邮箱和密码", Toast.LENGTH_SHORT).show();
		}
	}

	private void doRegister()
	{
		EditText edit_email = (EditText) mRegisterView
				.findViewById(R.id.register_email);
		EditText edit_password = (EditText) mRegisterView
				.findViewById(R.id.register_password);
		final String email = edit_email.getText().toString();
		final String password = edit_password.getText().toString();
		if (email.length() > 0 && password.length() > 0)
		{
			// The email doubles as the username, so the login after sign-up uses the same email
			// string.
			AVUser user = new AVUser();
			user.setUsername(email);
			user.setPassword(password);
			user.setEmail(email);
			user.put("avatar", mCurrentAvatar); // random Avatar.

			// A successful sign-up is followed by an explicit login with the same credentials, and
			// only that login's success closes the popup and opens the profile. Both failure paths
			// show the same message. If no avatar fetch has succeeded yet, mCurrentAvatar is null
			// when put on the user.
			user.signUpInBackground(new SignUpCallback()
			{
				@Override
				public void done(AVException e)
				{
					if (e == null)
					{
						AVUser.logInInBackground(email, password,
								new LogInCallback<AVUser>()
								{
									@Override
									public void done(AVUser user, AVException e)
									{
										if (null != user && null == e)
										{
											dismissRegisterPopup();
											goProfilePage();
										}
										else
										{
											Toast.makeText(
													getActivity()
															.getApplicationContext(),
													"注册失败，该用户名已被占用",
													Toast.LENGTH_SHORT).show();
										}
									}
								});
					}
					else
					{
						Toast.makeText(getActivity().getApplicationContext(),
								"注册失败，该用户名已被占用", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		else
		{
			Toast.makeText(getActivity().getApplicationContext(),
					"请正确输入邮箱和密码", Toast.LENGTH_SHORT).show();
		}
	}

	private void goProfilePage()
	{
		// Navigation is delegated to the activity's mUserFragment field; the cast requires
		// MainActivity as the host.
		MainActivity activity = (MainActivity) getActivity();
		activity.mUserFragment.goProfilePage();
	}

	private void showLoginPopup()
	{
		// Anchored to the activity's welcome_fragment view and centered; the offsets are zero
		// because the popup fills its parent.
		mPopupLogin.showAtLocation(
				(View) getActivity().findViewById(R.id.welcome_fragment),
				Gravity.CENTER, 0, 0);
		EditText edit_email = (EditText) mLoginView
				.findViewById(R.id.login_email);
		// The email field takes focus, so typing starts there.
		edit_email.setFocusable(true);
		edit_email.setFocusableInTouchMode(true);
		edit_email.requestFocus();
		EditText edit_password = (EditText) mLoginView
				.findViewById(R.id.login_password);
		edit_password.setFocusable(true);
		edit_password.setFocusableInTouchMode(true);
		// Each opening picks a fresh random cover, reusing the cached count.
		getCoverCount();
	}

	private void showRegisterPopup()
	{
		mPopupRegister.showAtLocation(
				(View) getActivity().findViewById(R.id.welcome_fragment),
				Gravity.CENTER, 0, 0);
		EditText edit_email = (EditText) mRegisterView
				.findViewById(R.id.register_email);
		edit_email.setFocusable(true);
		edit_email.setFocusableInTouchMode(true);
		edit_email.requestFocus();
		EditText edit_password = (EditText) mRegisterView
				.findViewById(R.id.register_password);
		edit_password.setFocusable(true);
		edit_password.setFocusableInTouchMode(true);
		// Each opening picks a fresh random avatar, which replaces mCurrentAvatar for the next
		// sign-up.
		getAvatarCount();
	}

	private void dismissLoginPopup()
	{
		// The isShowing check makes a cancel or a late success callback on a closed popup do
		// nothing.
		if (mPopupLogin.isShowing())
		{
			mPopupLogin.dismiss();
		}
	}

	private void dismissRegisterPopup()
	{
		if (mPopupRegister.isShowing())
		{
			mPopupRegister.dismiss();
		}
	}

	@Override
	public void onClick(View view)
	{
		// One listener serves the two welcome buttons and the four popup buttons, told apart by
		// view id; other ids are ignored.
		switch (view.getId())
		{
			case R.id.signin:
				showLoginPopup();
				break;
			case R.id.signup:
				showRegisterPopup();
				break;
			case R.id.login_cancel:
				dismissLoginPopup();
				break;
			case R.id.login_ok:
				doLogin();
				break;
			case R.id.register_cancel:
				dismissRegisterPopup();
				break;
			case R.id.register_ok:
				doRegister();
				break;
			default:
				break;
		}
	}
}
