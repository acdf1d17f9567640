/*
 * Supplies LBEmoticon sets. Each getter except getDummyEmoticon builds its set on the first call,
 * stores it in a static field and returns that same object on every later call. Nothing in this
 * class clears or rebuilds a cached set.
 */
package us.calvofen.util;

import java.util.ArrayList;
import java.util.List;

import us.calvofen.model.LBEmoticon;

public class LBEmoticonHelper {
    /**
     * The four caches below stay null until their getter first runs.
     */
    private static LBEmoticon defaultTextEmoticon;
    private static LBEmoticon defaultTextEmoticon2;
    private static LBEmoticon recentlyUsedEmoticon;
    private static LBEmoticon textEmoji;

    /**
     * Not cached: every call returns a new TEXT emoticon whose data is null.
     */
    public static LBEmoticon getDummyEmoticon(){
        return new LBEmoticon(LBEmoticon.EmoticonType.TEXT, null);
    }

    public static LBEmoticon getDefaultTextEmoticon() {
        if (defaultTextEmoticon == null) {
            List<String> emoticonDataList = new ArrayList<String>();
            // Sixteen entries, the strings "0" through "15" in order.
            for(int i=0;i<16;i++){
                emoticonDataList.add(String.valueOf(i));
            }
            defaultTextEmoticon = new LBEmoticon(LBEmoticon.EmoticonType.STICKER, emoticonDataList);
        }
        return defaultTextEmoticon;
    }

    /**
     * Same contents as getDefaultTextEmoticon, but cached in its own field, so the two getters
     * return distinct objects and == between them is false.
     */
    public static LBEmoticon getDefaultTextEmoticon2() {
        if (defaultTextEmoticon2 == null) {
            List<String> emoticonDataList = new ArrayList<String>();
            for(int i=0;i<16;i++){
                emoticonDataList.add(String.valueOf(i));
            }
            defaultTextEmoticon2 = new LBEmoticon(LBEmoticon.EmoticonType.STICKER, emoticonDataList);
        }
        return defaultTextEmoticon2;
    }

    public static LBEmoticon getRecentlyUsedEmotion() {
        if(recentlyUsedEmoticon == null){
            // Starts empty, and nothing in this class adds entries to it.
            List<String> emoticonDataList = new ArrayList<String>();

            recentlyUsedEmoticon = new LBEmoticon(LBEmoticon.EmoticonType.STICKER, emoticonDataList);

        }

        return recentlyUsedEmoticon;
    }

    public static LBEmoticon getTextEmoji(){
        if(textEmoji == null){
            // Forty entries, kept in the order they are added.
            List<String> emoticonDataList = new ArrayList<String>();
            emoticonDataList.add("(^ω^)");
            emoticonDataList.add("(‘ε’)");
            emoticonDataList.add("(╯_╰)");
            emoticonDataList.add("(＾▽＾)");
            emoticonDataList.add("(´･_･`)");
            emoticonDataList.add("(⊙_◎)");
            emoticonDataList.add("(•ิ_•ิ)?");
            emoticonDataList.add("（￣0￣)");
            emoticonDataList.add("(￣\uff70￣)");
            emoticonDataList.add("（￣□￣；）");
            emoticonDataList.add("(︶︹︺)");
            emoticonDataList.add("（。-＿-。）");
            emoticonDataList.add("ε-(´・｀)");
            emoticonDataList.add("(*>ω<)");
            emoticonDataList.add("(｡･ω･｡)ﾉ♡");
            emoticonDataList.add("(´▽｀)ノ♪");
            // The leading space is part of this entry's text.
            emoticonDataList.add(" (✖╭╮✖)");
            emoticonDataList.add("(╯︵╰,)");
            emoticonDataList.add("ヾ(●ω●)ノ");
            emoticonDataList.add("(｡･｀ω´･｡)");
            emoticonDataList.add("U｡･\uff6a･｡U");
            emoticonDataList.add("(=＾・ェ・＾=)");
            emoticonDataList.add("(｀・ω・´)”");
            emoticonDataList.add("∑(O_O；)");
            emoticonDataList.add("(⊙﹏⊙✿)");
            emoticonDataList.add("⊙︿⊙");
            emoticonDataList.add("(╯°□°）╯︵ ┻━┻");
            emoticonDataList.add("┬──┬ﾉ(° -°ﾉ)");
            emoticonDataList.add("(ღ˘⌣˘ღ)");
            emoticonDataList.add("（*´▽｀*）");
            emoticonDataList.add("(╥_╥)");
            emoticonDataList.add("(☞ﾟ∀ﾟ)☞");
            emoticonDataList.add("ヽ(。_°)ノ");
            emoticonDataList.add("ヽ（\u309cロ゜；）ノ");
            emoticonDataList.add("ヽ(･∀･)ﾉ");
            emoticonDataList.add("ヾ(ﾟ∀ﾟゞ)");
            emoticonDataList.add("\u10da(\u0301⊙౪⊙‵\u10da)");
            emoticonDataList.add("（＾▽＾）／＼（＾▽＾）");
            emoticonDataList.add("ヾ(￣ー￣)X(^∇^)ゞ");
            emoticonDataList.add("ヾ(＠⌒ー⌒＠)ノ");



            // Unlike the sets above, this one is typed TEXT.
            textEmoji = new LBEmoticon(LBEmoticon.EmoticonType.TEXT, emoticonDataList);

        }
        return textEmoji;
    }
}
