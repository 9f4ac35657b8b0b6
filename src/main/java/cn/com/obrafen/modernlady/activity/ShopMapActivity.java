/*
 * A WebViewActivity for a shop map that tracks, from "city_map_state" notifications, whether the
 * map is shown on its own, so back first hides the map by sending "ilady.map-hidden" to the web
 * view instead of leaving.
 */
package cn.com.obrafen.modernlady.activity;

import java.util.Map;

public class ShopMapActivity extends WebViewActivity {

    private static final String TAG = "ShopMapActivity";

    /** 标记地图是独立展示态，还是合并展示态 */
    private boolean mIsMapShowed;

    @Override
    public void onBackPressed() {
        /** 在地图独立展示的时候关闭页面，只关闭地图部分 */
        if(mIsMapShowed){
            getWebViewController().notifyWebViewEvent("ilady.map-hidden");
            // Cleared here so the next back press leaves the page.
            mIsMapShowed = false;
        }
        /** 在其他常规状态下，直接关闭页面 */
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNotificationEvent(Map<String, String> data) {
        /** 获取当前的事件名称 */
        String event = data.get("event");
        /** 当前处于地图显示模式 */
        if(event.equals("city_map_state")){
            String state = data.get("city_map_state");
            // States other than "show" and "hide" leave the flag unchanged.
            if(state.equals("show")){
                mIsMapShowed = true;
            } else if(state.equals("hide")){
                mIsMapShowed = false;
            }
        }
        /** 未选中地图展示，交给父Activity处理 */
        else{
            // Every other event goes to WebViewActivity's handling.
            super.onNotificationEvent(data);
        }
    }
}
