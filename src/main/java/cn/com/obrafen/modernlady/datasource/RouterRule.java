/*
 * Gson-mapped description of one route: its path, display flags, view controller name and script
 * suffix. Nested Parameter entries repeat most of these flags alongside a map of match data.
 */
package cn.com.obrafen.modernlady.datasource;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Map;

public class RouterRule {

    @SerializedName("path")
    public String path;  // 相对地址或者绝对地址，需要转换成绝对地址

    @SerializedName("modal")
    public boolean modal;  // WebViewController 点击返回时如果为true直接dismiss

    @SerializedName("title")
    public String title;
    @SerializedName("navbar-hidden")
    public boolean navbarHidden;
    @SerializedName("refresh")
    public boolean refresh;

    @SerializedName("view-controller")
    public String viewControllerName;
    @SerializedName("javascript")
    public String javascript; // 以该值作为结尾的Path需要在onPageStarted的时候向webview注入javascript代码

    @SerializedName("root")
    public boolean root;

    // 规则二次匹配Property
    public ArrayList<Parameter> parameters;

    /**
     * Copies every scalar field but leaves parameters null in the copy. A null javascript becomes
     * an empty string, so code reading the copy never sees null there.
     */
    public RouterRule copy() {
        RouterRule newRule = new RouterRule();

        newRule.root = this.root;
        newRule.path = this.path;
        newRule.modal = this.modal;
        newRule.refresh = this.refresh;
        newRule.javascript = this.javascript;
        newRule.title = this.title;
        newRule.navbarHidden = this.navbarHidden;
        newRule.viewControllerName = this.viewControllerName;

        if (newRule.javascript == null) {
            newRule.javascript = "";
        }

        return newRule;
    }

    /**
     * Parameter is a non-static inner class, so instances made in code need an enclosing
     * RouterRule.
     */
    public class Parameter {
        public Map<String, String> match;  // 需要匹配的信息
        @SerializedName("modal")
        public boolean modal;
        @SerializedName("root")
        public boolean root;
        @SerializedName("refresh")
        public boolean refresh;

        @SerializedName("view-controller")
        public String viewControllerName;
        @SerializedName("navbar-hidden")
        public boolean navbarHidden;
        @SerializedName("javascript")
        public String javascript; // 以该值作为结尾的Path需要在onPageStarted的时候向webview注入javascript代码

    }
}
