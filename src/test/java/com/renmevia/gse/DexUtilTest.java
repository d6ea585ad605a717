package com.renmevia.gse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DexUtilTest {
    private static final String TARGET = Target.class.getName();

    public static class Target {
        public int base;

        public Target(int base) {
            this.base = base;
        }

        public static String foo(float a, int b) {
            return a + "," + b;
        }

        public static long big(long v) {
            return v;
        }

        public static String text(String s) {
            return s == null ? "null" : s;
        }

        public static int boom() {
            throw new IllegalStateException("boom");
        }

        public int add(int v) {
            return base + v;
        }
    }

    private static int callStatic(String method, Object... params) {
        DexUtil.initParams();
        for (Object p : params) {
            DexUtil.pushParam(p);
        }
        return DexUtil.callStaticMethod(TARGET, method);
    }

    @Test
    public void gameCallsStaticAndInstanceMethods() {
        DexUtil.initParams();
        DexUtil.pushParam(1.5);
        DexUtil.pushParam(2.0);
        assertEquals(DexUtil.CALL_RESULT_SUCCESS, DexUtil.callStaticMethod(TARGET, "foo"));
        assertEquals("1.5,2", DexUtil.getStringRet());
        assertEquals("java.lang.String", DexUtil.getRetType());

        DexUtil.initParams();
        DexUtil.pushParam(10);
        int objID = DexUtil.createObject(TARGET);
        assertTrue(objID != 0);
        DexUtil.initParams();
        DexUtil.pushParam(5.0);
        assertEquals(DexUtil.CALL_RESULT_SUCCESS, DexUtil.callInstanceMethod(objID, "add"));
        assertEquals(15, DexUtil.getIntRet());
        assertEquals(15.0, DexUtil.getDoubleRet(), 0);

        DexUtil.releaseObject(objID);
        assertEquals(DexUtil.CALL_RESULT_OBJECTNOTFOUND, DexUtil.callInstanceMethod(objID, "add"));
    }

    @Test
    public void parametersAreMatchedAndConverted() {
        // A Float for a float parameter leaves the values after it to be converted too.
        assertEquals(DexUtil.CALL_RESULT_SUCCESS, callStatic("foo", 1.5f, 2.0));
        assertEquals("1.5,2", DexUtil.getStringRet());

        // A near-whole Double is rounded for a long; one that is not whole matches no int.
        assertEquals(DexUtil.CALL_RESULT_SUCCESS, callStatic("big", 2.9999999));
        assertEquals(3L, DexUtil.getCallRet());
        assertEquals(DexUtil.CALL_RESULT_METHODNOTFOUND, callStatic("foo", 1.5, 2.5));

        DexUtil.initParams();
        DexUtil.pushNullParam();
        assertEquals(DexUtil.CALL_RESULT_SUCCESS, DexUtil.callStaticMethod(TARGET, "text"));
        assertEquals("null", DexUtil.getStringRet());

        DexUtil.initParams();
        assertEquals(DexUtil.CALL_RESULT_CLASSNOTFOUND, DexUtil.callStaticMethod("no.Such", "x"));
        assertEquals(DexUtil.CALL_RESULT_METHODNOTFOUND, callStatic("missing"));
    }

    @Test
    public void aThrowingCallIsReportedThroughGetLastException() {
        assertEquals(DexUtil.CALL_RESULT_SUCCESS, callStatic("text", "before"));
        assertEquals(DexUtil.CALL_RESULT_INVOKEEXCEPTION, callStatic("boom"));
        assertNull(DexUtil.getCallRet());

        int exceptionID = DexUtil.getLastException();
        DexUtil.initParams();
        assertEquals(DexUtil.CALL_RESULT_SUCCESS, DexUtil.callInstanceMethod(exceptionID, "getTargetException"));
        assertEquals("java.lang.IllegalStateException: boom", DexUtil.getStringRet());
    }

    @Test
    public void typedDataGettersGiveDefaultsForTheWrongType() {
        DexUtil.setData("n", 7);
        DexUtil.setData("s", "text");
        DexUtil.setData("b", true);
        assertEquals(7, DexUtil.getIntData("n"));
        assertEquals(7f, DexUtil.getFloatData("n"), 0);
        assertEquals("7", DexUtil.getStringData("n"));
        assertEquals(true, DexUtil.getBooleanData("b"));
        assertEquals("java.lang.Integer", DexUtil.getDataType("n"));

        assertEquals(0, DexUtil.getIntData("s"));
        assertEquals(0.0, DexUtil.getDoubleData("s"), 0);
        assertEquals(false, DexUtil.getBooleanData("n"));
        assertEquals("", DexUtil.getStringData("missing"));
        assertEquals("", DexUtil.getDataType("missing"));

        // An object in the map is handed to the game as an ID that calls can use.
        DexUtil.setData("o", new Target(1));
        int objID = DexUtil.getObjectData("o");
        DexUtil.initParams();
        DexUtil.pushParam(1);
        assertEquals(DexUtil.CALL_RESULT_SUCCESS, DexUtil.callInstanceMethod(objID, "add"));
        assertEquals(2, DexUtil.getIntRet());

        DexUtil.clearData();
        assertNull(DexUtil.getData("n"));
    }
}
