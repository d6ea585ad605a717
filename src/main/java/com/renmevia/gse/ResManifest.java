package com.renmevia.gse;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class ResManifest
{
    public ResVerInfo verInfo = new ResVerInfo();
    /**
     * Stays 1 when no manifest loads or when parsing fails before "codv" is read.
     */
    public int codeVer = 1;
    public HashMap<String, String> valMap = new HashMap<String, String>();

    public ResManifest() {
    }

    public String getVersionString() {
        return valMap.get("ver");
    }

    public String getChannel() {
        return valMap.get("chnl");
    }

    public String getDllMD5()
    {
        return tryGetVal("dllmd5");
    }

    /**
     * Returns the empty string for an absent key, whereas getVersionString and getChannel return
     * null.
     */
    public String tryGetVal(String key)
    {
        if(valMap.containsKey(key))
        {
            return valMap.get(key);
        }

        return "";
    }

    private void loadImpl(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int len;

        try {
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        // Decoded with the platform default charset. Only the first two pieces of each pair are
        // kept, so a value containing ':' is cut there; a repeated key keeps its last value, and a
        // pair without ':' throws, leaving the earlier pairs in valMap.
        String mlStr = outputStream.toString();

        for(String pair : mlStr.split(","))
        {
            String[] keyAndValue = pair.split(":");
            valMap.put(keyAndValue[0], keyAndValue[1]);
        }

        // A missing "ver" or "codv" makes these lines throw; the load methods catch it, so verInfo
        // or codeVer can keep defaults.
        verInfo.parseFromString(valMap.get("ver"));
        codeVer = Integer.parseInt(valMap.get("codv"));

        Log.i("fbbgame", "resman parse ver " + valMap.get("ver"));
        Log.i("fbbgame", "resman parse codv " + valMap.get("codv"));
    }

    public void loadFromFile(String path)
    {
        try {
            File file = new File(path);

            if (!file.exists())
            {
                Log.e("fbbgame", "loadFromFile : " + path + " not found");
            }
            else {
                InputStream istream = new FileInputStream(file);
                loadImpl(istream);
            }
        }
        catch (Exception e) {
           e.printStackTrace();
        }
    }

    public void loadFromAssets(String path, AssetManager am)
    {
        InputStream inputStream = null;

        try {
            inputStream = am.open(path);

            if (inputStream == null)
            {
                Log.e("fbbgame", "loadFromAssets : " + path + " not found");
            }
            else
            {
                loadImpl(inputStream);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isVersionHigherThan(ResManifest rm)
    {
        // Strict comparison, so equal versions give false.
        return verInfo.getVersionCode() > rm.verInfo.getVersionCode();
    }

    public boolean isCodeVersionHigherThan(ResManifest rm)
    {
        return codeVer > rm.codeVer;
    }

    public void writeToFile(String fname)
    {
        StringBuilder dataBuilder = new StringBuilder();
        // A key absent from valMap is written as the text "null", since StringBuilder appends a
        // null String that way; any other keys are dropped.
        dataBuilder.append("fv:").append(valMap.get("fv"));
        dataBuilder.append(",ver:").append(valMap.get("ver"));
        dataBuilder.append(",codv:").append(valMap.get("codv"));
        dataBuilder.append(",chnl:").append(valMap.get("chnl"));
        String data = dataBuilder.toString();


        FileData fd = new FileData();
        fd.setData(data.getBytes());
        fd.writeToFile(fname);
    }
}
