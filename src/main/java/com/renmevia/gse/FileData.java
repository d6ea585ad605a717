/*
 * Keeps one file's bytes in memory: the constructors or read methods fill a single byte array from
 * a path or an app asset through readImpl, and the other methods return, hash or write back that
 * same array. Reads return 0 on success and -1 on failure instead of throwing, so callers check
 * that code or isValid before using the data.
 */
package com.renmevia.gse;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileData {

    private static final String TAG = "FileData";

    private byte[] dataArr = null;

    public FileData() {
    }

    public FileData(String fname) {
        readFromFile(fname);
    }

    public FileData(String fname, AssetManager am) {

        readFromAsset(fname, am);
    }

    public boolean isValid() {
        // A successfully read empty file also counts as invalid, because its array has length
        // zero.
        return dataArr != null && dataArr.length > 0;
    }

    public void clear() {
        dataArr = null;
    }

    private int readImpl(InputStream istream) {
		int retVal = 0;

		try {
			// The buffer is sized from available() and then filled by readFully, and the finally
			// block closes the stream on success and on failure alike.
			int len = istream.available();
			dataArr = new byte[len];
			new DataInputStream(istream).readFully(dataArr);
		} catch (java.io.IOException e) {
			dataArr = null;
			retVal = -1;
			e.printStackTrace();
		} finally {
			try {
				istream.close();
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}

		return retVal;
	}

    public int readFromAsset(String filename, AssetManager am) {
        int retVal = -1;

		try {
			// A missing asset makes open throw, so the catch is reached and -1 is returned; unlike
			// readFromFile, earlier data is not cleared first and survives this failure.
			InputStream istream = am.open(filename);

            if (istream == null) {
                Log.e("fbbgame", "FileData readFromAsset : " + filename + " not found");
                retVal = -1;
            } else {
                retVal = readImpl(istream);
            }
		} catch (Exception e) {
            e.printStackTrace();
		}

		return retVal;
	}

    public int readFromFile(String filename)
    {
        int retVal = -1;

        // Cleared first, so a missing file or a failed read never leaves older contents behind.
        dataArr = null;

        try {
			File file = new File(filename);

			if (!file.exists())
            {
                Log.e("fbbgame", "FileData readFromFile : " + filename + " not found");
                retVal = -1;
            }
            else {
				InputStream istream = new FileInputStream(file);
                retVal = readImpl(istream);
            }
        }
        catch(Exception e) {
			Log.e(TAG, "read file failed " + filename + " " + e.getMessage());
            e.printStackTrace();
        }

        return retVal;
    }

    public void setData(byte[] data) {
        dataArr = data;
    }

    public String dataToString() {
        String ret = null;

        try {
            if (dataArr != null)
                ret = new String(dataArr, "UTF-8");
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return ret;
    }

    public byte[] dataToBytes() {
        return dataArr;
    }

    public int writeToFile(String filename) {
        int retVal = 0;

        // Opening truncates an existing file; a null array makes write throw, and the method then
        // returns -1.
        try (FileOutputStream ostream = new FileOutputStream(filename)) {
            ostream.write(dataArr);
        }
        catch (Exception e) {
            retVal = -1;
            Log.e(TAG, "writeToFile failed : " + filename);
            Log.e(TAG, e.getMessage());
        }

        return retVal;
    }

    public String getMD5() {
        String ret = "";

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            // With no data loaded, update throws and the method returns the empty string, which no
            // real digest equals.
            md5.update(dataArr);

            byte bytes[] = md5.digest();
            StringBuilder hexBuilder = new StringBuilder();

            for (byte b : bytes) {
                // & binds before |, so every byte becomes eight hex digits and substring(6) keeps
                // the last two with a leading zero, e.g. byte 0x0a gives "ffffff0a" and then "0a".
                String octet = Integer.toHexString(
                        b & 0xff | 0xffffff00).substring(6);
                hexBuilder.append(octet);
            }

            ret = hexBuilder.toString();
        }
        catch (Exception e) {

        }

        return ret;
    }
}
