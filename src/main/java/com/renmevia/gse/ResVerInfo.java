/*
 * Stores a dotted four-part version and folds it into one comparable long.
 */
package com.renmevia.gse;

class ResVerInfo {

    private int[] verCodes ;

    public ResVerInfo() {
        verCodes = new int[4];
    }

    public long getVersionCode() {

        long ver = verCodes[0] * 1000000000000000L +
                verCodes[1] * 1000000000000L +
                verCodes[2] * 10000000L +
                verCodes[3];

        return ver;
    }

    // 获取包大版本号
    public int getPkgVer() {
        return verCodes[1];
    }


    public void parseFromString(String verStr) {
        int i = 0;
        // Parts past four are ignored, missing parts keep prior values, and non-numeric parts
        // throw.
        for(String s : verStr.split("\\."))
        {
            verCodes[i] = Integer.parseInt(s);
            i++;

            if(i >= verCodes.length)
                break;
        }
    }
}
