/*
 * Reads and writes app files under an Icycling folder on external storage, with images, log and
 * routes subfolders. initFile creates the folders. The image methods write JPEG at quality 85,
 * either into images or to a path the caller gives, and storeLog appends lines to a file in log.
 * The getters only build File objects. Failures inside the write steps are logged through Logger
 * rather than thrown.
 */
package com.briralix.icycling.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class FileUtils
{
    private static final String TAG = FileUtils.class.getName();
    public static final String TEMP_PACKAGE = "Icycling";
    public static final String TEMP_IMAGE_PACKAGE = "images";
    public static final String TEMP_LOGGER_PACKAGE = "log";
    public static final String TEMP_ROUTE_PACKAGE = "routes";
    public static final String SUFFIX_IMAGE = ".icyjpg";

    /**
     * Uses mkdir, which does not create parents, so the Icycling folder must be made before its
     * three subfolders; a folder that already exists is left as it is.
     */
    public static void initFile()
    {
        File desFile;
        desFile = new File(Environment.getExternalStorageDirectory()
                + File.separator + TEMP_PACKAGE);
        if (!desFile.exists())
        {
            desFile.mkdir();
        }

        desFile = new File(Environment.getExternalStorageDirectory()
                + File.separator + TEMP_PACKAGE + File.separator + TEMP_IMAGE_PACKAGE);
        if (!desFile.exists())
        {
            desFile.mkdir();
        }

        desFile = new File(Environment.getExternalStorageDirectory()
                + File.separator + TEMP_PACKAGE + File.separator + TEMP_LOGGER_PACKAGE);
        if (!desFile.exists())
        {
            desFile.mkdir();
        }

        desFile = new File(Environment.getExternalStorageDirectory()
                + File.separator + TEMP_PACKAGE + File.separator + TEMP_ROUTE_PACKAGE);
        if (!desFile.exists())
        {
            desFile.mkdir();
        }
    }

    /**
     * Returns a two-element list, the name and then the full path, only when compress reports
     * success; after a failure or an exception the list is empty. An existing file with the same
     * name is overwritten.
     */
    public static List<String> storeImageByCamera(Bitmap bitmapImage, String imgName)
    {
        FileOutputStream fos = null;
        List<String> list = new ArrayList<String>();
        File file = new File(Environment.getExternalStorageDirectory()
                + File.separator + TEMP_PACKAGE
                + File.separator + TEMP_IMAGE_PACKAGE,
                imgName);
        String filename = file.getPath();
        try
        {
            fos = new FileOutputStream(filename);
            if (bitmapImage.compress(Bitmap.CompressFormat.JPEG, 85, fos))
            {
                list.add(imgName);
                list.add(filename);
            }
        } catch (Exception exc)
        {
            Logger.e(TAG, exc.getMessage());
        } finally
        {
            if (fos != null)
            {
                try
                {
                    fos.flush();
                    fos.close();
                } catch (IOException exc)
                {
                    Logger.e(TAG, exc.getMessage());
                }
            }
        }
        return list;
    }

    /**
     * Writes to whatever path the caller passes; flag is set as soon as compress returns without
     * throwing.
     */
    public static boolean storeImage(Bitmap bitmapImage, String filename)
    {
        FileOutputStream fos = null;
        boolean flag = false;

        try
        {
            fos = new FileOutputStream(filename);
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 85, fos);

            flag = true;
        } catch (Exception exc)
        {
            Logger.e(TAG, exc.getMessage());
        } finally
        {
            if (fos != null)
            {
                try
                {
                    fos.flush();
                    fos.close();
                } catch (IOException exc)
                {
                    Logger.e(TAG, exc.getMessage());
                }
            }
        }

        return flag;
    }

    /**
     * Appends the text plus CRLF to fileName inside the log folder, so log "a" adds "a\r\n". When
     * external storage is not mounted the path stays empty and nothing is written.
     */
    public static void storeLog(String fileName, String log)
    {
        String middlefilePath = "";
        File file = null;
        PrintWriter pw = null;
        FileWriter fw = null;

        try
        {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED))
            {
                middlefilePath = Environment.getExternalStorageDirectory()
                        + File.separator + TEMP_PACKAGE
                        + File.separator + TEMP_LOGGER_PACKAGE
                        + File.separator + fileName;
            }
            if (middlefilePath == "")
            {

            } else
            {
                file = new File(middlefilePath);
                if (!file.exists())
                {
                    file.createNewFile();
                }

                // The second argument true opens the file in append mode, so earlier lines are
                // kept.
                fw = new FileWriter(file, true);
                pw = new PrintWriter(fw);

                pw.write(log + "\r\n");
                pw.close();
                fw.close();

            }
        } catch (Exception exc)
        {
            Logger.e(TAG, exc.getMessage());
        } finally
        {
            if (pw != null)
            {
                pw.close();
            }

            if (fw != null)
            {
                try
                {
                    fw.close();
                } catch (IOException exc)
                {
                    Logger.e(TAG, exc.getMessage());
                }
            }
        }
    }

    /**
     * Resolves a name inside the images folder, the same place storeImageByCamera writes to; it
     * does not check that the file exists.
     */
    public static File getImageFileFromName(String imageName)
    {
        return new File(Environment.getExternalStorageDirectory()
                + File.separator + TEMP_PACKAGE
                + File.separator + TEMP_IMAGE_PACKAGE,
                imageName);
    }

    /**
     * Wraps the path as given, with no checks.
     */
    public static File getImageFileFromPath(String path)
    {
        return new File(path);
    }
}
