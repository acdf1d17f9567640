/*
 * Holds one set of emoticons of a single type (sticker, emoji or text) as a list of strings, along
 * with a name, an id and the URLs of its selected and unselected icons. getEmoticonList(int) cuts
 * the list into pages of eight for display, and getSize reports the item count. Implements
 * Serializable with a fixed serialVersionUID, so instances can be serialized as a whole.
 */
package us.calvofen.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LBEmoticon implements Serializable {

    private static final long serialVersionUID = -1687158279180595388L;
    private int id;
    private String emoticonName;
    private EmoticonType emoticonType;
    private List<String> emoticonList;
    private String iconSelectedUrl;
    private String iconNonSelectedUrl;

    public enum EmoticonType {
        STICKER, EMOJI, TEXT
    }

    public String getEmoticonName() {
        return emoticonName;
    }

    public void setEmoticonName(String emoticonName) {
        this.emoticonName = emoticonName;
    }

    public LBEmoticon(EmoticonType emoticonType, List<String> emoticonList) {
        setEmoticonType(emoticonType);
        setEmoticonList(emoticonList);
    }

    public EmoticonType getEmoticonType() {
        return emoticonType;
    }

    public void setEmoticonType(EmoticonType emoticonType) {
        this.emoticonType = emoticonType;
    }

    /**
     * Returns the count as a double, 0 when no list has been set.
     */
    public double getSize() {
        double size = 0;
        if (emoticonList != null) {
            size = emoticonList.size();
        }
        return size;
    }

    public List<String> getEmoticonList() {
        return emoticonList;
    }

    public void setEmoticonList(List<String> emoticonList) {
        this.emoticonList = emoticonList;
    }

    /**
     * Pages are 1-based and hold eight items each, with the last page cut short at the list's end.
     * For example, with 12 items, page 2 gives min 8 and max 16, clamped to 12, so items 8 to 11
     * are returned. A page past the end gives an empty list. The list must be non-null.
     */
    public List<String> getEmoticonList(int page) {
        List<String> list = new ArrayList<String>();
        int itemPerPage = 8;
        int min = (page - 1) * itemPerPage;
        int max = min + 8;
        if (emoticonList.size() < max) {
            max = emoticonList.size();
        }

        for (int i = min; i < max; i++) {
            list.add(emoticonList.get(i));
        }
        return list;
    }

    public String getIconSelectedUrl() {
        return iconSelectedUrl;
    }

    public void setIconSelectedUrl(String iconSelectedUrl) {
        this.iconSelectedUrl = iconSelectedUrl;
    }

    public String getIconNonSelectedUrl() {
        return iconNonSelectedUrl;
    }

    public void setIconNonSelectedUrl(String iconNonSelectedUrl) {
        this.iconNonSelectedUrl = iconNonSelectedUrl;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


}
