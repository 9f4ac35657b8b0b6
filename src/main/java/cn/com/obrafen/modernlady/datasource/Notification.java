/*
 * Defines the string keys and values for events passed between parts of the app, plus a static
 * listener list that passes each event on. sendNotification builds a fresh map with the event name
 * under EVENT_ACTION_KEY plus every entry the caller gave. It then calls each registered listener,
 * in registration order, with that one map. The listener list is static and shared by all callers,
 * so a listener stays in it until it is unregistered.
 */
package cn.com.obrafen.modernlady.datasource;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Notification {

    // 发送的数据Key、Value都是String类型
    // 可以使用Notification类的sendNotification()函数来发送通知

    public static final String EVENT_SCROLL_TO_BOTTOM = "scroll_to_bottom"; // 画面向下滚动到底部时发送

    /**
     * This is the key under which sendNotification stores the event name in every map it delivers.
     */
    public static final String EVENT_ACTION_KEY = "event";  // 事件类型
    public static final String EVENT_ACTION_SCANNER = "scanner";  // 打开扫码界面
    public static final String EVENT_ACTION_GEO_LOCATION = "geo_location";  // 获取地理位置
    public static final String EVENT_ACTION_SHARE = "share";  // 分享数据
    public static final String EVENT_ACTION_PROFILE_LOGIN = "profile_login";  // (从Web已登录)需要native处理登录后续任务(如进行Web和Native数据同步)
    public static final String EVENT_ACTION_PROFILE = "profile_init";  // 在Native内登陆后初始化WebView数据通知
    public static final String EVENT_ACTION_ACTION = "action";  // 调用Native动作
    public static final String EVENT_ACTION_BRAND_LIST = "brand_list";  // 点击品牌更多
    public static final String EVENT_ACTION_CITY_LIST = "city_list";    // 点击城市列表
    public static final String EVENT_ACTION_CITY_SWITCH = "city_switch"; // 地图页面切换城市
    public static final String EVENT_ACTION_CITY_MAP_STATE = "city_map_state"; // 通知地图页面状态改变
    public static final String EVENT_ACTION_SHOW_MESSAGE = "show_message";  // 显示Toast
    public static final String EVENT_ACTION_AD_COUNT = "ad_count";  // 广告点击次数统计
    public static final String EVENT_ACTION_GOTO = "goto";  // 跳转
    public static final String EVENT_ACTION_CLOSE = "close";  // 关闭界面
    public static final String EVENT_ACTION_CLOSE_ALL = "close-all";  // 关闭所有界面
    public static final String EVENT_ACTION_CACHE = "cache"; // 缓存列表事件
    public static final String EVENT_ACTION_NEW_SHARE = "new_share"; // 新的分享模块
    public static final String EVENT_ACTION_SETTING = "setting"; // 设置页面
    public static final String EVENT_ACTION_AVATAR_PHOTO = "avatar_photo";  // 调用相册或相机更新头像
    public static final String EVENT_ACTION_INTRO = "intro";  // 显示欢迎页
    public static final String EVENT_ACTION_RECOMMENDED_APP = "recommended_app";  // 显示推荐应用页
    public static final String EVENT_ACTION_UPDATE_LOGIN = "update_login";  // (从Native已登录)需要Web处理登录后续任务(如进行Web和Native数据同步)
    public static final String EVENT_ACTION_UPDATE_AVATAR = "update_avatar";  // 更新头像
    public static final String EVENT_ACTION_UPDATE_LOGOUT = "update_logout";  // (从Native登出)需要Web处理登出后续任务(如进行Web和Native数据同步)
    public static final String EVENT_ACTION_UPDATE_NAVBAR_TITLE = "update_navbar_title";  // 切换导航和页面的状态
    public static final String EVENT_ACTION_WIDGET_BUTTONS = "widget_buttons";  // 修改页面按钮状态
    public static final String EVENT_ACTION_WRITE_COMMENT = "write_comment";  // 写评论
    public static final String EVENT_ACTION_WRITE_COMMENT_RESULT = "write_comment_result";  // 发送评论后发送评论结果
    public static final String EVENT_ACTION_WECHAT_LOGIN = "wechat_login";
    public static final String EVENT_ACTION_WECHAT_LOGIN_SUCCEED = "wechat_login_succeed";
    // 微博登录
    public static final String EVENT_ACTION_WEIBO_LOGIN = "weibo_login";


    // ============================================================================================
    // EVENT_ACTION_CACHE
    // 缓存列表事件的action
    public static final String ACTION_CACHE_URLS = "cache_urls";  // 缓存列表使用的URL

    // EVENT_ACTION_SCANNER
    // 打开扫描界面的action
    public static final String ACTION_CLOSE_URL = "close_url";  // 扫描得到内容后如果需要“返回”到之前的页面时需要使用

    // ============================================================================================
    // EVENT_ACTION_SHARE（分享）
    // 触发分享功能的action，ACTION_SHARE字段的值
    public static final String ACTION_SHARE_PARAM_TITLE = "share_title";  // 消息标题
    public static final String ACTION_SHARE_PARAM_CONTENT = "share_content";  // 消息内容
    public static final String ACTION_SHARE_PARAM_IMAGE_URL = "image_url";  // 消息图片的地址
    public static final String ACTION_SHARE_PARAM_URL = "share_url";  // 新闻详细页面的URL
    public static final String ACTION_SHARE_PARAM_JSON = "json";         // 一个JSON

    // EVENT_ACTION_SHOW_MESSAGE
    // 显示提示信息使用，字段的值
    public static final String ACTION_SHOW_MESSAGE_PARAM_TYPE = "message_type"; // 显示提示信息的样式
    public static final String ACTION_SHOW_MESSAGE_PARAM_CONTENT = "message_content"; // 显示提示信息的内容

    // EVENT_ACTION_GOTO
    // 界面跳转使用，字段的值
    public static final String ACTION_GOTO_PARAM_TARGET = "direction";  //跳转到的URL地址

    // EVENT_ACTION_ACTION
    // 调用Native的功能时使用的Action值
    public static final String ACTION_ACTION_PARAM_NAME = "action_name";
    public static final String ACTION_ACTION_PARAM_TITLE = "title";     // navbar的标题

    // ACTION_ACTION_PARAM_NAME对应的城市开关生效或者关闭
    public static final String ACTION_CITY_MAP_STATE_SHOW = "show"; // 地图界面现在处于城市地图界面
    public static final String ACTION_CITY_MAP_STATE_HIDE = "hide"; // 地图界面现在处于地图界面


    // EVENT_ACTION_BRAND_LIST
    // 获取品牌更多数据使用
    // ACTION_BRAND_LIST_URL：品牌更多的数据地址
    // ACTION_BRAND_LIST_TITLE：品牌更多界面的标题
    public static final String ACTION_BRAND_LIST_URL = "brand_list_url";
    public static final String ACTION_BRAND_LIST_TITLE = "brand_list_title";

    // EVENT_ACTION_CITY_LIST
    // 获取城市数据使用
    // ACTION_CITY_LIST_URL：城市列表数据地址
    // ACTION_CITY_LIST_TITLE：城市列表界面的标题
    public static final String ACTION_CITY_LIST_URL = "city_list_url";
    public static final String ACTION_CITY_LIST_TITLE = "city_list_title";

    // EVENT_ACTION_WIDGET_BUTTONS
    // 修改页面按钮状态使用
    public static final String ACTION_WIDGET_BUTTONS = "widget_buttons"; // 页面按钮状态字典，Key为按钮Id
    public static final String ACTION_WIDGET_BUTTON_FAV_STATE = "widget_button_share_state"; // 收藏按钮状态

    // EVENT_ACTION_AD_COUNT 广告点击次数统计使用
    // ACTION_AD_COUNT_URL：广告点击统计使用的URL
    public static final String ACTION_AD_COUNT_URL = "ad_count_url";

    /**
     * LinkedList keeps registration order, which is the order in which listeners are called. Being
     * static, it holds a reference to each registered listener until
     * unregisterNotificationListener removes it.
     */
    private static List<OnNotificationListener> mListeners = new LinkedList<>();

    /**
     * A listener already in the list (by equals) is not added again, so each listener is called at
     * most once per event.
     */
    public static void registerNotificationListener(OnNotificationListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never registered leaves the list unchanged.
     */
    public static void unregisterNotificationListener(OnNotificationListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Listeners receive a map holding only the event key.
     */
    public static void sendNotification(String event) {
        sendNotification(event, null);
    }

    public static void sendNotification(String event, Map<String, String> data) {
        int dataCount = 0;
        if (data != null) {
            dataCount = data.size();
        }
        // The map size is the caller's entry count plus one for the event key; for example, two
        // entries give an initial capacity of 3, and null data gives 1.
        dataCount++;
        Map<String, String> receivedData = new HashMap<>(dataCount);
        // The event is put first, so a caller entry whose key is "event" overwrites the event
        // name.
        receivedData.put(EVENT_ACTION_KEY, event);
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                receivedData.put(entry.getKey(), entry.getValue());
            }
        }
        // Every listener gets the same map instance, so a change made by one listener is seen by
        // those called after it. Listeners must not register or unregister inside onEvent, because
        // changing the LinkedList during this loop can fail with ConcurrentModificationException.
        for (OnNotificationListener l : mListeners) {
            l.onEvent(receivedData);
        }
    }

    /**
     * Receives each event as a map of string keys to values, with the event name under
     * EVENT_ACTION_KEY.
     */
    public interface OnNotificationListener {
        void onEvent(Map<String, String> data);
    }
}
