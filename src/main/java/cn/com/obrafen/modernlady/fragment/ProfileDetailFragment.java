package cn.com.obrafen.modernlady.fragment;

/**
 * This is the class mainly used for showing a web content on profile page.
 */
public class ProfileDetailFragment extends ProfileCommitableWebViewFragment {
    private static final String TAG = "ProfileDetailFragment";

    /**
     * Redeclared so the factory returns a ProfileDetailFragment. Its behaviour is the same as its
     * parent's.
     */
    public static ProfileDetailFragment newInstance(String targetUrl) {
        ProfileDetailFragment fragment = new ProfileDetailFragment();
        fragment.init(targetUrl);

        return fragment;
    }
}
