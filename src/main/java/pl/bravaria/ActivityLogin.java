/*
 * Runs the sign-in screen, which offers three ways in: email registration, a sign-in link opened
 * from an email, and Facebook login. A stored session token skips the screen and opens
 * ActivityMain, once storage permissions are held. register and session post JSON through
 * ApiReference, and the answers come back through the delegate callbacks. Those callbacks tell the
 * two requests apart by comparing the reference they receive with the arRegister and arSession
 * fields. The photo chooser, onActivityResult and register share the outputFile and outputFileUri
 * fields: the chooser or the result handler fills them, and register reads them to attach an
 * avatar. The static register_token keeps the same link token from being posted twice.
 */
package pl.bravaria;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.bravaria.adapters.AdapterHow;
import pl.bravaria.core.CircleImageView;
import pl.bravaria.core.Database;

public class ActivityLogin extends Activity implements ApiReferenceDelegate {
	
	/**
	 * onActivityResult handles these two request codes. Every result is also forwarded to the
	 * Facebook callbackManager, so they must not collide with the codes that SDK uses.
	 */
	public static final int SELECT_PHOTO = 100;
	public static final int TAKE_PHOTO = 200;
	/**
	 * onCreate and showPerm both request permissions with this code, and
	 * onRequestPermissionsResult reacts only to it.
	 */
	private static final int PERMISSION_REQUEST_CODE = 123;
	
	/**
	 * This is static, so it outlives a single activity instance. checkForRegistrationEmail
	 * compares each incoming link token with it: a new token is stored and posted to sessions,
	 * while a repeated one only reveals the splash menu.
	 */
	static public String register_token = "";
	
	CallbackManager callbackManager;
	LoginManager loginManager;
	
	LinearLayout register_form;
	RelativeLayout button_facebook;
	RelativeLayout button_email;
	RelativeLayout form_container;
	RelativeLayout splash_menu;
	EditText name;
	EditText email;
	Button register;
	CircleImageView avatar;
	Intent activityIntent = null;
	RelativeLayout loader;
	LinearLayout l_logo;
	LinearLayout l_buttons;
	LinearLayout check_email;
	Animation animSlideOut;
	Animation animSlideIn;
	Animation animTranslate;
	Animation animFadein;
	ImageView back;
	TextView try_again;
	TextView terms;
	TextView terms2;
	TextView why;
	TextView tryit;

	/**
	 * This is the file path of the chosen avatar, used only to read its EXIF orientation. The
	 * empty string means no avatar was chosen, and in that case register sends none.
	 */
	private String outputFile = "";
	/**
	 * The avatar image is decoded from this URI through the content resolver. It is set before the
	 * camera starts (TAKE_PHOTO) or from the gallery result (SELECT_PHOTO), and clearForm resets
	 * it to null.
	 */
	private Uri outputFileUri = null;
	
