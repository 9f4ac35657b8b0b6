/*
 * A chat screen built on the web view activity: the web page shows the conversation, and a native
 * bottom panel collects text and an optional avatar image. The page opens the panel with a
 * "write_comment" notification event. Sending hands a JSON object with the text and the uploaded
 * avatar URL to the web view, and mIsSending blocks further sends until a "write_comment_result"
 * event arrives. Picking an image starts a gallery intent, and the returned URI is resolved to a
 * file path and uploaded on a background task. The avatar URL that comes back is stored and goes
 * out with later messages, while the send button's look is recomputed from text length and
 * mIsSending whenever either changes.
 */
package cn.com.obrafen.modernlady.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.com.obrafen.modernlady.R;
import cn.com.obrafen.modernlady.utils.ImageUploader;
import cn.com.obrafen.modernlady.utils.MessageCenter;
import cn.com.obrafen.modernlady.view.WebView;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends WebViewActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    private static final String TAG = "ChatActivity";
    /**
     * Request code that ties the gallery pick started in pickAvatarFromGallery back to the branch
     * in onActivityResult.
     */
    private static final int PICK_AVATAR_FROM_GALLERY = 199000;

    private EditText mTextEditor;
    private View mBackgroundButton;
    private TextView mSendButton;
    private ImageView mCameraView;
    private View mBottomPanel;
    private TextView mTextCountView;
    /**
     * Set only in onConfigurationChanged, so it is false at start and initFocus does nothing until
     * a configuration change reports an available keyboard.
     */
    private boolean mIsKeyboardOpen;
    /**
     * True from sendMessage until a write_comment_result event; while true, sendMessage returns at
     * once and the send button stays disabled.
     */
    private boolean mIsSending;

    private String mUploadURLStr;
    /**
     * Avatar URL from the last successful upload; it is attached to every later message, and an
     * empty string is sent while it is null.
     */
    private String mUploadedURLStr;
    
    private ProgressDialog mUploadingAvatarProgressDialog;

	// implementation of ClickListener
	@Override
	public void onClick(View view) {
		if (view == mSendButton) {
			if (isPreparedForSending()) {
				sendMessage();
				// mIsSending is now true, so this switches the button to its disabled sending
				// colour.
				updateSendButtonState();
			}
		} 
	}


	private void fullReload() {
	    getWebViewController().startRefresh();
	}


	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// The web view resizes when the soft keyboard opens or closes (ADJUST_RESIZE is set in
    	// onStart), and this keeps the newest content in view.
    	getWebViewController().getWebView().setOnSizeChangedListener(new WebView.OnSizeChangedListener() {
    		@Override
    		public void onSizeChanged(int w, int h, int oldw, int oldh) {
    			scrollToBottom();
    		}
    	});
    	
    	// Created once here; AvatarUploadTask shows it before uploading and dismisses it on both
    	// completion and cancellation.
    	mUploadingAvatarProgressDialog = new ProgressDialog(this);
    	mUploadingAvatarProgressDialog.setMessage(getString(R.string.upoading_avatar));

        mBottomPanel = findViewById(R.id.bottom_panel);
        mBackgroundButton = findViewById(R.id.background_button);
        mTextEditor = (EditText) findViewById(R.id.embedded_text_editor);
        mTextEditor.setOnEditorActionListener(this);
        mTextEditor.addTextChangedListener(mTextEditorWatcher);
        mCameraView = (ImageView) findViewById(R.id.camera_button);
        mSendButton = (TextView) findViewById(R.id.send_button);
        mSendButton.setOnClickListener(this);
        mIsSending = false;
        mTextCountView = (TextView) findViewById(R.id.text_count_view);
        
        // The editor is empty at this point, so the button starts disabled with the hint colour.
        updateSendButtonState();
        onKeyboardStateChanged();
        
        mBackgroundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideInputPanel();
			}
		});
        
        mCameraView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pickAvatarFromGallery();
			}
        });

        // The panel starts hidden; only a write_comment event from the page shows it.
        hideInputPanel();
	}

	private String getPath(Uri uri) {
		String path = uri.getPath();
		String[] projection = {MediaStore.Images.Media.DATA};
		// Asks the media provider for the file path behind the URI; if the query returns no
		// cursor, the URI's own path is kept.
		Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			// Without the column or a row there is no path, and the pick counts as failed.
			path = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
			cursor.close();
		}
		return path;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks are ignored; a URI whose path cannot be resolved makes the task cancel
		// itself in its constructor.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == PICK_AVATAR_FROM_GALLERY) {
				final Uri uri = data.getData();
	    		// THREAD_POOL_EXECUTOR runs the upload in parallel instead of queuing it behind
	    		// other AsyncTasks on the default serial executor.
	    		new AvatarUploadTask(uri).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
	
	public void pickAvatarFromGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, PICK_AVATAR_FROM_GALLERY);
	}

    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// give focus
        initFocus();

        // STATE_HIDDEN keeps the keyboard closed when the screen appears; ADJUST_RESIZE shrinks
        // the window so the bottom panel stays above the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
            	                     WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
   }

    @Override
	public void onResume() {
		super.onResume();

		if (getWebViewController() == null)
			return;
		if (getWebViewController().getWebView() == null)
			return;

		try {
			// Called by reflection and with every exception swallowed; the finally block makes
			// sure the page reloads even if the lookup or call fails.
			WebView.class.getMethod("onResume").invoke(getWebViewController().getWebView());
		} catch (Exception ignored) {
		}
		finally {
            fullReload();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (getWebViewController() == null)
			return;
		if (getWebViewController().getWebView() == null)
			return;

		// end the rendering
		try {
			// A blank page stops rendering of the current page while paused; fullReload in
			// onResume brings the content back.
			getWebViewController().getWebView().loadUrl("about:blank;");
			WebView.class.getMethod("onPause").invoke(getWebViewController().getWebView());
		} catch (Exception ignored) {
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // KEYBOARDHIDDEN_NO means a keyboard is available.
        mIsKeyboardOpen = (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO);
        onKeyboardStateChanged();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            // Enter and D-pad centre send only when there is text; otherwise the key falls through
            // to default handling.
            if (isPreparedForSending()) {
                sendMessage();
                return true;
            }
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    private void onKeyboardStateChanged() {
        if (mIsKeyboardOpen)
            mTextEditor.setFocusableInTouchMode(true);
    }
    
    private void initFocus() {
    	if (!mIsKeyboardOpen)
    		return;

    	mTextEditor.requestFocus();
    }

    private boolean isPreparedForSending() {
        // Any non-empty text counts, including text made only of spaces.
        return (mTextEditor.getText().length() > 0);
    }

    private void updateSendButtonState() {
        // There are three looks: enabled and white when text is ready; disabled with the sending
        // colour while awaiting a result; disabled with the hint colour when the editor is empty.
        if (isPreparedForSending() && (! mIsSending)) {
            mSendButton.setEnabled(true);
            mSendButton.setFocusable(true);
            mSendButton.setTextColor(ContextCompat.getColor(this, R.color.white));
        } else {
            mSendButton.setEnabled(false);
            mSendButton.setFocusable(false);
            if (mIsSending) {
                mSendButton.setTextColor(ContextCompat.getColor(this, R.color.chat_sending_color));
            }
            else {
                mSendButton.setTextColor(mTextEditor.getCurrentHintTextColor());
            }
        }
    }

    @Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // A null event comes from an IME action button and always sends and consumes. A key event
        // without shift sends on ACTION_DOWN and consumes it, and returns false for other actions.
        // With shift held, false is returned so the newline is inserted.
        if (event != null) {
            // if shift key is down, then we want to insert the '\n' char in the TextView;
            // otherwise, the default action is to send the message.
            if (!event.isShiftPressed()) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (isPreparedForSending()) {
                        sendMessage();
                    }
                    return true;
                }
                
                return false;
            }
        }
        else {
            if (isPreparedForSending()) {
                sendMessage();
            }
            
            return true;
        }

        return false;
	}
    
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			onUserInteraction();
            // Shows the current length over 30, e.g. 12 characters display "12/30".
            mTextCountView.setText(new Integer(mTextEditor.getText().length()).toString() + "/30");
            updateSendButtonState();
		}
    	
    };

	@Override
	protected void onNotificationEvent(Map<String, String> args) {
		final String eventName = args.get("event");

		// Events are dispatched by name; any other name is passed to the base class.
		if (eventName.equals("scroll_to_bottom")) {
			scrollToBottom();
		}
		else if (eventName.equals("write_comment")) {
			mUploadURLStr = args.get("url");
			showInputPanel();
		} else if (eventName.equals("write_comment_result")) {
			// Cleared on every result. Only success clears the text and closes the panel, so after
			// a failure the text stays for another try.
			mIsSending = false;
			if (Boolean.parseBoolean(args.get("result"))) {
				mTextEditor.setText("", TextView.BufferType.NORMAL);
				hideInputPanel();
			}
			updateSendButtonState();
		} else {
			super.onNotificationEvent(args);
		}
	}
	
	private void finishAvatarUploading(JSONObject result, Uri uri) {
    	try {
    		boolean uploadAvatarSuccessfully = false;
    		
    		// Only status "success" stores the avatar URL. A preview bitmap that fails to load
    		// still counts as success, since the URL is already stored. Any other status shows the
    		// failure message, and missing keys are only logged.
    		final String status = result.getString("status");
    		if (status != null && status.equals("success")) {
    			mUploadedURLStr = result.getString("avatar");
    			
    			try {
					final Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
    				mCameraView.setImageBitmap(bitmap);
    			} catch (IOException e) {
					e.printStackTrace();
				}
    			uploadAvatarSuccessfully = true;
    		} 
    		
    		if (!uploadAvatarSuccessfully) {
    			MessageCenter.showMessage(MessageCenter.TYPE_INFO, R.string.upload_avatar_failed_msg);
    		}
    	} catch (JSONException e) {
    		Log.e(TAG, "error occurred after uploading avatar. " + e.getMessage());
    	}
	}
	
	private void showKeyboard() {
		// Resets the input type before focusing, then forces the soft keyboard open for the
		// editor.
		mTextEditor.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_AUTO_CORRECT);

		mTextEditor.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(mTextEditor, InputMethodManager.SHOW_FORCED);
	}

	private void hideKeyboard() {
		// Hiding needs the window token of a focused view; with no focus, nothing is done.
		if (getCurrentFocus() != null) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	private void hideInputPanel() {
		hideKeyboard();
		mBackgroundButton.setVisibility(View.GONE);
		mBottomPanel.setVisibility(View.GONE);
	}

    private void showInputPanel() {
        mBackgroundButton.setVisibility(View.VISIBLE);
        mBottomPanel.setVisibility(View.VISIBLE);
        showKeyboard();
    }

	private void scrollToBottom() {
		// Posted so the scroll runs on a later pass of the UI thread, after the current size
		// change has been handled.
		getWebViewController().getWebView().post(new Runnable() {
			@Override
			public void run() {
				getWebViewController().getWebView().scrollTo(0, getWebViewController().getWebView().getMaxScrollY());
			}
		});
	}

	private void sendMessage() {
		// Guards against double sends from the button, the Enter key and the editor action all
		// reaching here.
		if (mIsSending) {
			return;
		}

		mIsSending = true;

		final String inputText = mTextEditor.getText().toString();
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("text", inputText);
			jsonObject.put("url", mUploadedURLStr == null ? "" : mUploadedURLStr);
		} catch (JSONException ignored) {
		}

		// hand the message over to the web view, which does the actual sending
		getWebViewController().notifyWebViewEvent2("ilady.send-message", jsonObject.toString());
	}

	private class AvatarUploadTask extends AsyncTask<Void, Void, JSONObject> {
		private File mImageFile;
		private Uri mImageUri;
		
		private AvatarUploadTask(Uri uri) {
			this.mImageFile = null;
			
			String tmpPath = "";
			if (uri != null) {
			    tmpPath = getPath(uri);
			}
			
			// isEmpty covers both a null path from getPath and an empty one. Cancelling before
			// execution makes the task end in onCancelled, which reports the failed pick instead
			// of uploading.
			if (TextUtils.isEmpty(tmpPath)) {
				this.cancel(true);
			} else {
				this.mImageFile = new File(tmpPath);
				this.mImageUri = uri;
			}
		}
		
		@Override
		protected void onPreExecute() {
			mUploadingAvatarProgressDialog.show();
		}
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			// The result goes unchanged to onPostExecute, on the UI thread.
			return ImageUploader.uploadAvatar(mImageFile);
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			mUploadingAvatarProgressDialog.dismiss();
			finishAvatarUploading(result, mImageUri);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			mUploadingAvatarProgressDialog.dismiss();
			MessageCenter.showMessage(MessageCenter.TYPE_ERROR, R.string.photo_pick_failed);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Returning true with no items added still allows the menu to be displayed.
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

    @Override
    protected int layoutResourceId() {
        // Layout inflated by the base class.
        return R.layout.activity_chat;
    }
}
