package com.privera.khmereradio.utility;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/*
Storage class for application
 */
public class AppStorage {

    private static AppStorage instance;

    private AppStorage() {
    }

    public static AppStorage getInstance() {
        if (instance == null)
            instance = new AppStorage();
        return instance;
    }

    /*
    Get directory for application, will be created if not exist
     */
    public File getAppDirectory(Context context) {
        // Builds "<external storage>/Android/data/<package>/", created on first use; mkdirs
        // creates missing parents.
        String path = Environment.getExternalStorageDirectory() +
                File.separator + "Android" + File.separator + "data" + File.separator +
                context.getApplicationInfo().packageName + File.separator;
        File appDir = new File(path);
        if (!appDir.exists()) {
            AppUtils.log("Create app directory: " + appDir.mkdirs());
        }
        return appDir;
    }

    /*
    Get a sub-directory for some type of data like download, recorded, or cache...
     */
    public File getSubDirectory(Context context, String subPath) {
        File appDir = getAppDirectory(context);
        File subDir = new File(appDir, subPath);
        if (!subDir.exists()) {
            // mkdir creates only the last level, so it relies on getAppDirectory having created
            // the parent just before.
            AppUtils.log(subPath + " directory: " + subDir.mkdir());
        }
        return subDir;
    }

    /*
    Encrypt string (encode UTF-8) to file.
    Old data will be replaced.
     */
    public boolean writeEncryptedString(File targetFile, String in) {
        return writeEncryptedBytes(targetFile, in.getBytes(AppUtils.utf8()));
    }

    /*
    Encrypt bytes to file.
    Old data will be replaced.
     */
    public boolean writeEncryptedBytes(File targetFile, byte[] input) {
        boolean isSuccess = false;
        // Opening the stream truncates any existing file, so a failure after this leaves the old
        // data lost; if write throws, the stream is still closed.
        try (FileOutputStream fos = new FileOutputStream(targetFile)) {
            fos.write(AesCrypto.encrypt(input));
            fos.close();
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    public byte[] readDecryptedBytes(File srcFile) {
        AppUtils.log("Cache file: " + srcFile);
        if (srcFile.exists()) {
            try (FileInputStream fis = new FileInputStream(srcFile)) {
                // Casting length to int assumes the file is under 2 GB; a single read may also
                // return fewer bytes than requested.
                int length = (int) srcFile.length();
                AppUtils.log("Length: " + length);
                byte[] bytes = new byte[length];
                fis.read(bytes);
                // Returns null only when the file is missing or reading throws; a decrypt failure
                // returns the raw bytes.
                return AesCrypto.decrypt(bytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AppUtils.log("File not exist");
        }
        return null;
    }

    public File getDownloadDirectory(Context context) {
        return getSubDirectory(context, "download");
    }

    public boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public File getRecordDirectory(Context context) {
        return getSubDirectory(context, "record");
    }

}
