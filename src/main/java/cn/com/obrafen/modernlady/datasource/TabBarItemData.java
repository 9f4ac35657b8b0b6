package cn.com.obrafen.modernlady.datasource;

/**
 * One bottom tab entry with public fields set by the caller.
 */
public class TabBarItemData {

    public String mTitle;  // 底部按钮显示的文字
    public String mImageUrl;  // 底部按钮中使用的图片地址
    public String mDefaultUrl;  // 底部按钮选中以后需要跳转的URL
}
