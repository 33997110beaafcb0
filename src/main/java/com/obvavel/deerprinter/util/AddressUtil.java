/*
 * Finds where a building or tower name begins inside a free-form address and returns the address
 * from that point on. analyse turns the whole address into underscore-separated pinyin through
 * TextUtil. It then searches that text for each entry of a fixed list of older names and of a
 * generated list of newer names joined with number forms. The count of underscores before a match
 * becomes a character offset into the original string, and the call fails unless exactly one name
 * matches.
 */
package com.obvavel.deerprinter.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddressUtil {

    /**
     * Prefixes that getNewTowerPinyinWrapper extends with number forms before they are searched
     * for.
     */
    private static List<String> newTowerPinyin = new ArrayList<>(Arrays.asList(
            "de_xin_",
            "de_ming_"));

    private static List<String> oldTowerPinyin = new ArrayList<>(Arrays.asList(
            "xin_ran_",
            "xin_xiang_",
            "xin_shi_",
            "xin_jia_",
            "hou_ze_",
            "hou_pu_",
            "hou_wang_",
            "xin_zhi_",
            "xin_yuan_",
            "xin_yi_",
            "xin_ning_",
            "xin_ya_",
            "xin_qing_"));

    /**
     * Builds 2 × 33 = 66 keys: for each of 0 to 10 it takes the pinyin of the bare number, of 园
     * plus the number and of 楼 plus the number, and appends each one to both new prefixes.
     */
    private static List<String> getNewTowerPinyinWrapper() {
        List<String> target = new ArrayList<>();
        List<String> numPinyin = new ArrayList<>();

        for (int i = 0; i <= 10; i++) {
            numPinyin.add(TextUtil.getPinyin("" + i));
            numPinyin.add(TextUtil.getPinyin("园" + i));
            numPinyin.add(TextUtil.getPinyin("楼" + i));
        }

        for (String t1 : newTowerPinyin) {
            for (String t2 : numPinyin) {
                target.add(t1 + t2);
            }
        }
        return target;
    }

    public static void main(String[] args) {
        try {
            String s = analyse("河北（保定）()生活馨园5号北口");
            System.out.println(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String analyse(String str) throws Exception {
        String pinyin = TextUtil.getPinyin(str);
        List<Integer> poss = new ArrayList<>();
        List<List<String>> towers = Arrays.asList(oldTowerPinyin, getNewTowerPinyinWrapper());
        for (int index = 0; index < towers.size(); index++) {
            List<String> tower = towers.get(index);

            for (String towerPinyin : tower) {
                int indexOf = pinyin.indexOf(towerPinyin);
                // For the older list only, a match is dropped whenever the text contains de_
                // followed by this name at an index above 0, even if indexOf found a different
                // occurrence.
                if (index == 0 && pinyin.indexOf("de_" + towerPinyin) > 0) {
                    indexOf = -1;
                }
                if (indexOf >= 0) {
                    int position = 0;
                    // Counting underscores before the match turns the pinyin index into the number
                    // of source characters that come before the name.
                    for (int i = 0; i < indexOf; i++) {
                        if (pinyin.charAt(i) == '_') {
                            position++;
                        }
                    }
                    poss.add(position);
                }
            }
        }
        // No match, or matches from two or more names, both throw; each name adds at most one
        // position, for its first occurrence.
        if (poss.size() != 1) {
            throw new Exception("分析错误");
        }
        return str.substring(poss.get(0));
    }
}
