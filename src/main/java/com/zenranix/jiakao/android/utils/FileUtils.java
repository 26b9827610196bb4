/*
 * Builds list items for the bundled reading material from asset index files, and handles question
 * media paths, byte-to-file writes and zip extraction. The index parsers read asset lines and turn
 * each well-formed line into a ListItem whose "path" extra points at an asset file. The other list
 * getters only delegate to them, so the list is rebuilt on each call. Zip extraction resolves
 * every entry through entryFile, which rejects entries whose canonical path lands outside the
 * target directory.
 */
package com.zenranix.jiakao.android.utils;

import cn.mucang.android.core.config.AppRuntime;
import cn.mucang.android.core.utils.DisplayUtils;
import cn.mucang.android.core.utils.MiscUtils;

import com.zenranix.jiakao.android.adapter.CommonListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {
    public static List<CommonListAdapter.ListItem> getJtfgItems() {
        List<CommonListAdapter.ListItem> items = new ArrayList();
        List<String> jtfg = DisplayUtils.readAssetLines(null, "data/jtfg/jtfg.txt");
        Iterator<String> iterator = jtfg.iterator();
        while (iterator.hasNext()) {
            String s = iterator.next();
            // Each line must read "title,subtitle|file", e.g. "A,B|x.html" gives title A, subtitle
            // B and path data/jtfg/x.html. Lines that do not split into exactly two parts on | are
            // skipped, and the part before | must hold a comma because its second piece is read
            // without a length check.
            String[] strings = s.split("\\|");
            if (strings.length == 2) {
                CommonListAdapter.ListItem listItem = new CommonListAdapter.ListItem();
                String[] splits = strings[0].split(",");
                listItem.extras.put("path", "data/jtfg/" + strings[1]);
                listItem.title = splits[0];
                listItem.subTitle = splits[1];
                items.add(listItem);
            }
        }
        return items;
    }

    private static List<CommonListAdapter.ListItem> parseDashList(String assetPath, String pathPrefix) {
        ArrayList arrayList = new ArrayList();
        for (String line : DisplayUtils.readAssetLines(null, assetPath)) {
            // A line needs exactly one dash, e.g. "Intro-a.html" with prefix data/biguomiji/ gives
            // title Intro and path data/biguomiji/a.html; lines with no dash or several dashes are
            // dropped.
            String[] splits = line.split("-");
            if (splits.length == 2) {
                CommonListAdapter.ListItem listItem = new CommonListAdapter.ListItem();
                listItem.title = splits[0];
                listItem.extras.put("path", pathPrefix + splits[1]);
                arrayList.add(listItem);
            }
        }
        return arrayList;
    }

    public static List<CommonListAdapter.ListItem> getBiguomijiItems() {
        return parseDashList("data/biguomiji/miji.txt", "data/biguomiji/");
    }

    public static List<CommonListAdapter.ListItem> getFalvfaguiItems() {
        return parseDashList("data/falvfagui/falvfagui.txt", "data/falvfagui/");
    }

    public static List<CommonListAdapter.ListItem> getLatestRuleList() {
        return getJtfgItems();
    }

    public static List<CommonListAdapter.ListItem> loadLatestRuleList() {
        return getJtfgItems();
    }

    public static List<CommonListAdapter.ListItem> getAnswerSkillList() {
        return getBiguomijiItems();
    }

    public static List<CommonListAdapter.ListItem> loadAnswerSkillList() {
        return getBiguomijiItems();
    }

    public static List<CommonListAdapter.ListItem> loadSkillList() {
        return getBiguomijiItems();
    }

    public static List<CommonListAdapter.ListItem> getLawList() {
        return getFalvfaguiItems();
    }

    /** A question's image, kept under the app's files directory by its label. */
    public static File getImageFile(String label) {
        return new File(DisplayUtils.getDirectory("question_image"), label);
    }

    /** A question's video, kept under the app's files directory by its label. */
    public static File getVideoFile(String label) {
        return new File(DisplayUtils.getDirectory("question_video"), label + ".mp4");
    }

    public static File writeFile(byte[] bytes, File file, boolean temp) {
        return writeBytesToFile(bytes, file, temp);
    }

    public static File writeBytesToFile(byte[] bytes, File file, boolean temp) {
        FileOutputStream fos = null;
        try {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure with temp set, the bytes are written once more to a .temp file in the
            // internal files directory with temp cleared, so there is at most one retry; without
            // temp, a low-storage toast is shown. The returned File is the last one tried, even if
            // that write failed too.
            if (temp) {
                file = getTempInternalFile(file.getName());
                writeBytesToFile(bytes, file, false);
            } else {
                MiscUtils.showToast("存储空间不足，请释放内存重试！");
            }
        } finally {
            DisplayUtils.close(fos);
        }
        return file;
    }

    /**
     * Both temp helpers append .temp to the name; this one uses the app's internal files
     * directory, and the next one uses the external one.
     */
    public static File getTempInternalFile(String fileName) {
        File internalFile = new File(AppRuntime.getContext().getFilesDir(), fileName + ".temp");
        return internalFile;
    }

    public static File getTempExternalFile(String fileName) {
        File externalFile = new File(AppRuntime.getContext().getExternalFilesDir(null), fileName + ".temp");
        return externalFile;
    }

    public static void unzip(File zipFile, File targetDirectory) throws IOException {
        ZipFile zfile = new ZipFile(zipFile);
        Enumeration zList = zfile.entries();
        ZipEntry ze = null;
        while (zList.hasMoreElements()) {
            ze = (ZipEntry) zList.nextElement();
            // Each entry path is checked before anything is created for it, so a rejected entry
            // stops extraction with an IOException and leaves earlier entries in place.
            File f = entryFile(targetDirectory, ze.getName());
            f.getParentFile().mkdirs();
            if (ze.isDirectory()) {
                f.mkdirs();
            } else {
                FileOutputStream fos = null;
                InputStream is = null;
                try {
                    fos = new FileOutputStream(f);
                    is = zfile.getInputStream(ze);
                    DisplayUtils.copy(is, fos);
                } finally {
                    DisplayUtils.close(fos);
                    DisplayUtils.close(is);
                }
            }
        }
    }

    private static File entryFile(File targetDirectory, String name) throws IOException {
        File f = new File(targetDirectory, name);
        // Canonical paths resolve .. segments and links, and adding the separator to the base
        // keeps a sibling such as /data/app2 from passing as inside /data/app.
        String base = new File(targetDirectory, "").getCanonicalPath();
        String path = f.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("Invalid zip entry: " + name);
        }
        return f;
    }

    public static void unzipVideos(File zipFile, File targetDirectory) throws IOException {
        FileOutputStream fos = null;
        InputStream is = null;
        if (!targetDirectory.exists()) {
            targetDirectory.mkdirs();
        }
        // Compares the compressed archive size, not the extracted size, with the free space on the
        // target.
        if (zipFile.length() > targetDirectory.getUsableSpace()) {
            throw new IOException("存储空间不足！");
        }

        ZipFile zfile = new ZipFile(zipFile);
        Enumeration zList = zfile.entries();
        while (zList.hasMoreElements()) {
            ZipEntry ze = (ZipEntry) zList.nextElement();
            // Directory entries are still created even though only mp4 entries are written.
            if (ze.isDirectory()) {
                File f = entryFile(targetDirectory, ze.getName());
                f.getParentFile().mkdirs();
                f.mkdirs();
                continue;
            }
            // 只解压 mp4 文件
            if (ze.getName().endsWith("mp4")) {
                File f = entryFile(targetDirectory, ze.getName());
                f.getParentFile().mkdirs();
                // The streams are shared across entries but closed after each copy.
                try {
                    fos = new FileOutputStream(f);
                    is = zfile.getInputStream(ze);
                    DisplayUtils.copy(is, fos);
                } finally {
                    DisplayUtils.close(fos);
                    DisplayUtils.close(is);
                }
            }
        }
    }
}
