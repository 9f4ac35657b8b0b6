/*
 * Holds one recommended app entry: image URL, caption, link and an optional resized bitmap.
 */
package cn.com.obrafen.modernlady.datasource;

import android.graphics.Bitmap;

public class RecommendedAppItem {
    public String mImageUrl;  // 图片地址
    public String mTitleText;  // 需要显示的文字
    public String mLinkUrl;   // 需要跳转的地点
    public Bitmap mPendingBitmap;  // 图片内容（如果发生过Resize需要保存）
}
