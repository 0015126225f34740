package com.selrero.signage.digitalsignage;

import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;

import java.io.File;

/* App restart and APK upgrade on generic devices */
class Utils {

    static void doRestart(DSActivity activity) {
        Intent intent = new Intent(activity, DSActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    static void doUpgradeAPK(DSActivity activity, DownloadManager downloadManager) {
        downloadManager.downloadFileFromUrl(DownloadManager.getBaseURL() + "SelreroDS.apk", "SelreroDS.apk");

        File outputFile = new File(activity.getFileStorageDir() + "/", "SelreroDS.apk");
        outputFile.setReadable(true, false);

        // The installer gets a file:// Uri, which the default VM policy refuses from API 24 on
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(outputFile), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
