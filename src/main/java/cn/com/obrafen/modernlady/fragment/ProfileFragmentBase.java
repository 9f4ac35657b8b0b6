/*
 * Holds what the profile pages share: the web view controller that subclasses assign in
 * onCreateView, the step that makes the shown page the host's current fragment, cached slide
 * animators, and the avatar flow. In the avatar flow, pickAvatarFromGallery opens the gallery and
 * onActivityResult resolves the picked image to a file path. An AvatarUploadTask then uploads the
 * file off the main thread behind a progress dialog. finishAvatarUploading passes the server's
 * reply to the web page as an "ilady.update-avatar" event. The host activity and the dialog are
 * set up in onAttach, which runs before any of these.
 */
package cn.com.obrafen.modernlady.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;

import cn.com.obrafen.modernlady.R;
import cn.com.obrafen.modernlady.activity.ProfileActivity;
import cn.com.obrafen.modernlady.utils.ImageUploader;
import cn.com.obrafen.modernlady.utils.MessageCenter;
import cn.com.obrafen.modernlady.view.WebViewController;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for profile pages. The host must be a ProfileActivity, because onAttach, onHiddenChanged and
 * onResume cast to it. This class provides the slide animations and the avatar pick-and-upload flow.
 */
public class ProfileFragmentBase extends Fragment {
    private static final String TAG = "ProfileFragmentBase";
    /**
     * Public and left null here; each subclass sets it in onCreateView, and
     * notifyWebViewUploadingFinished depends on it.
     */
    public WebViewController mWebViewController;

    /**
     * Registers this fragment as the current one on the hosting {@link ProfileActivity} whenever it is shown.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        // The subclasses shown call super first, so the shown page is registered before they post
        // their own events.
        if (!hidden) {
            ((ProfileActivity)getActivity()).setCurrentFragment(this);
        }
    }

    /** A page shown again by Back (the replaced page coming back from the back stack) is the current one. */
    @Override
    public void onResume() {
        super.onResume();
        ((ProfileActivity)getActivity()).setCurrentFragment(this);
    }

    /**
     * Each page's own: each animator is built on the page's first use from its view and the screen
     * width at that moment, and is then returned on its later transitions.
     */
    private ObjectAnimator mSlideInAnimator;
    private ObjectAnimator mSlideOutAnimator;

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // nextAnim selects the transition: 1 slides the view in, 2 slides it out, and any other
        // value gets no custom animator.
        switch (nextAnim) {
        case 1:
            // Built once and reused; with no view or activity it stays null, null is returned, and
            // the next call tries again.
            if (mSlideInAnimator == null) {
                if (getView() != null && getActivity() != null) {
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);

                    // Moves the view's x from the screen width to 0 over 300 ms; on a
                    // 1080-pixel-wide screen it starts at x = 1080, just off the right edge, and
                    // ends flush left.
                    mSlideInAnimator = ObjectAnimator.ofFloat(getView(), "x", size.x, 0);
                    mSlideInAnimator.setDuration(300);
                }
            }

            return mSlideInAnimator;
        case 2:
            if (mSlideOutAnimator == null) {
                if (getView() != null && getActivity() != null) {
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);

                    // The reverse: x runs from 0 to the screen width, pushing the view off the
                    // right edge.
                    mSlideOutAnimator = ObjectAnimator.ofFloat(getView(), "x", 0, size.x);
                    mSlideOutAnimator.setDuration(300);
                }
            }

            return mSlideOutAnimator;
        default:
            return null;
        }
    }

    // Upload avatar.
    private ProfileActivity mMainActivity;
    private ProgressDialog mUploadingAvatarProgressDialog;
    /**
     * Request code that ties the gallery result in onActivityResult back to pickAvatarFromGallery.
     */
    private static final int PICK_AVATAR_FROM_GALLERY = 1000;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mMainActivity = (ProfileActivity)activity;
        // The dialog is rebuilt on each attach against this activity, and AvatarUploadTask shows
        // and dismisses it.
        mUploadingAvatarProgressDialog = new ProgressDialog(mMainActivity);
        mUploadingAvatarProgressDialog.setMessage(mMainActivity.getString(R.string.upoading_avatar));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes are ignored without any message.
        if (resultCode == mMainActivity.RESULT_OK) {
            if (requestCode == PICK_AVATAR_FROM_GALLERY) {
                Uri uri = data.getData();
                String selectedImagePath = "";
                if (uri != null) {
                    selectedImagePath = getPath(uri);
                }
                // A null URI and a path that can't be resolved both end here with the pick-failed
                // error, and nothing is uploaded.
                if (TextUtils.isEmpty(selectedImagePath)) {
                    MessageCenter.showMessage(MessageCenter.TYPE_ERROR, R.string.photo_pick_failed);
                } else {
                    File selectedAvatarFile = new File(selectedImagePath);
                    AvatarUploadTask uploadTask = new AvatarUploadTask(selectedAvatarFile);
                    // Runs on the shared thread pool, so it does not wait behind other AsyncTasks
                    // on the serial executor.
                    uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    public void pickAvatarFromGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);

        photoPickerIntent.setType("image/*");
        // Started from the fragment, so the result comes back to this fragment's onActivityResult
        // with code 1000.
        startActivityForResult(photoPickerIntent, PICK_AVATAR_FROM_GALLERY);
    }

    private String getPath(Uri uri) {
        // The URI's own path is returned when the query gives no cursor; otherwise the DATA column
        // of the first row replaces it.
        String res = uri.getPath();
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = mMainActivity.getContentResolver().query(uri, proj, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // Without the column or a row there is no path, and the pick counts as failed.
            res = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
            cursor.close();
        }

        return res;
    }

    private void finishAvatarUploading(JSONObject result) {
        try {
            boolean isSuccess = false;
            // Only a status of "success" counts; "url" and "avatar" are then passed to the page as
            // the token and the key.
            String status = result.getString("status");
            if (status != null && status.equals("success")) {
                isSuccess = true;
                notifyWebViewUploadingFinished(result.getString("url"), result.getString("avatar"));
            }

            // Any other status shows the failure message; a missing key throws JSONException,
            // which is only logged and shows nothing to the user.
            if (!isSuccess) {
                MessageCenter.showMessage(MessageCenter.TYPE_INFO, R.string.upload_avatar_failed_msg);
            }
        } catch (JSONException e) {
            Log.e(TAG, "error occurred after uploading avatar. " + e.getMessage());
        }
    }

    private void notifyWebViewUploadingFinished(String token, String key) {
        // Builds a JavaScript array literal; token "t1" and key "k1" give ['t1', 'k1'].
        String jsCallbackParams = "['" + token + "', '" + key + "']";
        mWebViewController.notifyWebViewEvent("ilady.update-avatar", jsCallbackParams);
    }

    /**
     * onPreExecute and onPostExecute run on the main thread around the upload in doInBackground,
     * so the dialog is shown and dismissed on the UI thread.
     */
    private class AvatarUploadTask extends AsyncTask<Void, Void, JSONObject> {
        private File mAvatarFile;

        private AvatarUploadTask(File avatarFile) {
            mAvatarFile = avatarFile;
        }

        @Override
        protected void onPreExecute() {
            mUploadingAvatarProgressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return ImageUploader.uploadAvatar(mAvatarFile);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            mUploadingAvatarProgressDialog.dismiss();
            finishAvatarUploading(result);
        }
    }
}
