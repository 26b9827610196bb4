/*
 * Turns multi-line text into list-row models. Each method gets its lines from
 * DisplayUtils.readLines, splits every line on a fixed separator and keeps only lines whose part
 * count matches a known layout. buildPathItems fills CommonListAdapter.ListItem rows, storing the
 * prefixed path under the extras key "path", while buildTitleIconItems fills ExamSkill records.
 * Lines with any other part count are dropped without error, so a malformed line just shortens the
 * result.
 */
package com.zenranix.jiakao.android.parser;

import cn.mucang.android.core.utils.DisplayUtils;

import com.zenranix.jiakao.android.adapter.CommonListAdapter;
import com.zenranix.jiakao.android.data.ExamSkill;

import java.util.ArrayList;
import java.util.List;

public class ListParser {
    // Each entry is "title-subTitle-path", optionally followed by an extra field
    // (4 parts) or by two more fields, the last being the duration (5 parts).
    public static List<CommonListAdapter.ListItem> buildPathItems(String source, String pathPrefix) {
        List<String> lines = DisplayUtils.readLines(null, source);
        ArrayList arrayList = new ArrayList();
        for (String line : lines) {
            // String.split drops trailing empty parts, so a line like A-B-c.mp4- still yields 3
            // parts; a dash inside a title adds a part and shifts every field after it.
            String[] split = line.split("-");
            // Example: "Intro-Basics-a.mp4" with prefix "video/" gives title Intro, subtitle
            // Basics and path video/a.mp4.
            if (split.length == 3) {
                CommonListAdapter.ListItem listItem = new CommonListAdapter.ListItem();
                listItem.title = split[0];
                listItem.subTitle = split[1];
                listItem.extras.put("path", pathPrefix + split[2]);
                arrayList.add(listItem);
            } else if (split.length == 4) {
                CommonListAdapter.ListItem listItem = new CommonListAdapter.ListItem();
                listItem.title = split[0];
                listItem.subTitle = split[1];
                listItem.extras.put("path", pathPrefix + split[2]);
                listItem.extra = split[3];
                arrayList.add(listItem);
            } else if (split.length == 5) {
                CommonListAdapter.ListItem listItem = new CommonListAdapter.ListItem();
                listItem.title = split[0];
                listItem.subTitle = split[1];
                listItem.extras.put("path", pathPrefix + split[2]);
                listItem.duration = split[4];
                arrayList.add(listItem);
            }
        }
        // Returns an empty list, not null, when no line matches any layout.
        return arrayList;
    }

    // Each entry is "title|drawable|description".
    public static List<ExamSkill> buildTitleIconItems(String source) {
        List<String> lines = DisplayUtils.readLines(null, source);
        ArrayList arrayList = new ArrayList();
        for (String line : lines) {
            // The bar is escaped because split takes a regex, where a bare | is alternation of
            // empty patterns and would split between every character.
            String[] split = line.split("\\|");
            if (split.length == 3) {
                ExamSkill examSkill = new ExamSkill();
                examSkill.title = split[0];
                examSkill.drawable = split[1];
                // The third part is stored in fileName.
                examSkill.fileName = split[2];
                arrayList.add(examSkill);
            }
        }
        return arrayList;
    }
}