	/**
	 * These are replaced on each call to register or session. A late answer from an older
	 * reference matches neither field, so onJsonReturn ignores it.
	 */
	ApiReference arRegister;
	ApiReference arSession;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		// The SDK must be initialised before the CallbackManager is created and before loginFb
		// uses LoginManager.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		setContentView(R.layout.activity_login);
		tryit = (TextView) findViewById(R.id.login_try);
		button_facebook = (RelativeLayout) findViewById(R.id.login_b_facebook);
		button_email = (RelativeLayout) findViewById(R.id.login_b_email);
		form_container = (RelativeLayout) findViewById(R.id.login_form);
		splash_menu = (RelativeLayout) findViewById(R.id.login_splash_menu);
		l_logo = (LinearLayout) findViewById(R.id.login_logo);
		l_buttons = (LinearLayout) findViewById(R.id.login_buttons);
		back = (ImageView) findViewById(R.id.login_back);
		try_again = (TextView) findViewById(R.id.login_try_again);
		terms = (TextView) findViewById(R.id.login_terms);
		terms2 = (TextView) findViewById(R.id.login_register_terms);
		why = (TextView) findViewById(R.id.login_why);
		name = (EditText) findViewById(R.id.login_name);
		email = (EditText) findViewById(R.id.login_email);
		register = (Button) findViewById(R.id.login_register);
		avatar = (CircleImageView) findViewById(R.id.login_avatar);
		check_email = (LinearLayout) findViewById(R.id.login_form_check_email);
		register_form = (LinearLayout) findViewById(R.id.login_register_form);
		loader = (RelativeLayout) findViewById(R.id.loader);
		// All three panels start hidden. The splash menu is revealed later by the link check, by
		// the first-launch dialog's dismiss listener, or by an API error.
		loader.setVisibility(View.GONE);
		form_container.setVisibility(View.GONE);
		splash_menu.setVisibility(View.GONE);
		animSlideOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out);
		animSlideIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in);
		animTranslate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate);
		animFadein = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
		animSlideOut.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			// Hiding the container when the slide-out ends keeps the form from staying on screen
			// after the animation. Both the back arrow and the back key start this animation.
			@Override
			public void onAnimationEnd(Animation animation) {
				form_container.setVisibility(View.GONE);
			}
		});
		String token = Database.getInstance(getApplicationContext()).getToken();

		// A non-empty stored token means the user is already signed in. The token is published to
		// ActivityMain.TOKEN, and the user goes straight to the main screen if storage permission
		// is held; otherwise the permission dialog is shown.
		if (token.equals("")==false) {
			ActivityMain.TOKEN = token;

            if (checkPermission()) {
            	Intent i = new Intent(this, ActivityMain.class);
            	startActivity(i);
            	finish();
            } else {
            	showPerm();
            }

		} else {

            // The link and first-launch checks run only on a fresh start, not when the activity is
            // recreated from saved state.
            if (savedInstanceState == null) {
                activityIntent = getIntent();
                checkForRegistrationEmail(activityIntent);

                // The first-launch flag is still "-" while checkForRegistrationEmail runs, so that
                // method leaves the splash menu to the how-to dialog. The flag is stored only
                // afterwards. Storing it first would make both code paths reveal and animate the
                // menu.
                if (Database.getInstance(getApplicationContext()).getFirstLaunch().equals("-")) {
                    showHow();
                    Database.getInstance(getApplicationContext()).setFirstLaunch();
                }
            }
            
		}
		
		why.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The title and the message go into one dialog text, separated by a blank line.
				String m = getResources().getString(R.string.login_mail_info_alert_title);
				m += "\n\n"+getResources().getString(R.string.login_mail_info_alert_message);
				showDialog(m);
			}
		});
		
		
		try_again.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This resends the registration with whatever is still in the name and email
				// fields, without running checkRegisterForm again.
				register();
			}
		});
		
		terms2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTerms();
			}
		});
		
		terms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTerms();
			}
		});
		
		avatar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAvatarChooser();
			}
		});
		
		// This skips sign-in altogether and opens the main screen without a token, as long as
		// storage permission is held.
		tryit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
        		if (checkPermission()) {
	    	    	Intent i = new Intent(ActivityLogin.this, ActivityMain.class);
	    			startActivity(i);
	    			finish();
        		} else {
        			showPerm();
        		}
			}
		});
	
		
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				form_container.startAnimation(animSlideOut);
			}
		});
		
		button_facebook.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loginFb();
			}
		});
		
		button_email.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The email button always reopens the registration form rather than the
				// check-email view. clearForm wipes the fields left from any earlier attempt and
				// the avatar chosen then.
				check_email.setVisibility(View.GONE);
				register_form.setVisibility(View.VISIBLE);
				form_container.setVisibility(View.VISIBLE);
				form_container.startAnimation(animSlideIn);
				clearForm();
			}
		});
		
		register.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				View view = ActivityLogin.this.getCurrentFocus();
				// getCurrentFocus can be null when no view has focus, so the keyboard is hidden
				// only when a focused view exists.
				if (view != null) {  
				    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				
				if (checkRegisterForm()) {
					register();
				}
			}
		});

        // Request perm
        if (!checkPermission()) {
            // The answer arrives in onRequestPermissionsResult, which shows showPerm again if the
            // permissions are still missing.
            ActivityCompat.requestPermissions(ActivityLogin.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
	}
	
	/**
	 * Shows a permission dialog with two buttons. popraw asks for the permissions again, and
	 * zamknij closes the whole activity. The request is made only on API 23 and later, where
	 * runtime permission prompts exist.
	 */
	public void showPerm() {
		
		final Dialog d = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		d.setContentView(R.layout.dialog_perm);		
		Button popraw = (Button) d.findViewById(R.id.dialog_logout_y);
		Button zamknij = (Button) d.findViewById(R.id.dialog_logout_n);

		popraw.setOnClickListener(new View.OnClickListener() {

		 	@Override
		 	public void onClick(View v) {
		 		d.dismiss();
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                    ActivityCompat.requestPermissions(ActivityLogin.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                }
			}
		 });

		zamknij.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				d.dismiss();
				finish();
			}
		});

		d.show();

	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
    /**
     * Returns true below API 23, where permissions are granted at install time. From API 23 on,
     * PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1. So one grant and one denial sum to -1,
     * which differs from 0, and the method returns false.
     */
    private boolean checkPermission() {
        boolean b = true;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
	       	int isWrite = ContextCompat.checkSelfPermission(ActivityLogin.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int isRead = PackageManager.PERMISSION_GRANTED;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				isRead = ContextCompat.checkSelfPermission(ActivityLogin.this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
			}

	       	if ((isWrite+isRead)!=(PackageManager.PERMISSION_GRANTED+PackageManager.PERMISSION_GRANTED)) {
				b = false;
	       	}
        }
       	return b;
    }
	
	/**
	 * Handles a VIEW intent with data by treating the URI path, minus its leading slash, as a
	 * one-time login password. For example, the path "/abc123" yields "abc123", while the path "/"
	 * has length 1 and stays as it is. For any other intent, such as a plain launch, it reveals
	 * and animates the splash menu, unless the first launch is still pending.
	 */
	public void checkForRegistrationEmail(Intent intent) {
		Uri data = intent.getData();
		
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null) {
			String t = data.getPath();
			if (t.length() > 1) {
				t = t.substring(1, t.length());
			}
			if (register_token.equals(t) == false) {
				register_token = t;
				session(t, "");
			} else {
				splash_menu.setVisibility(View.VISIBLE);
			}
			
		} else { 
			if (Database.getInstance(getApplicationContext()).getFirstLaunch().equals("-") == false) {
				splash_menu.setVisibility(View.VISIBLE);
				// The logo starts moving after 500 ms, and the buttons fade in 200 ms after that.
				animTranslate.setStartOffset(500);
				animFadein.setStartOffset(700);
				l_buttons.startAnimation(animFadein);
				l_logo.startAnimation(animTranslate);
				
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A link that arrives while this activity already exists goes through the same check. The
		// new intent is passed in directly, because getIntent is not updated here.
		checkForRegistrationEmail(intent);
	}
	
	/**
	 * Registers the callback on the shared LoginManager with this screen's callbackManager, then
	 * starts the login. The result reaches that callback only because onActivityResult forwards
	 * every result. If any requested permission, such as email, was just denied, a retry alert
	 * appears. Otherwise the access token string is sent to session as fb_token. Cancel and error
	 * leave the screen unchanged.
	 */
	public void loginFb() {
		
		loginManager = LoginManager.getInstance();

		loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				Set<String> denied = loginResult.getRecentlyDeniedPermissions();
				if (denied.size() > 0) {
					showFacebookAlert();
				} else {
					AccessToken token = loginResult.getAccessToken();
					String t = token.getToken();
					session("", t);
				}
			}
			
			@Override
			public void onCancel() {
				
			}
			
			@Override
			public void onError(FacebookException error) {

			}
		});

		List<String> permissions = Arrays.asList("public_profile", "email");
		loginManager.logInWithReadPermissions(this, permissions);
	}
	
	/**
	 * Builds {"user":{"name","email"}} from the form. It adds "avatar" as a PNG data URI in Base64
	 * only when an avatar file was chosen and makeAvatar could decode it. A JSONException only
	 * prints a stack trace, and no request or loader follows.
	 */
	public void register() {

		try {
			JSONObject params = new JSONObject();
			JSONObject u = new JSONObject();
			u.put("name", name.getText().toString());
			u.put("email", email.getText().toString());
			if (outputFile.equals("")==false) {
				Bitmap bitmap = makeAvatar(outputFile, outputFileUri);
				if (bitmap != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 70, baos);
					byte[] byteArrayImage = baos.toByteArray(); 
					String imageEncoded = Base64.encodeToString(byteArrayImage,Base64.DEFAULT);
					u.put("avatar", "data:image/png;base64,"+imageEncoded);
				}
			}
			
			params.put("user", u);
			arRegister = new ApiReference(ActivityLogin.this);
			arRegister.postREST(ActivityLogin.this,ActivityMain.API_URL+"registrations", params);
			// The loader stays visible until resultRegister accepts an "ok" answer or onJsonError
			// hides it.
			loader.setVisibility(View.VISIBLE);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
	}
	
	/**
	 * Shows a dialog for choosing an avatar from the camera or the gallery. The results come back
	 * in onActivityResult under TAKE_PHOTO or SELECT_PHOTO.
	 */
	public void showAvatarChooser() {
		final Dialog d = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		d.setContentView(R.layout.dialog_avatar);
		Button photo = (Button) d.findViewById(R.id.avatar_photo);
		Button gallery = (Button) d.findViewById(R.id.avatar_gallery);
		ImageView close = (ImageView) d.findViewById(R.id.close);
		
		close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				d.dismiss();
				
			}
		});
		
		photo.setOnClickListener(new OnClickListener() {
			
			@Override
			@SuppressLint("SimpleDateFormat")
			public void onClick(View v) {
				String state = Environment.getExternalStorageState();
				
				// The camera writes into external storage, so this option requires the storage to
				// be mounted; otherwise an error dialog is shown.
				if (Environment.MEDIA_MOUNTED.equals(state)) {

                    final ProgressDialog dialog = ProgressDialog.show(ActivityLogin.this, "", "loading...", true,false);
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            File root = new File(Environment.getExternalStorageDirectory() + File.separator + "BravaRia" + File.separator);
                            if (root.exists() == false) {
                                root.mkdirs();
                            }

                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
                            String currentDateandTime = sdf.format(new Date());
                            // The file name follows the yyyy-MM-dd_HH.mm.ss pattern plus ".jpg",
                            // inside a BravaRia folder that is created if it is missing.
                            File sdImageMainDirectory = new File(root, currentDateandTime +".jpg");

                            // The path and URI are stored before the camera starts, because the
                            // TAKE_PHOTO branch of onActivityResult reuses them rather than
                            // reading them from the result.
                            outputFile = sdImageMainDirectory.toString();
                            outputFileUri = Uri.fromFile(sdImageMainDirectory);

                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                            startActivityForResult(intent, TAKE_PHOTO);
                            dialog.dismiss();
                            d.dismiss();
                        }
                    }).start();

				
				} else {
					showDialog("Brak miejsca na dysku");
				}
			}
		});
		
		gallery.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                final ProgressDialog dialog = ProgressDialog.show(ActivityLogin.this, "", "loading...", true,false);
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                        // The picker is limited to JPEG images, and the chosen URI is handled
                        // under SELECT_PHOTO.
                        photoPickerIntent.setType("image/jpeg");
                        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
                        dialog.dismiss();
                        d.dismiss();
                    }
                }).start();
			}
		});

		d.show();
	}
	
	/**
	 * Posts to the sessions endpoint in one of two modes. A non-empty fb_token sends uuid and
	 * fb_token. Otherwise it sends the email saved by resultRegister, with token as
	 * login_password, plus uuid. The uuid is the device's ANDROID_ID, and the loader is shown
	 * before anything is built.
	 */
	public void session(String token, String fb_token) {
	
		try {
			loader.setVisibility(View.VISIBLE);
			JSONObject params = new JSONObject();
			JSONObject u = new JSONObject();
			String uuid = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

			if (fb_token.length() > 0) {
				u.put("uuid", uuid);
				u.put("fb_token",fb_token);
			} else {
				u.put("email", Database.getInstance(getApplicationContext()).getEmail());
				u.put("login_password",token);
				u.put("uuid",uuid);
			}
			
			params.put("user", u);
			arSession = new ApiReference(ActivityLogin.this);
			arSession.postREST(ActivityLogin.this, ActivityMain.API_URL+"sessions", params);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks up the file path of a media URI through the MediaStore DATA column. It returns null
	 * when the query gives no cursor or no rows, and the caller then falls back to the URI string.
	 */
	public String getPath(Uri contentUri) {
		String res = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(contentUri, proj, null, null,null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				res = cursor.getString(column_index);
			}
			cursor.close();
		}
		return res;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding every result here is what completes a Facebook login started by loginFb.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case SELECT_PHOTO:
			if (resultCode == RESULT_OK)
			{
				// The URI is kept for decoding, and the path is used only for EXIF. When getPath
				// returns null, the URI string serves as the path, getOrientation then returns 0,
				// and the image is not rotated.
				outputFileUri = data.getData();
				String path = getPath(Uri.parse(outputFileUri.toString()));
				File sdImageMainDirectory = new File(path != null ? path : outputFileUri.toString());
				outputFile = sdImageMainDirectory.toString();
				makePreview(outputFile, outputFileUri);
			}				
		    break;
		    
		case TAKE_PHOTO:
			if (resultCode == RESULT_OK)
			{
				// This depends on outputFile and outputFileUri having been set when the camera was
				// launched.
				makePreview(outputFile, outputFileUri);
			}		
		    break;
		}
	}
	

	/**
	 * Returns the EXIF orientation tag as an int. It returns 0 when the file cannot be read or the
	 * tag is missing, because Integer.valueOf(null) throws NumberFormatException. The callers
	 * treat 0 as no rotation.
	 */
	public int getOrientation(String fl) {
		int orientation = 0;
		try {
		    ExifInterface exif = new ExifInterface(fl);
		    String myAttribute = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
		    orientation = Integer.valueOf(myAttribute);
		} catch (IOException | NumberFormatException e) {

		}
		return orientation;
  	  }
	
	public boolean checkRegisterForm() {
		
		boolean r = true;
		
		if (name.length()==0) {
			r = false;
			name.setError("To pole nie może być puste");
		}
		
		if (email.length()==0) {
			r = false;
			email.setError("To pole nie może być puste");
		}
		
		if (email.length()>0) {
			String EMAIL_PATTERN = "^[a-zA-Z0-9._%+-]+@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,}$";
			if (Pattern.matches(EMAIL_PATTERN, email.getText().toString()) == false) {
				email.setError(getResources().getString(R.string.error_invalid_email_title));
				r = false;
			}
		}
		
		return r;
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// The form slides away only when it is visible and no request is under way. Returning
	    	// without calling super here keeps the default back handling from running. While the
	    	// loader is showing, the key falls through to super.
	    	if (form_container.getVisibility()==View.VISIBLE && loader.getVisibility()==View.GONE) {
	        	form_container.startAnimation(animSlideOut);
	            return false;
	        }
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onJsonError(ApiReference ar, int statusCode, String error, String errorCode) {
		loader.setVisibility(View.GONE);
		splash_menu.setVisibility(View.VISIBLE);
		if (ar==arRegister) {
			
			try {
				String e = new JSONObject(errorCode).getString("message");
				if (e.equals("unprocessable_entity")) {
					showDialog(getResources().getString(R.string.error_generic_title)+"\n"+getResources().getString(R.string.error_generic_message));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		} else if (ar==arSession) {
			
			try {
				String e = new JSONObject(errorCode).getString("error");
				String message = "";
				if (e.equals("user_not_found")) {
					message += getResources().getString(R.string.error_s_user_not_found)+"\n";
				} else if (e.equals("email_not_present")) {
					message += getResources().getString(R.string.error_s_email_not_present)+"\n";
				} else if (e.equals("login_password_not_present")) {
					message += getResources().getString(R.string.error_s_login_password_not_present)+"\n";
				} else if (e.equals("uuid_not_present")) {
					message += getResources().getString(R.string.error_s_uuid_not_present)+"\n";
				} else if (e.equals("invalid_token")) {
					message += getResources().getString(R.string.error_s_invalid_token)+"\n";
				} else if (e.equals("undefined_error")) {
					message += getResources().getString(R.string.error_s_undefined_error)+"\n";
				}
				showDialog(message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	@Override
	public void onJsonReturn(ApiReference ar, Header[] headres, JSONArray response) {
	}

	@Override
	public void onJsonReturn(ApiReference ar, Header[] headres, JSONObject response) {
		if (ar==arRegister) {
			resultRegister(response);
		} else if (ar==arSession) {
			resultSession(response);
		}
	}
	
	/**
	 * On a "token" field, stores the token in Database, so the next onCreate skips this screen,
	 * and in ActivityMain.TOKEN. It then opens the main screen or asks for permission. A response
	 * without "token" changes nothing on screen.
	 */
	public void resultSession(JSONObject response) {
		try {
			if (response.has("token")) {
				String token = response.getString("token");
				Database.getInstance(getApplicationContext()).setToken(token);
				ActivityMain.TOKEN = token;
                if (checkPermission()) {
                    Intent i = new Intent(ActivityLogin.this, ActivityMain.class);
                    startActivity(i);
                    finish();
                } else {
                    showPerm();
                }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * On "ok", saves the typed email, which session later sends along with the token from the
	 * emailed link. It then swaps the registration form for the check-email view. Any other
	 * message leaves the screen as it is.
	 */
	private void resultRegister(JSONObject response) {
		try {
			if (response.getString("message").equals("ok")) {
				loader.setVisibility(View.GONE);
				Database.getInstance(ActivityLogin.this.getApplicationContext()).setEmail(email.getText().toString());
				check_email.setVisibility(View.VISIBLE);
				register_form.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A generic dialog with one OK button that closes it. It is used for every text message on
	 * this screen.
	 */
	public void showDialog(String message) {
		final Dialog d = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		d.setContentView(R.layout.dialog);
		Button ok = (Button) d.findViewById(R.id.dialog_ok);
		TextView text = (TextView) d.findViewById(R.id.dialog_text);
		text.setText(message);

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});

		d.show();
	}
	
	/**
	 * Decodes the avatar in two passes: first only the bounds, then with a sample size that halves
	 * until one side falls below 400. For example, 2400x1600 goes to 1200x800 (scale 2), then
	 * 600x400 (scale 4), then 300x200 (scale 8). The image is then rotated to match its EXIF tag
	 * and shown in the form. Any failure before the rotation shows the generic error dialog.
	 */
	public void makePreview(String outputFile, Uri outputFileUri) {
	    
	    try {
	    		    
	        int scale_upload = 1;
	        int width_tmp, height_tmp;
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        o.inPurgeable = true;
	        o.inInputShareable = true;
	        InputStream in = getContentResolver().openInputStream(outputFileUri);
	        BitmapFactory.decodeStream(in, null, o);
	        in.close();

	        width_tmp = o.outWidth;
	        height_tmp = o.outHeight;

	        // always downsample at least once, then until a side drops below 400
	        do {
	            width_tmp /= 2;
	            height_tmp /= 2;
	            scale_upload *= 2;
	        } while (width_tmp >= 400 && height_tmp >= 400);
	 
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = scale_upload;
	        o2.inPurgeable = true;
	        o2.inInputShareable = true;
	        in = getContentResolver().openInputStream(outputFileUri);
	        Bitmap bitmap1 = BitmapFactory.decodeStream(in, null, o2);
	        in.close();
	   
	        int oi = getOrientation(outputFile);
	        float rotate = 0;
	        // Only these three values rotate the image. Every other EXIF value, including 0 when
	        // the tag could not be read, leaves it unrotated.
	        if (oi==ExifInterface.ORIENTATION_ROTATE_90) {
	            rotate = 90;
	        } else if (oi==ExifInterface.ORIENTATION_ROTATE_270) {
	            rotate = 270;
	        } else if (oi==ExifInterface.ORIENTATION_ROTATE_180) {
	            rotate = 180;
	        }

	        Matrix matrix = new Matrix();
	        matrix.postRotate(rotate);
	        
	        try {
	        	// If building the rotated copy fails, the decoded image is shown unrotated.
	        	bitmap1 = Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), matrix, true);
	        } catch (Exception e) { 
	        	e.printStackTrace();
	        }
	        
			avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
			avatar.setImageBitmap(bitmap1);
			form_container.setVisibility(View.VISIBLE);
	    } catch (Exception e) {
	    	showDialog(getResources().getString(R.string.error_generic_title)+"\n"+getResources().getString(R.string.error_generic_message));
	    }
	}
	
	/**
	 * Works like makePreview but with a threshold of 600, giving a sharper image for upload. The
	 * same 2400x1600 picture stops at 600x400 (scale 4) instead of scale 8. It returns null when
	 * nothing could be decoded, and returns the unrotated bitmap if only the rotation failed.
	 * register then leaves out the avatar when the result is null.
	 */
	public Bitmap makeAvatar(String outputFile, Uri outputFileUri) {
		
		Bitmap bitmap1 = null;
		try {
			
	        int scale_upload = 1;
	        int width_tmp, height_tmp;
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        o.inPurgeable = true;
	        o.inInputShareable = true;
	        InputStream in = getContentResolver().openInputStream(outputFileUri);
	        BitmapFactory.decodeStream(in, null, o);
	        in.close();

	        width_tmp = o.outWidth;
	        height_tmp = o.outHeight;

	        // always downsample at least once, then until a side drops below 600
	        do {
	            width_tmp /= 2;
	            height_tmp /= 2;
	            scale_upload *= 2;
	        } while (width_tmp >= 600 && height_tmp >= 600);
	 
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = scale_upload;
	        o2.inPurgeable = true;
	        o2.inInputShareable = true;
	        in = getContentResolver().openInputStream(outputFileUri);
	        bitmap1 = BitmapFactory.decodeStream(in, null, o2);
	        in.close();
	        int oi = getOrientation(outputFile);
	        float rotate = 0;
	        if (oi==ExifInterface.ORIENTATION_ROTATE_90) {
	            rotate = 90;
	        } else if (oi==ExifInterface.ORIENTATION_ROTATE_270) {
	            rotate = 270;
	        } else if (oi==ExifInterface.ORIENTATION_ROTATE_180) {
	            rotate = 180;
	        }

	        Matrix matrix = new Matrix();
	        matrix.postRotate(rotate);
	        
	        bitmap1 = Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), matrix, true);
	        return bitmap1;
	    
		} catch (Exception e) {
			
		}
		
		return bitmap1;
	}
	
	/**
	 * Resetting outputFile to "" and outputFileUri to null is what makes the next register call
	 * send no avatar.
	 */
	public void clearForm() {
		email.setText("");
		name.setText("");
		email.setError(null);
		name.setError(null);	
		outputFile = "";
		outputFileUri = null;
		avatar.setImageResource(R.drawable.placeholder_profile);
	}
	
	/**
	 * Shown when Facebook login came back with denied permissions. popraw restarts loginFb, which
	 * registers its callback again, and anuluj only closes the dialog.
	 */
	public void showFacebookAlert() {
		
		final Dialog d = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		d.setContentView(R.layout.dialog_facebook);
		d.show();
		
		Button popraw = (Button) d.findViewById(R.id.facebook_popraw);
		Button anuluj = (Button) d.findViewById(R.id.facebook_anuluj);
		
		anuluj.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				d.dismiss();		
			}
		});
		
		popraw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				d.dismiss();
				loginFb();
			}
		});
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
		// The null checks cover a screen that was closed before register or session ever ran.
		if (arRegister != null) {
			arRegister.destroy();
		}
		if (arSession != null) {
			arSession.destroy();
		}
    }
	
	@Override
	public void onConnectionLost() {
		
	}
	
	@Override
	public void onApiError(ApiReference ar) {
		
	}
	
	/**
	 * Builds the first-launch tutorial: four title and description items are passed to AdapterHow
	 * in a ViewPager, with dots marking the current page. dot5 is hidden. When page index 3, the
	 * fourth item, is selected, the skip label switches to the how_to_go text.
	 */
	public void showHow() {
		
		final Dialog d = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		d.setContentView(R.layout.dialog_how_to_use);
		final ImageView dot1 = (ImageView) d.findViewById(R.id.how_dot1);
		final ImageView dot2 = (ImageView) d.findViewById(R.id.how_dot2);
		final ImageView dot3 = (ImageView) d.findViewById(R.id.how_dot3);
		final ImageView dot4 = (ImageView) d.findViewById(R.id.how_dot4);
		final ImageView dot5 = (ImageView) d.findViewById(R.id.how_dot5);
		final TextView skip  = (TextView) d.findViewById(R.id.how_to_use_skip);
		dot5.setVisibility(View.GONE);
		
		skip.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
		
		// The dismiss listener runs on every dismissal, through skip or otherwise. It reveals and
		// animates the splash menu the same way checkForRegistrationEmail does for a normal start.
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				
				splash_menu.setVisibility(View.VISIBLE);
				animTranslate.setStartOffset(500);
				animFadein.setStartOffset(700);
				l_buttons.startAnimation(animFadein);
				l_logo.startAnimation(animTranslate);
				
			}
		});
		
		LinkedList<HashMap<String, String>> data = new LinkedList<HashMap<String,String>>();
		
		HashMap<String, String> item1 = new HashMap<String, String>();
		item1.put("title",getResources().getString(R.string.how_screen_1_title));		
		item1.put("desc", getResources().getString(R.string.how_screen_1_desc));		
		data.add(item1);
		
		HashMap<String, String> item2 = new HashMap<String, String>();
		item2.put("title",getResources().getString(R.string.how_screen_2_title));		
		item2.put("desc", getResources().getString(R.string.how_screen_2_desc));		
		data.add(item2);
		
		HashMap<String, String> item3 = new HashMap<String, String>();
		item3.put("title",getResources().getString(R.string.how_screen_3_title));		
		item3.put("desc", getResources().getString(R.string.how_screen_3_desc));		
		data.add(item3);
		
		HashMap<String, String> item4 = new HashMap<String, String>();
		item4.put("title",getResources().getString(R.string.how_screen_4_title));		
		item4.put("desc", getResources().getString(R.string.how_screen_4_desc));		
		data.add(item4);
		
		ViewPager mPager = (ViewPager) d.findViewById(R.id.how_pager);
		AdapterHow adapter = new AdapterHow(getApplicationContext(), data);
		mPager.setAdapter(adapter);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {

				if (arg0==0) {
					dot1.setImageResource(R.drawable.how_white_dot);
					dot2.setImageResource(R.drawable.how_white_dot_un);
					dot3.setImageResource(R.drawable.how_white_dot_un);
					dot4.setImageResource(R.drawable.how_white_dot_un);
					dot5.setImageResource(R.drawable.how_white_dot_un);
				} else if (arg0==1) {
					dot1.setImageResource(R.drawable.how_white_dot_un);
					dot2.setImageResource(R.drawable.how_white_dot);
					dot3.setImageResource(R.drawable.how_white_dot_un);
					dot4.setImageResource(R.drawable.how_white_dot_un);
					dot5.setImageResource(R.drawable.how_white_dot_un);
				} else if (arg0==2) {
					dot1.setImageResource(R.drawable.how_white_dot_un);
					dot2.setImageResource(R.drawable.how_white_dot_un);
					dot3.setImageResource(R.drawable.how_white_dot);
					dot4.setImageResource(R.drawable.how_white_dot_un);
					dot5.setImageResource(R.drawable.how_white_dot_un);
				} else if (arg0==3) {
					dot1.setImageResource(R.drawable.how_white_dot_un);
					dot2.setImageResource(R.drawable.how_white_dot_un);
					dot3.setImageResource(R.drawable.how_white_dot_un);
					dot4.setImageResource(R.drawable.how_white_dot);
					dot5.setImageResource(R.drawable.how_white_dot_un);
				} else if (arg0==4) {
					dot1.setImageResource(R.drawable.how_white_dot_un);
					dot2.setImageResource(R.drawable.how_white_dot_un);
					dot3.setImageResource(R.drawable.how_white_dot_un);
					dot4.setImageResource(R.drawable.how_white_dot_un);
					dot5.setImageResource(R.drawable.how_white_dot);
				}
				
				if (arg0==3) {
					skip.setText(ActivityLogin.this.getResources().getString(R.string.how_to_go));
				} else {
					skip.setText(ActivityLogin.this.getResources().getString(R.string.how_to_skip));
				}
				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
				
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});

		d.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_CODE:
			// This checks the permissions again instead of reading grantResults. If they are still
			// missing, showPerm reopens. If they are granted and a token is stored, the main
			// screen opens. If they are granted without a token, the user stays on this screen.
			if (checkPermission() == false) {
				showPerm();
			} else if (Database.getInstance(getApplicationContext()).getToken().equals("") == false) {
				Intent i = new Intent(ActivityLogin.this, ActivityMain.class);
				startActivity(i);
				finish();
			}
			break;
		}
	}			
	
	/**
	 * Shows the terms page in a WebView inside a dialog. The local loader hides the dialog's
	 * spinner once the page has finished loading, and the close icon dismisses the dialog.
	 */
	public void showTerms() {
		final Dialog d = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		d.setContentView(R.layout.dialog_terms);
		final ProgressBar loader = (ProgressBar) d.findViewById(R.id.dialog_terms_loader);
		final WebView web = (WebView) d.findViewById(R.id.dialog_terms_web);
		ImageView close = (ImageView) d.findViewById(R.id.close);
		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
		web.loadUrl("http://www.app.example/regulamin");
		web.setWebViewClient(new WebViewClient() {
		 
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

			}
		 
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				loader.setVisibility(View.GONE);
			}
		 
		});

		d.show();		
	}

}
