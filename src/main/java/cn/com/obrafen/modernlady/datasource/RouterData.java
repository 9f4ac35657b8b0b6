/*
 * Gson-mapped routing configuration: several named URLs, read from hyphenated JSON keys, and the
 * list of route rules.
 */
package cn.com.obrafen.modernlady.datasource;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RouterData {
    @SerializedName("upload-image-url")
    public String uploadAvatarUrl;
    @SerializedName("qa-url")
    public String qaURL;

    @SerializedName("default-url")
    public String defaultUrl;
    @SerializedName("share-from")
    public String shareFrom;

    // 路由中的各条规则
    public ArrayList<RouterRule> rules;
}
