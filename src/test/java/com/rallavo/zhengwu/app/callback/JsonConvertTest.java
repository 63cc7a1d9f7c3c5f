/*
 * Tests JsonConvert's turning of an OkHttp response body into LzyResponse, and
 * Utils.compareVersions. Each converter is an anonymous subclass written with {}, so its type
 * argument is kept in the class and is available at run time; every case feeds a 200 response
 * built by response().
 */
package com.rallavo.zhengwu.app.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rallavo.zhengwu.app.javabean.Data;
import com.rallavo.zhengwu.app.utils.LzyResponse;
import com.rallavo.zhengwu.app.utils.Utils;

import org.junit.Test;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class JsonConvertTest {

    @Test
    public void codeZeroGivesTheResponse() throws Exception {
        LzyResponse<Data> answer = new JsonConvert<LzyResponse<Data>>() {
        }.convertSuccess(response("{\"code\":0,\"msg\":\"ok\",\"data\":{\"tempUrl\":\"http://x/a.jpg\"}}"));
        assertEquals(0, answer.code);
        assertEquals("http://x/a.jpg", answer.data.getTempUrl());
    }

    /**
     * Codes 104, 105, 106 and 300 throw fixed messages; any other nonzero code, 7 here, throws a
     * message built from the code and msg.
     */
    @Test
    public void otherCodesThrowTheirMessages() {
        String[][] cases = {{"104", "用户授权信息无效"}, {"105", "用户收取信息已过期"}, {"106", "用户账户被禁用"},
                {"300", "其他乱七八糟的等"}, {"7", "错误代码：7，错误信息：坏了"}};
        for (String[] c : cases) {
            try {
                new JsonConvert<LzyResponse<Data>>() {
                }.convertSuccess(response("{\"code\":" + c[0] + ",\"msg\":\"坏了\"}"));
                fail("code " + c[0]);
            } catch (Exception e) {
                assertEquals(c[1], e.getMessage());
            }
        }
    }

    /**
     * For LzyResponse<Void>, code and msg are kept and data is dropped, and code 104 returns
     * instead of throwing as it does with Data.
     */
    @Test
    public void voidGoesThroughSimpleResponse() throws Exception {
        LzyResponse<Void> answer = new JsonConvert<LzyResponse<Void>>() {
        }.convertSuccess(response("{\"code\":104,\"msg\":\"m\",\"data\":{\"x\":1}}"));
        assertEquals(104, answer.code);
        assertEquals("m", answer.msg);
        assertNull(answer.data);
    }

    /**
     * A generic type other than LzyResponse gives one error, and a plain non-generic type such as
     * String gives another.
     */
    @Test
    public void otherTypesAreRefused() {
        try {
            new JsonConvert<List<String>>() {
            }.convertSuccess(response("[]"));
            fail();
        } catch (Exception e) {
            assertEquals("基类错误无法解析!", e.getMessage());
        }
        try {
            new JsonConvert<String>() {
            }.convertSuccess(response("\"\""));
            fail();
        } catch (Exception e) {
            assertEquals("没有填写泛型参数", e.getMessage());
        }
    }

    /**
     * Parts compare as numbers, so 1.10 beats 1.9, and 1.0.1 beats 1, while 1.0 is not newer than
     * 1.0.0.
     */
    @Test
    public void versionsCompareByNumberPartByPart() {
        assertTrue(Utils.compareVersions("1.10", "1.9"));
        assertTrue(Utils.compareVersions("1.0.1", "1"));
        assertFalse(Utils.compareVersions("1.9", "1.10"));
        assertFalse(Utils.compareVersions("1.0", "1.0.0"));
    }

    /**
     * Response.Builder refuses to build without a request, protocol, code and message, so each is
     * filled in around the JSON body.
     */
    private static Response response(String json) {
        return new Response.Builder().request(new Request.Builder().url("http://localhost/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"), json)).build();
    }
}
