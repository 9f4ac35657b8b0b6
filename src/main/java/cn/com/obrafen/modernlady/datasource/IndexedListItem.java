/*
 * Holds one entry of an indexed list: its index key, title and link.
 */
package cn.com.obrafen.modernlady.datasource;

public class IndexedListItem {
    public String mIndexKey;   // 索引键，通常是城市拼音首字母或者品牌拼音首字母

    public String mTitle;  // 标题，通常是城市或者品牌名称
    public String mLink;  // 需要跳转的URL
}
